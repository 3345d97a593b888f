/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** The two preset lists: mode 1 voice-FX for recording, mode 2 voice-FX for the megaphone. */
public enum PresetType {
    VOICEFX_FOR_RECORDING(1),
    VOICEFX_FOR_MEGAPHONE(2);

    private final int value;

    PresetType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
