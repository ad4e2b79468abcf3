/*
 * Runs full sync passes of DriveSyncAdapter against a local DriveServer over HTTP. Each pass calls
 * startSync on SyncService's ISyncAdapter binder the way the platform sync manager would. setUp
 * points the app at the server through driveRootUrl, stores the account and registers it with
 * AccountManager, binds SyncClientService, and registers a Messenger that records every status
 * broadcast as a short string in states. sync blocks until onFinished and retries while the
 * adapter reports a run already in progress. folder, put and remoteContent use a separate Drive
 * client on the app's folder, and the local helpers read and write the save dir.
 */
package com.zalvevik.gba.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import app.io.AppDirs;
import app.sync.SyncClient;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zalvevik.gba.EmulatorActivity;
import com.zalvevik.gba.EmulatorActivityTest;
import com.zalvevik.gba.db.RomDatabaseTest;
import com.zalvevik.gba.settings.SyncStatusDialogActivity;

import drive.DriveServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Saves synced with the Drive stand-in through the adapter's binder, as the sync manager runs it. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * The authority passed to startSync and used when querying ContentResolver's sync settings and
     * status.
     */
    private static final String AUTHORITY = "com.zalvevik.sync.provider";
    private static final String USER = "user@example.com";

    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * One entry per broadcast, in the form what, what:file, or 0:result for the message that ends
     * a run; sync clears it at the start of each call.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private DriveServer server;
    private Drive remote;
    private String folderId;
    private java.io.File saveDir;
    private ISyncAdapter adapter;
    private ISyncContext syncContext;
    /**
     * When true, the recorder cancels the running sync as soon as the first download broadcast
     * arrives.
     */
    private boolean cancelOnDownload;

    @Before
    public void setUp() throws Exception {
        // Clears the adapter's singleton so that each test gets one built after this test's
        // preferences and server URL are set.
        ReflectionHelpers.setStaticField(DriveSyncAdapter.class, "instance", null);
        // Port 0 lets the system pick a free port; getRootUrl returns the URL the app and the test
        // client both use.
        server = DriveServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("driveRootUrl", server.getRootUrl()).apply();
        DriveSyncAdapter.getPrefs(context).edit().putString("account", USER).apply();
        // The sign-in error test depends on this: a stored name missing from AccountManager ends
        // with the auth result.
        shadowOf(AccountManager.get(context)).addAccount(new Account(USER, "com.google"));
        // Built with no request initializer, so the test's calls carry no credentials.
        remote = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
                .setRootUrl(server.getRootUrl()).setApplicationName("test").build();
        saveDir = AppDirs.getSaveDir();
        // asInterface over SyncService's binder gives the same interface that the sync manager
        // drives.
        adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class).onBind(null));
        // The app's SyncClient binds to SyncClientService, so its binds are routed to a real
        // service binder here.
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext())
                .setComponentNameAndServiceForBindService(new ComponentName(context, SyncClientService.class),
                        Robolectric.setupService(SyncClientService.class).onBind(null));
        // A client registered through the service, as the status dialog does; it records each broadcast.
        Message register = Message.obtain(null, 4);
        // An IMessenger.Stub implemented in place receives every message straight through send,
        // with no Handler in between.
        register.replyTo = new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message msg) throws android.os.RemoteException {
                String file = msg.getData().getString("file");
                // what 0 ends a run with the result code in arg1, so 0:0 is a finished run and 0:1
                // a cancelled one. Other messages keep their what and any file name, such as
                // 2:a.sav for a download and 3:b.sav for an upload.
                states.add(msg.what == 0 ? "0:" + msg.arg1 : msg.what + (file == null ? "" : ":" + file));
                if (msg.what == 2 && cancelOnDownload) {
                    // Cancelling from inside the first download broadcast stops the run partway,
                    // leaving the later file not yet fetched.
                    adapter.cancelSync(syncContext);
                }
            }
        });
        // Registration goes through a fresh service binder; the idle below lets it be handled
        // before any test runs.
        new Messenger(Robolectric.setupService(SyncClientService.class).onBind(null)).send(register);
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one sync through the adapter's binder and returns the result code it broadcast last. */
    private String sync(String extra) throws Exception {
        Bundle extras = new Bundle();
        if (extra != null) {
            extras.putBoolean(extra, true);
        }
        // Cleared once before the first attempt, so the list the tests check and the entry
        // returned cover only this call.
        states.clear();
        while (true) {
            // A new queue and context for each attempt, so a result from an earlier attempt cannot
            // end this one.
            LinkedBlockingQueue<SyncResult> done = new LinkedBlockingQueue<>();
            syncContext = new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    done.add(result);
                }
            };
            ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager runs as system
            adapter.startSync(syncContext, AUTHORITY, SyncClientService.getAccount(), extras);
            // Waits up to 30 seconds. A run refused as already in progress is retried after 20 ms;
            // otherwise the last broadcast is returned, which for a completed run is its 0:result
            // entry.
            if (!done.poll(30, TimeUnit.SECONDS).syncAlreadyInProgress) {
                return states.get(states.size() - 1);
            }
            Thread.sleep(20);
        }
    }

    /** The app's Drive folder: the one the app made, else a new one. */
    private String folder() throws IOException {
        // Cached per test instance. The first call looks in the Drive root for the app's folder by
        // name, and creates it if it is absent.
        if (folderId == null) {
            List<File> found = remote.files().list().setQ("'root' in parents and name='MyBoy'")
                    .execute().getFiles();
            folderId = found.isEmpty() ? remote.files().create(new File().setName("MyBoy")
                    .setMimeType("application/vnd.google-apps.folder")).execute().getId()
                    : found.get(0).getId();
        }
        return folderId;
    }

    private String put(String name, String content) throws IOException {
        File metadata = new File().setName(name).setParents(Collections.singletonList(folder()));
        // Creating with content does a media upload into the app's folder and returns the new file
        // id.
        return remote.files().create(metadata, bytes(content)).execute().getId();
    }

    private static ByteArrayContent bytes(String content) {
        // No content type is given; only the bytes matter to the sync.
        return new ByteArrayContent(null, content.getBytes(StandardCharsets.UTF_8));
    }

    private String remoteContent(String name) throws IOException {
        // Only untrashed files in the app's folder are matched, and with several of one name the
        // first listed is read; null means none exists.
        List<File> files = remote.files().list().setQ("'" + folder() + "' in parents and name='"
                + name + "' and trashed=false").execute().getFiles();
        if (files.isEmpty()) {
            return null;
        }
        return new String(remote.files().get(files.get(0).getId()).executeMediaAsInputStream()
                .readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Sets the modification time explicitly, because the sync decides direction by comparing local
     * times.
     */
    private java.io.File local(String name, String content, long time) throws IOException {
        java.io.File file = new java.io.File(saveDir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(time);
        return file;
    }

    private String local(String name) throws IOException {
        java.io.File file = new java.io.File(saveDir, name);
        // Returns null for a missing file, so tests can assert deletions as well as contents.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void twoRunsSyncBothSidesAndTrashRecordedDeletion() throws Exception {
        String a = put("a.sav", "A1");
        String c = put("c.sav", "C1");
        put("e.sav", ""); // an empty save: Drive answers its ranged download with 416
        java.io.File b = local("b.sav", "B1", System.currentTimeMillis() - 60_000);

        // The first run downloads a, c and e and uploads b, which exists only locally.
        assertEquals("0:0", sync(null));
        assertEquals("A1", local("a.sav"));
        assertEquals("C1", local("c.sav"));
        // The empty save must come down as an empty file, not be missing.
        assertEquals("", local("e.sav"));
        assertEquals("B1", remoteContent("b.sav"));

        remote.files().update(a, new File(), bytes("A2")).execute();
        // Five seconds past the time the first run left on b, so b now counts as changed locally.
        local("b.sav", "B2", b.lastModified() + 5_000);
        new java.io.File(saveDir, "c.sav").delete();
        // Deletions are recorded through SyncClient, which reaches the service; the idle below
        // delivers both messages.
        SyncClient client = new SyncClient(context);
        client.recordDeletion("c.sav");
        client.recordDeletion("c.sav"); // deleted again before the sync: still one deletion
        idle();
        put("b.sav", "B9"); // a second Drive file of a tracked name is left alone

        assertEquals("0:0", sync(null));
        // Exactly one start, one download of a, one upload of b and the finish. Trashing c sends
        // no file broadcast, and the second Drive b.sav is not downloaded.
        assertEquals(List.of("1", "2:a.sav", "3:b.sav", "0:0"), states);
        assertEquals("A2", local("a.sav"));
        assertEquals("B2", remoteContent("b.sav"));
        // A recorded deletion moves the Drive file to the trash instead of deleting it outright.
        assertTrue(remote.files().get(c).setFields("trashed").execute().getTrashed());
        assertNull(local("c.sav"));
    }

    @Test
    public void gameStartsOnTheSaveDownloadedBeforeIt() throws Exception {
        String quest = put("Quest.sav", "old");
        assertEquals("0:0", sync(null));
        remote.files().update(quest, new File(), bytes("new")).execute(); // played on another device
        // EmulatorActivity opens the ROM database, so the singleton is reset to point at this
        // sandbox's file.
        RomDatabaseTest.resetInstance();
        Uri rom = EmulatorActivityTest.document(EmulatorActivityTest.write("roms/Quest.gba", new byte[0x200]));

        ActivityController<EmulatorActivity> screen = Robolectric.buildActivity(EmulatorActivity.class,
                new Intent(context, EmulatorActivity.class).setData(rom)).setup();
        // Starting the game requests a sync with downloadOnly set, which ShadowContentResolver
        // records instead of running.
        assertTrue(ShadowContentResolver.getStatus(SyncClientService.getAccount(), AUTHORITY)
                .syncExtras.getBoolean("downloadOnly"));
        // Runs that recorded request by hand, which fetches the newer remote save.
        assertEquals("0:0", sync("downloadOnly"));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        screen.get().finish();
        screen.pause().stop().destroy();
        // After the game ends, an upload run leaves new on Drive, showing that the game started on
        // the downloaded save.
        assertEquals("0:0", sync("upload"));
        assertEquals("new", remoteContent("Quest.sav"));
    }

    @Test
    public void enableAndResetThroughTheServiceMessenger() {
        Account account = SyncClientService.getAccount();
        // sendAccount stores the account and turns on syncable, automatic and periodic sync with a
        // period of 7200 seconds.
        new SyncClient(context).sendAccount("other@example.com");
        idle();
        assertEquals("other@example.com", DriveSyncAdapter.getPrefs(context).getString("account", null));
        assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertEquals(7200, ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).period);

        // resetSync undoes each setting, forgets the account and leaves no account of the app's
        // type in AccountManager.
        new SyncClient(context).resetSync();
        idle();
        assertNull(DriveSyncAdapter.getPrefs(context).getString("account", null));
        assertEquals(0, ContentResolver.getIsSyncable(account, AUTHORITY));
        assertFalse(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertTrue(ContentResolver.getPeriodicSyncs(account, AUTHORITY).isEmpty());
        assertEquals(0, AccountManager.get(context).getAccountsByType("com.zalvevik.gba").length);
    }

    @Test
    public void statusDialogShowsLiveProgressAndRequestsSync() throws Exception {
        local("b.sav", "B1", System.currentTimeMillis());
        ActivityController<SyncStatusDialogActivity> controller =
                Robolectric.buildActivity(SyncStatusDialogActivity.class).setup();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("No sync running", message.getText().toString());

        sync(null); // the first run makes the app's folder
        put("a.sav", "A1");
        sync(null);
        // The dialog's updates stay queued on the main looper while sync runs, so running them one
        // task at a time and noting each change of text replays them in order.
        List<String> shown = new ArrayList<>(List.of(message.getText().toString()));
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (!shown.get(shown.size() - 1).equals(message.getText().toString())) {
                shown.add(message.getText().toString());
            }
        }
        // The first run only uploads b, since a.sav is put after it; the second run only downloads
        // a.
        assertEquals(List.of("No sync running", "Sync started", "Uploading b.sav", "Sync finished: done",
                "Sync started", "Downloading a.sav", "Sync finished: done"), shown);
        assertEquals("B1", remoteContent("b.sav"));

        Button syncNow = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        syncNow.performClick();
        // Sync now requests exactly one sync through ContentResolver rather than running it.
        assertEquals(1, ShadowContentResolver.getStatus(SyncClientService.getAccount(), AUTHORITY).syncRequests);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button closes the dialog and finishes its activity.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void mergeWalkWithUploadOnlyAndDownloadOnlyRuns() throws Exception {
        put("Alpha.sav", "A1");
        put("charlie.sav", "C1");
        assertEquals("0:0", sync(null));

        java.io.File alpha = new java.io.File(saveDir, "Alpha.sav");
        // Five seconds past the time the first run left on Alpha, so the upload run pushes A2.
        local("Alpha.sav", "A2", alpha.lastModified() + 5_000);
        local("bravo.sav", "B1", System.currentTimeMillis());
        new java.io.File(saveDir, "charlie.sav").delete(); // gone without a recorded deletion
        put("delta.sav", "D1");

        // As the asserts show, the upload run pushes the changed and new local files and restores
        // charlie from Drive, but does not fetch the new delta.
        assertEquals("0:0", sync("upload"));
        assertEquals("A2", remoteContent("Alpha.sav"));
        assertEquals("B1", remoteContent("bravo.sav"));
        assertEquals("C1", local("charlie.sav"));
        assertNull(local("delta.sav"));

        local("echo.sav", "E1", System.currentTimeMillis());
        // The downloadOnly run fetches delta and leaves the new local echo off Drive.
        assertEquals("0:0", sync("downloadOnly"));
        assertEquals("D1", local("delta.sav"));
        assertNull(remoteContent("echo.sav"));
    }

    @Test
    public void firstSyncKeepsNewerLocalAndSkipsBadNames() throws Exception {
        put("newer.sav", "remote");
        put("older.sav", "remote");
        put("older.sav", "second"); // a second file of that name is not downloaded over it
        // Names containing .. are skipped, so nothing is written outside the save dir.
        put("../up.sav", "X");
        put("..", "X");
        // Both remote copies were just written, so a local file a minute ahead wins and is
        // uploaded, while one a minute behind is replaced.
        local("newer.sav", "local", System.currentTimeMillis() + 60_000);
        local("older.sav", "local", System.currentTimeMillis() - 60_000);

        assertEquals("0:0", sync(null));
        assertEquals("local", local("newer.sav"));
        assertEquals("local", remoteContent("newer.sav"));
        assertEquals("remote", local("older.sav"));
        assertFalse(new java.io.File(saveDir.getParentFile(), "up.sav").exists());
        // Only newer.sav and older.sav are in the save dir; the bad names created nothing.
        assertEquals(2, saveDir.list().length);
    }

    @Test
    public void cancelledRunKeepsTheChangeToken() throws Exception {
        String a = put("a.sav", "A1");
        String b = put("b.sav", "B1");
        assertEquals("0:0", sync(null));
        // The changes page token stored by the completed run.
        String token = DriveSyncAdapter.getPrefs(context).getString("changesPageToken", null);
        remote.files().update(a, new File(), bytes("A2")).execute();
        remote.files().update(b, new File(), bytes("B2")).execute();

        cancelOnDownload = true;
        // The cancelled run ends with result 1 and leaves the stored token unchanged, so the next
        // run sees both remote changes again; b has not been downloaded yet.
        assertEquals("0:1", sync(null));
        cancelOnDownload = false;
        assertEquals(token, DriveSyncAdapter.getPrefs(context).getString("changesPageToken", null));
        assertEquals("B1", local("b.sav"));

        // A full run then picks up both changed files.
        assertEquals("0:0", sync(null));
        assertEquals("A2", local("a.sav"));
        assertEquals("B2", local("b.sav"));
    }

    @Test
    public void signInErrorEndsWithAuthResultAndNotification() throws Exception {
        // This name is not registered with AccountManager, unlike the one added in setUp.
        DriveSyncAdapter.getPrefs(context).edit().putString("account", "unknown@example.com").apply();

        // Sign-in fails, so the run ends with result 4 and posts one notification.
        assertEquals("0:4", sync(null));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
