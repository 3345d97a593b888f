/*
 * Makes a View visible when its animation starts. When it ends, it sets the StageActivity's
 * panelDimAnim to null, the same field FragmentFadeInListener clears.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewShowListener extends AnimatorListenerAdapter {

    final StageActivity activity;
    final View view;

    ViewShowListener(StageActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Clears the field regardless of which animator the activity last stored there.
        activity.panelDimAnim = null;
    }
}
