/*
 * Stand-in for the sign-in service (com.google.android.gms.auth, not served): the members this app
 * and the drive client library call. Tokens come from the device's AccountManager.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /** The intent that asks the user to grant a scope to an account. */
    public static final String ACTION_GRANT = "com.google.android.gms.auth.GRANT";

    private GoogleAuthUtil() {
    }

    /**
     * The token that the device's AccountManager holds for accountName and scope. An account the
     * device lacks is an error; a scope the user has not granted is recoverable by the user.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        AccountManager accounts = AccountManager.get(context);
        boolean known = false;
        for (Account a : accounts.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            known |= a.equals(account);
        }
        if (!known) {
            throw new GoogleAuthException("no such account: " + accountName);
        }
        // Only AccountManager's cached token is read here; the library obtains tokens through
        // Google Play services.
        String token = accounts.peekAuthToken(account, scope);
        if (token == null) {
            throw new UserRecoverableAuthException("access not granted",
                    new Intent(ACTION_GRANT).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                            .putExtra("scope", scope));
        }
        return token;
    }

    public static String getTokenWithNotification(Context context, String accountName, String scope, Bundle extras,
            String authority, Bundle syncBundle) throws IOException, GoogleAuthException {
        try {
            return getToken(context, accountName, scope);
        } catch (UserRecoverableAuthException e) {
            // Posts no notification and ignores extras, authority and syncBundle, unlike the
            // library, which notifies the user.
            throw new UserRecoverableNotifiedException(e.getMessage());
        }
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
