/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol;

/** One parsed reply: its type and its values, value 0 being the command group. */
public class ProtocolEvent {
    private final ProtocolEventType type;
    private final Object[] values;

    public ProtocolEvent(ProtocolEventType type, Object... values) {
        this.type = type;
        this.values = values;
    }

    public ProtocolEventType getType() {
        return type;
    }

    /** @return the value at index, or null past the last one */
    public Object getValue(int index) {
        return index < values.length ? values[index] : null;
    }
}
