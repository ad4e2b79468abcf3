/*
 * Shows a SyncStatusDialog as the activity's content and closes the activity once the dialog
 * reports through its callback that it has finished.
 */
package com.zalvevik.gba.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.zalvevik.gba.SyncStatusDialog;

public class SyncStatusDialogActivity extends FragmentActivity implements SyncStatusDialog.Callback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the dialog.
        if (savedInstanceState == null) {
            new SyncStatusDialog().show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onFinished() {
        finish();
    }
}
