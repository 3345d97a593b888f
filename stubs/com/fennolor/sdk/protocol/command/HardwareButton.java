/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** The speaker's hardware buttons; button id n has bit n - 1 in the button masks. */
public enum HardwareButton {
    VOICE_FOCUS(4),
    MIC_MUTE(5),
    MASTER_MUTE(8),
    MP3_PLAY_PAUSE(9),
    MP3_PREVIOUS_TRACK(10),
    MP3_NEXT_TRACK(11),
    MP3_PREVIOUS_FOLDER(12),
    MP3_NEXT_FOLDER(13),
    MP3_VOICE_PLAYBACK_START_STOP(14),
    MP3_VOICE_RECORD_START_STOP(15),
    MEGAPHONE(18),
    ROAR(19);

    private final int id;

    HardwareButton(int id) {
        this.id = id;
    }

    public int getMask() {
        return 1 << (id - 1);
    }
}
