/*
 * Builds lookup tables that turn SDK command enum constants into small consecutive case numbers.
 * There is one int array per enum type, each sized by that enum's values() and indexed by
 * ordinal(). The static initializer fills every table once, when the class is first used, and the
 * code here never writes them again. Listed constants get numbers starting at 1 within their
 * table; every other slot keeps Java's default 0, so 0 means the constant has no case number here.
 * Each store is wrapped on its own, so a constant absent at run time leaves only its own slot at
 * 0.
 */
package com.fennolor.protocol;

import com.fennolor.sdk.protocol.command.BlockSequence;
import com.fennolor.sdk.protocol.command.BlockTransferStatus;
import com.fennolor.sdk.protocol.command.DeviceInfoCommand;
import com.fennolor.sdk.protocol.command.DeviceModeOperation;
import com.fennolor.sdk.protocol.command.RelayMessageOperation;
import com.fennolor.sdk.protocol.command.SdCardMemoryOperation;
import com.fennolor.sdk.protocol.command.SdCardPlaybackOperation;
import com.fennolor.sdk.protocol.command.PresetCommand;
import com.fennolor.sdk.protocol.command.SpeakerAddonsOperation;
import com.fennolor.sdk.protocol.command.MegaphoneOperation;
import com.fennolor.sdk.protocol.command.VoicePreviewOperation;

// Maps enum ordinals to switch case numbers.
class CommandSwitchMaps {
    /**
     * Allocated in its declaration, which runs before the static block below in textual order, so
     * the GET_DEVICE_NAME store already has an array to write into; only that constant gets a
     * number (1), every other DeviceInfoCommand slot stays 0.
     */
    static final int[] deviceInfoCommandMap = new int[DeviceInfoCommand.values().length];
    /**
     * Indexed by RelayMessageOperation ordinals: GET_MEGAPHONE_REVERB_PROFILE maps to 1 and
     * ACKNOWLEDGE to 2, while SET_MEGAPHONE_REVERB_PROFILE, which MegaphoneCommands also sends,
     * stays 0.
     */
    static final int[] megaphoneOperationMap;
    /**
     * Indexed by MegaphoneOperation ordinals: GET_SHORTCUT_PRESET maps to 1 and
     * QUERY_FIRMWARE_VERSION to 2, while SET_SHORTCUT_PRESET, used by PresetCommands, stays 0.
     */
    static final int[] systemCommandMap;
    static final int[] voicePreviewCommandMap;
    static final int[] presetCommandMap;
    static final int[] memoryCommandMap;
    static final int[] playbackCommandMap;
    static final int[] deviceModeCommandMap;
    static final int[] speakerAddonsCommandMap;
    static final int[] blockTransferStatusMap;
    static final int[] blockSequenceMap;

