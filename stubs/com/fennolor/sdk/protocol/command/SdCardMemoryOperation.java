/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Operation codes of command group 0x9E, SD card memory. */
public enum SdCardMemoryOperation {
    GET_MEMORY_INFO(1);

    private final int code;

    SdCardMemoryOperation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
