/*
 * Makes a FragmentLayout visible at animation start and clears the StageActivity's panelSlideRight
 * at the end. Unlike FragmentLayoutHideListener, it leaves the layout visible afterwards.
 */
package com.fennolor.apps.sbxmegaphone;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.fennolor.apps.sbxmegaphone.widget.FragmentLayout;

class FragmentHideListener extends AnimatorListenerAdapter {

    final StageActivity activity;
    final FragmentLayout layout;

    FragmentHideListener(StageActivity activity, FragmentLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Visibility is set here because an animator never changes it itself; a hidden layout
        // would otherwise move unseen.
        layout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.panelSlideRight = null;
    }
}
