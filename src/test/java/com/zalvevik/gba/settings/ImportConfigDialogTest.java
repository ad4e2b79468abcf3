/*
 * Exercises the import dialog that RomListActivity shows on start while showImportConfig is unset
 * or true. write creates files whose content is their own name and whose modification time is
 * fixed, under the external files dir. pickTree opens the list, presses the neutral button and
 * answers the tree picker with a tree URI from the app's own documents provider. The first test
 * imports a tree under the legacy folder name and checks which subfolders are copied to the top of
 * the external files dir and that their times are kept. The second picks another folder and checks
 * the refusal and the flag.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.zalvevik.gba.BundleQueryShadow;
import com.zalvevik.gba.R;
import com.zalvevik.gba.RomListActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The one-time legacy import dialog shown by the ROM list, importing a tree picked from the
 * app's own documents provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BundleQueryShadow.class)
public class ImportConfigDialogTest {

    /**
     * Any fixed past time works here; it only has to differ from the current clock, so that a copy
     * which does not keep times fails the lastModified check.
     */
    private static final long TIME = 1_500_000_000_000L;

    private final Context context = ApplicationProvider.getApplicationContext();
    private final File base = context.getExternalFilesDir(null);

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Writing the file's own name as its content lets the copy check compare content to name
        // without a lookup table.
        Files.write(file.toPath(), file.getName().getBytes());
        file.setLastModified(TIME);
    }

    private boolean showImportConfig() {
        // Defaults to true, so the dialog keeps appearing until the flag is stored as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showImportConfig", true);
    }

    /** Starts the ROM list, presses Import on its dialog and picks the tree of the given folder. */
    private AlertDialog pickTree(String folder) {
        RomListActivity activity = Robolectric.buildActivity(RomListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((ImportConfigDialog) activity.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof ImportConfigDialog).findFirst().get())
                .requireDialog();
        // The positive button stays hidden until an import ends, and the neutral button is the one
        // that starts the tree picker.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Files written under base are reached through ids made of document/ followed by their
        // path, so this id names the given folder.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.zalvevik.gba.documents", "document/" + folder);
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        // Delivers the picker result. The copy itself may still be running afterwards, so the
        // caller polls for its end.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void legacyTreeIsCopiedWithItsTimes() throws Exception {
        write(new File(base, "MyBoy/save/game.sav"));
        write(new File(base, "MyBoy/cheat/game.cht"));
        write(new File(base, "MyBoy/config/keymap/Pad.xml"));
        write(new File(base, "MyBoy/other/skipped.txt"));

        AlertDialog dialog = pickTree("MyBoy");
        View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Waits up to 250 rounds of 20 ms for the OK button to appear, idling the looper each
        // round so that posted dialog updates run.
        for (int i = 0; i < 250 && ok.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Three files fall under save, cheat and config/keymap; other/skipped.txt is left out, so
        // the progress count is 3.
        assertEquals(context.getString(R.string.import_progress, 3), message(dialog));
        // After a successful import the negative button is hidden, leaving OK as the only way out.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        for (String path : new String[] {"save/game.sav", "cheat/game.cht", "config/keymap/Pad.xml"}) {
            File copy = new File(base, path);
            // The path is the assertion message, so a failure names the file whose time was not
            // kept.
            assertEquals(path, TIME, copy.lastModified());
            assertEquals(copy.getName(), new String(Files.readAllBytes(copy.toPath())));
        }
        assertFalse(new File(base, "other").exists());

        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Pressing OK stores the flag as false, so the list will not show the dialog again.
        assertFalse(showImportConfig());
    }

    @Test
    public void anotherFolderIsRefusedAndDoNotShowAgainClearsTheFlag() throws Exception {
        write(new File(base, "Other/save/game.sav"));
        AlertDialog dialog = pickTree("Other");
        // A folder that does not have the legacy name is refused with the failure message, and
        // nothing is copied.
        assertEquals(context.getString(R.string.import_legacy_failed), message(dialog));
        assertFalse(new File(base, "save/game.sav").exists());

        assertTrue(showImportConfig());
        // The negative button stays visible after a refusal, and pressing it stores the flag as
        // false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(showImportConfig());
    }
}
