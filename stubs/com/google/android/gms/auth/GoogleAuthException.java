// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthException (sign-in
// errors), which google-api-client-android's GoogleAccountCredential catches.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
