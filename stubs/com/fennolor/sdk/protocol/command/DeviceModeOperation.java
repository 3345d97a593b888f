/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Operation codes of command group 0x9C, device mode. */
public enum DeviceModeOperation {
    GET_DEVICE_MODE(1),
    SET_DEVICE_MODE(2);

    private final int code;

    DeviceModeOperation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
