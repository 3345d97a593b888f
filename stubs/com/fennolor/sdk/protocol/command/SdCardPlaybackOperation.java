/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Operation codes of command group 0x9D, SD card playback. */
public enum SdCardPlaybackOperation {
    GET_PLAYBACK_FOLDER_NAME(1),
    GET_PLAYBACK_FILE_INFO(2),
    GET_RECORD_PLAYBACK_FOLDER_NAME(3),
    GET_RECORD_PLAYBACK_FILE_INFO(4),
    GET_PLAYBACK_ELAPSE_TIME(5),
    GET_RECORD_ELAPSE_TIME(6),
    GET_RECORD_REMAINING_TIME(7),
    GET_PLAYBACK_MODE(8);

    private final int code;

    SdCardPlaybackOperation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
