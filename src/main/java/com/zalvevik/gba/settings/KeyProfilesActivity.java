/*
 * Supplies ProfilesActivity with the key profiles. The profile list lives in profiles.xml under
 * the keymap dir, and the current profile's name lives in the default preferences, falling back to
 * "Default".
 */
package com.zalvevik.gba.settings;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.io.AppDirs;

import java.io.File;

/**
 * The key profiles, kept in profiles.xml of the keymap dir. The current one is stored in the
 * default preferences under "keyProfile".
 */
public class KeyProfilesActivity extends ProfilesActivity {

    public KeyProfilesActivity() {
        super(new File(AppDirs.getKeymapDir(), "profiles.xml"));
    }

    public static String currentProfileName(SharedPreferences prefs) {
        return prefs.getString("keyProfile", "Default");
    }

    @Override
    protected String getCurrentProfile() {
        return currentProfileName(PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    protected void setCurrentProfile(String profileName) {
        // apply saves in the background, but the new name is in memory at once for
        // getCurrentProfile.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("keyProfile", profileName).apply();
    }

    @Override
    protected void onProfileSelected(String profileName) {
        // Picking a profile opens its mappings, named through the profile-name extra.
        startActivity(new Intent(this, KeyMappingsActivity.class).putExtra("profile-name", profileName));
    }

    @Override
    protected void onProfileRemoved(String profileName) {
        // Removing a profile also deletes its stored mappings file.
        KeyMappingsFragment.profileFile(profileName).delete();
    }
}
