/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Block flag of a chunked transfer. */
public enum BlockTransferStatus {
    EXPECTING_NEXT_BLOCK(1),
    LAST_BLOCK(2),
    CANCELLED(3);

    private final int code;

    BlockTransferStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
