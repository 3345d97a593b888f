package com.fennolor.apps.sbxmegaphone;

import android.media.SoundPool;

class TuneLoadListener implements SoundPool.OnLoadCompleteListener {
	final SplashActivity activity;

	TuneLoadListener(final SplashActivity activity) {
		this.activity = activity;
	}

	public void onLoadComplete(SoundPool paramSoundPool, int paramInt1, int paramInt2) {
		// Marks the tune ready and posts message 1. Removing queued messages first means only one
		// play request is pending.
		this.activity.soundLoaded = true;
		AppLog.logDebug("SbxMegaphone.SplashActivity".toString(), "[onCreate] creative tune loaded. ");
		if (this.activity.handler != null) {
			this.activity.handler.removeMessages(1);
			this.activity.handler.sendEmptyMessage(1);
		}
	}
}
