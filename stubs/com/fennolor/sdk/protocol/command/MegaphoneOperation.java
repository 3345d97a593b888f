/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Operation codes of command group 0xA0, the megaphone system. */
public enum MegaphoneOperation {
    QUERY_FIRMWARE_VERSION(1),
    GET_SHORTCUT_PRESET(2),
    SET_SHORTCUT_PRESET(3);

    private final int code;

    MegaphoneOperation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
