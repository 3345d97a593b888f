/*
 * Turns a user-recoverable Google authorization failure into the system screen that lets the user
 * fix it. With an Activity, that screen is started for a result with request code 1001 and a
 * shared application flag is raised; without one, it is launched from the application context as a
 * new task.
 */
package com.fennolor.apps.sbxmegaphone;

import android.app.Activity;
import android.content.Intent;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

class ActivityAuthRecoveryHandler implements com.fennolor.apps.sbxmegaphone.appdatapreferences.RecoverableAuthListener
{
    final SbxApplication app;
    final Activity activity;

    ActivityAuthRecoveryHandler(final SbxApplication application, final Activity activity)
    {
        this.app = application;
        this.activity = activity;
    }

    @Override
    public void onUserRecoverableAuthException(UserRecoverableAuthIOException ex)
    {
        AppLog.logInfo("SbxMegaphone.SbxApplication", "[onUserRecoverableAuthException]");
        ex.printStackTrace();
        try {
            final Intent intent = ex.getIntent();
            if (this.activity != null) {
                this.activity.startActivityForResult(intent, 1001);
                // The flag is set only after the launch call returns, so if startActivityForResult
                // throws, the catch skips it.
                SbxApplication.enabledFlag = true;
            }
            else {
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.app.startActivity(intent);
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
}
