package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class ToggleThreeClickListener implements View.OnClickListener {
    final StageActivity activity;
    ToggleThreeClickListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Refresh device state
        StateSync.sync(activity.appLogic, activity.deviceState);
        // Refreshing before reading roarOn (ROAR) keeps the flip based on the current device
        // value.
        activity.appLogic.setToggleThree(!activity.deviceState.roarOn);
    }
}
