/*
 * Ends the splash activity when the close-app broadcast arrives; the receiver compares the
 * intent's action, so any other action delivered to it is ignored.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CloseAppReceiver extends BroadcastReceiver {
	final SplashActivity activity;

	CloseAppReceiver(final SplashActivity activity) {
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.fennolor.apps.sbxmegaphone.action.CLOSE_APP")) {
			AppLog.logDebug("SbxMegaphone.SplashActivity", "[mBroadcastListener] SplashActivity recv ACTION_CLOSE_APP.");
			this.activity.finish();
		}
	}
}
