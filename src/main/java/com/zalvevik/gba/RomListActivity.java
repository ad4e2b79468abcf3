/*
 * Shows the stored ROMs sorted by name and lets the user play, delete, shortcut or import them. A
 * ViewModel loads the list from the database on its own single-thread executor and posts it to
 * showRoms, which wraps it in the adapter. Later database writes are queued on that same executor,
 * while the adapter changes at once on the main thread. A folder import scans the document tree on
 * a separate worker: it copies .sav files into the save directory, records .ips and .ups files as
 * patches, and hands every other file to importRom on the main thread. Progress and the final
 * count come back through LiveData.
 */
package com.zalvevik.gba;

import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.io.AppDirs;
import app.gartavex.PatchDao;
import app.gartavex.RomEntry;
import app.gartavex.RomListDao;
import app.gartavex.RomPatch;
import app.sync.SyncClient;

import com.zalvevik.gba.db.RomDatabase;
import com.zalvevik.gba.settings.EmulatorSettings;
import com.zalvevik.gba.settings.ImportConfigDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class RomListActivity extends AppCompatActivity {
    public static class AllFilesAccessDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.request_all_files_access_title)
                    .setMessage(R.string.request_all_files_access_message)
                    .setPositiveButton(R.string.open_settings, this::openAllFilesSettings)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        /**
         * Opens the system page where all-files access is granted. If no activity handles that
         * intent, the error is only printed and the dialog just closes.
         */
        private void openAllFilesSettings(@NonNull DialogInterface dialog, int which) {
            final Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:com.android.externalstorage"));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static class StorageInfoDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.storage_info)
                    .setMessage(R.string.storage_info_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }

    /**
     * One single-thread executor runs every DAO call of this model in the order it was queued. The
     * initial load therefore runs before any later delete, update or patch insert, and two writes
     * to one entry can't overlap.
     */
    public static class RomListViewModel extends AndroidViewModel {
        private final RomListDao romDao;
        private final PatchDao patchDao;
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        public final MutableLiveData<List<RomEntry>> roms = new MutableLiveData<>();

        public RomListViewModel(@NonNull Application application) {
            super(application);
            final RomDatabase romDb = RomDatabase.getInstance(application);
            romDao = romDb.romDao();
            patchDao = romDb.romPatchDao();
            // The load runs off the main thread, so its result is posted to roms rather than set
            // directly.
            executor.execute(this::loadRoms);
        }

        @Override
        protected void onCleared() {
            // Queued DAO calls still run; the thread ends after them.
            executor.shutdown();
        }

        private void deleteRom(RomEntry rom) {
            romDao.delete(rom);
        }

        /**
         * Both new and already stored entries go through the DAO's insert.
         */
        private void updateRom(RomEntry rom) {
            romDao.insert(rom);
        }

        private void insertPatch(RomPatch patch) {
            patchDao.insert(patch);
        }

        private void loadRoms() {
            roms.postValue(romDao.getAll());
        }

        public void deleteRomAsync(RomEntry rom) {
            executor.execute(() -> deleteRom(rom));
        }

        public void insertPatchAsync(RomPatch patch) {
            executor.execute(() -> insertPatch(patch));
        }

        public void updateRomAsync(RomEntry rom) {
            executor.execute(() -> updateRom(rom));
        }
    }

    private ListView listView;
    private ArrayAdapter<RomEntry> adapter;

    private RomListViewModel viewModel;

    private SyncClient saveManager;

    /**
     * This is the same case-insensitive name order that importRom's binary search expects the list
     * to be in.
     */
    private final Comparator<RomEntry> nameComparator = (l, r) -> compareRomsByName(l, r);

    private final AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final int itemID = item.getItemId();

            if (itemID == R.id.delete_rom) {
                // Notifications stay off while several entries are removed, so the list view is
                // refreshed only once, by the explicit call below.
                adapter.setNotifyOnChange(false);
                for (RomEntry rom : getCheckedRoms()) {
                    removeRom(rom);
                }
                adapter.setNotifyOnChange(true);
                adapter.notifyDataSetChanged();
                mode.finish();
                updateTitle();
                return true;
            }

            if (itemID == R.id.delete_save) {
                // This is null when sync is disabled, and deleteSave then deletes only the local
                // file.
                final SyncClient saveMgr = getSaveManager();
                for (RomEntry rom : getCheckedRoms()) {
                    deleteSave(rom, saveMgr);
                }
                mode.finish();
                return true;
            }

            // Only the first checked ROM gets a shortcut, even when several are checked.
            if (itemID == R.id.create_shortcut) {
                final RomEntry[] checkedRoms = getCheckedRoms();
                if (checkedRoms.length > 0) {
                    createShortcut(checkedRoms[0]);
                }
                mode.finish();
                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The action bar title shows how many rows are checked, for example "3".
            mode.setTitle(Integer.toString(listView.getCheckedItemCount()));
        }
    };

    /**
     * Both launchers are registered as field initializers, because registerForActivityResult must
     * be called before the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> openFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onRomFileChosen);

    private final ActivityResultLauncher<Intent> openTreeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onTreeChosen);

    private static int compareRomsByName(RomEntry l, RomEntry r) {
        return l.name.compareToIgnoreCase(r.name);
    }

    private static int compareRomsForSearch(RomEntry l, RomEntry r) {
        return l.name.compareToIgnoreCase(r.name);
    }

    private Intent createPlayIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri, this, EmulatorActivity.class);
    }

    /**
     * Walks the tree breadth-first. Each folder's children are queried, subfolders are queued for
     * a later query, and only non-folder documents are returned, each with a URI built inside the
     * granted tree. Cursor columns are read by index, so their order must match the columns array.
     */
    private static List<DocumentEntries.DocumentEntry> scanDocumentTree(ContentResolver resolver, Uri treeUri) {
        final Uri rootDocUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        final String[] columns = new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
        };
        final List<DocumentEntries.DocumentEntry> docs = new ArrayList<>();
        final LinkedList<Uri> foldersQueue = new LinkedList<>();
        foldersQueue.addLast(rootDocUri);
        while (!foldersQueue.isEmpty()) {
            final Uri folderUri = foldersQueue.removeFirst();
            try (final Cursor c = resolver.query(folderUri, columns, null, null, null)) {
                while (c.moveToNext()) {
                    final String docID = c.getString(0);
                    final String mimeType = c.getString(1);
                    final String displayName = c.getString(2);
                    final long size = c.getLong(3);
                    final long lastModified = c.getLong(4);
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                        foldersQueue.addLast(DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docID));
                        continue;
                    }
                    final DocumentEntries.DocumentEntry doc = new DocumentEntries.DocumentEntry(
                            DocumentsContract.buildDocumentUriUsingTree(treeUri, docID));
                    doc.mimeType = mimeType;
                    doc.displayName = displayName;
                    doc.size = size;
                    doc.lastModified = lastModified;
                    docs.add(doc);
                }
            }
        }
        return docs;
    }

    private RomEntry[] getCheckedRoms() {
        final SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
        final int count = checkedPositions.size();
        final List<RomEntry> roms = new ArrayList<>();
        // An item checked and then unchecked stays in the array with the value false.
        for (int i = 0; i < count; i++) {
            if (checkedPositions.valueAt(i)) {
                roms.add(adapter.getItem(checkedPositions.keyAt(i)));
            }
        }
        return roms.toArray(new RomEntry[0]);
    }

    /**
     * Cuts at the last dot: "game.v1.gba" gives "game.v1", ".sav" gives an empty string, and a
     * name with no dot comes back unchanged.
     */
    public static String stripExtension(String name) {
        final int extensionPos = name.lastIndexOf('.');
        if (extensionPos >= 0) {
            name = name.substring(0, extensionPos);
        }
        return name;
    }

    private void addPatch(DocumentEntries.DocumentEntry doc) {
        final RomPatch patch = new RomPatch(stripExtension(doc.displayName), doc.uri);
        viewModel.insertPatchAsync(patch);
    }

    /**
     * Runs on the main thread because it changes the adapter. Opening the stream first makes an
     * unreadable file throw IOException before any entry is created or changed. The return value
     * is the entry's row, which callers use to scroll to it.
     */
    private int importRom(ContentResolver resolver, DocumentEntries.DocumentEntry doc) throws IOException {
        try (final InputStream ignored = DocumentEntries.openStream(resolver, doc)) {
            // Do nothing, simply check that it can be opened
        }
        RomEntry rom = new RomEntry(stripExtension(doc.displayName));
        // Binary search needs the list in the name order that showRoms sorts by, and it returns an
        // index that is used directly on the adapter. If a name already exists, that stored entry
        // is reused and only its URI is replaced.
        int pos = Collections.binarySearch(viewModel.roms.getValue(), rom, RomListActivity::compareRomsForSearch);
        if (pos >= 0) {
            rom = adapter.getItem(pos);
        }
        rom.uri = doc.uri;
        viewModel.updateRomAsync(rom);
        if (pos < 0) {
            // Not present.
            pos = - (pos + 1);
            adapter.insert(rom, pos);
        }
        return pos;
    }

    /**
     * Rejects any name whose canonical path leaves the save directory; for example "../x.sav"
     * throws IOException. A separator is added to the directory path so that a sibling such as
     * "saves2" can't pass the prefix test for "saves".
     */
    private static File resolveSaveFile(String name) throws IOException {
        final File saveDir = AppDirs.getSaveDir();
        final File saveFile = new File(saveDir, name);
        String dirPath = saveDir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        if (!saveFile.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Invalid save file name: " + name);
        }
        return saveFile;
    }

    /**
     * Copies a save only when no local file of that name exists, so local saves are never
     * overwritten. A failed copy deletes the partial file and rethrows. A finished copy gets the
     * document's modification time.
     */
    private void copySaveFile(ContentResolver resolver, DocumentEntries.DocumentEntry doc) throws IOException {
        final File saveFile = resolveSaveFile(doc.displayName);
        if (!saveFile.exists()) {
            try {
                try (final InputStream in = resolver.openInputStream(doc.uri)) {
                    try (final FileOutputStream out = new FileOutputStream(saveFile)) {
                        final byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    }
                }
            } catch (IOException e) {
                saveFile.delete();
                throw e;
            }
            saveFile.setLastModified(doc.lastModified);
        }
    }

    private void onRomFileChosen(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            final Uri data = result.getData().getData();
            final ContentResolver resolver = getContentResolver();
            try {
                final DocumentEntries.DocumentEntry doc = DocumentEntries.fromUri(resolver, data);
                listView.setSelection(importRom(resolver, doc));
                // The persistable read permission keeps the stored URI usable after the app
                // restarts.
                resolver.takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                updateTitle();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.rom_file_open_failed, Toast.LENGTH_SHORT).show();
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    showDialog(new AllFilesAccessDialog());
                } else {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Re-enables the adapter notifications turned off in onTreeChosen and refreshes the list once,
     * also after an aborted import. A negative result is the -1 posted by importRoms after a
     * SecurityException.
     */
    private void onImportFinished(ProgressBar progressBar, Integer result) {
        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        updateTitle();
        if (result < 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                showDialog(new AllFilesAccessDialog());
            }
        } else {
            Toast.makeText(this, getString(R.string.import_result_fmt, result), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on a worker thread. A file that fails with IOException is skipped, but it still counts
     * toward progress. Before Android R, a SecurityException on one file only skips that file.
     * From R on, it stops the import with -1, as does a failure of the tree scan itself.
     */
    private void importRoms(ContentResolver resolver, Uri treeUri, MutableLiveData<Integer> onFinished, MutableLiveData<Integer> onProgress) {
        final List<DocumentEntries.DocumentEntry> docs;
        try {
            docs = scanDocumentTree(resolver, treeUri);
        } catch (SecurityException e) {
            onFinished.postValue(-1);
            return;
        }
        int numImported = 0;
        int percentDone = 0;
        for (DocumentEntries.DocumentEntry doc : docs) {
            try {
                final String displayName = doc.displayName.toLowerCase();
                if (displayName.endsWith(".sav")) {
                    copySaveFile(resolver, doc);
                } else if (displayName.endsWith(".ips") || displayName.endsWith(".ups")) {
                    addPatch(doc);
                } else {
                    // The adapter's list is changed on the main thread only, where the list view
                    // reads it.
                    final FutureTask<Integer> task = new FutureTask<>(() -> importRom(resolver, doc));
                    runOnUiThread(task);
                    try {
                        task.get();
                    } catch (ExecutionException | InterruptedException e) {
                        if (e.getCause() instanceof SecurityException) {
                            throw (SecurityException) e.getCause();
                        }
                        throw new IOException(e);
                    }
                    ++numImported;
                }
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    onFinished.postValue(-1);
                    return;
                }
            } catch (IOException e) {
            }
            // Progress grows in steps of 100 and is then divided by the file count, so 4 files
            // post 25, 50, 75 and 100. With no files the loop never runs, and only the count 0 is
            // posted.
            percentDone += 100;
            onProgress.postValue(percentDone / docs.size());
        }
        onFinished.postValue(numImported);

    }

    private void onTreeChosen(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            final Uri data = result.getData().getData();
            final ContentResolver resolver = getContentResolver();
            resolver.takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Turned back on by onImportFinished, which notifies once when the whole import has
            // ended.
            adapter.setNotifyOnChange(false);

            final ProgressBar progressBar = findViewById(R.id.importProgressBar);
            progressBar.setVisibility(View.VISIBLE);

            final MutableLiveData<Integer> onProgress = new MutableLiveData<>();
            // Both observers are bound to this activity's lifecycle, so posted values reach the
            // views only while it is active.
            onProgress.observe(this, progressBar::setProgress);
            final MutableLiveData<Integer> onFinished = new MutableLiveData<>();
            onFinished.observe(this, importResult -> onImportFinished(progressBar, importResult));
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> importRoms(resolver, data, onFinished, onProgress));
            // shutdown lets the queued import finish and then ends the thread. No further task is
            // accepted.
            executor.shutdown();

        }
    }

    /**
     * The adapter entry goes at once, while the database delete waits in the ViewModel's queue.
     */
    void removeRom(@NonNull RomEntry rom) {
        viewModel.deleteRomAsync(rom);
        adapter.remove(rom);
    }

    private void onRomClicked(AdapterView parent, View view, int position, long id) {
        final RomEntry rom = adapter.getItem(position);
        startActivity(createPlayIntent(rom.uri));
    }

    private void showRoms(List<RomEntry> roms) {
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, roms);
        adapter.sort(nameComparator);
        listView.setAdapter(adapter);
        updateTitle();
    }

    private boolean onAddMenuItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.addFromFile) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            openFileLauncher.launch(intent);
            return true;
        }

        if (id == R.id.addFromFolder) {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            openTreeLauncher.launch(intent);
            return true;
        }

        if (id == R.id.storageInfo) {
            showDialog(new StorageInfoDialog());
            return true;
        }
        return false;
    }

    private void showAddMenu(View view) {
        // The adapter exists only after the first load has been posted. Until then the menu does
        // not open, because the import paths need the adapter.
        if (adapter == null) {
            return;
        }
        final PopupMenu addMenu = new PopupMenu(this, view);
        addMenu.inflate(R.menu.add_menu);
        addMenu.setOnMenuItemClickListener(this::onAddMenuItemSelected);
        addMenu.show();
    }

    private void showDialog(DialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), null);
    }

    private void updateTitle() {
        setTitle(getString(R.string.monitor_caption_fmt, adapter.getCount()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rom_list_activity);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        listView = findViewById(R.id.monitor);
        listView.setOnItemClickListener(this::onRomClicked);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);

        viewModel = new ViewModelProvider(this).get(RomListViewModel.class);
        viewModel.roms.observe(this, this::showRoms);

        findViewById(R.id.addButton).setOnClickListener(this::showAddMenu);

        // Shown on a fresh start only, and only while the "showImportConfig" preference is true or
        // has never been set.
        if (savedInstanceState == null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showImportConfig", true)) {
            showDialog(new ImportConfigDialog());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.settings) {
            final Intent intent = new Intent(this, EmulatorSettings.class);
            startActivity(intent);
            return true;
        }
        if (itemId == R.id.sync) {
            // With sync off, the settings screen opens directly on the page named by the
            // "initialPage" extra.
            if (EmulatorSettings.isSyncEnabled(this)) {
                showDialog(new SyncStatusDialog());
            } else {
                final Intent intent = new Intent(this, EmulatorSettings.class);
                intent.putExtra("initialPage", EmulatorSettings.MiscFragment.class.getName());
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void createShortcut(RomEntry rom) {
        // The shortcut id is the ROM name, so two ROMs with the same name share one id.
        final ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(this, rom.name);
        final ShortcutInfoCompat pinShortcutInfo = builder.setShortLabel(rom.name)
                .setIcon(IconCompat.createWithResource(this, R.drawable.ic_launcher))
                .setIntent(createPlayIntent(rom.uri))
                .build();
        ShortcutManagerCompat.requestPinShortcut(this, pinShortcutInfo, null);
    }

    void deleteSave(@NonNull RomEntry rom, SyncClient saveManager) {
        // The save is looked up as the ROM name plus ".sav", and resolveSaveFile rejects names
        // that would point outside the save directory.
        final String saveName = rom.name + ".sav";
        try {
            resolveSaveFile(saveName).delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (saveManager != null) {
            saveManager.recordDeletion(saveName);
        }
    }

    SyncClient getSaveManager() {
        // The client is created lazily, once, when sync is enabled. While sync is disabled this
        // returns null.
        if (saveManager == null && EmulatorSettings.isSyncEnabled(this)) {
            saveManager = new SyncClient(this);
        }
        return saveManager;
    }
}
