/*
 * Stand-in for the sign-in service (com.google.android.gms.auth, not served): the members this app
 * and the drive client library call. Tokens come from the device's AccountManager.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** The user can grant access: the intent asks for it. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
