/*
 * Click handler that schedules message 5 on the StageActivity's uiHandler 50 ms later; it does
 * nothing while uiHandler is null.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class RefreshClickListener implements View.OnClickListener {

    final StageActivity activity;

    RefreshClickListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.uiHandler != null) {
            // Removing any pending 5 first collapses rapid clicks into one delivery, 50 ms after
            // the last click.
            activity.uiHandler.removeMessages(5);
            activity.uiHandler.sendEmptyMessageDelayed(5, 50L);
        }
    }
}
