/*
 * Gives the app one shared Room database, stored under the name "rom_database" and exposing two
 * DAOs.
 */
package com.zalvevik.gba.db;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import android.content.Context;

import app.gartavex.PatchDao;
import app.gartavex.RomListDao;

public abstract class RomDatabase extends RoomDatabase {

    private static volatile RomDatabase instance;

    public abstract RomListDao romDao();

    public abstract PatchDao romPatchDao();

    /**
     * Double-checked locking on the volatile field builds the database only once. The application
     * context keeps the database from holding on to an Activity.
     */
    public static RomDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (RomDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), RomDatabase.class,
                            "rom_database").build();
                }
            }
        }
        return instance;
    }

}
