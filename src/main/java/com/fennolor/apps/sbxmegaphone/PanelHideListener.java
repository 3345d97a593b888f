package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxmegaphone.widget.FragmentLayout;

/**
 * Keeps the layout visible during the animation and sets it invisible at the end, then clears
 * panelSlideRight.
 */
class PanelHideListener extends AnimatorListenerAdapter {

    final StageActivity activity;
    final FragmentLayout layout;

    PanelHideListener(StageActivity activity, FragmentLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        layout.setVisibility(View.INVISIBLE);
        activity.panelSlideRight = null;
    }
}
