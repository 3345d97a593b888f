/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** An add-on installed on the speaker, with its parts once they are fetched. */
public class SpeakerAddon {
    public int id;
    public int version;
    public byte[] manifest;
    public byte[] packedData;

    public SpeakerAddon(int id, int version) {
        this.id = id;
        this.version = version;
    }
}
