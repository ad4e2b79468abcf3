/*
 * Bound service that creates a SyncAuthenticator in onCreate and returns that object's binder to
 * each client that binds.
 */
package com.zalvevik.gba.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.SyncAuthenticator;

public class AuthenticatorService extends Service {

    private SyncAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new SyncAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
