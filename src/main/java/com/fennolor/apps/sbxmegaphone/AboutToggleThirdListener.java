package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class AboutToggleThirdListener implements View.OnClickListener {
    final AboutActivity activity;

    AboutToggleThirdListener(AboutActivity parentActivity) {
        this.activity = parentActivity;
    }

    @Override
    public void onClick(View v) {
        // As with the other toggles, roarOn is inverted only after
        // StateSync.sync has run.
        StateSync.sync(this.activity.sbxDevice, this.activity.deviceStatus);
        this.activity.sbxDevice.setToggleThree(!this.activity.deviceStatus.roarOn);
    }
}
