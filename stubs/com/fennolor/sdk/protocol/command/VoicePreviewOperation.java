/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Voice-preview operation codes of command group 0x9F (apart from the preset codes). */
public enum VoicePreviewOperation {
    GET_VOICE_PREVIEW_ENABLE_STATE(5),
    SET_VOICE_PREVIEW_ENABLE_STATE(6);

    private final int code;

    VoicePreviewOperation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
