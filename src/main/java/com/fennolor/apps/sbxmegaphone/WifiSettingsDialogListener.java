/*
 * Dialog button listener that opens the system Wi-Fi settings screen over the StageActivity,
 * whatever button index is passed.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class WifiSettingsDialogListener implements DialogInterface.OnClickListener {

    final StageActivity activity;

    WifiSettingsDialogListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // If no activity handles this action, the ActivityNotFoundException is printed and
            // nothing else happens.
            Intent launch = new Intent(Settings.ACTION_WIFI_SETTINGS);
            activity.startActivity(launch);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
