/*
 * Drives the ROM library screen and the ROM picker in Robolectric the way a user would. Stored
 * ROMs are inserted directly into RomDatabase. Files are written under the app's external files
 * dir and reached as document URIs of the app's documents authority. The system picker round trip
 * is faked by answering the started intent with receiveResult. Private handlers (the add menu's
 * onAddMenuItemSelected, the list's multiChoiceListener, AbsListView's action mode field) are
 * reached by reflection. Work the activity finishes later is checked through await, which LinkTest
 * also uses.
 */
package com.zalvevik.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import app.gartavex.RomEntry;
import app.io.AppDirs;

import com.zalvevik.gba.db.RomDatabase;
import com.zalvevik.gba.db.RomDatabaseTest;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.ImportConfigDialog;
import com.zalvevik.gba.sync.DriveSyncAdapter;
import com.zalvevik.gba.sync.SyncClientService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The ROM library screens as a user drives them, documents served by UserDocumentsProvider. */
@RunWith(RobolectricTestRunner.class)
public class RomListActivityTest {
    /**
     * Must match the documents provider's authority; document() and the folder-tree picks build
     * their URIs under it.
     */
    private static final String AUTHORITY = "com.zalvevik.gba.documents";

    private final Context context = ApplicationProvider.getApplicationContext();
    private RomDatabase db;

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the main looper
     * between tries so posted callbacks run. A condition that already holds costs no sleep. One
     * that never holds fails the final assertTrue.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The path is relative to the external files dir, so "save/a.sav" lands in a save folder
     * there; missing parent folders are created first. The file is static and uses context(), so
     * other tests can call it without an instance.
     */
    static File write(String path, String content) throws Exception {
        File file = new File(context().getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    private static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * Inserts a RomEntry with only a name and a URI, wrapped in RomDatabaseTest.off like every
     * database call in these tests.
     */
    static void storeRom(String name, Uri uri) throws Exception {
        RomEntry rom = new RomEntry(name);
        rom.uri = uri;
        RomDatabaseTest.off(() -> {
            RomDatabase.getInstance(context()).romDao().insert(rom);
            return null;
        });
    }

    @Before
    public void setUp() throws Exception {
        // Resets the database singleton before getInstance so each test starts from an empty
        // library.
        RomDatabaseTest.resetInstance();
        db = RomDatabase.getInstance(context);
        // Marks the import-config prompt as already handled, so start() opens without a dialog.
        // importConfigDialogShowsOnceAtFirstStart removes this key to test the first start.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showImportConfig", false).apply();
    }

    private RomListActivity start() throws Exception {
        ActivityController<RomListActivity> controller = Robolectric.buildActivity(RomListActivity.class).setup();
        RomListActivity activity = controller.get();
        // The adapter is set only after the ROMs load, so start() waits for it rather than
        // returning a screen whose list is still empty.
        await(() -> list(activity).getAdapter() != null);
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.monitor);
    }

    /**
     * Joins each adapter item's string form with commas, so three ROMs give "Advance
     * Wars,mario,zelda". An empty adapter gives an empty string.
     */
    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : ",").append(list.getAdapter().getItem(i));
        }
        return names.toString();
    }

    /** The add button's popup menu hands its item to this handler. */
    private static void chooseAddItem(RomListActivity activity, int id) throws Exception {
        // The popup menu is not reachable from a test, so its handler is called by reflection with
        // a RoboMenuItem carrying the chosen id.
        Method method = RomListActivity.class.getDeclaredMethod("onAddMenuItemSelected", MenuItem.class);
        method.setAccessible(true);
        method.invoke(activity, new RoboMenuItem(id));
    }

    /** Picks a document in the system picker that the add item opened. */
    private static void pick(RomListActivity activity, String action, Uri uri) {
        // Takes the next activity started for a result, checks it is the expected picker action,
        // and answers it with RESULT_OK and the chosen URI. Each call consumes one started intent,
        // so every pick must follow its own add item.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static Uri document(String path) {
        // Document ids are "document/" plus the path under the external files dir, the same ids
        // UserDocumentsProviderTest sees for those files.
        return DocumentsContract.buildDocumentUri(AUTHORITY, "document/" + path);
    }

    @Test
    public void listShowsStoredRomsSortedWithCount() throws Exception {
        storeRom("zelda", Uri.parse("content://x/z"));
        storeRom("Advance Wars", Uri.parse("content://x/a"));
        storeRom("mario", Uri.parse("content://x/m"));
        RomListActivity activity = start();
        // The expected order ignores the insertion order (zelda, Advance Wars, mario). The title's
        // count follows the number of stored ROMs.
        assertEquals("Advance Wars,mario,zelda", names(list(activity)));
        assertEquals(context.getString(R.string.monitor_caption_fmt, 3), activity.getTitle().toString());
    }

    @Test
    public void importConfigDialogShowsOnceAtFirstStart() throws Exception {
        // Removing the key, rather than setting it true, is what stands for a first start.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("showImportConfig").apply();
        RomListActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof ImportConfigDialog);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("showImportConfig", false).apply();
        // With the flag now false, a second fresh activity shows no fragment at all.
        assertTrue(start().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void importsPickedFileInOrderAndPersistsPermission() throws Exception {
        storeRom("b", Uri.parse("content://x/b"));
        storeRom("d", Uri.parse("content://x/d"));
        write("incoming/c.v1.gba", "rom");
        RomListActivity activity = start();

        chooseAddItem(activity, R.id.addFromFile);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, document("incoming/c.v1.gba"));
        // Only the last extension is dropped: c.v1.gba becomes c.v1, which lands between b and d
        // without reopening the screen.
        assertEquals("b,c.v1,d", names(list(activity)));
        assertEquals(context.getString(R.string.monitor_caption_fmt, 3), activity.getTitle().toString());
        // The picked URI's permission must be persisted, so the ROM can still be opened after this
        // pick is over.
        assertEquals(document("incoming/c.v1.gba"), context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The list updates before the row is stored, so the database lookup is polled.
        await(() -> db.romDao() != null && lookUp("c.v1") != null);

        // A document that can't be read stores nothing and says so.
        chooseAddItem(activity, R.id.addFromFile);
        // missing.gba was never written, so opening it fails. The toast and the unchanged count of
        // 3 show nothing was stored.
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, document("incoming/missing.gba"));
        assertEquals(context.getString(R.string.rom_file_open_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list(activity).getAdapter().getCount());
    }

    private RomEntry lookUp(String name) {
        try {
            return RomDatabaseTest.off(() -> db.romDao().findByName(name));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void importsFolderTreeWithSavesAndPatches() throws Exception {
        storeRom("Old", Uri.parse("content://x/old"));
        write("tree/Old.gba", "rom");
        write("tree/sub/New.gba", "rom");
        File save = write("tree/sub/deeper/New.SAV", "save");
        // New's save sits two folders deep with an upper-case extension and a fixed modification
        // time. Old has one save in the tree and another in the local save folder.
        save.setLastModified(1_600_000_000_000L);
        write("tree/Old.sav", "remote save");
        write("tree/New.ips", "patch");
        File existingSave = write("save/Old.sav", "local save");
        RomListActivity activity = start();

        chooseAddItem(activity, R.id.addFromFolder);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri(AUTHORITY, "document/tree"));
        // The import finishes later, so the test waits for its result toast, whose count is 2 for
        // the two ROMs in the tree.
        await(() -> context.getString(R.string.import_result_fmt, 2).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("New,Old", names(list(activity)));
        File copied = new File(AppDirs.getSaveDir(), "New.SAV");
        assertEquals("save", new String(java.nio.file.Files.readAllBytes(copied.toPath())));
        // The deeper save is copied into the save dir under its own name and keeps its
        // modification time.
        assertEquals(1_600_000_000_000L, copied.lastModified());
        // The local save keeps its content: the tree's Old.sav does not overwrite a save that
        // already exists.
        assertEquals("local save", new String(java.nio.file.Files.readAllBytes(existingSave.toPath())));
        // Old's stored entry is pointed at the tree's Old.gba instead of its earlier URI.
        await(() -> lookUp("Old").uri.toString().endsWith("Old.gba"));
        assertTrue(RomDatabaseTest.off(() -> db.romPatchDao().findByName("New")).uri.toString().endsWith("New.ips"));
        // The progress bar is hidden again once the import ends.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.importProgressBar).getVisibility());
    }

    private static ActionMode checkFirst(RomListActivity activity) throws Exception {
        list(activity).setItemChecked(0, true);
        // Checking an item starts the list's multi-choice action mode. AbsListView keeps it in the
        // private mChoiceActionMode field, read here so actions can be sent to it.
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(list(activity));
    }

    private static void clickAction(RomListActivity activity, ActionMode mode, int id) throws Exception {
        Field field = RomListActivity.class.getDeclaredField("multiChoiceListener");
        field.setAccessible(true);
        ((AbsListView.MultiChoiceModeListener) field.get(activity)).onActionItemClicked(mode, new RoboMenuItem(id));
    }

    @Test
    public void actionModeDeletesRomsAndPinsShortcut() throws Exception {
        storeRom("a", Uri.parse("content://x/a"));
        storeRom("b", Uri.parse("content://x/b"));
        RomListActivity activity = start();

        clickAction(activity, checkFirst(activity), R.id.create_shortcut);
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        // The pinned shortcut is for the first checked ROM, a: a VIEW intent on its URI aimed at
        // EmulatorActivity.
        Intent play = shortcuts.getPinnedShortcuts().get(0).getIntent();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse("content://x/a"), play.getData());
        assertEquals(EmulatorActivity.class.getName(), play.getComponent().getClassName());

        ActionMode mode = checkFirst(activity);
        // Item 1 is checked and then unchecked again, so only a is deleted.
        list(activity).setItemChecked(1, true);
        list(activity).setItemChecked(1, false);
        clickAction(activity, mode, R.id.delete_rom);
        assertEquals("b", names(list(activity)));
        await(() -> lookUp("a") == null);
        assertEquals(context.getString(R.string.monitor_caption_fmt, 1), activity.getTitle().toString());
    }

    /** An account is stored; binding SyncClientService reaches the service, as the system does. */
    private void turnSyncOn() {
        DriveSyncAdapter.getPrefs(context).edit().putString("account", "user@example.com").apply();
        SyncClientService service = Robolectric.setupService(SyncClientService.class);
        // Registers the service's own binder for its component, so a bindService call from the
        // activity reaches it.
        shadowOf((android.app.Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncClientService.class), service.onBind(null));
    }

    @Test
    public void deleteSaveRemovesFileAndTellsSyncService() throws Exception {
        storeRom("a", Uri.parse("content://x/a"));
        File save = write("save/a.sav", "save");
        turnSyncOn();
        // The adapter knows the save from an earlier sync (a first call creates its tables).
        SQLiteDatabase syncDb = context.openOrCreateDatabase("sync.db", 0, null);
        // Called for a name the adapter does not know, only for its side effect on the tables.
        DriveSyncAdapter.getInstance(context).recordDeletion("unknown.sav");
        // The row ties a.sav to remote id remote-1. Deleting the save should queue that id in
        // deletions.
        ContentValues row = new ContentValues();
        row.put("id", "remote-1");
        row.put("name", "a.sav");
        row.put("last_modified", 1);
        row.put("revision", "r1");
        syncDb.insert("files", null, row);
        RomListActivity activity = start();

        clickAction(activity, checkFirst(activity), R.id.delete_save);
        // Idles the looper so the deletion's posted work has run before the file and the table are
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(save.exists());
        try (Cursor c = syncDb.rawQuery("SELECT id FROM deletions", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("remote-1", c.getString(0));
        }
    }

    @Test
    public void menusOpenSettingsSyncAndStorageInfo() throws Exception {
        RomListActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(EmulatorSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Sync off: the settings open on the Misc page.
        shadowOf(activity).clickMenuItem(R.id.sync);
        Intent misc = shadowOf(activity).getNextStartedActivity();
        // With no account stored, the sync item starts EmulatorSettings on the Misc page instead
        // of showing a dialog.
        assertEquals(EmulatorSettings.MiscFragment.class.getName(), misc.getStringExtra("initialPage"));

        turnSyncOn();
        shadowOf(activity).clickMenuItem(R.id.sync);
        ShadowLooper.idleMainLooper();
        // With an account, the sync item shows SyncStatusDialog instead of starting an activity.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof SyncStatusDialog);

        chooseAddItem(activity, R.id.storageInfo);
        ShadowLooper.idleMainLooper();
        // The storage dialog is at index 1 because the sync dialog still holds index 0.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof RomListActivity.StorageInfoDialog);
    }

    /** A document source that refuses reading, as storage without all-files access does. */
    public static class RefusingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only query throws. The other methods return empty values, so reading a document's
         * metadata or listing a tree under this authority fails with SecurityException.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException("denied"); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void deniedReadOffersAllFilesAccess() throws Exception {
        Robolectric.setupContentProvider(RefusingProvider.class, "refusing");
        RomListActivity activity = start();
        chooseAddItem(activity, R.id.addFromFile);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, Uri.parse("content://refusing/game.gba"));
        ShadowLooper.idleMainLooper();
        // The refused read shows AllFilesAccessDialog and adds nothing to the list.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof RomListActivity.AllFilesAccessDialog);
        assertEquals(0, list(activity).getAdapter().getCount());

        // A folder whose listing is refused ends the import.
        chooseAddItem(activity, R.id.addFromFolder);
        pick(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, DocumentsContract.buildTreeDocumentUri("refusing", "root"));
        // The test polls until a second fragment appears, since the tree import reports later. The
        // hidden progress bar shows the import was ended, not left running.
        await(() -> activity.getSupportFragmentManager().getFragments().size() == 2);
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.importProgressBar).getVisibility());
    }

    @Test
    public void pickerReturnsPickedRomUnderGivenTitle() throws Exception {
        storeRom("b", Uri.parse("content://x/b"));
        storeRom("a", Uri.parse("content://x/a"));
        Intent intent = new Intent(context, RomPickerActivity.class).putExtra("title", "Peer Game");
        RomPickerActivity picker = Robolectric.buildActivity(RomPickerActivity.class, intent).setup().get();
        assertEquals("Peer Game", picker.getTitle().toString());
        ListView roms = findList(picker);
        await(() -> roms.getAdapter() != null);
        // Position 1 is b, because the picker sorts by name although b was stored first. The click
        // finishes with RESULT_OK and b's URI.
        shadowOf(roms).performItemClick(1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(Uri.parse("content://x/b"), shadowOf(picker).getResultIntent().getData());
    }

    private static ListView findList(Activity activity) {
        // The picker's list is found by position, as the first child of the content view.
        return (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}
