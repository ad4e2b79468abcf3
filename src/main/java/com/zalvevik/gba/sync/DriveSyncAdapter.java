/*
 * Keeps a local save directory and one Drive folder in two-way sync. Each synced file is tracked
 * in a local SQLite table that holds its Drive id, name, last-modified time and head revision. A
 * run goes onPerformSync → doSync: it finds or creates the folder, pulls remote state, then pushes
 * local state. The pull is a full listing when no changes page token is stored, or the change feed
 * since that token. The push handles queued deletions, then new or newer local files, then
 * downloads for rows whose local file is missing. The page token, the folder id and both tables
 * carry state between runs, and progress goes as Messages to registered Messengers.
 */
package com.zalvevik.gba.sync;

import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.zalvevik.gba.R;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.FileList;

import app.io.AppDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.sync.NotificationChannels;

public class DriveSyncAdapter extends AbstractThreadedSyncAdapter {
    private final static String TAG = "myboy-sync";
    /**
     * HTTP status that downloadFile treats as a finished download of the temp file rather than an
     * error.
     */
    private final static int RANGE_NOT_SATISFIABLE = 416;
    /**
     * Notification id for the auth error notification; notifying again with the same id replaces
     * the earlier one.
     */
    private final static int REQUEST_PERMISSION = 1;

