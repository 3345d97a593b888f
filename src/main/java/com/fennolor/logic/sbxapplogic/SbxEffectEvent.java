package com.fennolor.logic.sbxapplogic;

/**
 * The Enum SbxEffectEvent.
 */
public enum SbxEffectEvent {
	
	/** The onDeviceChanged. */
	onDeviceChanged,
	
	/** The onError. */
	onError,
	
	/** The onUpdateEffectData. */
	onUpdateEffectData,
	
	/** The onUpdateControlState. */
	onUpdateControlState;
}
