package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class ToggleTwoClickListener implements View.OnClickListener {
    final StageActivity activity;
    ToggleTwoClickListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Refresh device state
        StateSync.sync(activity.appLogic, activity.deviceState);
        // Refreshing before reading micMuted (mic mute) keeps the flip based on the current
        // device value.
        activity.appLogic.setToggleTwo(!activity.deviceState.micMuted);
    }
}
