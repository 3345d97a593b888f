package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class AboutToggleFirstListener implements View.OnClickListener {
    final AboutActivity activity;

    AboutToggleFirstListener(AboutActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onClick(View v) {
        // The flag read from deviceStatus is the value after StateSync.sync has run, so
        // that is the value the write inverts.
        StateSync.sync(this.activity.sbxDevice, this.activity.deviceStatus);
        this.activity.sbxDevice.setToggleOne(!this.activity.deviceStatus.speakerMuted);
    }
}
