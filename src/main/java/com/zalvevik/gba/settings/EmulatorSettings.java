/*
 * Settings activity, plus static readers of its values. GbaApplication calls init first; init
 * writes the main page's defaults and keeps the default SharedPreferences, so useAlternateKeyCodes
 * and hideControlsWithKeyboard can be read anywhere without a Context. isSyncEnabled reads the
 * sync adapter's own preferences instead. The activity shows one preference fragment, and
 * MiscFragment turns Drive sync on through an account chooser and off through SyncClient.
 */
package com.zalvevik.gba.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentFactory;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.zalvevik.gba.R;
import com.zalvevik.gba.UserDocumentsProvider;
import com.zalvevik.gba.sync.DriveSyncAdapter;

import app.sync.SyncClient;

/**
 * Settings screen of preference pages. The page shown first is the fragment class named by the
 * "initialPage" extra, else the main page; the Misc entry of the main page opens MiscFragment.
 */
public class EmulatorSettings extends AppCompatActivity {

    /**
     * Null until init runs, so the static readers below depend on init having been called first.
     */
    private static SharedPreferences prefs;

    /**
     * Called by the Application before any component runs: stores the defaults of the main page,
     * so the statics below read them without a Context.
     */
    public static void init(Context context) {
        // With readAgain false, defaults are written only the first time, so values the user has
        // changed are kept.
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isSyncEnabled(Context context) {
        // Sync counts as on whenever an account name is stored, whatever the switch shows.
        return DriveSyncAdapter.getPrefs(context).getString("account", null) != null;
    }

    public static boolean useAlternateKeyCodes() {
        return prefs.getBoolean("useAlternateKeyCodes", false);
    }

    public static boolean hideControlsWithKeyboard() {
        return prefs.getBoolean("hideControlsWithKeyboard", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the page itself; adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            // initialPage holds a fully qualified fragment class name, loaded through the app's
            // class loader.
            String page = getIntent().getStringExtra("initialPage");
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, page == null ? MainFragment.class
                            : FragmentFactory.loadFragmentClass(getClassLoader(), page), null)
                    .commit();
        }
    }

    public static class MainFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }

    public static class MiscFragment extends PreferenceFragmentCompat {

        /**
         * Registered as a field initializer so it exists before the fragment is created, which the
         * Activity Result API requires.
         */
        private final ActivityResultLauncher<Intent> accountPicker =
                registerForActivityResult(new StartActivityForResult(), this::onAccountPicked);

        private SyncClient syncClient;

        private SwitchPreferenceCompat syncPreference;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings_misc, rootKey);
            // Bound through the application context: queued requests still go out after this
            // screen closes.
            syncClient = new SyncClient(requireContext().getApplicationContext());
            syncPreference = findPreference("sync");
            // Each time the page is built, the switch shows whether an account is stored, not its
            // own saved value.
            syncPreference.setChecked(isSyncEnabled(requireContext()));
            syncPreference.setOnPreferenceChangeListener(this::onSyncChanged);
            findPreference("browseFiles").setOnPreferenceClickListener(this::onBrowseFiles);
        }

        /**
         * Turning sync on waits for an account from the chooser; turning it off resets sync.
         */
        private boolean onSyncChanged(Preference preference, Object newValue) {
            // Returning false keeps the switch off; it turns on only in onAccountPicked, once an
            // account arrives.
            if ((Boolean) newValue) {
                accountPicker.launch(
                        DriveSyncAdapter.createCredential(requireContext()).newChooseAccountIntent());
                return false;
            }
            // Turning sync off resets it through the client and lets the switch change.
            syncClient.resetSync();
            return true;
        }

        private void onAccountPicked(ActivityResult result) {
            // A cancelled chooser, or a result without data, leaves sync off and the switch
            // unchanged.
            if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
                return;
            }
            String accountName = result.getData().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // The account is sent to sync before the switch is checked; a null name changes
            // nothing.
            if (accountName != null) {
                syncClient.sendAccount(accountName);
                syncPreference.setChecked(true);
            }
        }

        private boolean onBrowseFiles(Preference preference) {
            UserDocumentsProvider.openDocumentsUi(requireContext());
            return true;
        }
    }
}