    /**
     * The Drive file scope, which covers only files this app created or opened.
     */
    private static final String[] SCOPES = {DriveScopes.DRIVE_FILE};
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Messengers registered through registerClient; read and changed only inside synchronized
     * methods, and broadcast drops one whose send fails.
     */
    private final ArrayList<Messenger> clients = new ArrayList<>();
    /**
     * Field initializers run after the super constructor has stored the context, so getContext()
     * is usable here; the database itself opens lazily on first getWritableDatabase.
     */
    private final SQLiteOpenHelper dbHelper = new SQLiteOpenHelper(getContext(), "sync.db",
            null, 1) {
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The name column is NOCASE, so the unique index rejects names that differ only in
            // case, and every name comparison in this class is case-insensitive.
            db.execSQL("CREATE TABLE files(id VARCHAR PRIMARY KEY, name VARCHAR COLLATE NOCASE " +
                    "NOT NULL, last_modified DATETIME NOT NULL, revision VARCHAR NOT NULL)");
            db.execSQL("CREATE UNIQUE INDEX filename_idx ON files(name)");
            // Holds Drive ids queued by recordDeletion until processDeletions handles them.
            db.execSQL("CREATE TABLE deletions(id VARCHAR PRIMARY KEY)");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade is handled like an upgrade: wipe and rebuild.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Without removing the token, the next run would apply only later changes to empty
            // tables; removing it forces a full listing.
            getPrefs(getContext()).edit().remove("changesPageToken").apply();
            db.execSQL("DROP TABLE IF EXISTS files");
            db.execSQL("DROP TABLE IF EXISTS deletions");
            onCreate(db);
        }
    };

    /**
     * Account name that the current drive client was built for; onPerformSync compares it with the
     * preference to decide on a rebuild.
     */
    private String account;
    private Drive drive;
    /**
     * Set by onSyncCanceled and polled by the sync loops between files; volatile makes the write
     * visible to the thread running the sync.
     */
    private volatile boolean cancelled;

    /**
     * Run before a full listing so rows from an earlier folder or token cannot survive into the
     * new state.
     */
    private static void clearTables(SQLiteDatabase db) {
        db.delete("files", null, null);
        db.delete("deletions", null, null);
    }

    /**
     * The root URL comes from the default shared preferences under driveRootUrl, not from the sync
     * preferences, and falls back to the library default.
     */
    private Drive buildDrive(String accountName) {
        GoogleAccountCredential credential = createCredential(getContext())
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccount(getAccount(accountName));
        return new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                credential).setApplicationName("myboy").setRootUrl(PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .getString("driveRootUrl", Drive.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Extras pick the phases: upload=true skips the pull, downloadOnly=true skips the push, and
     * with neither set both run. Exceptions are counted in the SyncResult and rethrown so
     * onPerformSync can map them to a result code.
     */
    private void doSync(SyncResult result, Bundle extras) throws IOException {
        SharedPreferences prefs = getPrefs(getContext());

        try {
            String folderId = findOrCreateFolder("MyBoy");
            String pageToken = prefs.getString("changesPageToken", null);
            // A different folder id means the stored token and rows describe another folder, so
            // the token is dropped and a full listing follows.
            if (!folderId.equals(prefs.getString("folderId", null))) {
                pageToken = null;
                prefs.edit().remove("changesPageToken").putString("folderId", folderId).apply();
            }

            if (cancelled) {
                return;
            }

            File saveDir = AppDirs.getSaveDir();

            if (!extras.getBoolean("upload", false)) {
                // The start token is fetched before listing, so changes made while the listing
                // runs are replayed on the next run instead of being lost.
                if (pageToken == null) {
                    clearTables(dbHelper.getWritableDatabase());
                    pageToken = drive.changes().getStartPageToken().execute().getStartPageToken();
                    initialSync(folderId, saveDir, result);
                } else {
                    pageToken = applyChanges(folderId, saveDir, pageToken, result);
                }
                // On cancel the token is not stored, so the next run repeats this pull from the
                // old token, or from scratch.
                if (cancelled) {
                    return;
                }
                prefs.edit().putString("changesPageToken", pageToken).apply();
            }

            if (!extras.getBoolean("downloadOnly", false)) {
                uploadLocalChanges(folderId, saveDir);
            }
        } catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
            result.stats.numAuthExceptions++;
            showErrorNotification(getContext(), account, e.getIntent(), REQUEST_PERMISSION);
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            result.stats.numIoExceptions++;
            throw e;
        }
    }

    /**
     * Walks change pages until nextPageToken is null and returns the newStartPageToken for the
     * next run. That token arrives only on the last page, so until then the argument is kept.
     * Returns null when cancelled, and doSync then stores nothing.
     */
    private String applyChanges(String folderId, File saveDir, String pageToken, SyncResult result)
            throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String newStartPageToken = pageToken;
        String[] columns = {"name", "last_modified", "revision"};
        String[] whereArgs = new String[1];
        ContentValues cv = new ContentValues();

        do {
            ChangeList changes = drive.changes().list(pageToken)
                    .setFields("nextPageToken, newStartPageToken, changes(fileId, removed, file" +
                            "(id, name, parents, trashed, modifiedTime, headRevisionId, " +
                            "md5Checksum))")
                    .execute();

            for (Change change : changes.getChanges()) {
                if (cancelled) {
                    return null;
                }
                String remoteFileId = change.getFileId();
                com.google.api.services.drive.model.File remote = change.getFile();

                // A file moved out of the folder counts as deleted as well, since the folder is
                // tracked by parent id.
                boolean deleted = change.getRemoved() || remote.getTrashed()
                        || !hasParent(remote, folderId);

                whereArgs[0] = remoteFileId;
                Cursor cursor = db.query("files", columns, "id = ?", whereArgs, null, null, null);
                // A change for an id with no row is either skipped, when deleted, or taken as a
                // new file.
                if (!cursor.moveToNext()) { // file not found in local database
                    cursor.close();
                    if (deleted) {
                        continue;
                    }

                    File localFile = localFileFor(saveDir, remote.getName());
                    if (localFile == null) {
                        Log.w(TAG, "Invalid file name: " + remote.getName());
                        continue;
                    }
                    // Checked before downloading so a second Drive file with an already tracked
                    // name does not overwrite the first one's save.
                    if (isNameTracked(db, remote.getName())) {
                        continue;
                    }
                    cv.clear();
                    cv.put("id", remoteFileId);
                    cv.put("name", remote.getName());
                    // Passing 0 makes any existing local file look newer than the last sync, so
                    // syncFileContent compares checksum and times before downloading over it.
                    cv.put("last_modified", syncFileContent(remote, localFile, 0));
                    cv.put("revision", remote.getHeadRevisionId());
                    try {
                        db.insertOrThrow("files", null, cv);
                        result.stats.numInserts++;
                    } catch (SQLiteConstraintException e) {
                        Log.w(TAG, "Duplicated file: " + remote.getName());
                    }
                } else {
                    String localFileName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    long localLastModified = cursor.getLong(cursor.getColumnIndexOrThrow
                            ("last_modified"));
                    String revision = cursor.getString(cursor.getColumnIndexOrThrow
                            ("revision"));
                    cursor.close();

                    File localFile = localFileFor(saveDir, localFileName);
                    if (localFile == null) {
                        Log.w(TAG, "Invalid file name: " + localFileName);
                        continue;
                    }
                    if (deleted) { // delete local file unless it was modified since the last sync
                        whereArgs[0] = remoteFileId;
                        db.delete("files", "id = ?", whereArgs);
                        // A file edited since the last sync keeps its place on disk while its row
                        // is deleted, so the next push sees an untracked file and uploads it as a
                        // new one. An untouched file is moved into the cache directory rather than
                        // deleted.
                        if (localFile.lastModified() <= localLastModified) {
                            localFile.renameTo(getTrashFile(localFile));
                            result.stats.numDeletes++;
                            Log.i(TAG, "Delete local file: " + localFile.getName());
                        }
                    } else {
                        // sameName is true when the stored name equals the remote name. A false
                        // value renames the local file and always rewrites the row, even if the
                        // revision is unchanged.
                        boolean sameName = localFileName.equals(remote.getName());
                        if (!sameName) {
                            // update local file if filename updated
                            File newLocalFile = localFileFor(saveDir, remote.getName());
                            if (newLocalFile == null) {
                                Log.w(TAG, "Invalid file name: " + remote.getName());
                                continue;
                            }
                            localFile.renameTo(newLocalFile);
                            Log.i(TAG, "Rename local file: " + localFile.getName());
                            localFile = newLocalFile;
                        }
                        if (!sameName || !revision.equals(remote.getHeadRevisionId())) {
                            // update local file if revision updated
                            cv.clear();
                            cv.put("name", remote.getName());
                            // The stored time is passed so that a local edit made after the last
                            // sync is detected rather than overwritten.
                            cv.put("last_modified", syncFileContent(remote, localFile,
                                    localLastModified));
                            cv.put("revision", remote.getHeadRevisionId());
                            whereArgs[0] = remoteFileId;
                            db.update("files", cv, "id = ?", whereArgs);
                            result.stats.numUpdates++;
                        }
                    }
                }
            }

            // Only the final page carries newStartPageToken; earlier pages carry nextPageToken
            // instead.
            if (changes.getNewStartPageToken() != null) {
                newStartPageToken = changes.getNewStartPageToken();
            }
            pageToken = changes.getNextPageToken();
        } while (pageToken != null);

        return newStartPageToken;
    }

    /**
     * Returns the value to store as last_modified. If the local file is not newer than
     * lastModified, it downloads. If it is newer and the checksum matches, it keeps the local
     * time. If it is newer than the remote, it keeps the file and stores the older remote time, so
     * the next diff uploads it. Example: stored 1000, local 5000, remote 3000 gives 3000, and 5000
     * > 3000 queues an upload. A missing local file reports 0 and is always downloaded.
     */
    private long syncFileContent(com.google.api.services.drive.model.File remote, File local,
                                 long lastModified)
            throws IOException {
        long localLastModified = local.lastModified();
        if (localLastModified > lastModified) {
            if (remote.getMd5Checksum() != null
                    && remote.getMd5Checksum().equalsIgnoreCase(computeMd5(local))) {
                return localLastModified;
            }
            if (localLastModified > remote.getModifiedTime().getValue()) {
                // keep local file and update metadata
                return remote.getModifiedTime().getValue();
            }
        }
        downloadFile(remote.getId(), local, remote.getModifiedTime());
        return local.lastModified();
    }

    /**
     * Writes to a temp file in the external cache and renames it into place, so a failed transfer
     * never replaces the save. The file time is then set to the remote modified time, so the next
     * diff does not take the download for a local edit.
     */
    private void downloadFile(String remoteFileId, File localFile, DateTime modifiedTime)
            throws IOException {
        // state 2: downloading a file
        broadcast(2, localFile.getName(), 0);

        File tmpFile = new File(getContext().getExternalCacheDir(),
                localFile.getName() + ".crdownload");
        try (FileOutputStream out = new FileOutputStream(tmpFile)) {
            drive.files().get(remoteFileId).executeMediaAndDownloadTo(out);
        } catch (HttpResponseException e) {
            if (e.getStatusCode() != RANGE_NOT_SATISFIABLE) {
                throw e;
            }
        }
        // A failed rename is reported as an IOException and counted as an I/O error.
        if (!tmpFile.renameTo(localFile)) {
            throw new IOException("Error creating file: " + localFile.getName());
        }
        // Callers from the download queue pass null, so the time is fetched in a separate metadata
        // request.
        if (modifiedTime == null) {
            modifiedTime = drive.files().get(remoteFileId)
                    .setFields("modifiedTime").execute().getModifiedTime();
        }
        localFile.setLastModified(modifiedTime.getValue());
        Log.i(TAG, "Download file: " + localFile.getName());
    }

    /**
     * The whole listing runs in one transaction that commits only if not cancelled. After a cancel
     * the rows roll back while already downloaded files stay on disk, and the next run, having no
     * token, lists again.
     */
    private void initialSync(String folderId, File saveDir, SyncResult result)
            throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            insertRemoteFiles(db, folderId, saveDir, result);
            if (!cancelled) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    private void insertRemoteFiles(SQLiteDatabase db, String folderId, File saveDir,
                                   SyncResult result) throws IOException {
        // Selects non-folder, non-trashed children of the folder, so subfolders are never
        // mirrored.
        String query = String.format("'%s' in parents and mimeType!='application/" +
                "vnd.google-apps.folder' and trashed=false", folderId);
        // One compiled statement is reused for every row; bindings are cleared per file and the
        // statement is closed in finally, even on a cancel return.
        SQLiteStatement stmt = db.compileStatement("INSERT INTO files VALUES(?, ?, ?, ?)");
        String pageToken = null;
        try {
            do {
                FileList fileList = drive.files().list()
                        .setQ(query)
                        .setFields("nextPageToken, files(id, name, modifiedTime, " +
                                "headRevisionId, md5Checksum)")
                        .setPageToken(pageToken)
                        .execute();

                for (com.google.api.services.drive.model.File remoteFile : fileList.getFiles()) {
                    if (cancelled) {
                        return;
                    }
                    File localFile = localFileFor(saveDir, remoteFile.getName());
                    if (localFile == null) {
                        Log.w(TAG, "Invalid file name: " + remoteFile.getName());
                        continue;
                    }
                    if (isNameTracked(db, remoteFile.getName())) {
                        continue;
                    }
                    stmt.clearBindings();
                    stmt.bindString(1, remoteFile.getId());
                    stmt.bindString(2, remoteFile.getName());
                    // As in applyChanges, 0 forces syncFileContent to compare with any existing
                    // local file before downloading.
                    stmt.bindLong(3, syncFileContent(remoteFile, localFile, 0));
                    stmt.bindString(4, remoteFile.getHeadRevisionId());
                    try {
                        stmt.executeInsert();
                        result.stats.numInserts++;
                    } catch (SQLiteConstraintException e) {
                        Log.w(TAG, "Duplicated file: " + remoteFile.getName());
                    }
                }
                pageToken = fileList.getNextPageToken();
            } while (pageToken != null);
        } finally {
            stmt.close();
        }
    }

    /**
     * True, with a warning, when a row already holds this name: a second Drive file of the same
     * name is not downloaded over the first one's save.
     */
    private static boolean isNameTracked(SQLiteDatabase db, String name) {
        // The comparison uses the column's NOCASE collation, so "A.sav" counts as tracked when
        // "a.sav" is stored.
        if (DatabaseUtils.queryNumEntries(db, "files", "name = ?", new String[]{name}) == 0) {
            return false;
        }
        Log.w(TAG, "Duplicated file: " + name);
        return true;
    }

    /**
     * Returns null for names that are empty, "." or "..", or that contain a separator or NUL, so a
     * remote name cannot point outside saveDir; for example "../x" gives null and callers log and
     * skip it.
     */
    private static File localFileFor(File saveDir, String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf(File.separatorChar) >= 0
                || name.indexOf('\0') >= 0) {
            return null;
        }
        return new File(saveDir, name);
    }

    /**
     * Appends the file time so repeated deletions of one name do not collide; "game.sav" with time
     * 1700 becomes "game.sav.1700".
     */
    private File getTrashFile(File file) {
        String name = file.getName() + "." + file.lastModified();
        return new File(getContext().getExternalCacheDir(), name);
    }

    /**
     * Looks only among non-trashed folders directly under root and takes the first match if there
     * are several; otherwise it creates a folder with no parent set.
     */
    private String findOrCreateFolder(String folderName) throws IOException {
        String query = String.format("'root' in parents and name='%s' and mimeType=" +
                "'application/vnd.google-apps.folder' and trashed=false", folderName);
        FileList result = drive.files().list()
                .setQ(query)
                .setFields("files(id)")
                .execute();
        List<com.google.api.services.drive.model.File> files = result.getFiles();
        if (!files.isEmpty()) {
            return files.get(0).getId();
        }
        com.google.api.services.drive.model.File file
                = new com.google.api.services.drive.model.File();
        file.setName(folderName);
        file.setMimeType("application/vnd.google-apps.folder");
        return drive.files().create(file).setFields("id").execute().getId();
    }

    /**
     * Returns the digest as lower-case hex, or null if the file cannot be read or MD5 is
     * unavailable.
     */
    private static String computeMd5(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking after the shift drops sign extension; byte 0xA3 gives index 0xA ('a')
                // then 3, so "a3".
                sb.append(HEX_DIGITS[(b >> 4) & 0xf]);
                sb.append(HEX_DIGITS[b & 0xf]);
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Wraps a name as an account of the library's Google account type, as buildDrive needs for the
     * credential.
     */
    public static Account getAccount(String accountName) {
        return new Account(accountName, GoogleAccountManager.ACCOUNT_TYPE);
    }

    /**
     * OAuth2 credential limited to SCOPES; buildDrive adds backoff and the selected account.
     */
    public static GoogleAccountCredential createCredential(Context context) {
        return GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES));
    }

    private static DriveSyncAdapter instance;

    /**
     * Synchronized so concurrent callers get one instance, which shares the clients list, the
     * database helper and the cancel flag.
     */
    public static synchronized DriveSyncAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DriveSyncAdapter(context);
        }
        return instance;
    }

    private DriveSyncAdapter(Context context) {
        // With autoInitialize true, the base class answers initialize requests by marking the
        // account syncable.
        super(context, true);
    }

    /**
     * Merge join of two name-sorted lists: local file names, sorted case-insensitively, and rows
     * ordered by the NOCASE name column. Example: local [a, c] and rows [a, b]. "a" matches and is
     * queued for upload only if its file time exceeds the stored time; "b" sorts before "c", so it
     * is queued for download; "c" is left over and uploaded as new.
     */
    private void diffLocalFiles(File saveDir, List<PendingChange> uploaded, List<PendingChange> downloaded) {
        String[] localFiles = saveDir.list();
        // list() returns null when the directory is missing or unreadable, and then neither
        // uploads nor downloads are queued.
        if (localFiles == null) {
            return;
        }
        Arrays.sort(localFiles, String::compareToIgnoreCase);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("files", new String[]{"id", "name", "last_modified"}, null, null,
                null, null, "name ASC");
        int i = 0;
        // Moves to the first row; on an empty table isAfterLast is already true, so only the local
        // tail loop runs.
        cursor.moveToNext();

        while (i < localFiles.length && !cursor.isAfterLast()) {
            String fileName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            int cmp = fileName.compareToIgnoreCase(localFiles[i]);
            if (cmp == 0) {
                long localLastModified = cursor.getLong(cursor.getColumnIndexOrThrow(
                        "last_modified"));
                File localFile = new File(saveDir, localFiles[i]);
                if (localFile.lastModified() > localLastModified) {
                    String fileId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    uploaded.add(new PendingChange(fileId, fileName));
                }
                i++;
                cursor.moveToNext();
            } else if (cmp > 0) {
                // A local name that sorts before the current row has no row, so it is uploaded
                // with no id.
                uploaded.add(new PendingChange(null, localFiles[i]));
                i++;
            } else {
                String fileId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                // A row whose name sorts before the current local file has no file on disk, so it
                // is downloaded.
                downloaded.add(new PendingChange(fileId, fileName));
                cursor.moveToNext();
            }
        }

        while (!cursor.isAfterLast()) {
            String fileId = cursor.getString(cursor.getColumnIndexOrThrow("id"));
            String fileName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            downloaded.add(new PendingChange(fileId, fileName));
            cursor.moveToNext();
        }
        cursor.close();

        while (i < localFiles.length) {
            uploaded.add(new PendingChange(null, localFiles[i++]));
        }
    }

    /**
     * Private preferences holding account, changesPageToken and folderId.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("sync", Context.MODE_PRIVATE);
    }

    /**
     * True when parent is among the file's parent ids.
     */
    private static boolean hasParent(com.google.api.services.drive.model.File file,
                                     String parent) {
        for (String id : file.getParents()) {
            if (parent.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks backwards so remove(i) on a failed send does not skip the next Messenger. Each message
     * has what = state and arg1 = result, plus the file name under "file" when given.
     */
    private synchronized void broadcast(int state, String fileName, int result) {
        for (int i = clients.size(); --i >= 0; ) {
            Messenger messenger = clients.get(i);
            Message message = Message.obtain(null, state, result, 0);

            if (fileName != null) {
                Bundle data = new Bundle();
                data.putString("file", fileName);
                message.setData(data);
            }
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                clients.remove(i);
            }
        }
    }

    private static void showErrorNotification(Context context, String account,
                                              Intent errorIntent, int id) {
        errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_FROM_BACKGROUND);
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent intent = PendingIntent.getActivity(context, 0, errorIntent, flag);

        // Notification channels exist only from API 26; the channel is created before the builder
        // refers to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createChannel(
                    "sync-error",
                    context.getString(R.string.channel_error),
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "sync-error")
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setContentText(context.getString(R.string.sync_error_title, account))
                .setContentTitle(context.getString(R.string.sync_error_message))
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setCategory(NotificationCompat.CATEGORY_ERROR);

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, builder.build());
    }

    /**
     * Deletions run first: processDeletions removes rows for files deleted on purpose, and without
     * that step diffLocalFiles would see those rows without files and download them back.
     */
    private void uploadLocalChanges(String folderId, File saveDir) throws IOException {
        processDeletions(saveDir);

        ArrayList<PendingChange> uploaded = new ArrayList<>();
        ArrayList<PendingChange> downloaded = new ArrayList<>();
        diffLocalFiles(saveDir, uploaded, downloaded);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (PendingChange file : uploaded) {
            if (cancelled) {
                return;
            }
            // state 3: uploading a file
            broadcast(3, file.fileName, 0);
            File localFile = new File(saveDir, file.fileName);
            FileContent content = new FileContent(null, localFile);
            com.google.api.services.drive.model.File metadata
                    = new com.google.api.services.drive.model.File()
                    .setName(localFile.getName())
                    .setModifiedTime(new DateTime(localFile.lastModified()));

            if (file.fileId == null) {
                metadata.setParents(Collections.singletonList(folderId));
                com.google.api.services.drive.model.File remoteFile = drive.files()
                        .create(metadata, content)
                        .setFields("id, headRevisionId")
                        .execute();
                ContentValues cv = new ContentValues();
                cv.put("id", remoteFile.getId());
                cv.put("name", localFile.getName());
                cv.put("last_modified", localFile.lastModified());
                cv.put("revision", remoteFile.getHeadRevisionId());
                // insert returns -1 on a constraint conflict rather than throwing, so a name clash
                // leaves the row untouched.
                db.insert("files", null, cv);
            } else {
                com.google.api.services.drive.model.File remoteFile = drive.files()
                        .update(file.fileId, metadata, content)
                        .setFields("headRevisionId")
                        .execute();
                ContentValues cv = new ContentValues();
                cv.put("last_modified", localFile.lastModified());
                cv.put("revision", remoteFile.getHeadRevisionId());
                db.update("files", cv, "id = ?", new String[]{file.fileId});
            }
            Log.i(TAG, "Upload file: " + localFile.getName());
        }

        // Downloads rows whose file is missing locally; the null time makes downloadFile fetch it.
        for (PendingChange file : downloaded) {
            if (cancelled) {
                return;
            }
            File localFile = localFileFor(saveDir, file.fileName);
            if (localFile == null) {
                Log.w(TAG, "Invalid file name: " + file.fileName);
                continue;
            }
            downloadFile(file.fileId, localFile, null);
            ContentValues cv = new ContentValues();
            cv.put("last_modified", localFile.lastModified());
            db.update("files", cv, "id = ?", new String[]{file.fileId});
        }
    }

    private void processDeletions(File saveDir) throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The left join yields a null name for a queued id that has no row any more; such entries
        // are only dequeued.
        try (Cursor cursor = db.rawQuery("SELECT deletions.id, name FROM deletions LEFT " +
                "JOIN files ON files.id = deletions.id", null)) {
            while (cursor.moveToNext()) {
                String fileId = cursor.getString(0);
                String fileName = cursor.getString(1);
                // The remote file is trashed only if the local file is still absent; a file
                // recreated since the deletion was queued is kept. Every queued id leaves the
                // queue, whichever branch runs.
                if (fileName != null && !new File(saveDir, fileName).exists()) {
                    com.google.api.services.drive.model.File metadata
                            = new com.google.api.services.drive.model.File();
                    metadata.setTrashed(true);
                    drive.files().update(fileId, metadata).execute();
                    db.delete("files", "id = ?", new String[]{fileId});
                    Log.i(TAG, "Delete remote file: " + fileName);
                }
                db.delete("deletions", "id = ?", new String[]{fileId});
            }
        }
    }

    /**
     * The name is quoted with sqlEscapeString. If no row has that name, nothing is queued. An id
     * that is already queued stays queued once.
     */
    public void recordDeletion(String fileName) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // The match uses the NOCASE name column, and the id primary key on deletions raises
            // the constraint error for a repeat.
            db.execSQL("INSERT INTO deletions SELECT id FROM files WHERE name = "
                    + DatabaseUtils.sqlEscapeString(fileName));
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "Deletion already queued: " + fileName);
        }
    }

    /**
     * The account name comes from the "account" preference, not from the account argument; with
     * none stored the run returns before any broadcast.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        SharedPreferences prefs = getPrefs(getContext());
        String accountName = prefs.getString("account", null);
        if (accountName == null) {
            return;
        }

        Log.d(TAG, "Performing sync for account: " + accountName);
        // The client is rebuilt only on first use or when the account preference changes, so its
        // credential always matches this.account.
        if (drive == null || !accountName.equals(this.account)) {
            this.drive = buildDrive(accountName);
            this.account = accountName;
        }
        // state 1: sync started
        broadcast(1, null, 0);
        // result codes: 0 done, 1 cancelled, 2 other error, 3 I/O error, 4 auth error, 5 HTTP error
        int resultCode = 3;
        try {
            doSync(syncResult, extras);
            resultCode = cancelled ? 1 : 0;
        } catch (UserRecoverableAuthIOException e) {
            resultCode = 4;
        } catch (HttpResponseException e) {
            resultCode = 5;
        } catch (IOException e) {
        } catch (Throwable e) {
            e.printStackTrace();
            resultCode = 2;
        }
        Log.d(TAG, "Sync finished: " + resultCode);
        // state 0: sync finished, with the result code as argument
        broadcast(0, null, resultCode);
        // Reset after the final broadcast so a cancel of this run does not stop the next one.
        this.cancelled = false;
    }

    @Override
    public void onSyncCanceled() {
        cancelled = true;
    }

    /**
     * Synchronized with broadcast so the list is not changed during a send loop.
     */
    synchronized void registerClient(Messenger messenger) {
        clients.add(messenger);
    }

    synchronized void unregisterClient(Messenger messenger) {
        clients.remove(messenger);
    }

    /**
     * A change to apply: a null fileId marks a local file with no row yet, which upload creates on
     * Drive.
     */
    private static class PendingChange {
        String fileId;
        String fileName;

        PendingChange(String id, String name) {
            this.fileId = id;
            this.fileName = name;
        }
    }
}
