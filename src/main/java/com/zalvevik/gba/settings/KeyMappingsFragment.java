/*
 * Lets the user assign a key code to each emulator action for one key profile, stored as an XML
 * file in the keymap directory. Parallel static arrays, indexed by action, hold each action's
 * mask, name, title and two sets of default codes. onCreatePreferences builds one non-persistent
 * preference per index, grouped into categories, then loads the profile file over the defaults.
 * Any edit or reset marks the fragment dirty, and onPause then writes all codes back. The static
 * loadKeyCodes and profileFile let other code read a profile's codes without showing this screen.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.zalvevik.gba.R;

import app.io.AppDirs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class KeyMappingsFragment extends PreferenceFragmentCompat {

    /**
     * Static, so it outlives this fragment and can be read by other classes. In this class only
     * markDirty assigns it, and always to true.
     */
    public static boolean mappingsChanged;

    /**
     * Indexed like keyNames. Each combination entry is the bitwise OR of its single-key entries.
     * For example, "up+left" at index 14 holds 96 = 64 (up) | 32 (left), and "a+b" holds 3 = 1 (a)
     * | 2 (b).
     */
    public static final int[] keyMasks = new int[] {
            32,
            16,
            64,
            128,
            4,
            8,
            1,
            2,
            512,
            256,
            4096,
            8192,
            16384,
            32768,
            96,
            80,
            160,
            144,
            3,
            768,
            513,
            514,
            257,
            258,
            1024,
            65536,
            131072,
            262144,
            524288,
            1048576
    };

    /**
     * Boundaries into the action index. Entries before 10 sit directly on the screen, and category
     * i covers categoryStarts[i] up to categoryStarts[i + 1]. This array therefore needs one more
     * entry than categoryTitles. For example, the second category spans 14 to 24, which are the
     * ten combination actions.
     */
    private static final int[] categoryStarts =
            new int[] {10, 14, 24, 25, keyMasks.length};

    private static final int[] categoryTitles =
            new int[] {
                    R.string.input_gameplay_controls,
                    R.string.input_combination_controls,
                    R.string.input_game_overlay,
                    R.string.input_emulator_controls
            };

    /**
     * Starting codes for any action the profile file does not set, and the codes used on reset. A
     * value of 0 equals KeyEvent.KEYCODE_UNKNOWN.
     */
    private static final int[] defaultKeyCodes =
            new int[] {
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_BUTTON_SELECT,
                    KeyEvent.KEYCODE_BUTTON_START,
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_BUTTON_B,
                    KeyEvent.KEYCODE_BUTTON_L1,
                    KeyEvent.KEYCODE_BUTTON_R1,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    KeyEvent.KEYCODE_MENU
            };

    /**
     * Used instead of defaultKeyCodes when EmulatorSettings.useAlternateKeyCodes() is true. It
     * differs only in the a, b, turbo_a and turbo_b entries.
     */
    private static final int[] alternateKeyCodes =
            new int[] {
                    KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT,
                    KeyEvent.KEYCODE_DPAD_UP,
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_BUTTON_SELECT,
                    KeyEvent.KEYCODE_BUTTON_START,
                    KeyEvent.KEYCODE_BACK,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_BUTTON_L1,
                    KeyEvent.KEYCODE_BUTTON_R1,
                    KeyEvent.KEYCODE_BUTTON_Y,
                    KeyEvent.KEYCODE_BUTTON_X,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    KeyEvent.KEYCODE_MENU
            };

    /**
     * These names serve both as preference keys and as the name attribute in the XML file. If a
     * name is renamed, a saved entry under the old name is skipped and that action falls back to
     * its default.
     */
    private static final String[] keyNames =
            new String[] {
                    "left",
                    "right",
                    "up",
                    "down",
                    "select",
                    "start",
                    "a",
                    "b",
                    "tl",
                    "tr",
                    "turbo_a",
                    "turbo_b",
                    "turbo_tl",
                    "turbo_tr",
                    "up+left",
                    "up+right",
                    "down+left",
                    "down+right",
                    "a+b",
                    "tl+tr",
                    "tl+a",
                    "tl+b",
                    "tr+a",
                    "tr+b",
                    "gs",
                    "load",
                    "save",
                    "ff",
                    "ss",
                    "menu"
            };

    private static final int[] keyTitleIds =
            new int[] {
                    R.string.key_left,
                    R.string.key_right,
                    R.string.key_up,
                    R.string.key_down,
                    R.string.key_select,
                    R.string.key_start,
                    R.string.key_a,
                    R.string.key_b,
                    R.string.key_tl,
                    R.string.key_tr,
                    R.string.key_turbo_a,
                    R.string.key_turbo_b,
                    R.string.key_turbo_tl,
                    R.string.key_turbo_tr,
                    R.string.key_up_left_together,
                    R.string.key_up_right_together,
                    R.string.key_down_left_together,
                    R.string.key_down_right_together,
                    R.string.key_a_b_together,
                    R.string.key_tl_tr_together,
                    R.string.key_tl_a_together,
                    R.string.key_tl_b_together,
                    R.string.key_tr_a_together,
                    R.string.key_tr_b_together,
                    R.string.key_gs,
                    R.string.load_state,
                    R.string.save_state,
                    R.string.key_ff,
                    R.string.key_ss,
                    R.string.key_menu
            };

    static {
        // Checked when the class loads. A length mismatch throws AssertionError, which surfaces as
        // ExceptionInInitializerError on the first use of the class.
        int keyCount = keyMasks.length;
        if (defaultKeyCodes.length != keyCount
                || alternateKeyCodes.length != keyCount
                || keyNames.length != keyCount
                || keyTitleIds.length != keyCount) {
            throw new AssertionError("Key configurations are not consistent");
        }
    }

    /**
     * Filled by addKeyPreferences during onCreatePreferences. loadMappings, saveMappings and
     * resetMappings all index every slot.
     */
    private final KeyMappingPreference[] keyPreferences = new KeyMappingPreference[keyMasks.length];

    /**
     * Set in onCreatePreferences; this is the file that loadMappings reads and saveMappings
     * writes.
     */
    private File profileFile;

    /**
     * True once the preferences differ from what was last written; onPause saves the mappings and
     * clears it.
     */
    private boolean dirty;

    private final Preference.OnPreferenceChangeListener changeListener = this::onPreferenceChanged;

    private void addKeyPreferences(PreferenceGroup parent, int start, int end) {
        // The preferences are non-persistent, so their values live only in keyPreferences and
        // reach storage through saveMappings. Each change passes through changeListener.
        for (int i = start; i < end; i++) {
            KeyMappingPreference preference = new KeyMappingPreference(parent.getContext());
            keyPreferences[i] = preference;
            preference.setKey(keyNames[i]);
            preference.setPersistent(false);
            preference.setTitle(keyTitleIds[i]);
            preference.setIconSpaceReserved(false);
            preference.setOnPreferenceChangeListener(changeListener);
            parent.addPreference(preference);
        }
    }

    /**
     * The set is chosen on every call, so a change to the alternate setting takes effect on the
     * next load or reset.
     */
    private static int[] getActiveKeyCodes() {
        return EmulatorSettings.useAlternateKeyCodes() ? alternateKeyCodes : defaultKeyCodes;
    }

    /**
     * Linear search over the 30 names. A null or unknown name gives -1, because equals(null) is
     * false.
     */
    private static int indexOfKeyName(String name) {
        for (int i = 0; i < keyNames.length; i++) {
            if (keyNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public static File profileFile(String profile) {
        // Uri.encode turns the profile name into a single file name. For example, "My Pad" becomes
        // "My%20Pad.xml", and a slash becomes %2F, so the name cannot form a subdirectory.
        String name = Uri.encode(profile) + ".xml";
        return new File(AppDirs.getKeymapDir(), name);
    }

    /**
     * Returning true lets the preference keep the new value.
     */
    private boolean onPreferenceChanged(Preference preference, Object newValue) {
        markDirty();
        return true;
    }

    private void loadMappings() {
        // keyCodes has keyMasks.length entries, which matches the length of keyPreferences.
        int[] keyCodes = readKeyCodes(profileFile);
        for (int i = 0; i < keyCodes.length; i++) {
            keyPreferences[i].setKeyCode(keyCodes[i]);
        }
    }

    private static int[] readKeyCodes(File xmlFile) {
        // Starts from a copy of the active defaults, so the shared arrays are not altered and
        // every action the file leaves out keeps its default.
        int[] keycodes = getActiveKeyCodes();
        int[] result = new int[keycodes.length];
        System.arraycopy(keycodes, 0, result, 0, result.length);

        // Any exception, such as a missing file for a new profile or malformed XML, is swallowed.
        // The result then holds the defaults plus whatever keys were read before the error.
        try (final BufferedInputStream inputStream =
                     new BufferedInputStream(new FileInputStream(xmlFile))) {

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            for (int eventType = parser.getEventType();
                 eventType != XmlPullParser.END_DOCUMENT;
                 eventType = parser.next()) {

                // Each key element overwrites one slot. Unknown or missing names are skipped,
                // non-numeric text leaves the default in place, and a repeated name keeps its last
                // value.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("key")) {
                    String name = parser.getAttributeValue(null, "name");
                    int index = indexOfKeyName(name);
                    if (index >= 0) {
                        try {
                            result[index] = Integer.parseInt(parser.nextText());
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
            }

        } catch (Exception ignore) {
        }

        return result;
    }

    public static int[] loadKeyCodes(String profile) {
        return readKeyCodes(profileFile(profile));
    }

    /**
     * Collects the codes in index order, the same order writeKeyCodes pairs with keyNames.
     */
    private void saveMappings() {
        int[] mappings = new int[keyPreferences.length];
        for (int i = 0; i < keyPreferences.length; i++) {
            mappings[i] = keyPreferences[i].getKeyCode();
        }

        writeKeyCodes(profileFile, mappings);
    }

    private static void writeKeyCodes(File xmlFile, int[] keyCodes) {
        // Opening the stream replaces any earlier file content. Exceptions are printed and are not
        // passed on to the caller.
        try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(xmlFile))) {
            XmlSerializer serializer = Xml.newSerializer();
            try {
                // Indentation only changes the file's layout, so an IllegalStateException from
                // setting it is ignored.
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException ignore) {
            }
            serializer.setOutput(stream, "UTF-8");
            serializer.startDocument(null, null);
            serializer.startTag(null, "keys");

            // keyCodes must hold at least keyNames.length entries. Each one is written as an
            // element such as <key name="left">21</key> inside <keys>, which is the shape
            // readKeyCodes parses.
            for (int i = 0; i < keyNames.length; i++) {
                serializer.startTag(null, "key");
                serializer.attribute(null, "name", keyNames[i]);
                serializer.text(Integer.toString(keyCodes[i]));
                serializer.endTag(null, "key");
            }

            serializer.endTag(null, "keys");
            serializer.endDocument();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets both the local flag, which drives the save in onPause, and the static mappingsChanged.
     */
    private void markDirty() {
        dirty = true;
        mappingsChanged = true;
    }

    void resetMappings() {
        // Puts the active default set into every preference. The file itself is rewritten only on
        // the next onPause.
        int[] keyCodes = getActiveKeyCodes();
        for (int i = 0; i < keyCodes.length; i++) {
            keyPreferences[i].setKeyCode(keyCodes[i]);
        }
        markDirty();
    }

    /**
     * Key mapping preferences open their own dialog, which reaches this fragment through the
     * target fragment. Other preference types use the standard dialogs.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof KeyMappingPreference) {
            KeyMappingPreference.PreferenceDialog fragment =
                    KeyMappingPreference.PreferenceDialog.newInstance(preference.getKey());
            fragment.setTargetFragment(this, 0);
            fragment.show(getParentFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Writes edits when the screen is paused, and only when something changed since the last
        // save.
        if (dirty) {
            saveMappings();
            dirty = false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tied to the view lifecycle, so the menu goes away with this fragment's view and is not
        // added twice when the view is recreated.
        requireActivity()
                .addMenuProvider(
                        new MenuProvider() {
                            @Override
                            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                                menuInflater.inflate(R.menu.key_mappings, menu);
                            }

                            @Override
                            public boolean onMenuItemSelected(MenuItem menuItem) {
                                if (menuItem.getItemId() == R.id.reset_mappings) {
                                    // Shown through the child fragment manager so that the
                                    // dialog's requireParentFragment returns this fragment.
                                    new ResetMappingsDialog().show(getChildFragmentManager(), null);
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        },
                        getViewLifecycleOwner());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = requireContext();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        // The first keys sit directly on the screen, the rest are grouped into categories
        addKeyPreferences(screen, 0, categoryStarts[0]);

        // Reads one entry past i in categoryStarts; for example, i = 3 covers indices 25 to 30.
        for (int i = 0; i < categoryTitles.length; i++) {
            PreferenceCategory category = new PreferenceCategory(context);
            category.setTitle(categoryTitles[i]);
            category.setIconSpaceReserved(false);
            screen.addPreference(category);
            addKeyPreferences(category, categoryStarts[i], categoryStarts[i + 1]);
        }

        setPreferenceScreen(screen);

        // The profile comes from the "profile-name" argument that KeyMappingsActivity sets.
        // Without it, the current profile from shared preferences is used.
        String profile = null;
        if (getArguments() != null) {
            profile = getArguments().getString("profile-name");
        }
        if (profile == null) {
            profile = KeyProfilesActivity.currentProfileName(getPreferenceManager().getSharedPreferences());
        }

        profileFile = profileFile(profile);

        // Must run after the preferences above are built, because it writes into keyPreferences.
        loadMappings();
    }

    /**
     * Confirmation dialog for a reset. It must be shown from a KeyMappingsFragment's child
     * manager, because confirmReset casts its parent fragment to that type.
     */
    public static class ResetMappingsDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.reset_mappings)
                    .setMessage(R.string.reset_mappings_message)
                    .setPositiveButton(android.R.string.yes, this::confirmReset)
                    .setNegativeButton(android.R.string.no, null)
                    .create();
        }

        /**
         * The yes button resets all mappings in the parent fragment; the no button only closes the
         * dialog.
         */
        private void confirmReset(DialogInterface dialogInterface, int button) {
            ((KeyMappingsFragment) requireParentFragment()).resetMappings();
        }
    }
}
