/*
 * Shows sync progress in a dialog. On creation it binds SyncClientService through the application
 * context, and once connected it sends code 4 with its own Messenger as replyTo so the service can
 * post states back. Each reply reaches showState on the main thread and replaces the dialog's
 * message. The Sync now button calls requestSync and leaves the dialog open. Dismissal tells a
 * Callback activity, and destruction sends code 5 before unbinding.
 */
package com.zalvevik.gba;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zalvevik.gba.sync.SyncClientService;

/**
 * Shows the progress the sync adapter broadcasts to the clients registered with
 * SyncClientService, and starts a sync on request.
 */
public class SyncStatusDialog extends DialogFragment implements ServiceConnection {

    /**
     * Implemented by the hosting activity to learn when the dialog has been dismissed.
     */
    public interface Callback {
        void onFinished();
    }

    /**
     * Replies from the service go to a Handler on the main looper, so showState may change the
     * dialog directly; the service reaches it through the replyTo set in send.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(),
            this::showState));
    private Messenger service;
    private boolean bound;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = requireContext().getApplicationContext();
        // bound keeps bindService's result so onDestroy unbinds only a binding that was made; bind
        // and unbind both use the application context, which must match.
        bound = context.bindService(new Intent(context, SyncClientService.class), this,
                Context.BIND_AUTO_CREATE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_sync_status)
                .setMessage(R.string.sync_idle)
                .setPositiveButton(R.string.sync_now, null)
                .setNegativeButton(R.string.ok, null)
                .create();
        // Set once shown, so that the button starts a sync without closing the dialog.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(v -> requestSync(null)));
        return dialog;
    }

    /** Asks for a sync now: a full one, or only the half that kind ("upload", "downloadOnly") names. */
    static void requestSync(String kind) {
        // The manual and expedited flags ask the framework to run the sync at once rather than
        // wait for its own schedule.
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // kind, when given, becomes one more true flag beside them for the adapter to read, e.g.
        // "upload" adds upload=true.
        if (kind != null) {
            extras.putBoolean(kind, true);
        }
        ContentResolver.requestSync(SyncClientService.getAccount(), "com.zalvevik.sync.provider",
                extras);
    }

    private boolean showState(Message msg) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // With no dialog yet, or none any more, the message is dropped but still reported as
        // handled.
        if (dialog == null) {
            return true;
        }
        String file = msg.getData().getString("file");
        // Codes other than 0 to 3 leave the message as it is.
        switch (msg.what) {
            case 1:
                dialog.setMessage(getString(R.string.sync_started));
                break;
            case 2:
                dialog.setMessage(getString(R.string.sync_downloading, file));
                break;
            case 3:
                dialog.setMessage(getString(R.string.sync_uploading, file));
                break;
            // Code 0 ends a sync: arg1 indexes the sync_results array, so arg1 of 1 puts that
            // array's second entry into sync_finished.
            case 0:
                String[] results = getResources().getStringArray(R.array.sync_results);
                dialog.setMessage(getString(R.string.sync_finished, results[msg.arg1]));
                break;
        }
        return true;
    }

    private void send(int what) {
        Message msg = Message.obtain(null, what);
        // replyTo tells the service where to send its states; a RemoteException is only printed,
        // so a failed send leaves the dialog unchanged.
        msg.replyTo = messenger;
        try {
            service.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        // code 4: register this client for the adapter's broadcasts
        send(4);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only an activity that implements Callback is told; any other host gets no notice.
        if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onFinished();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only while connected, and before unbinding; after a disconnect service is
        // null and nothing is sent.
        if (service != null) {
            // code 5: unregister
            send(5);
            service = null;
        }
        if (bound) {
            requireContext().getApplicationContext().unbindService(this);
            bound = false;
        }
        super.onDestroy();
    }
}
