/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Device information operation codes. */
public enum DeviceInfoCommand {
    GET_DEVICE_NAME(1);

    private final int code;

    DeviceInfoCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
