/*
 * Launches the recovery screen carried by a user-recoverable authorization exception from the
 * application context, so no Activity is needed.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Intent;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

class AppAuthRecoveryHandler implements com.fennolor.apps.sbxmegaphone.appdatapreferences.RecoverableAuthListener
{
    final SbxApplication app;

    AppAuthRecoveryHandler(final SbxApplication object)
    {
        this.app = object;
    }

    @Override
    public void onUserRecoverableAuthException(UserRecoverableAuthIOException ex)
    {
        AppLog.logInfo("SbxMegaphone.SbxApplication", "[onUserRecoverableAuthException]");
        ex.printStackTrace();
        try {
            final Intent intent = ex.getIntent();
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
            // without it Android throws, and the catch below would only print it.
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.app.startActivity(intent);
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
}
