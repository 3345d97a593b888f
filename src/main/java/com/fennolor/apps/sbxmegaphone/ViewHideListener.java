/*
 * Keeps a plain View visible during its animation. At the end it makes the view invisible and
 * clears the StageActivity's panelSlideRight, the same field FragmentLayoutHideListener clears.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewHideListener extends AnimatorListenerAdapter {

    final StageActivity activity;
    final View view;

    ViewHideListener(StageActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Runs after a cancel too, so a cancelled hide still leaves the view invisible.
        view.setVisibility(View.INVISIBLE);
        activity.panelSlideRight = null;
    }
}
