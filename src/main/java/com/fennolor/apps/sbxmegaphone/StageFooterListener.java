/*
 * Animator callbacks for showing the StageActivity's bottom bar. While offlineBrowsing is true,
 * the bar is made visible and raised above its siblings, both at start and at end. bottomBarShow
 * is always cleared at end.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class StageFooterListener extends AnimatorListenerAdapter {

    final StageActivity activity;

    StageFooterListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (activity.offlineBrowsing) {
            activity.bottomBar.setVisibility(View.VISIBLE);
            activity.bottomBar.bringToFront();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // offlineBrowsing is read again here, so the bar is raised at the end only if the flag is
        // still true then.
        if (activity.offlineBrowsing) {
            activity.bottomBar.setVisibility(View.VISIBLE);
            activity.bottomBar.bringToFront();
        }
        activity.bottomBarShow = null;
    }
}
