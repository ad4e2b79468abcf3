/*
 * Runs KeyProfilesActivity and checks its list of profile names against profiles.xml in the keymap
 * dir, the checked row, the current profile kept in default shared preferences, and the delete
 * menu item. A fresh start lists only Default, which cannot be deleted. Adding a name saves it,
 * checks its row, makes it current and opens KeyMappingsActivity for it. Deleting removes the
 * entry and its mapping file and moves the check. start can be called again to rebuild the
 * activity from what was saved.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.zalvevik.gba.R;

import app.io.AppDirs;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The key profiles list. */
@RunWith(RobolectricTestRunner.class)
public class KeyProfilesActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    private KeyProfilesActivity activity;
    private ListView list;

    /**
     * Rebuilds the activity from scratch and refetches the list, so a second call shows only what
     * was persisted.
     */
    private void start() {
        activity = Robolectric.buildActivity(KeyProfilesActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
    }

    private String current() {
        return KeyProfilesActivity.currentProfileName(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private String profilesXml() throws Exception {
        return new String(Files.readAllBytes(new File(AppDirs.getKeymapDir(), "profiles.xml").toPath()));
    }

    /**
     * Runs both menu callbacks on a fresh RoboMenu, as the framework would, so the enabled state
     * reflects the row checked at this moment.
     */
    private boolean deleteEnabled() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.profile_delete).isEnabled();
    }

    @Test
    public void addedProfileIsSavedCheckedAndOpenedThenDeleted() throws Exception {
        start();
        assertEquals(1, list.getCount());
        assertEquals("Default", list.getItemAtPosition(0));
        assertEquals(0, list.getCheckedItemPosition());
        assertFalse(deleteEnabled());

        activity.findViewById(R.id.add).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(" Pad ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(profilesXml().contains("name=\"Pad\""));
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("Pad", current());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyMappingsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Pad", opened.getStringExtra("profile-name"));

        assertTrue(deleteEnabled());
        File mappings = KeyMappingsFragment.profileFile("Pad");
        // An empty mapping file for Pad, so that deleting the profile can be seen to delete its
        // mappings as well.
        assertTrue(mappings.createNewFile());
        shadowOf(activity).clickMenuItem(R.id.profile_delete);
        assertFalse(mappings.exists());
        assertFalse(profilesXml().contains("Pad"));
        // Deleting the checked Pad row moves the check back to Default at position 0, which
        // becomes current again.
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals("Default", current());
    }

    @Test
    public void emptyAndDuplicateNamesAreRefused() {
        start();
        // A name of spaces alone is refused with the invalid-name toast, and an existing name with
        // the duplicate toast; neither adds a row.
        assertFalse(activity.addProfile("   "));
        assertEquals(context.getString(R.string.message_invalid_profile_name), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.addProfile("Default"));
        assertEquals(context.getString(R.string.message_dup_profile_name), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
    }

    @Test
    public void deletingARowAboveTheCheckedOneMovesTheCheckUp() throws Exception {
        start();
        // Each add checks its new row, so the rows are Default, A, B and C, with C checked at
        // position 3.
        activity.addProfile("A");
        activity.addProfile("B");
        activity.addProfile("C");
        assertEquals(3, list.getCheckedItemPosition());

        // Context-menu info for position 1, the A row, with id 1.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 1, 1);
        // A dynamic proxy acts as the menu item: getItemId gives the delete id and getMenuInfo
        // gives the row above, while every other method returns null.
        MenuItem delete = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? R.id.profile_delete
                        : method.getName().equals("getMenuInfo") ? info : null);
        activity.onContextItemSelected(delete);

        // Removing row 1 shifts C from 3 to 2, and the check follows it, so C stays current.
        assertEquals(2, list.getCheckedItemPosition());
        assertEquals("C", current());
        assertFalse(profilesXml().contains("\"A\""));

        // The rebuilt list reads the saved file and marks the current profile, giving rows
        // Default, B and C with C checked at 2.
        start();
        assertEquals(3, list.getCount());
        assertEquals(2, list.getCheckedItemPosition());
    }
}
