/*
 * Opens KeyMappingsActivity for a named profile and checks the fragment's key preferences, the
 * dialog that captures a key, and when mappings reach the profile file. open keeps the
 * ActivityController in a field so that tests can pause and resume, since pausing is what writes a
 * changed profile. Defaults come from the standard set, or from the alternate set when
 * useAlternateKeyCodes is on. A profile that was only viewed leaves no file, yet loadKeyCodes
 * still returns its defaults.
 */
package com.zalvevik.gba.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.zalvevik.gba.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A profile's key mappings. */
@RunWith(RobolectricTestRunner.class)
public class KeyMappingsFragmentTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    private ActivityController<KeyMappingsActivity> controller;

    /**
     * The profile-name extra picks the profile, which also becomes the activity title; idling lets
     * the fragment attach before it is looked up.
     */
    private KeyMappingsFragment open(String profile) {
        controller = Robolectric.buildActivity(KeyMappingsActivity.class,
                new Intent(context, KeyMappingsActivity.class).putExtra("profile-name", profile)).setup();
        ShadowLooper.idleMainLooper();
        return (KeyMappingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void pressedKeyIsWrittenOnPauseAndResetRestoresDefaults() {
        KeyMappingsFragment fragment = open("Pad");
        assertEquals("Pad", controller.get().getTitle());
        KeyMappingPreference a = fragment.findPreference("a");
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, a.getKeyCode());
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_A), a.getSummary());
        // The menu mapping sits in the emulator-controls category rather than with the buttons.
        assertEquals(context.getString(R.string.input_emulator_controls),
                fragment.findPreference("menu").getParent().getTitle());

        // mappingsChanged is a static flag shared across the process, so it is cleared first to
        // prove that this click sets it.
        KeyMappingsFragment.mappingsChanged = false;
        a.performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The next key down in the capture dialog becomes the mapping and closes the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, a.getKeyCode());
        assertTrue(KeyMappingsFragment.mappingsChanged);

        controller.pause();
        assertTrue(KeyMappingsFragment.profileFile("Pad").isFile());
        // Index 6 holds the a mapping, as the value just captured shows; index 0 keeps its default
        // of DPAD_LEFT, so only the changed key differs in the file.
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, KeyMappingsFragment.loadKeyCodes("Pad")[6]);
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, KeyMappingsFragment.loadKeyCodes("Pad")[0]);

        // Menu items need a resumed activity. The reset asks for confirmation, and the positive
        // button restores every default.
        controller.resume();
        shadowOf(controller.get()).clickMenuItem(R.id.reset_mappings);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, a.getKeyCode());
        controller.pause();
        // Pausing again writes the reset set over the file that held KEYCODE_BUTTON_X.
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, KeyMappingsFragment.loadKeyCodes("Pad")[6]);
    }

    @Test
    public void alternateSetIsTheDefaultWhenOnAndViewingWritesNothing() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("useAlternateKeyCodes", true).commit();
        KeyMappingPreference a = open("Other").findPreference("a");
        // With the alternate set on, a defaults to KEYCODE_BACK instead of BUTTON_A.
        assertEquals(KeyEvent.KEYCODE_BACK, a.getKeyCode());
        controller.pause();
        // Nothing was changed, so pausing wrote no file, while loadKeyCodes falls back to the same
        // alternate defaults.
        assertFalse(KeyMappingsFragment.profileFile("Other").exists());
        assertEquals(KeyEvent.KEYCODE_BACK, KeyMappingsFragment.loadKeyCodes("Other")[6]);
    }
}
