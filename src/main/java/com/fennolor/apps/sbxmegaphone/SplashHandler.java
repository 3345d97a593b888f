package com.fennolor.apps.sbxmegaphone;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Message codes: 1 tune, 2 logo, 3 splash animations, 4 go to stage, 5 and 6 progress indicator on
 * and off.
 */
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
			AppLog.logDebug("SbxMegaphone.SplashActivity".toString(), "[MSG_PLAY_TUNE]");
			float f1;
			// Plays only after loading finishes. TuneLoadListener sets soundLoaded and posts
			// message 1.
			if (this.activity.soundPool != null && this.activity.soundLoaded == true) {
				AudioManager localAudioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);

				// Stream 3 is STREAM_MUSIC, so f is the music volume as a fraction of its maximum.
				float f = (float) localAudioManager.getStreamVolume(3) / localAudioManager.getStreamMaxVolume(3);
				f1 = 0.08F;
				if (f > 0.0F) {
					// The gain targets roughly 0.08 of full output and is halved once more above
					// each of 0.2, 0.4 and 0.8. Example: f=0.5 gives 0.16, halved twice to 0.04.
					// At f=0 the gain stays 0.08.
					f1 = 0.08F / f;
					AppLog.logDebug("SbxMegaphone.SplashActivity".toString(), "[MSG_PLAY_TUNE] volume1 " + f1);
					if (f > 0.2F)
						f1 /= 2.0F;
					if (f > 0.4F)
						f1 /= 2.0F;
					if (f > 0.8F)
						f1 /= 2.0F;
				}
				float f2;
				// SoundPool volumes must lie in 0..1. For example, f=0.05 gives 1.6, which is
				// clamped to 1.
				if (f1 > 1.0F) {
					f2 = 1.0F;
				} else {
					f2 = f1;
				}
				if (f2 < 0.0F)
					f2 = 0.0F;
				AppLog.logDebug("SbxMegaphone.SplashActivity".toString(), "[MSG_PLAY_TUNE] volume2 " + f2);
				// Priority 1, loop 0 (plays once), rate 1.0.
				this.activity.soundPool.play(this.activity.soundId, f2, f2, 1, 0, 1.0F);
			}
			break;

		case 2:
			AppLog.logDebug("SbxMegaphone.SplashActivity".toString(), "[MSG_PLAY_LOGO]");
			if (this.activity.logoView != null) {
				AnimationDrawable localAnimationDrawable = (AnimationDrawable) this.activity.getResources().getDrawable(R.drawable.creative);
				this.activity.logoView.setImageDrawable(localAnimationDrawable);
				localAnimationDrawable.start();
			}
			break;

		case 3:
			AppLog.logDebug("SbxMegaphone.SplashActivity".toString(), "[MSG_PLAY_SPLASH]");
			if (this.activity.logoView != null) {
				// The logo fades out at once, while the splash image fades in after 500 ms.
				Animation localAnimation1 = AnimationUtils.loadAnimation(this.activity.currentInstance, R.anim.view_scalein_fadeout);
				if (localAnimation1 != null) {
					localAnimation1.setAnimationListener(new FadeOutListener(this));
					localAnimation1.setStartOffset(0L);
					this.activity.logoView.startAnimation(localAnimation1);
				} else {
					this.activity.logoView.setVisibility(4);
				}
			}
			if (this.activity.splashImageView != null) {
				Animation localAnimation2 = AnimationUtils.loadAnimation(this.activity.currentInstance, R.anim.view_scalein_fadein);
				if (localAnimation2 != null) {
					localAnimation2.setAnimationListener(new FadeInListener(this));
					localAnimation2.setStartOffset(500L);
					this.activity.splashImageView.startAnimation(localAnimation2);
					this.activity.splashImageView.setVisibility(0);
					// These returns skip the break, with the same effect.
					return;
				}
				this.activity.splashImageView.setVisibility(0);
				return;
			}
			break;

		case 4:
			AppLog.logDebug("SbxMegaphone.SplashActivity".toString(), "[MSG_GOTO_STAGE]");
			try {
				Intent localIntent = new Intent(this.activity.currentInstance, StageActivity.class);
				localIntent.putExtra("no_splash", true);
				localIntent.putExtra("first_start", true);
				this.activity.startActivity(localIntent);
				// The splash finishes after starting the stage, so Back does not return to it.
				this.activity.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
				this.activity.finish();
				return;
			} catch (ActivityNotFoundException localActivityNotFoundException) {
				// If StageActivity cannot be started, the splash stays open.
				localActivityNotFoundException.printStackTrace();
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
