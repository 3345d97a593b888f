/*
 * Animator listener that ignores the start. When the animation ends, including after a cancel, it
 * sets the StageActivity's bottomBarBlink to null.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ClearPendingListener extends AnimatorListenerAdapter {

    final StageActivity activity;

    ClearPendingListener(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        activity.bottomBarBlink = null;
    }
}
