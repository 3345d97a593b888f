package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

/**
 * Once the fade ends, hides the image and leaves its alpha at zero, then clears the activity's
 * backgroundFadeOut reference.
 */
class FadeOutImageListener3 extends AnimatorListenerAdapter {

    final StageActivity activity;
    final ImageView imageView;

    FadeOutImageListener3(StageActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * Visibility and alpha are both reset, so the image stays hidden and transparent even if shown
     * again.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        imageView.setVisibility(View.INVISIBLE);
        imageView.setAlpha(0.0f);
        activity.backgroundFadeOut = null;
    }
}
