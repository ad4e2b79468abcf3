/*
 * Checks the Room-backed ROM database under Robolectric. It covers two cases: a version-one file
 * holding only a rom_list table opens through getInstance with its rows kept and the patch DAO
 * usable, and the ROM DAO replaces on a repeated name and deletes by name. resetInstance clears
 * the singleton so each test opens the file of its own sandbox. off runs every DAO call on a
 * worker thread and blocks for the result.
 */
package com.zalvevik.gba.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import app.gartavex.RomEntry;
import app.gartavex.RomPatch;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RomDatabaseTest {

    /** The database is a process singleton; each test starts from its own file. */
    public static void resetInstance() throws Exception {
        // Reflection on the private static field; without clearing it, getInstance would hand back
        // a database opened earlier in the process. DriveSyncTest calls this too before starting
        // EmulatorActivity.
        Field field = RomDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Room refuses queries on the main thread, which is the test's thread. */
    public static <T> T off(Callable<T> call) throws Exception {
        // Each call makes a new single-thread executor and blocks on get, so an exception thrown
        // by the call reaches the test wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Before
    public void setUp() throws Exception {
        resetInstance();
    }

    @Test
    public void versionOneFileMigratesAndKeepsRoms() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // openOrCreateDatabase needs the databases directory, which a fresh sandbox may not have
        // yet.
        context.getDatabasePath("rom_database").getParentFile().mkdirs();
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("rom_database"), null)) {
            v1.execSQL("CREATE TABLE `rom_list` (`name` TEXT NOT NULL, `uri` TEXT NOT NULL, PRIMARY KEY(`name`))");
            v1.execSQL("INSERT INTO rom_list VALUES (?, ?)", new Object[] {"Old Game", "content://roms/old"});
            // Stamping version 1 makes getInstance treat the file as an old schema to migrate
            // rather than a new one to create.
            v1.setVersion(1);
        }

        RomDatabase db = RomDatabase.getInstance(context);
        assertEquals("Old Game", off(() -> db.romDao().getAll()).get(0).name);
        off(() -> {
            db.romPatchDao().insert(new RomPatch("Old Game", Uri.parse("content://patches/old.ips")));
            return null;
        });
        // The patch written above comes back by ROM name, and an unknown name gives null rather
        // than throwing.
        assertEquals(Uri.parse("content://patches/old.ips"), off(() -> db.romPatchDao().findByName("Old Game")).uri);
        assertNull(off(() -> db.romPatchDao().findByName("Other")));
    }

    @Test
    public void romDaoInsertReplacesAndDeletes() throws Exception {
        RomDatabase db = RomDatabase.getInstance(ApplicationProvider.getApplicationContext());
        RomEntry rom = new RomEntry("Game");
        rom.uri = Uri.parse("content://roms/1");
        off(() -> {
            db.romDao().insert(rom);
            // The same primary-key name with a new uri; the count of 1 and the roms/2 uri asserted
            // below show that the second insert replaced the row.
            rom.uri = Uri.parse("content://roms/2");
            db.romDao().insert(rom);
            return null;
        });
        assertEquals(1, off(() -> db.romDao().getAll()).size());
        assertEquals(Uri.parse("content://roms/2"), off(() -> db.romDao().findByName("Game")).uri);

        off(() -> {
            // A fresh entry carrying only the name is enough to delete, since name is the key.
            db.romDao().delete(new RomEntry("Game"));
            return null;
        });
        assertNull(off(() -> db.romDao().findByName("Game")));
        assertEquals(0, off(() -> db.romDao().getAll()).size());
    }
}
