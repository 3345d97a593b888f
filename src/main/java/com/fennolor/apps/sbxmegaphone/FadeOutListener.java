/*
 * Listens to the logo's fade-out and sets the logo INVISIBLE once it ends, so it stays hidden,
 * skipping this when the view is gone; start and repeat are ignored.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.View;
import android.view.animation.Animation;

class FadeOutListener implements Animation.AnimationListener {
	final SplashHandler handler;

	FadeOutListener(final SplashHandler handler) {
		this.handler = handler;
	}

	public void onAnimationEnd(Animation animation) {
		if (this.handler.activity.logoView != null)
			this.handler.activity.logoView.setVisibility(View.INVISIBLE);
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
