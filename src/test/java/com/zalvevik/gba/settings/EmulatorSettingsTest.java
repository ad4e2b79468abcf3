/*
 * Drives the EmulatorSettings activity and checks both its preference pages and the static getters
 * that other code reads. open runs the activity through its full lifecycle, and page idles the
 * main looper, then takes the fragment sitting in android.R.id.content. bindSyncService routes
 * bindService for SyncClientService to a real service binder, so toggling sync reaches the
 * service. Sync counts as on when DriveSyncAdapter's preferences hold an account: the first test
 * seeds one, and the second gets one back from a faked account chooser result.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.DocumentsContract;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.test.core.app.ApplicationProvider;

import com.zalvevik.gba.sync.DriveSyncAdapter;
import com.zalvevik.gba.sync.SyncClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The settings pages, and the settings read where the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class EmulatorSettingsTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Fragment transactions are posted, so the looper must be idled before the fragment can be
     * found; the cast fails if the content slot holds anything but a preference page.
     */
    private static PreferenceFragmentCompat page(EmulatorSettings activity) {
        ShadowLooper.idleMainLooper();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (PreferenceFragmentCompat) fragment;
    }

    private void bindSyncService() {
        // Must run before any click that talks to the sync service; without it, Robolectric's
        // bindService connects to nothing.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, SyncClientService.class),
                Robolectric.setupService(SyncClientService.class).onBind(null));
    }

    private static EmulatorSettings open(Intent intent) {
        return Robolectric.buildActivity(EmulatorSettings.class, intent).setup().get();
    }

    @Test
    public void initialPageOpensMiscWithSyncStateBrowseFilesAndSyncOff() {
        // A stored account is what makes the page open with sync checked and syncStatus enabled,
        // as the assertions below show.
        DriveSyncAdapter.getPrefs(context).edit().putString("account", "user@example.com").commit();
        // initialPage names the fragment class to show in place of the main page.
        EmulatorSettings activity = open(new Intent(context, EmulatorSettings.class)
                .putExtra("initialPage", EmulatorSettings.MiscFragment.class.getName()));

        PreferenceFragmentCompat misc = page(activity);
        assertTrue(misc instanceof EmulatorSettings.MiscFragment);
        assertTrue(EmulatorSettings.isSyncEnabled(context));
        assertTrue(((TwoStatePreference) misc.findPreference("sync")).isChecked());
        assertTrue(misc.findPreference("syncStatus").isEnabled());

        misc.findPreference("browseFiles").performClick();
        // browseFiles starts an ACTION_VIEW on the root of the app's documents provider.
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(DocumentsContract.buildRootUri("com.zalvevik.gba.documents", "document"), browse.getData());

        // Off: the sync service takes the request as a reset and forgets the account.
        bindSyncService();
        misc.findPreference("sync").performClick();
        // The reset goes through the bound service, so the looper is idled before the switch and
        // isSyncEnabled are read.
        ShadowLooper.idleMainLooper();
        assertFalse(((TwoStatePreference) misc.findPreference("sync")).isChecked());
        assertFalse(EmulatorSettings.isSyncEnabled(context));
    }

    @Test
    public void syncOnStoresTheAccountPickedInTheChooser() {
        bindSyncService();
        EmulatorSettings activity = open(new Intent(context, EmulatorSettings.class)
                .putExtra("initialPage", EmulatorSettings.MiscFragment.class.getName()));
        PreferenceFragmentCompat misc = page(activity);
        TwoStatePreference sync = misc.findPreference("sync");
        assertFalse(sync.isChecked());
        assertFalse(misc.findPreference("syncStatus").isEnabled());

        // Turning sync on does not check the switch by itself. It starts the account chooser for a
        // result, and the switch flips only once an account name comes back.
        sync.performClick();
        assertFalse(sync.isChecked());
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Feeds the chooser a RESULT_OK carrying KEY_ACCOUNT_NAME, which the activity stores as
        // the sync account.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        ShadowLooper.idleMainLooper();
        assertTrue(sync.isChecked());
        assertEquals("user@example.com", DriveSyncAdapter.getPrefs(context).getString("account", null));
    }

    @Test
    public void mainPageDefaultsAndLinks() {
        // These are read before any settings page opens, so the defaults must already be stored
        // once the app starts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("gl", prefs.getString("renderer", null));
        assertEquals("plain", prefs.getString("shader", null));
        assertEquals(5, prefs.getInt("sensitivity", -1));
        // These getters take no context, and they read the same default preferences that the page
        // clicks below write.
        assertFalse(EmulatorSettings.useAlternateKeyCodes());
        assertFalse(EmulatorSettings.hideControlsWithKeyboard());

        EmulatorSettings activity = open(new Intent(context, EmulatorSettings.class));
        PreferenceFragmentCompat main = page(activity);
        // Each click flips a two-state preference, and the static getters see the new value right
        // away.
        main.findPreference("useAlternateKeyCodes").performClick();
        main.findPreference("hideControlsWithKeyboard").performClick();
        assertTrue(EmulatorSettings.useAlternateKeyCodes());
        assertTrue(EmulatorSettings.hideControlsWithKeyboard());

        main.findPreference("keyProfiles").performClick();
        assertEquals(KeyProfilesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // misc swaps MiscFragment into the same content slot; page idles so that the replacement
        // has happened before the check.
        main.findPreference("misc").performClick();
        assertTrue(page(activity) instanceof EmulatorSettings.MiscFragment);
    }
}
