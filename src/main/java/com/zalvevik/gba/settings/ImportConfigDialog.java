/*
 * Shows a non-cancelable warning about importing config and lets the user pick a document tree,
 * whose contents DocumentTreeCopier copies on a background thread. The neutral button opens the
 * picker. If the chosen tree fails hasSaveTree, only the message changes. Otherwise the dialog
 * turns into a progress view fed by two LiveData values handed to the copier. The negative button
 * first dismisses the dialog and later cancels the copy. The OK button appears only once a
 * finished count arrives. However the dialog closes, the showImportConfig preference is turned
 * off.
 */
package com.zalvevik.gba.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.PreferenceManager;

import com.zalvevik.gba.R;

import app.io.DocumentTreeCopier;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImportConfigDialog extends DialogFragment {

    /**
     * Makes the button setup in onResume run once per fragment instance.
     */
    private boolean initialized;

    private ExecutorService executor;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment reaches the created state.
     */
    private final ActivityResultLauncher<Intent> directoryPicker =
            registerForActivityResult(new StartActivityForResult(), this::handlePickerResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running copy still finishes; the thread ends after it.
        if (executor != null) {
            executor.shutdown();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.import_config)
                .setMessage(R.string.import_format_warning)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.import_do_not_show_again, null)
                .setNeutralButton(R.string.import_legacy, null)
                .create();
    }

    /**
     * Runs on every dismissal, including the do-not-show-again and OK buttons.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit()
                .putBoolean("showImportConfig", false)
                .apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The buttons exist only after the dialog is shown, which DialogFragment has done by
        // onResume. Setting the neutral button's View listener directly replaces AlertDialog's own
        // handler, so a click opens the picker without closing the dialog.
        if (!initialized) {
            initialized = true;
            AlertDialog dialog = (AlertDialog) requireDialog();
            // OK stays hidden until updateProgress reports a finished copy.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(this::launchDirectoryPicker);
        }
    }

    private void launchDirectoryPicker(View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        directoryPicker.launch(intent);
    }

    private void handlePickerResult(ActivityResult result) {
        // A cancelled picker or missing result data leaves the dialog as it was.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return;
        }

        DocumentTreeCopier copier = new DocumentTreeCopier(requireContext(), result.getData().getData());
        if (!copier.hasSaveTree()) {
            ((AlertDialog) requireDialog()).setMessage(getString(R.string.import_legacy_failed));
            return;
        }

        final AlertDialog dialog = (AlertDialog) requireDialog();
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        // Replacing the listener stops the negative button from dismissing the dialog; from now on
        // it only cancels the running copy.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(button -> cancelImport(copier, button));

        MutableLiveData<String> progressMessage = new MutableLiveData<>();
        // LiveData observers run on the main thread and are removed when this fragment is
        // destroyed.
        progressMessage.observe(this, dialog::setMessage);
        copier.setProgressListener(progressMessage);

        MutableLiveData<Integer> finishedCount = new MutableLiveData<>();
        finishedCount.observe(this, count -> updateProgress(dialog, count));
        copier.setFinishListener(finishedCount);

        // The executor is created once and reused, so a later copy would wait behind a running one
        // on its single thread.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        executor.execute(copier);
    }

    private void updateProgress(AlertDialog dialog, Integer count) {
        // The finished count fills the import_progress text. OK becomes the way out, and the
        // cancel button is hidden.
        dialog.setMessage(getString(R.string.import_progress, count));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    private static void cancelImport(DocumentTreeCopier copier, View button) {
        copier.cancel();
    }
}