    static {
        // The store throws NoSuchFieldError when the enum class loaded at run time has no constant
        // of that name. Catching it per entry skips only that slot and lets class initialization
        // finish, whereas an uncaught error would fail initialization and make later uses of the
        // class fail too.
        try {
            deviceInfoCommandMap[DeviceInfoCommand.GET_DEVICE_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        // Each remaining table is allocated just before its own stores; as static final fields
        // they must each be assigned exactly once before this block ends.
        megaphoneOperationMap = new int[RelayMessageOperation.values().length];

        try {
            megaphoneOperationMap[RelayMessageOperation.GET_MEGAPHONE_REVERB_PROFILE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            megaphoneOperationMap[RelayMessageOperation.ACKNOWLEDGE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            ;
        }

        systemCommandMap = new int[MegaphoneOperation.values().length];

        try {
            systemCommandMap[MegaphoneOperation.GET_SHORTCUT_PRESET.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            systemCommandMap[MegaphoneOperation.QUERY_FIRMWARE_VERSION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            ;
        }

        voicePreviewCommandMap = new int[VoicePreviewOperation.values().length];

        try {
            voicePreviewCommandMap[VoicePreviewOperation.GET_VOICE_PREVIEW_ENABLE_STATE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        presetCommandMap = new int[PresetCommand.values().length];

        try {
            presetCommandMap[PresetCommand.GET_ACTIVE_PRESET.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            presetCommandMap[PresetCommand.GET_SUPPORTED_PRESETS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            ;
        }

        memoryCommandMap = new int[SdCardMemoryOperation.values().length];

        try {
            memoryCommandMap[SdCardMemoryOperation.GET_MEMORY_INFO.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        // Only the listed constants get a number. A SdCardPlaybackOperation constant without a line here
        // stays at 0.
        playbackCommandMap = new int[SdCardPlaybackOperation.values().length];

        // Numbers follow the order of these stores, not the enum's ordinals:
        // playbackCommandMap[GET_PLAYBACK_MODE.ordinal()] returns 8 whatever position
        // GET_PLAYBACK_MODE has in SdCardPlaybackOperation.
        try {
            playbackCommandMap[SdCardPlaybackOperation.GET_PLAYBACK_FOLDER_NAME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            playbackCommandMap[SdCardPlaybackOperation.GET_PLAYBACK_FILE_INFO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            playbackCommandMap[SdCardPlaybackOperation.GET_RECORD_ELAPSE_TIME.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            playbackCommandMap[SdCardPlaybackOperation.GET_RECORD_PLAYBACK_FILE_INFO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            playbackCommandMap[SdCardPlaybackOperation.GET_PLAYBACK_ELAPSE_TIME.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            playbackCommandMap[SdCardPlaybackOperation.GET_RECORD_REMAINING_TIME.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            playbackCommandMap[SdCardPlaybackOperation.GET_RECORD_PLAYBACK_FOLDER_NAME.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            playbackCommandMap[SdCardPlaybackOperation.GET_PLAYBACK_MODE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
            ;
        }

        deviceModeCommandMap = new int[DeviceModeOperation.values().length];

        try {
            deviceModeCommandMap[DeviceModeOperation.GET_DEVICE_MODE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        // Nine constants get 1 through 9 in the order listed; the array length, not these stores,
        // sets how many slots exist, so any further SpeakerAddonsOperation constant gets a slot
        // holding 0.
        speakerAddonsCommandMap = new int[SpeakerAddonsOperation.values().length];

        try {
            speakerAddonsCommandMap[SpeakerAddonsOperation.GET_SPEAKER_ADDONS_LIST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            speakerAddonsCommandMap[SpeakerAddonsOperation.GET_SPEAKER_ADDONS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            speakerAddonsCommandMap[SpeakerAddonsOperation.INSTALL_SPEAKER_ADDONS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            speakerAddonsCommandMap[SpeakerAddonsOperation.UNINSTALL_SPEAKER_ADDONS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            speakerAddonsCommandMap[SpeakerAddonsOperation.REORDER_SPEAKER_ADDONS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            speakerAddonsCommandMap[SpeakerAddonsOperation.GET_SPEAKER_ADDONS_MEM_INFO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            speakerAddonsCommandMap[SpeakerAddonsOperation.POST_SPEAKER_ADDONS_DATA.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            speakerAddonsCommandMap[SpeakerAddonsOperation.GET_ACTIVE_SPEAKER_ADDONS.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            speakerAddonsCommandMap[SpeakerAddonsOperation.GET_SPEAKER_ADDONS_STATUS.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
            ;
        }

        blockTransferStatusMap = new int[BlockTransferStatus.values().length];

        try {
            blockTransferStatusMap[BlockTransferStatus.EXPECTING_NEXT_BLOCK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            blockTransferStatusMap[BlockTransferStatus.LAST_BLOCK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            blockTransferStatusMap[BlockTransferStatus.CANCELLED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            ;
        }

        // Numbers 1 to 4 cover first or subsequent block crossed with expecting-next or last, in
        // that order.
        blockSequenceMap = new int[BlockSequence.values().length];

        try {
            blockSequenceMap[BlockSequence.FIRST_BLOCK_AND_EXPECTING_NEXT_BLOCK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            blockSequenceMap[BlockSequence.FIRST_BLOCK_AND_LAST_BLOCK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            blockSequenceMap[BlockSequence.SUBSEQUENT_BLOCK_AND_EXPECTING_NEXT_BLOCK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
            ;
        }

        try {
            blockSequenceMap[BlockSequence.SUBSEQUENT_BLOCK_AND_LAST_BLOCK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
            ;
        }

    }
}
