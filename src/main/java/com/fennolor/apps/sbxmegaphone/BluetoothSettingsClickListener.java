/*
 * View click handler that opens the system Bluetooth settings screen over the StageActivity.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class BluetoothSettingsClickListener implements View.OnClickListener {

    final StageActivity activity;

    BluetoothSettingsClickListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            // If the device has no activity for this action, the exception is printed and the
            // click has no other effect.
            Intent launch = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            activity.startActivity(launch);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
