/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol;

public enum ProtocolEventType {
    /** A reply frame was parsed; its values follow the layout of its command group. */
    PROTOCOL_INPUTSTREAM,
    /** The device asks for more time before its reply. */
    EXTEND_TIMEOUT
}
