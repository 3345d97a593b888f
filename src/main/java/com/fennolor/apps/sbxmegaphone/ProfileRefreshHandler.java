/*
 * Drives the voice profile screen's periodic refresh. Message 1 logs, reapplies the selection,
 * updates the firmware block and then schedules itself again while the fragment has pending state.
 * Every other message code is ignored.
 */
package com.fennolor.apps.sbxmegaphone;

import android.os.Handler;
import android.os.Message;

class ProfileRefreshHandler extends Handler {
	final SelectionMegaphoneVoiceProfileFragment fragment;

	ProfileRefreshHandler(final SelectionMegaphoneVoiceProfileFragment fragment) {
		this.fragment = fragment;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		default:
			return;

		case 1:
			AppLog.logDebug("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment", "[MSG_REFRESH]");
			this.fragment.reapplySelection();
			this.fragment.updateFirmwareBlock();
			// Clearing queued refreshes before re-posting keeps at most one pending. While
			// hasPendingState stays true, it repeats every 1600 ms.
			if (this.fragment.refreshHandler != null) {
				this.fragment.refreshHandler.removeMessages(1);
				if (this.fragment.hasPendingState)
					this.fragment.refreshHandler.sendEmptyMessageDelayed(1, 1600L);
			}
		}
	}
}
