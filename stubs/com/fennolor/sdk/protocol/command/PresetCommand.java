/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Preset operation codes of command group 0x9F. */
public enum PresetCommand {
    GET_SUPPORTED_PRESETS(1),
    GET_ACTIVE_PRESET(2),
    SET_ACTIVE_PRESET(3),
    SET_ACTIVE_PRESET_PREVIEW(4);

    private final int code;

    PresetCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
