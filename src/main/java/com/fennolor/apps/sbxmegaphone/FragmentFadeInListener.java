/*
 * Animator callbacks for fading in a FragmentLayout: the layout becomes visible at alpha 0 when
 * the animation starts. The StageActivity's panelDimAnim is cleared when it ends.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxmegaphone.widget.FragmentLayout;

class FragmentFadeInListener extends AnimatorListenerAdapter {

    final StageActivity activity;
    final FragmentLayout layout;

    FragmentFadeInListener(StageActivity activity, FragmentLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Alpha is set before visibility, so the layout is never drawn opaque for a frame before
        // the fade begins.
        layout.setAlpha(0.0f);
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.panelDimAnim = null;
    }
}
