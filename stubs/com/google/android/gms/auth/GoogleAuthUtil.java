// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (OAuth2 tokens for
// the device's Google accounts). The real one asks the Play services app, which this host lacks.
// This one hands out a token for an account of type "com.google" that AccountManager holds, keeps
// it until cleared, and for an unknown account throws UserRecoverableAuthException whose intent
// picks an account. No server checks these tokens.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.AccountPicker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                synchronized (tokens) {
                    String key = accountName + "\n" + scope;
                    String token = tokens.get(key);
                    if (token == null) {
                        token = UUID.randomUUID().toString();
                        tokens.put(key, token);
                    }
                    return token;
                }
            }
        }
        throw new UserRecoverableAuthException("NeedPermission", AccountPicker.newChooseAccountIntent(
                null, null, new String[]{"com.google"}, true, null, null, null, null));
    }

    public static void clearToken(Context context, String token) {
        synchronized (tokens) {
            tokens.values().remove(token);
        }
    }
}
