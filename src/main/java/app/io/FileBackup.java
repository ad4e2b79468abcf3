/*
 * Frees a path for a new file by renaming any existing file of that name to the first unused
 * backup name, so the old content is kept. The returned File points at the now-free path, and
 * nothing is created there.
 */
package app.io;

import kotlin.io.FilesKt;

import java.io.File;
import java.io.FileNotFoundException;

public abstract class FileBackup {

    /** Returns the file, first renaming an existing one to a free backup name. */
    public static final File backupAndCreate(File parent, String name) throws FileNotFoundException
    {
        return prepareFile(parent, name);
    }

    /**
     * For save.dat, n = 0 gives save.dat.bak and n = 2 gives save.dat.bak (2).
     */
    private static final String backupName(String name, int n) {
        String ext = ".bak";
        if (n != 0) {
            ext += " (" + n + ")";
        }
        return name + ext;
    }

    private static final File prepareFile(File parent, String name) throws FileNotFoundException {
        File file = FilesKt.resolve(parent, name);
        if (file.exists()) {
            int n = 0;
            while (true) {
                // n++ tries backup names in order until one is not taken.
                File backup = FilesKt.resolve(parent, backupName(name, n++));
                if (!backup.exists()) {
                    if (!file.renameTo(backup)) {
                        throw new FileNotFoundException("File will be overwritten but cannot be backed up");
                    }
                    break;
                }
            }
        }
        return file;
    }
}
