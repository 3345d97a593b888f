package com.fennolor.logic.sbxapplogic;

import com.fennolor.sdk.protocol.command.DeviceMode;
import com.fennolor.sdk.protocol.command.PlaybackMode;

/**
 * The Class SbxCallbackAdapter. All callbacks do nothing by default.
 */
public class SbxCallbackAdapter {
	
	/**
	 * The connected device changed.
	 */
	public void onDeviceChanged(){}
	
	/**
	 * The hardware buttons' on/off states changed.
	 * 
	 * @param status
	 *            the status
	 */
	public void onUpdateHwButton(int status){}
	
	/**
	 * The speaker volume changed.
	 * 
	 * @param index
	 *            the index
	 * @param value
	 *            the value
	 */
	public void onUpdateVolume(int index, int value){}
	
	/**
	 * An add-on block was posted.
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
	public void onUpdateAddonsPostData(int type, int id, int offset, int length, byte[] data){}
	
	/**
	 * The add-ons changed.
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
	public void onUpdateAddons(int type, int id, int status, Object data){}
	
	/**
	 * The SD card playback elapsed time changed.
	 * 
	 * @param timestamp
	 *            the timestamp
	 */
	public void onUpdateSDCardPlaybackElapseTime(long timestamp){}
	
	/**
	 * The SD card's used and free space changed.
	 * 
	 * @param current
	 *            the current
	 * @param total
	 *            the total
	 */
	public void onUpdateSDCardMemoryInfo(long current, long total){}
	
	/**
	 * The device mode and the modes available changed.
	 * 
	 * @param mode
	 *            the mode
	 * @param value
	 *            the value
	 */
	public void onUpdateDeviceMode(DeviceMode mode, int value){}
	
	/**
	 * The SD card playback mode changed.
	 * 
	 * @param mode
	 *            the mode
	 */
	public void onUpdateSDCardPlaybackMode(PlaybackMode mode){}
	
	/**
	 * The SD card playback folder changed.
	 * 
	 * @param message
	 *            the message
	 */
	public void onUpdateSDCardPlaybackFolderName(String message){}
	
	/**
	 * The battery charging and low flags changed.
	 * 
	 * @param enabled
	 *            the enabled
	 * @param active
	 *            the active
	 */
	public void onUpdateBatteryStatus(boolean enabled, boolean active){}
	
	/**
	 * The progress indicator changed.
	 * 
	 * @param enabled
	 *            the enabled
	 * @param active
	 *            the active
	 * @param value
	 *            the value
	 */
	public void onUpdateProgress(boolean enabled, boolean active, int value){}
	
	/**
	 * The device is ready.
	 */
	public void onDeviceReady(){}
	
	/**
	 * The hardware buttons' enabled states changed.
	 * 
	 * @param index
	 *            the index
	 */
	public void onUpdateHwButtonEnable(int index){}
	
	/**
	 * The SD card record elapsed time changed.
	 * 
	 * @param duration
	 *            the duration
	 */
	public void onUpdateSDCardRecordElapseTime(long duration){}
	
	/**
	 * The SD card playback file changed.
	 * 
	 * @param name
	 *            the name
	 */
	public void onUpdateSDCardPlaybackFileInfo(String name){}
	
	/**
	 * The selection changed.
	 */
	public void onUpdateSelection(){}
	
	/**
	 * The battery level changed.
	 * 
	 * @param mode
	 *            the mode
	 */
	public void onUpdateBatteryLevel(int mode){}
	
	/**
	 * The SD card record remaining time changed.
	 * 
	 * @param elapsed
	 *            the elapsed
	 */
	public void onUpdateSDCardRecordRemainingTime(long elapsed){}
	
	/**
	 * The SD card record playback folder changed.
	 * 
	 * @param fileName
	 *            the file name
	 */
	public void onUpdateSDCardRecordPlaybackFolderName(String fileName){}
	
	/**
	 * The profiles changed.
	 */
	public void onUpdateProfiles(){}
	
	/**
	 * The device reported an error.
	 * 
	 * @param code
	 *            the code
	 */
	public void onError(int code){}
	
	/**
	 * The SD card record playback file changed.
	 * 
	 * @param folderName
	 *            the folder name
	 */
	public void onUpdateSDCardRecordPlaybackFileInfo(String folderName){}
	
	/**
	 * The settings changed.
	 */
	public void onUpdateSettings(){}
	
	/**
	 * The firmware info changed.
	 */
	public void onUpdateFirmwareInfo(){}
}
