/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Preview off or on. */
public enum VoicePreviewState {
    DISABLED(0),
    ENABLED(1);

    private final int value;

    VoicePreviewState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
