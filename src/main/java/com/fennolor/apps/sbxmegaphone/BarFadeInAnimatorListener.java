/*
 * Animator listener for a fade-in. At the start it makes the view visible at alpha 0 so the
 * animation can raise it. At the end it keeps the view visible and clears the activity's
 * `drawerBounce` reference.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class BarFadeInAnimatorListener extends AnimatorListenerAdapter {
    final StageActivity activity;
    final View view;
    BarFadeInAnimatorListener(StageActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.VISIBLE);
        activity.drawerBounce = null;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);
    }
}
