/*
 * Shows a single-choice list of named profiles, stored in an XML file, and lets the user add,
 * select, apply and delete them. onCreate loads the names from the file into an ArrayAdapter,
 * which then holds the working list. Each add or remove changes the adapter and then rewrites the
 * whole file from it. Subclasses store which profile is current and react to changes through four
 * abstract hooks. NewProfileDialog collects a name and passes it back through addProfile. Deletion
 * is offered in both the options menu and a per-row context menu, and both menus disable it for
 * position 0.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.zalvevik.gba.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public abstract class ProfilesActivity extends AppCompatActivity {

    /**
     * Asks for a new profile name in a text field; only the OK button has a listener, so
     * cancelling adds nothing.
     */
    public static class NewProfileDialog extends DialogFragment implements DialogInterface.OnClickListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            // Inflated without a parent because the AlertDialog takes the view; the edit field is
            // then given the new-profile message as its starting text.
            View view = inflater.inflate(R.layout.view_edit_text, null);
            ((TextView) view.findViewById(R.id.edit)).setText(R.string.message_new_profile);
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.title_new_profile)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            // Reads the field back from the shown dialog and hands it to the host activity, which
            // must be a ProfilesActivity; the result of addProfile is ignored because addProfile
            // reports rejections with its own toast.
            String name = ((TextView) ((Dialog) dialog).findViewById(R.id.edit)).getText().toString();
            ((ProfilesActivity) requireActivity()).addProfile(name);
        }
    }

    /**
     * The subclass constructor supplies this file; onCreate reads it once and saveProfiles
     * overwrites it.
     */
    private final File profilesFile;
    private ListView listView;
    /**
     * Backs the list view and is the working copy of the names; saveProfiles writes exactly its
     * contents, in order.
     */
    private ArrayAdapter<String> adapter;

    public ProfilesActivity(File profilesFile) {
        this.profilesFile = profilesFile;
    }

    /**
     * onCreate looks this name up in the list to decide which row to check.
     */
    protected abstract String getCurrentProfile();

    /**
     * Called whenever the checked row changes: on a row click, after an add, after a removal, and
     * with Default when the stored name is not in the list.
     */
    protected abstract void setCurrentProfile(String profileName);

    /**
     * Called only when a profile is applied: after adding one, or from the set action in either
     * menu.
     */
    protected abstract void onProfileSelected(String profileName);

    /**
     * Called before the name leaves the adapter, so the list still contains it at that point.
     */
    protected abstract void onProfileRemoved(String profileName);

    /**
     * Linear, case-sensitive search for an exact name; returns -1 when absent, which addProfile
     * uses to reject duplicates and onCreate uses to fall back to the first row.
     */
    private int indexOfProfile(String profileName) {
        for (int i = 0, n = adapter.getCount(); i < n; i++) {
            if (adapter.getItem(i).equals(profileName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A row click only changes the current profile; applying it needs the set menu action.
     */
    private void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        String profileName = adapter.getItem(position);
        setCurrentProfile(profileName);
    }

    private void onAddClick(View v) {
        new NewProfileDialog().show(getSupportFragmentManager(), null);
    }

    /**
     * Collects the name attribute of each profile element anywhere under the root, in document
     * order. A missing file yields an empty list without a message; any other error is printed and
     * the list built so far is returned.
     */
    private ArrayList<String> loadProfiles() {
        ArrayList<String> profiles = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(profilesFile);
            NodeList nodes = document.getDocumentElement().getElementsByTagName("profile");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element profile = (Element) nodes.item(i);
                String profileName = profile.getAttribute("name");
                profiles.add(profileName);
            }
        } catch (FileNotFoundException e) {
            // no profiles saved yet
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profiles;
    }

    /**
     * Removes the row at index and keeps a row checked. Example: with row 3 checked, removing row
     * 1 moves the check to row 2, removing row 3 itself moves it to row 0, and removing row 4
     * leaves row 3 checked.
     */
    private void removeProfile(int index) {
        String profileName = adapter.getItem(index);
        onProfileRemoved(profileName);

        // Read before removal, because removing a row shifts every later position up by one.
        int selected = listView.getCheckedItemPosition();
        adapter.remove(profileName);
        saveProfiles();

        if (selected == index) {
            selected = 0;
        } else if (selected > index) {
            --selected;
        }
        listView.setItemChecked(selected, true);
        setCurrentProfile(adapter.getItem(selected));
    }

    /**
     * Rewrites the file as a profiles root with one profile element per adapter entry, the same
     * shape that loadProfiles reads. Errors are printed and are not reported to the caller.
     */
    private void saveProfiles() {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(profilesFile))) {
            XmlSerializer s = Xml.newSerializer();
            try {
                // Indentation is optional; a serializer that rejects the feature still writes the
                // same elements.
                s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            } catch (IllegalStateException e) {
                // ignore
            }
            s.setOutput(os, "UTF-8");
            s.startDocument(null, null);
            s.startTag(null, "profiles");
            for (int i = 0, n = adapter.getCount(); i < n; i++) {
                s.startTag(null, "profile");
                s.attribute(null, "name", adapter.getItem(i));
                s.endTag(null, "profile");
            }
            s.endTag(null, "profiles");
            s.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name is trimmed first, so " Work " and "Work" count as the same name; blank names and
     * duplicates show a toast and return false. A new name is appended, saved, checked, made
     * current and then applied, in that order.
     */
    boolean addProfile(String profileName) {
        profileName = profileName.trim();
        if (profileName.length() == 0) {
            Toast.makeText(this, R.string.message_invalid_profile_name, Toast.LENGTH_LONG).show();
            return false;
        }
        if (indexOfProfile(profileName) >= 0) {
            Toast.makeText(this, R.string.message_dup_profile_name, Toast.LENGTH_LONG).show();
            return false;
        }
        adapter.add(profileName);
        saveProfiles();
        listView.setItemChecked(adapter.getCount() - 1, true);
        setCurrentProfile(profileName);
        onProfileSelected(profileName);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profiles);

        // An empty or unreadable file gives a single Default row, so position 0 always exists;
        // that row reaches the file only on the next add or remove.
        ArrayList<String> profiles = loadProfiles();
        if (profiles.isEmpty()) {
            profiles.add("Default");
        }

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, profiles);
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));

        // If the stored current profile is not in the list, the first row is checked and the
        // current profile is reset to Default.
        int selected = indexOfProfile(getCurrentProfile());
        if (selected < 0) {
            setCurrentProfile("Default");
            selected = 0;
        }
        listView.setItemChecked(selected, true);

        findViewById(R.id.add).setOnClickListener((v) -> onAddClick(v));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profiles, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        int position = listView.getCheckedItemPosition();
        // the first profile cannot be deleted
        menu.findItem(R.id.profile_delete).setEnabled(position > 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both actions use the checked row and do nothing when no row is checked.
        int position = listView.getCheckedItemPosition();
        int id = item.getItemId();
        if (id == R.id.profile_set) {
            if (position != ListView.INVALID_POSITION) {
                onProfileSelected(adapter.getItem(position));
            }
            return true;
        } else if (id == R.id.profile_delete) {
            if (position != ListView.INVALID_POSITION) {
                removeProfile(position);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profiles_item, menu);
        // The long-pressed row decides here, by the same first-row rule as the options menu.
        menu.findItem(R.id.profile_delete).setEnabled(adapterMenuInfo.position > 0);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the long-pressed row from the menu info, which may differ from the checked row.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        if (id == R.id.profile_set) {
            onProfileSelected(adapter.getItem(adapterMenuInfo.position));
            return true;
        } else if (id == R.id.profile_delete) {
            removeProfile(adapterMenuInfo.position);
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }
}
