/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** The two parts of an add-on. */
public enum AddonDataType {
    MANIFEST(1),
    PACKED_FILE(2);

    private final int value;

    AddonDataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
