/*
 * Room data access for the rom_list table, storing each RomEntry as a row of name and uri text.
 * Insert and delete run through prepared adapters, each in its own transaction. findByName and
 * getAll build pooled queries and convert each row back into a RomEntry. Because RomEntry takes
 * only a name in its constructor, the uri field is assigned after the object is built. Uri values
 * go through UriConverter in both directions, and a NULL column maps to a null Uri.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RomListDaoImpl implements RomListDao {
  private final RoomDatabase __db;

  // Prepared INSERT OR REPLACE adapter that insert reuses for every call.
  private final EntityInsertionAdapter __insertionAdapterOfRomEntry;

  // Prepared delete-by-name adapter that delete reuses for every call.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRomEntry;

  public RomListDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRomEntry = new EntityInsertionAdapter(__db) {
      @Override
      protected String createQuery() {
        // Inserting an entry whose unique key already exists replaces that row instead of failing,
        // so adding the same entry twice leaves one row.
        return "INSERT OR REPLACE INTO `rom_list` (`name`,`uri`) VALUES (?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object entity) {
        bind(statement, (RomEntry) entity);
      }

      // Placeholder 1 receives the name and placeholder 2 the uri text, in the same order as the
      // INSERT columns. Either one may be bound as SQL NULL.
      protected void bind(final SupportSQLiteStatement statement, final RomEntry entity) {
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
    // Delete matches rows only by name, so the entry's uri plays no part in which row is removed.
    this.__deletionAdapterOfRomEntry = new EntityDeletionOrUpdateAdapter(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `rom_list` WHERE `name` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Object entity) {
        bind(statement, (RomEntry) entity);
      }

      // Only the name is bound, because the DELETE has a single placeholder.
      protected void bind(final SupportSQLiteStatement statement, final RomEntry entity) {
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
  public void insert(final RomEntry entry) {
    // Throws if called from inside a coroutine-suspending transaction, where a blocking write is
    // not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRomEntry.insert(entry);
      // Without this call, endTransaction would roll back the insert. When the adapter throws,
      // this line is skipped and the write is undone.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RomEntry findByName(final String name) {
    final String _sql = "SELECT * FROM rom_list WHERE name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      // A null name becomes SQL NULL, which never equals anything, so the lookup returns null.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final RomEntry _result;
      // Only the first matching row is used. With no row the result is null.
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        // The constructor takes only the name, so the uri is filled in on the built object
        // afterwards.
        _result = new RomEntry(_tmpName);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfUri);
        }
        // A NULL column yields a null Uri, otherwise Uri.parse of the stored text.
        _result.uri = UriConverter.parseUri(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to the pool even if building the result
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final RomEntry entry) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds the entry's name and runs the DELETE. A name with no row deletes nothing
      // and does not throw. The affected-row count it returns is not used.
      __deletionAdapterOfRomEntry.handle(entry);
      // Commits the delete. If handle throws, the transaction is rolled back in the finally block.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RomEntry> getAll() {
    final String _sql = "SELECT * FROM rom_list";
    // No arguments to bind, so the statement is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      // The list is pre-sized to the row count, so it does not regrow while rows are added.
      final List<RomEntry> _result = new ArrayList<RomEntry>(_cursor.getCount());
      // The cursor starts before the first row, so each moveToNext call reads one row. An empty
      // table returns an empty list, never null.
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
      // Releases the cursor and the pooled statement on both normal return and exception.
      _cursor.close();
      _statement.release();
    }
  }
}
