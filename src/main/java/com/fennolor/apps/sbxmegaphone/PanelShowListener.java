/*
 * Ties a FragmentLayout panel to an animation run for StageActivity, switching the panel on before
 * its first frame.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxmegaphone.widget.FragmentLayout;

/**
 * Makes the layout visible when the animation starts. At the end only panelDimAnim is cleared, and
 * visibility is left unchanged.
 */
class PanelShowListener extends AnimatorListenerAdapter {

    final StageActivity activity;
    final FragmentLayout layout;

    PanelShowListener(StageActivity activity, FragmentLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Making the panel visible before the first frame lets its movement be seen from the
        // start, instead of the panel appearing only at the end.
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.panelDimAnim = null;
    }
}
