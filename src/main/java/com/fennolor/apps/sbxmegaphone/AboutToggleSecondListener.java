package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class AboutToggleSecondListener implements View.OnClickListener {
    final AboutActivity activity;

    AboutToggleSecondListener(AboutActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onClick(View v) {
        // As with the first toggle, micMuted is inverted only after
        // StateSync.sync has run.
        StateSync.sync(this.activity.sbxDevice, this.activity.deviceStatus);
        this.activity.sbxDevice.setToggleTwo(!this.activity.deviceStatus.micMuted);
    }
}
