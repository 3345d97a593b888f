/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol;

public class ByteUtils {
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
