/*
 * Shows the bottom bar again once a bar animation runs, unless the activity's shared device state
 * marks the bar hidden. The same check runs when the animation starts and again when it ends, and
 * the end also drops the activity's bottomBarShow reference.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class DeviceStateFooterListener extends AnimatorListenerAdapter {

    final StageActivity activity;

    DeviceStateFooterListener(StageActivity activity) {
        this.activity = activity;
    }

    /**
     * The bottom bar is shown and raised above its siblings only while deviceState.bottomBarHidden
     * is false.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        if (!activity.deviceState.bottomBarHidden) {
            activity.bottomBar.setVisibility(View.VISIBLE);
            activity.bottomBar.bringToFront();
        }
    }

    /**
     * The flag is read again at the end. bottomBarShow is cleared whether or not the bar was
     * shown.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // Checking again here catches a flag that changed while the animation ran.
        if (!activity.deviceState.bottomBarHidden) {
            activity.bottomBar.setVisibility(View.VISIBLE);
            activity.bottomBar.bringToFront();
        }
        activity.bottomBarShow = null;
    }
}
