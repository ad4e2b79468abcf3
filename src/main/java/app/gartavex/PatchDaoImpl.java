/*
 * Room data access for the rom_patch table, mapping each RomPatch to a row of name and uri text.
 * Inserts go through a prepared insertion adapter inside a transaction. Lookups build a pooled
 * one-argument query, read at most the first matching row, and turn the stored text back into a
 * Uri. Writing and reading both convert the uri through UriConverter, so a stored Uri comes back
 * as Uri.parse of its own toString text.
 */
package app.gartavex;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.db.SupportSQLiteStatement;

import android.database.Cursor;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PatchDaoImpl implements PatchDao {
  // Database that owns the transactions and the pooled statements used by every method here.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfRomPatch;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRomPatch;

  public PatchDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRomPatch = new EntityInsertionAdapter(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes SQLite overwrite, rather than reject, a row that would break a
        // uniqueness constraint, so inserting a patch under a key already taken replaces the old
        // row.
        return "INSERT OR REPLACE INTO `rom_patch` (`name`,`uri`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object entity) {
        // Untyped hook the adapter calls. It casts and forwards to the typed overload below, so an
        // entity that is not a RomPatch throws ClassCastException.
        bind(statement, (RomPatch) entity);
      }

      // Binds name to placeholder 1 and the uri text to placeholder 2, matching the column order
      // in the INSERT. Null fields are bound as SQL NULL, because bindString does not accept null.
      protected void bind(final SupportSQLiteStatement statement, final RomPatch entity) {
        if (entity.name == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.name);
        }
        final String _tmp = UriConverter.formatUri(entity.uri);
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
      }
    };
    this.__deletionAdapterOfRomPatch = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `rom_patch` WHERE `name` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object entity) {
        bind(statement, (RomPatch) entity);
      }

      protected void bind(final SupportSQLiteStatement statement, final RomPatch entity) {
        if (entity.name == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.name);
        }
      }
    };
  }

  public static List getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final RomPatch patch) {
    // Throws if this blocking call is made while a coroutine-suspending transaction is open, where
    // blocking work is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRomPatch.insert(patch);
      // Marking the transaction successful before endTransaction commits the row. If insert
      // throws, this line is skipped and endTransaction in the finally block rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RomPatch findByName(final String name) {
    final String _sql = "SELECT * FROM rom_patch WHERE name = ?";
    // Takes a statement with one argument slot from Room's pool. It must be released after use,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds SQL NULL. Because name = NULL is never true in SQL, no row matches and the
    // method returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    // Runs the query with no cancellation signal and without copying the cursor into memory.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name, so the column order of SELECT * does not matter. A
      // missing column throws instead of returning a wrong field.
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final RomPatch _result;
      // Only the first row is read. With no match the result is null rather than an exception.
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
        // A NULL uri column gives a null Uri, otherwise Uri.parse of the stored text.
        _tmpUri = UriConverter.parseUri(_tmp);
        _result = new RomPatch(_tmpName,_tmpUri);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and returning the statement to the pool happen even when reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
