/*
 * Animator listener that shows its view when the animation starts. At the end it sets the view
 * INVISIBLE, which keeps its layout space, and clears the stage's panelSlideRight reference.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ViewHideAnimatorListener extends AnimatorListenerAdapter {
    final StageActivity stage;
    final View animatedView;

    ViewHideAnimatorListener(StageActivity stage, View animatedView) {
        this.stage = stage;
        this.animatedView = animatedView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Animator calls onAnimationEnd after a cancel as well, so a cancelled slide also hides
        // the view and clears the reference.
        this.animatedView.setVisibility(View.INVISIBLE);
        this.stage.panelSlideRight = null;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        this.animatedView.setVisibility(View.VISIBLE);
    }
}
