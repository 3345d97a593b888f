package com.fennolor.apps.sbxmegaphone;

import android.os.Handler;
import android.os.Message;

class RefreshHandler2 extends Handler {
	final SelectionMegaphoneVoiceProfileFragment fragment;

	RefreshHandler2(final SelectionMegaphoneVoiceProfileFragment paramFragment) {
		this.fragment = paramFragment;
	}

	public void handleMessage(Message paramMessage) {
		switch (paramMessage.what) {
		default:
			return;

		case 1:
			AppLog.logDebug("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment".toString(), "[MSG_REFRESH]");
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
