/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** A preset as the speaker names it: its index in its list. */
public class Preset {
    private final int index;

    public Preset(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
