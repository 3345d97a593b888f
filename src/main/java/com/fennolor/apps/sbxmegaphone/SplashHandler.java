/*
 * Runs the splash screen's steps, chosen by msg.what: 1 plays the loaded tune at a gain scaled
 * against the music volume, 2 starts the logo frame animation, 3 fades the logo out and the splash
 * image in, 4 opens StageActivity and finishes the splash, and 5 and 6 show and hide the
 * indeterminate progress indicator. Other codes are ignored.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

class SplashHandler extends Handler {
	final SplashActivity activity;

	SplashHandler(final SplashActivity activity) {
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			return;

		case 1:
			AppLog.logDebug("SbxMegaphone.SplashActivity", "[MSG_PLAY_TUNE]");
			float gain;
			// Does nothing until the pool exists and soundLoaded is set; TuneLoadListener posts
			// message 1 again once loading finishes.
			if (this.activity.soundPool != null && this.activity.soundLoaded) {
				AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);

				// musicLevel is the music volume as a fraction of its maximum.
				float musicLevel = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				gain = 0.08F;
				if (musicLevel > 0.0F) {
					// The gain targets roughly 0.08 of full output and is halved once more above
					// each of 0.2, 0.4 and 0.8. Example: musicLevel=0.5 gives 0.16, halved twice to 0.04.
					// At musicLevel=0 the gain stays 0.08.
					gain = 0.08F / musicLevel;
					AppLog.logDebug("SbxMegaphone.SplashActivity", "[MSG_PLAY_TUNE] volume1 " + gain);
					if (musicLevel > 0.2F)
						gain /= 2.0F;
					if (musicLevel > 0.4F)
						gain /= 2.0F;
					if (musicLevel > 0.8F)
						gain /= 2.0F;
				}
				float volume;
				// SoundPool volumes must lie in 0..1. For example, musicLevel=0.05 gives 1.6, which is
				// clamped to 1.
				if (gain > 1.0F) {
					volume = 1.0F;
				} else {
					volume = gain;
				}
				if (volume < 0.0F)
					volume = 0.0F;
				AppLog.logDebug("SbxMegaphone.SplashActivity", "[MSG_PLAY_TUNE] volume2 " + volume);
				// Plays once (loop 0) at normal rate with priority 1, at the same volume on both
				// channels.
				this.activity.soundPool.play(this.activity.soundId, volume, volume, 1, 0, 1.0F);
			}
			break;

		case 2:
			AppLog.logDebug("SbxMegaphone.SplashActivity", "[MSG_PLAY_LOGO]");
			if (this.activity.logoView != null) {
				// R.drawable.creative must be an animation-list, since the cast to
				// AnimationDrawable is not guarded here.
				AnimationDrawable logoAnimation = (AnimationDrawable) this.activity.getResources().getDrawable(R.drawable.creative);
				this.activity.logoView.setImageDrawable(logoAnimation);
				logoAnimation.start();
			}
			break;

		case 3:
			AppLog.logDebug("SbxMegaphone.SplashActivity", "[MSG_PLAY_SPLASH]");
			if (this.activity.logoView != null) {
				// The logo fades out at once; FadeOutListener then sets it INVISIBLE, because a
				// view animation does not change the view's own visibility when it ends.
				Animation fadeOut = AnimationUtils.loadAnimation(this.activity.currentInstance, R.anim.view_scalein_fadeout);
				if (fadeOut != null) {
					fadeOut.setAnimationListener(new FadeOutListener(this));
					fadeOut.setStartOffset(0L);
					this.activity.logoView.startAnimation(fadeOut);
				} else {
					this.activity.logoView.setVisibility(View.INVISIBLE);
				}
			}
			if (this.activity.splashImageView != null) {
				Animation fadeIn = AnimationUtils.loadAnimation(this.activity.currentInstance, R.anim.view_scalein_fadein);
				if (fadeIn != null) {
					fadeIn.setAnimationListener(new FadeInListener(this));
					// The splash image starts its fade-in 500 ms later and is set visible right
					// away so the animation is drawn; if no animation loads, it simply appears.
					fadeIn.setStartOffset(500L);
					this.activity.splashImageView.startAnimation(fadeIn);
					this.activity.splashImageView.setVisibility(View.VISIBLE);
					return;
				}
				this.activity.splashImageView.setVisibility(View.VISIBLE);
				return;
			}
			break;

		case 4:
			AppLog.logDebug("SbxMegaphone.SplashActivity", "[MSG_GOTO_STAGE]");
			try {
				Intent intent = new Intent(this.activity.currentInstance, StageActivity.class);
				// overridePendingTransition follows startActivity so the fade applies to this
				// switch, and finish removes the splash from the back stack; if StageActivity
				// cannot be found, the error is only printed and the splash stays open.
				intent.putExtra("no_splash", true);
				intent.putExtra("first_start", true);
				this.activity.startActivity(intent);
				this.activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
				this.activity.finish();
				return;
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				return;
			}
		case 5:
			this.activity.setProgressBarIndeterminateVisibility(true);
			return;

		case 6:
			this.activity.setProgressBarIndeterminateVisibility(false);
		}
	}
}
