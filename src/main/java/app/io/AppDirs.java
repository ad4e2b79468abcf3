/*
 * Keeps the app's external files directory, set by init, and hands out named subdirectories under
 * it, creating each on first request; init must run before any getter.
 */
package app.io;

import android.content.Context;

import java.io.File;

public abstract class AppDirs {

    private static File rootDir;

    public static File getCheatDir() {
        return getDir("cheat");
    }

    static File getRootDir() {
        return rootDir;
    }

    public static File getKeymapDir() {
        return getDir("config/keymap");
    }

    public static File getLayoutDir() {
        return getDir("config/layout");
    }

    public static File getSaveDir() {
        return getDir("save");
    }

    private static File getDir(String name) {
        File dir = new File(rootDir, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void init(Context context) {
        // getExternalFilesDir(null) gives the app-specific root on shared storage, or null when
        // that storage is unavailable.
        rootDir = context.getExternalFilesDir(null);
    }
}
