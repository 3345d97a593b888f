/* Stand-in for the maker's protocol SDK (not served): written from this app's callers. */
package com.fennolor.sdk.protocol.command;

/** Operation codes of command group 0x9A, speaker add-ons. */
public enum SpeakerAddonsOperation {
    GET_SPEAKER_ADDONS_LIST(1),
    GET_SPEAKER_ADDONS(2),
    INSTALL_SPEAKER_ADDONS(3),
    UNINSTALL_SPEAKER_ADDONS(4),
    REORDER_SPEAKER_ADDONS(5),
    GET_SPEAKER_ADDONS_MEM_INFO(6),
    POST_SPEAKER_ADDONS_DATA(7),
    GET_ACTIVE_SPEAKER_ADDONS(8),
    SET_ACTIVE_SPEAKER_ADDONS(9),
    GET_SPEAKER_ADDONS_STATUS(10),
    CANCEL_GET_SPEAKER_ADDONS(11);

    private final int code;

    SpeakerAddonsOperation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
