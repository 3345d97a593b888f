/*
 * Click handler that flips toggle one. It syncs `deviceState` from `appLogic` first, so the
 * inverse of the current `speakerMuted` value is sent rather than a stale one.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class ToggleOneClickListener implements View.OnClickListener {
    final StageActivity activity;
    ToggleOneClickListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Refresh device state
        StateSync.sync(activity.appLogic,
                activity.deviceState);
        activity.appLogic.setToggleOne(!activity.deviceState.speakerMuted);
    }
}
