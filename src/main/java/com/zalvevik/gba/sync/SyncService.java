package com.zalvevik.gba.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync framework the binder of the shared DriveSyncAdapter.
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return DriveSyncAdapter.getInstance(getApplicationContext()).getSyncAdapterBinder();
    }
}
