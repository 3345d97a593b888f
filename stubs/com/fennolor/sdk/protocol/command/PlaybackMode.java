/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** SD card play modes. */
public enum PlaybackMode {
    SHUFFLE(0),
    REPEAT(1);

    private final int code;

    PlaybackMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
