// Stand-in for Google Play services' com.google.android.gms.auth.GooglePlayServicesAvailabilityException
// (Play services missing or out of date), which GoogleAccountCredential catches. The stand-in
// needs no Play services app, so GoogleAuthUtil here never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
