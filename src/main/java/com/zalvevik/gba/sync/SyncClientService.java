/*
 * A bound service that takes requests as Messages, each with an integer code in msg.what. The
 * codes enable sync for a named account, reset sync, record a deletion by name, or register or
 * unregister a client's reply Messenger with DriveSyncAdapter. Enabling and resetting both work on
 * one fixed local account and sync authority, and both clear the adapter's shared preferences.
 */
package com.zalvevik.gba.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class SyncClientService extends Service {

    /**
     * Returns a new object on each call, but Account equality compares name and type, so every
     * call denotes the same account.
     */
    public static Account getAccount() {
        return new Account("default", "com.zalvevik.gba");
    }

    /**
     * Bound to the main looper, so requests run one at a time on the main thread; string arguments
     * travel in the message's data bundle.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // enable sync for an account
                    enableSync(msg.getData().getString("account"));
                    break;
                case 2: // reset sync
                    resetSync();
                    break;
                case 3: // record a deletion
                    DriveSyncAdapter.getInstance(getApplicationContext()).recordDeletion(msg.getData().getString("name"));
                    break;
                case 4: // register a client
                    DriveSyncAdapter.getInstance(getApplicationContext()).registerClient(msg.replyTo);
                    break;
                case 5: // unregister a client
                    DriveSyncAdapter.getInstance(getApplicationContext()).unregisterClient(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    });

    /**
     * Undoes enableSync, including removing the periodic sync with the same empty extras; before
     * API 22 the account itself stays.
     */
    void resetSync() {
        Account account = getAccount();
        ContentResolver.cancelSync(account, "com.zalvevik.sync.provider");
        ContentResolver.setIsSyncable(account, "com.zalvevik.sync.provider", 0);
        ContentResolver.setSyncAutomatically(account, "com.zalvevik.sync.provider", false);
        ContentResolver.removePeriodicSync(account, "com.zalvevik.sync.provider", Bundle.EMPTY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            AccountManager.get(this).removeAccountExplicitly(account);
        }

        SharedPreferences prefs = DriveSyncAdapter.getPrefs(this);
        prefs.edit().clear().apply();
    }

    /**
     * Clearing before putting means only the new account name remains. The periodic sync runs
     * every 2 * 60 * 60 = 7200 seconds.
     */
    void enableSync(String accountName) {
        SharedPreferences prefs = DriveSyncAdapter.getPrefs(this);
        prefs.edit().clear().putString("account", accountName).apply();

        Account account = getAccount();
        AccountManager.get(this).addAccountExplicitly(account, null, null);
        ContentResolver.setIsSyncable(account, "com.zalvevik.sync.provider", 1);
        ContentResolver.setSyncAutomatically(account, "com.zalvevik.sync.provider", true);
        ContentResolver.addPeriodicSync(account, "com.zalvevik.sync.provider", Bundle.EMPTY, 2 * 60 * 60);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
