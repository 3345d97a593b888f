package com.fennolor.logic.sbxapplogic;

/**
 * EMPTY is stored by onUpdateDeviceMode for any protocol mode it does not map.
 */
public enum DeviceMode
{
    EMPTY,
    UNKNOWN,
    BLUETOOTH,
    SDCARD_PLAYBACK,
    SDCARD_RECORDING_PLAYBACK;

}
