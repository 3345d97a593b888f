package com.fennolor.apps.sbxmegaphone;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;

class BluetoothSettingsClickListener5 implements View.OnClickListener {
    final StageActivity activity;

    BluetoothSettingsClickListener5(StageActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onClick(View v) {
        // Some devices have no Bluetooth settings screen; the exception is caught, so the click
        // then does nothing.
        try {
            Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
