/*
 * Stand-in for the sign-in service (com.google.android.gms.auth, not served): the members this app
 * and the drive client library call. Tokens come from the device's AccountManager.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    /**
     * This stub's getToken never throws it; the library's throws it when Play services are
     * unavailable.
     */
    GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
