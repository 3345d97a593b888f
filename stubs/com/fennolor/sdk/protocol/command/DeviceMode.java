/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Device modes; each has one bit in the speaker's mode list mask. */
public enum DeviceMode {
    UNKNOWN(0),
    BLUETOOTH(1),
    SD_PLAYBACK(2),
    SD_PLAYBACK_RECORDING(4);

    private final int mask;

    DeviceMode(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
