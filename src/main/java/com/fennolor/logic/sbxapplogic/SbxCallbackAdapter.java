package com.fennolor.logic.sbxapplogic;

import com.fennolor.sdk.protocol.command.DeviceMode;
import com.fennolor.sdk.protocol.command.PlaybackMode;

/**
 * The Class SbxCallbackAdapter. All callbacks do nothing by default.
 */
public class SbxCallbackAdapter {
	
	/**
	 * Notify disconnected.
	 */
	public void notifyDisconnected(){}
	
	/**
	 * Sets the status.
	 * 
	 * @param status
	 *            the status
	 */
	public void setStatus(int status){}
	
	/**
	 * On preset changed.
	 * 
	 * @param index
	 *            the index
	 * @param value
	 *            the value
	 */
	public void onPresetChanged(int index, int value){}
	
	/**
	 * On data received.
	 * 
	 * @param type
	 *            the type
	 * @param id
	 *            the id
	 * @param offset
	 *            the offset
	 * @param length
	 *            the length
	 * @param data
	 *            the data
	 */
	public void onDataReceived(int type, int id, int offset, int length, byte[] data){}
	
	/**
	 * On response.
	 * 
	 * @param type
	 *            the type
	 * @param id
	 *            the id
	 * @param status
	 *            the status
	 * @param data
	 *            the data
	 */
	public void onResponse(int type, int id, int status, Object data){}
	
	/**
	 * On timestamp.
	 * 
	 * @param timestamp
	 *            the timestamp
	 */
	public void onTimestamp(long timestamp){}
	
	/**
	 * On progress.
	 * 
	 * @param current
	 *            the current
	 * @param total
	 *            the total
	 */
	public void onProgress(long current, long total){}
	
	/**
	 * On mode changed.
	 * 
	 * @param mode
	 *            the mode
	 * @param value
	 *            the value
	 */
	public void onModeChanged(DeviceMode mode, int value){}
	
	/**
	 * On command.
	 * 
	 * @param mode
	 *            the mode
	 */
	public void onCommand(PlaybackMode mode){}
	
	/**
	 * On message.
	 * 
	 * @param message
	 *            the message
	 */
	public void onMessage(String message){}
	
	/**
	 * On flags changed.
	 * 
	 * @param enabled
	 *            the enabled
	 * @param active
	 *            the active
	 */
	public void onFlagsChanged(boolean enabled, boolean active){}
	
	/**
	 * On flags and value.
	 * 
	 * @param enabled
	 *            the enabled
	 * @param active
	 *            the active
	 * @param value
	 *            the value
	 */
	public void onFlagsAndValue(boolean enabled, boolean active, int value){}
	
	/**
	 * On stop.
	 */
	public void onStop(){}
	
	/**
	 * On index changed.
	 * 
	 * @param index
	 *            the index
	 */
	public void onIndexChanged(int index){}
	
	/**
	 * On duration changed.
	 * 
	 * @param duration
	 *            the duration
	 */
	public void onDurationChanged(long duration){}
	
	/**
	 * On name changed.
	 * 
	 * @param name
	 *            the name
	 */
	public void onNameChanged(String name){}
	
	/**
	 * On ready.
	 */
	public void onReady(){}
	
	/**
	 * On playback mode.
	 * 
	 * @param mode
	 *            the mode
	 */
	public void onPlaybackMode(int mode){}
	
	/**
	 * On elapsed.
	 * 
	 * @param elapsed
	 *            the elapsed
	 */
	public void onElapsed(long elapsed){}
	
	/**
	 * On file name.
	 * 
	 * @param fileName
	 *            the file name
	 */
	public void onFileName(String fileName){}
	
	/**
	 * On close.
	 */
	public void onClose(){}
	
	/**
	 * On code.
	 * 
	 * @param code
	 *            the code
	 */
	public void onCode(int code){}
	
	/**
	 * On folder name.
	 * 
	 * @param folderName
	 *            the folder name
	 */
	public void onFolderName(String folderName){}
	
	/**
	 * Refresh.
	 */
	public void onRefresh(){}
	
	/**
	 * On destroy.
	 */
	public void onDestroy(){}
}
