/*
 * A preference that holds one key code, set by pressing that key in its dialog. setKeyCode updates
 * the code and its summary together. The dialog fragment listens for key events and, on the first
 * press, asks the change listener, applies the code and closes.
 */
package com.zalvevik.gba.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.zalvevik.gba.R;

/**
 * One key of a mapping: holds its key code and names that key in the summary (none for 0).
 */
public class KeyMappingPreference extends DialogPreference {

    private int keyCode;

    public KeyMappingPreference(Context context) {
        super(context);
        // There is no positive button, because the dialog ends on a key press rather than a
        // confirmation.
        setDialogMessage(R.string.key_press_message);
        setPositiveButtonText(null);
    }

    public int getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
        // 0 means no key and clears the summary; any other code shows its KeyEvent name, e.g.
        // KEYCODE_BUTTON_A.
        setSummary(keyCode == 0 ? null : KeyEvent.keyCodeToString(keyCode));
    }

    /**
     * Waits for a key: the first one pressed becomes the preference's code and closes the dialog.
     */
    public static class PreferenceDialog extends PreferenceDialogFragmentCompat
            implements DialogInterface.OnKeyListener {

        public static PreferenceDialog newInstance(String key) {
            PreferenceDialog fragment = new PreferenceDialog();
            Bundle args = new Bundle(1);
            // ARG_KEY is how the base dialog fragment finds the preference this dialog edits.
            args.putString(ARG_KEY, key);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setOnKeyListener(this);
            return dialog;
        }

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Key releases pass through, so only the press counts.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            KeyMappingPreference preference = (KeyMappingPreference) getPreference();
            // The listener can veto the code; the dialog closes either way, and the press, back
            // included, is consumed.
            if (preference.callChangeListener(keyCode)) {
                preference.setKeyCode(keyCode);
            }
            dismiss();
            return true;
        }

        /**
         * Left empty because the value is applied in onKey and no button result carries one.
         */
        @Override
        public void onDialogClosed(boolean positiveResult) {
        }
    }
}
