/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Position flag of a chunked transfer block. */
public enum BlockSequence {
    FIRST_BLOCK_AND_EXPECTING_NEXT_BLOCK(1),
    FIRST_BLOCK_AND_LAST_BLOCK(2),
    SUBSEQUENT_BLOCK_AND_EXPECTING_NEXT_BLOCK(3),
    SUBSEQUENT_BLOCK_AND_LAST_BLOCK(4);

    private final int code;

    BlockSequence(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
