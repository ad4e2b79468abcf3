package app.gartavex;

import P.h_2;
import P.i_2;
import P.q_2;
import P.t_2;

import U.k_2;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RomListDaoImpl implements RomListDao {
  private final q_2 __db;

  private final i_2 __insertionAdapterOfRomEntry;

  private final h_2 __deletionAdapterOfRomEntry;

  public RomListDaoImpl(final q_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfRomEntry = new i_2(__db) {
      @Override
      protected String e() {
        // INSERT OR REPLACE makes inserting an existing name overwrite its uri instead of failing.
        return "INSERT OR REPLACE INTO `rom_list` (`name`,`uri`) VALUES (?,?)";
      }

      @Override
      protected void i(final k_2 statement, final Object entity) {
        bind(statement, (RomEntry) entity);
      }

      protected void bind(final k_2 statement, final RomEntry entity) {
        // Null fields bind as SQL NULL rather than failing.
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
    this.__deletionAdapterOfRomEntry = new h_2(__db) {
      @Override
      protected String e() {
        // Deletion matches by name only; the entry's uri is ignored.
        return "DELETE FROM `rom_list` WHERE `name` = ?";
      }

      @Override
      protected void i(final k_2 statement, final Object entity) {
        bind(statement, (RomEntry) entity);
      }

      protected void bind(final k_2 statement, final RomEntry entity) {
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
  public void insert(final RomEntry entry) {
    // Runs the write inside a transaction; it is committed only if the insert completes, otherwise
    // the finally block ends it without committing.
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfRomEntry.j(entry);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public RomEntry findByName(final String name) {
    final String _sql = "SELECT * FROM rom_list WHERE name = ?";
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
      final RomEntry _result;
      // Only the first matching row is read; no match returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result = new RomEntry(_tmpName);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfUri);
        }
        _result.uri = UriConverter.parseUri(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final RomEntry entry) {
    __db.d();
    __db.e();
    try {
      __deletionAdapterOfRomEntry.j(entry);
      __db.z();
    } finally {
      __db.i();
    }
  }

  @Override
  public List<RomEntry> getAll() {
    final String _sql = "SELECT * FROM rom_list";
    final t_2 _statement = t_2.e(_sql, 0);
    __db.d();
    final Cursor _cursor = R.b_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = R.a_2.e(_cursor, "name");
      final int _cursorIndexOfUri = R.a_2.e(_cursor, "uri");
      // Sized from the row count to avoid regrowth; an empty table gives an empty list, never
      // null.
      final List<RomEntry> _result = new ArrayList<RomEntry>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final RomEntry _item;
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item = new RomEntry(_tmpName);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfUri);
        }
        _item.uri = UriConverter.parseUri(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
