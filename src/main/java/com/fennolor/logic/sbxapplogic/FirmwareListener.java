/*
 * Callbacks that receive a firmware thread's progress updates and its final success-or-cancelled
 * result.
 */
package com.fennolor.logic.sbxapplogic;

public interface FirmwareListener {
	public void onResult(FirmwareThread thisThread, boolean firmwareOk, boolean cancelled);
	
	public void onProgress(FirmwareThread thisThread, int progress, long defTimeStamp, int fileType);
}
