/*
 * Migration step from schema version 1 to 2 that adds the rom_patch table. IF NOT EXISTS lets it
 * run even when the table is already there.
 */
package com.zalvevik.gba.db;

import androidx.room.migration.Migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

final class RomPatchMigration extends Migration {

    public RomPatchMigration() {
        super(1, 2);
    }

    @Override
    public void migrate(SupportSQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS `rom_patch` (" + "`name` TEXT NOT NULL," +
                " `uri` TEXT NOT NULL, PRIMARY KEY(`name`))");
    }

}
