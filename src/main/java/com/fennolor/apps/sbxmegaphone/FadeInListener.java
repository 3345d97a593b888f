/*
 * Listens to the splash image's fade-in and sets the image VISIBLE when the animation ends,
 * skipping this if the view field has been cleared; start and repeat events are ignored.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.View;
import android.view.animation.Animation;

class FadeInListener implements Animation.AnimationListener {
	final SplashHandler handler;

	FadeInListener(final SplashHandler handler) {
		this.handler = handler;
	}

	public void onAnimationEnd(Animation animation) {
		if (this.handler.activity.splashImageView != null)
			this.handler.activity.splashImageView.setVisibility(View.VISIBLE);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
