/*
 * Dialog button listener that opens the system add-account settings screen over the StageActivity,
 * whatever button index is passed.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

class AddAccountSettingsDialogListener implements DialogInterface.OnClickListener {

    final StageActivity activity;

    AddAccountSettingsDialogListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Uses the raw action string. If no activity handles it, the ActivityNotFoundException
            // is printed and nothing else happens.
            Intent launch = new Intent("android.settings.ADD_ACCOUNT_SETTINGS");
            activity.startActivity(launch);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
