/*
 * Implements RomDatabase on Room's plumbing. createOpenHelper hands the SQLite helper a delegate
 * that creates, drops, checks and opens a version 2 schema. That schema has two tables, rom_list
 * and rom_patch, each keyed by a non-null name and holding a non-null uri. After the file is open,
 * the DAOs are built on first request and cached, one of each per database. The invalidation
 * tracker watches the same two tables, and RomPatchMigration is supplied to bring version 1 files
 * up to version 2.
 */
package com.zalvevik.gba.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.room.migration.Migration;

import androidx.room.RoomDatabase;
import androidx.room.InvalidationTracker;

import app.gartavex.PatchDao;
import app.gartavex.PatchDaoImpl;
import app.gartavex.RomListDao;
import app.gartavex.RomListDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RomDatabase_Impl extends RomDatabase {
    /**
     * Volatile so that the unlocked read in romDao sees a DAO fully built by another thread.
     */
    private volatile RomListDao _romListDao;

    private volatile PatchDao _patchDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
        // Schema version 2 here is the version that RomPatchMigration ends at.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase db) {
                // Builds the schema from nothing, either for a new file or after dropAllTables.
                db.execSQL("CREATE TABLE IF NOT EXISTS `rom_list` (`name` TEXT NOT NULL, `uri` TEXT NOT NULL, PRIMARY KEY(`name`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `rom_patch` (`name` TEXT NOT NULL, `uri` TEXT NOT NULL, PRIMARY KEY(`name`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity that RoomOpenHelper later compares with the first
                // hash passed to it below.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a6619acee78650ff0576e322db8c8718')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase db) {
                // Removes only the two app tables, then tells each registered callback about the
                // destructive migration.
                db.execSQL("DROP TABLE IF EXISTS `rom_list`");
                db.execSQL("DROP TABLE IF EXISTS `rom_patch`");
                if (mCallbacks != null) {
                    Iterator _iterator = mCallbacks.iterator();
                    while (_iterator.hasNext()) {
                        ((RoomDatabase.Callback) _iterator.next()).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    Iterator _iterator = mCallbacks.iterator();
                    while (_iterator.hasNext()) {
                        ((RoomDatabase.Callback) _iterator.next()).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase db) {
                // Stores the open database first, so the tracker set up next and the callbacks
                // after it work on this connection.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    Iterator _iterator = mCallbacks.iterator();
                    while (_iterator.hasNext()) {
                        ((RoomDatabase.Callback) _iterator.next()).onOpen(db);
                    }
                }
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase db) {
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
                // Each Column takes name, type, notNull, primaryKeyPosition, default and
                // createdFrom. Here name is key column 1, and uri has position 0, so it is not
                // part of the key.
                final HashMap<String, TableInfo.Column> _columnsRomList = new HashMap<String, TableInfo.Column>(2);
                _columnsRomList.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
                _columnsRomList.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysRomList = new HashSet(0);
                final HashSet _indicesRomList = new HashSet(0);
                final TableInfo _infoRomList = new TableInfo("rom_list", _columnsRomList, _foreignKeysRomList, _indicesRomList);
                final TableInfo _existingRomList = TableInfo.read(db, "rom_list");
                // Any difference from the table read back from the file, such as a missing uri
                // column or a different key, fails validation with this Expected/Found text.
                if (!_infoRomList.equals(_existingRomList)) {
                    return new RoomOpenHelper.ValidationResult(false, "rom_list(com.zalvevik.gba.db.RomEntry).\n"
                            + " Expected:\n" + _infoRomList + "\n"
                            + " Found:\n" + _existingRomList);
                }
                // rom_patch must have exactly the same shape as rom_list.
                final HashMap<String, TableInfo.Column> _columnsRomPatch = new HashMap<String, TableInfo.Column>(2);
                _columnsRomPatch.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
                _columnsRomPatch.put("uri", new TableInfo.Column("uri", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysRomPatch = new HashSet(0);
                final HashSet _indicesRomPatch = new HashSet(0);
                final TableInfo _infoRomPatch = new TableInfo("rom_patch", _columnsRomPatch, _foreignKeysRomPatch, _indicesRomPatch);
                final TableInfo _existingRomPatch = TableInfo.read(db, "rom_patch");
                if (!_infoRomPatch.equals(_existingRomPatch)) {
                    return new RoomOpenHelper.ValidationResult(false, "rom_patch(com.zalvevik.gba.db.RomPatchEntry).\n"
                            + " Expected:\n" + _infoRomPatch + "\n"
                            + " Found:\n" + _existingRomPatch);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "a6619acee78650ff0576e322db8c8718", "911200f753ae16516202864445ffae2f");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration
                .builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread. The deletes run in one transaction, so both
        // tables are emptied together, or neither is if an error skips setTransactionSuccessful.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `rom_list`");
            _db.execSQL("DELETE FROM `rom_patch`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so only the two real tables are named. Writes to
        // them notify observers of queries on those tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "rom_list", "rom_patch");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO reports the type converters it needs, keyed here by its interface.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(RomListDao.class, RomListDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(PatchDao.class, PatchDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are used, so the set is empty.
        final HashSet _autoMigrationSpecsSet = new HashSet();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List getAutoMigrations(
            final Map autoMigrationSpecsMap) {
        // Room receives RomPatchMigration from this list. With it, a version 1 file gains the
        // rom_patch table when it is upgraded to version 2.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        _autoMigrations.add(new RomPatchMigration());
        return _autoMigrations;
    }

    @Override
    public RomListDao romDao() {
        // Once the DAO is built, the unlocked path returns it directly. The second null check
        // inside the lock keeps two racing threads from creating two DAOs.
        if (_romListDao != null) {
            return _romListDao;
        } else {
            synchronized(this) {
                if(_romListDao == null) {
                    _romListDao = new RomListDaoImpl(this);
                }
                return _romListDao;
            }
        }
    }

    @Override
    public PatchDao romPatchDao() {
        // Uses the same double-checked pattern as romDao, guarded by the same lock on this
        // database.
        if (_patchDao != null) {
            return _patchDao;
        } else {
            synchronized(this) {
                if(_patchDao == null) {
                    _patchDao = new PatchDaoImpl(this);
                }
                return _patchDao;
            }
        }
    }
}
