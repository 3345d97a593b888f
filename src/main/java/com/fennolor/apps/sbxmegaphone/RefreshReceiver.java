/*
 * Handles three broadcasts for the megaphone profile fragment: a view refresh reruns the
 * fragment's enabled-state, selection and firmware-block updates, a device-info refresh reruns
 * only the firmware block, and a hardware-button refresh tracks the device's sending flag. Any
 * other action is ignored.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshReceiver extends BroadcastReceiver {
	final SelectionMegaphoneVoiceProfileFragment fragment;

	RefreshReceiver(final SelectionMegaphoneVoiceProfileFragment fragment) {
		this.fragment = fragment;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW")) {
			AppLog.logDebug("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment", "[mBroadcastListener] SelectionMegaphoneVoiceProfileFragment recv ACTION_REFRESH_VIEW.");
			this.fragment.updateEnabledState();
			this.fragment.reapplySelection();
			this.fragment.updateFirmwareBlock();
			return;
		}
		if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO")) {
			AppLog.logDebug("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment", "[mBroadcastListener] applogic ACTION_REFRESH_DEVICE_INFO.");
			this.fragment.updateFirmwareBlock();
			return;
		}
		if (action.equals("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON")) {
			AppLog.logDebug("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment", "[mBroadcastListener] applogic ACTION_REFRESH_HW_BUTTON.");
			// Syncs first, so that sending (the megaphone button) reflects the device at this
			// moment and not an older copy.
			StateSync.sync(this.fragment.device, this.fragment.DeviceState);
			// Acts only when sending differs from the stored isDeviceReady, so repeated broadcasts
			// with the same value do nothing; a refresh is requested only on a change to true,
			// with deviceType 2 and a connected device.
			if (this.fragment.isDeviceReady != this.fragment.DeviceState.sending) {
				this.fragment.isDeviceReady = this.fragment.DeviceState.sending;
				if ((this.fragment.DeviceState.deviceType == 2) && (this.fragment.device.isConnected()) && (this.fragment.isDeviceReady))
					this.fragment.device.refresh();
			}
		}
	}
}
