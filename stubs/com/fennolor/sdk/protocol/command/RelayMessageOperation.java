/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Operation codes of command group 0xA1, messages relayed to the megaphone module. */
public enum RelayMessageOperation {
    GET_MEGAPHONE_REVERB_PROFILE(1),
    SET_MEGAPHONE_REVERB_PROFILE(2),
    ACKNOWLEDGE(3);

    private final int code;

    RelayMessageOperation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
