package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ImageView;

/**
 * The image is made visible at alpha zero when the fade starts, so the fade begins from fully
 * transparent.
 */
class FadeInImageListener2 extends AnimatorListenerAdapter {

    final StageActivity activity;
    final ImageView imageView;

    FadeInImageListener2(StageActivity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setAlpha(0);
    }

    /**
     * Only the activity's backgroundFadeIn reference is cleared here; visibility and alpha are
     * left as they are.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        activity.backgroundFadeIn = null;
    }
}
