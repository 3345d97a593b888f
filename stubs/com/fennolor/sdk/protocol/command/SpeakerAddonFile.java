/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** An add-on to install, uninstall or reorder: its id, version and packed content. */
public class SpeakerAddonFile {
    public final int id;
    public final int version;
    public final byte[] data;

    public SpeakerAddonFile(int id, int version, byte[] data) {
        this.id = id;
        this.version = version;
        this.data = data;
    }
}
