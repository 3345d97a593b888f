/*
 * Stand-in for the sign-in service (com.google.android.gms.auth, not served): the members this app
 * and the drive client library call. Tokens come from the device's AccountManager.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
