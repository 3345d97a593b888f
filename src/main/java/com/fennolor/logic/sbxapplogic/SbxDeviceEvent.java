package com.fennolor.logic.sbxapplogic;

/**
 * The Enum SbxDeviceEvent.
 */
public enum SbxDeviceEvent {
	
	/** The onDeviceChanged. */
	onDeviceChanged,
	
	/** The onDeviceReady. */
	onDeviceReady,
	
	/** The onUpdateSelection. */
	onUpdateSelection,
	
	/** The onUpdateProfiles. */
	onUpdateProfiles,
	
	/** The onUpdateHwButton. */
	onUpdateHwButton,
	
	/** The onUpdateHwButtonEnable. */
	onUpdateHwButtonEnable,
	
	/** The onUpdateSettings. */
	onUpdateSettings,
	
	/** The onUpdateFirmwareInfo. */
	onUpdateFirmwareInfo,
	
	/** The onUpdateDeviceMode. */
	onUpdateDeviceMode,
	
	/** The onUpdateSDCardPlaybackFolderName. */
	onUpdateSDCardPlaybackFolderName,
	
	/** The onUpdateSDCardPlaybackFileInfo. */
	onUpdateSDCardPlaybackFileInfo,
	
	/** The onUpdateSDCardRecordPlaybackFolderName. */
	onUpdateSDCardRecordPlaybackFolderName,
	
	/** The onUpdateSDCardRecordPlaybackFileInfo. */
	onUpdateSDCardRecordPlaybackFileInfo,
	
	/** The onUpdateSDCardPlaybackElapseTime. */
	onUpdateSDCardPlaybackElapseTime,
	
	/** The onUpdateSDCardRecordElapseTime. */
	onUpdateSDCardRecordElapseTime,
	
	/** The onUpdateSDCardRecordRemainingTime. */
	onUpdateSDCardRecordRemainingTime,
	
	/** The onUpdateSDCardPlaybackMode. */
	onUpdateSDCardPlaybackMode,
	
	/** The onUpdateSDCardMemoryInfo. */
	onUpdateSDCardMemoryInfo,
	
	/** The onUpdateProgress. */
	onUpdateProgress,
	
	/** The onUpdateBatteryLevel. */
	onUpdateBatteryLevel,
	
	/** The onUpdateBatteryStatus. */
	onUpdateBatteryStatus,
	
	/** The onUpdateVolume. */
	onUpdateVolume,
	
	/** The onUpdateAddons. */
	onUpdateAddons,
	
	/** The onUpdateAddonsPostData. */
	onUpdateAddonsPostData,
	
	/** The onError. */
	onError;
}
