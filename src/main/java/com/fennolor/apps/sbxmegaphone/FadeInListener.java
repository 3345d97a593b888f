package com.fennolor.apps.sbxmegaphone;

import android.view.animation.Animation;

class FadeInListener implements Animation.AnimationListener {
	final SplashHandler handler;

	FadeInListener(final SplashHandler handler) {
		this.handler = handler;
	}

	/**
	 * Sets VISIBLE (0) at the end. The handler already made the image visible at the start, so
	 * this only reasserts it.
	 */
	public void onAnimationEnd(Animation paramAnimation) {
		if (this.handler.activity.splashImageView != null)
			this.handler.activity.splashImageView.setVisibility(0);
	}

	public void onAnimationRepeat(Animation paramAnimation) {
	}

	public void onAnimationStart(Animation paramAnimation) {
	}
}
