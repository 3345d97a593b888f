package com.fennolor.logic.sbxapplogic;

/**
 * Fixed set of button identifiers, including mute, playback navigation and voice recording.
 */
public enum SbxButton
{
    ROAR,XVOICE,MICBEAM,MIC_MUTE,MASTER_MUTE,
    PLAY_PAUSE,PREVIOUS_FOLDER,NEXT_FOLDER,PREVIOUS_FILE, NEXT_FILE,VOICE_RECORD;


}
