/*
 * Marks the splash tune as loaded once SoundPool finishes, then queues a fresh message 1 on the
 * splash handler, dropping any still queued so only one play request is pending.
 */
package com.fennolor.apps.sbxmegaphone;

import android.media.SoundPool;

class TuneLoadListener implements SoundPool.OnLoadCompleteListener {
	final SplashActivity activity;

	TuneLoadListener(final SplashActivity activity) {
		this.activity = activity;
	}

	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		this.activity.soundLoaded = true;
		AppLog.logDebug("SbxMegaphone.SplashActivity", "[onCreate] creative tune loaded. ");
		if (this.activity.handler != null) {
			this.activity.handler.removeMessages(1);
			this.activity.handler.sendEmptyMessage(1);
		}
	}
}
