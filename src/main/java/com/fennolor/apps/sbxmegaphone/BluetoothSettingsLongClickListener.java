/*
 * Long-press handler that opens the system Bluetooth settings through the settings action intent.
 * If no activity handles it, the exception is printed and ignored. Returning true consumes the
 * long click, so no regular click follows.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

class BluetoothSettingsLongClickListener implements View.OnLongClickListener {
    final StageActivity activity;
    BluetoothSettingsLongClickListener(StageActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onLongClick(View v) {
        try {
            Intent i = new Intent("android.settings.BLUETOOTH_SETTINGS");
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
