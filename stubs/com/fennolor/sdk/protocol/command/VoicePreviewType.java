/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** The two previews, numbered as PresetType. */
public enum VoicePreviewType {
    VOICEFX_FOR_RECORDING(1),
    VOICEFX_FOR_MEGAPHONE(2);

    private final int value;

    VoicePreviewType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
