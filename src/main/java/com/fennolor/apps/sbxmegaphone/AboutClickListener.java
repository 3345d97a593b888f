package com.fennolor.apps.sbxmegaphone;

import android.view.View;

class AboutClickListener implements View.OnClickListener {
	final AboutActivity activity;

	AboutClickListener(final AboutActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// Syncs first, so the toggle inverts the device's current voiceFocusOn and not an older
		// value.
		StateSync.sync(this.activity.sbxDevice, this.activity.deviceStatus);
		activity.sbxDevice.setToggleFour(!activity.deviceStatus.voiceFocusOn);
	}
}
