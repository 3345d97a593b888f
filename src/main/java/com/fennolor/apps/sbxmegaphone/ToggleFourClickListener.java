package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class ToggleFourClickListener implements View.OnClickListener {
    final StageActivity activity;
    ToggleFourClickListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Refresh device state
        StateSync.sync(activity.appLogic, activity.deviceState);
        // Refreshing before reading voiceFocusOn (voice focus) keeps the flip based on the current
        // device value.
        activity.appLogic.setToggleFour(!activity.deviceState.voiceFocusOn);
    }
}
