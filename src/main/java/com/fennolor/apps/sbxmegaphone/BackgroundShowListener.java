/*
 * Animator callbacks for the StageActivity background slide. They make the BackgroundLayout
 * visible as the animation starts, so it is drawn while moving. They clear the activity's
 * backgroundSlide reference when it ends.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxmegaphone.widget.BackgroundLayout;

class BackgroundShowListener extends AnimatorListenerAdapter {

    final StageActivity activity;
    final BackgroundLayout background;

    BackgroundShowListener(StageActivity activity, BackgroundLayout background) {
        this.activity = activity;
        this.background = background;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        background.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // onAnimationEnd also runs after a cancel, so the field is cleared either way.
        activity.backgroundSlide = null;
    }
}
