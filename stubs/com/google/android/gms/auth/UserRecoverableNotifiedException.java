/*
 * Stand-in for the sign-in service (com.google.android.gms.auth, not served): the members this app
 * and the drive client library call. Tokens come from the device's AccountManager.
 */
package com.google.android.gms.auth;

/** The user has been notified that this app asks for access. */
public class UserRecoverableNotifiedException extends GoogleAuthException {
    public UserRecoverableNotifiedException(String message) {
        super(message);
    }
}
