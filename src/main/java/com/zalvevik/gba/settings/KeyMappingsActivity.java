/*
 * Hosts KeyMappingsFragment for the profile named in the "profile-name" extra, and uses that name
 * as the window title.
 */
package com.zalvevik.gba.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvevik.gba.R;

public class KeyMappingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_mappings_activity);

        String profileName = getIntent().getStringExtra("profile-name");
        setTitle(profileName);

        // After recreation the fragment manager restores the fragment itself, so the fragment is
        // added only on a first start.
        if (savedInstanceState == null) {
            Bundle args = new Bundle(1);
            args.putString("profile-name", profileName);

            getSupportFragmentManager()
                    .beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.fragment, KeyMappingsFragment.class, args)
                    .commit();
        }
    }

}
