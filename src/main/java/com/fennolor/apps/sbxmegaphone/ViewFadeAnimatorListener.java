/*
 * Animator listener that makes its view visible when the animation starts and clears the stage's
 * panelDimAnim reference when the animation ends. It does not hide the view at the end.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewFadeAnimatorListener extends AnimatorListenerAdapter {
    final StageActivity stage;
    final View animatedView;

    ViewFadeAnimatorListener(StageActivity stage, View animatedView) {
        this.stage = stage;
        this.animatedView = animatedView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        this.stage.panelDimAnim = null;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        this.animatedView.setVisibility(View.VISIBLE);
    }
}
