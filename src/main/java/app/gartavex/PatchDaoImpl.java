package app.gartavex;

import P.h_2;
import P.i_2;
import P.q_2;
import P.t_2;

import U.k_2;

import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PatchDaoImpl implements PatchDao {
  private final q_2 __db;

  private final i_2 __insertionAdapterOfRomPatch;

  // Built but never used, since PatchDao declares no delete.
  private final h_2 __deletionAdapterOfRomPatch;

  public PatchDaoImpl(final q_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfRomPatch = new i_2(__db) {
      @Override
      protected String e() {
        // Replaces an existing row with the same name.
        return "INSERT OR REPLACE INTO `rom_patch` (`name`,`uri`) VALUES (?,?)";
      }

      @Override
      protected void i(final k_2 statement, final Object entity) {
        bind(statement, (RomPatch) entity);
      }

      protected void bind(final k_2 statement, final RomPatch entity) {
        if (entity.name == null) {
          statement.q(1);
        } else {
          statement.j(1, entity.name);
        }
        final String _tmp = UriConverter.formatUri(entity.uri);
        if (_tmp == null) {
          statement.q(2);
        } else {
          statement.j(2, _tmp);
        }
      }
    };
    this.__deletionAdapterOfRomPatch = new h_2(__db) {
      @Override
      protected String e() {
        return "DELETE FROM `rom_patch` WHERE `name` = ?";
      }

      @Override
      protected void i(final k_2 statement, final Object entity) {
        bind(statement, (RomPatch) entity);
      }

      protected void bind(final k_2 statement, final RomPatch entity) {
        if (entity.name == null) {
          statement.q(1);
        } else {
          statement.j(1, entity.name);
        }
      }
    };
  }

  public static List getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final RomPatch patch) {
    // The insert is committed only if it completes; the finally block always ends the transaction.
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfRomPatch.j(patch);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public RomPatch findByName(final String name) {
    final String _sql = "SELECT * FROM rom_patch WHERE name = ?";
    final t_2 _statement = t_2.e(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.q(_argIndex);
    } else {
      _statement.j(_argIndex, name);
    }
    __db.d();
    final Cursor _cursor = R.b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = R.a_2.e(_cursor, "name");
      final int _cursorIndexOfUri = R.a_2.e(_cursor, "uri");
      final RomPatch _result;
      // Returns null when no patch has that name.
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Uri _tmpUri;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfUri);
        }
        _tmpUri = UriConverter.parseUri(_tmp);
        // Built in one step since RomPatch's fields are final.
        _result = new RomPatch(_tmpName,_tmpUri);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
