/*
 * Builds request frames for the speaker's command groups and turns reply frames back into
 * ProtocolEvent notifications for Observable subscribers. Request methods only return byte arrays
 * built by frame(), with multi-byte numbers written low byte first; nothing is sent from here. The
 * add-on install and data-post methods keep state: a call with action 1 resets an offset, and each
 * later call returns the next block of data, sized by maxPayloadSize. Incoming frames go from
 * processPacket to parse, which picks a decoder per group and operation and, for add-on parts,
 * gathers blocks in addonBlocks until the last one arrives. getInstance lazily creates one shared
 * instance.
 */
package com.fennolor.protocol;

import android.content.Context;

import com.fennolor.logging.Logger;
import com.fennolor.sdk.protocol.ByteUtils;
import com.fennolor.sdk.protocol.ProtocolEvent;
import com.fennolor.sdk.protocol.ProtocolEventType;
import com.fennolor.sdk.protocol.command.AddonDataType;
import com.fennolor.sdk.protocol.command.BlockSequence;
import com.fennolor.sdk.protocol.command.BlockTransferStatus;
import com.fennolor.sdk.protocol.command.DeviceMode;
import com.fennolor.sdk.protocol.command.DeviceModeOperation;
import com.fennolor.sdk.protocol.command.MegaphoneOperation;
import com.fennolor.sdk.protocol.command.PlaybackMode;
import com.fennolor.sdk.protocol.command.Preset;
import com.fennolor.sdk.protocol.command.PresetCommand;
import com.fennolor.sdk.protocol.command.PresetType;
import com.fennolor.sdk.protocol.command.RelayMessageOperation;
import com.fennolor.sdk.protocol.command.SdCardMemoryOperation;
import com.fennolor.sdk.protocol.command.SdCardPlaybackOperation;
import com.fennolor.sdk.protocol.command.SpeakerAddon;
import com.fennolor.sdk.protocol.command.SpeakerAddonFile;
import com.fennolor.sdk.protocol.command.SpeakerAddonsOperation;
import com.fennolor.sdk.protocol.command.VoicePreviewOperation;
import com.fennolor.sdk.protocol.command.VoicePreviewState;
import com.fennolor.sdk.protocol.command.VoicePreviewType;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.function.ToIntFunction;

/**
 * Codec for the command groups 0x9A to 0xA1. Requests are frames 0x5A | group | length |
 * payload, the payload starting with the operation code; replies mirror them. Each parsed reply
 * goes to the observers as a ProtocolEvent whose value 0 is the group and value 1 the operation.
 * Frame 0x02 is an acknowledgement [group, operation, status]; frame 0x03 asks for more time.
 * An add-on part comes in blocks [operation, block sequence, part, id, version (2 bytes each),
 * data], gathered into one event at the last block; a packed file's data is [manifest length,
 * manifest, packed file].
 */
public class DeviceConnection extends Observable {
    private static final String TAG = "DeviceConnection";
    /**
     * parse checks these two groups before reading any operation byte, so their payloads are never
     * looked up in an operation table.
     */
    static final int ACK = 0x02, EXTEND_TIMEOUT = 0x03;
    /**
     * PRESET carries both preset and voice-preview operations, which parse tells apart by trying
     * PresetCommand codes first.
     */
    static final int ADDONS = 0x9A, DEVICE_MODE = 0x9C, SD_PLAYBACK = 0x9D, SD_MEMORY = 0x9E,
            PRESET = 0x9F, SYSTEM = 0xA0, RELAY = 0xA1;
    /** Second byte of an install block that cancels the install. */
    static final int CANCEL = 0;

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static DeviceConnection instance;

    /**
     * Payload bytes allowed per outgoing block, counted like the frame's length byte; install
     * blocks carry maxPayloadSize - 2 data bytes and post blocks maxPayloadSize - 7, so it must
     * exceed 7 for a post to move forward.
     */
    private int maxPayloadSize = 16;
    /**
     * Next data byte to send for an install; -1 means no install is running, and the next action-2
     * call then returns null.
     */
    private int installOffset = -1;
    /**
     * Same rule as installOffset, for postAddonData.
     */
    private int postOffset = -1;
    /** The data of an add-on part whose last block has not come yet. */
    private ByteArrayOutputStream addonBlocks;

    /**
     * The lock stops two first callers from each creating an instance.
     */
    public static synchronized DeviceConnection getInstance() {
        if (instance == null) {
            instance = new DeviceConnection();
        }
        return instance;
    }

    /**
     * Clears any transfer state left from earlier use through reset.
     */
    public void init(Context context) {
        reset();
    }

    /** Forgets any transfer in progress. */
    public synchronized void reset() {
        // Both offsets go back to -1, so a stray action-2 call returns null instead of resuming an
        // old transfer, and a half-gathered add-on part is discarded.
        installOffset = -1;
        postOffset = -1;
        addonBlocks = null;
    }

    /**
     * Takes effect on the next block built; blocks already returned keep their size.
     */
    public synchronized void setMaxPayloadSize(int size) {
        maxPayloadSize = size;
    }

    /**
     * Only the first length bytes of data are read.
     */
    void handleData(byte[] data, int length) {
        processPacket(data, length);
    }

    // ---- presets and previews (0x9F; mode 1 voice-FX, mode 2 megaphone-FX) ----

    public byte[] getSupportedPresets(int mode) {
        // Payload is [operation, mode]; the reply is decoded in parse's PRESET branch.
        return frame(PRESET, PresetCommand.GET_SUPPORTED_PRESETS.getCode(), mode);
    }

    public byte[] getActivePreset(int mode) {
        return frame(PRESET, PresetCommand.GET_ACTIVE_PRESET.getCode(), mode);
    }

    public byte[] setActivePreset(int mode, int index) {
        // The index goes as two bytes, low byte first: index 300 (0x12C) is sent as 0x2C, 0x01
        // after the mode.
        return frame(PRESET, PresetCommand.SET_ACTIVE_PRESET.getCode(), mode, index, index >> 8);
    }

    public byte[] setActivePresetPreview(int mode, int index) {
        // Same layout as setActivePreset, under the preview operation code.
        return frame(PRESET, PresetCommand.SET_ACTIVE_PRESET_PREVIEW.getCode(), mode, index, index >> 8);
    }

    public byte[] getFxPreview(int mode) {
        // Uses a VoicePreviewOperation code inside the PRESET group; parse falls back to that enum
        // when the code matches no PresetCommand.
        return frame(PRESET, VoicePreviewOperation.GET_VOICE_PREVIEW_ENABLE_STATE.getCode(), mode);
    }

    public byte[] setFxPreview(int mode, int value) {
        // value goes as one byte after the mode.
        return frame(PRESET, VoicePreviewOperation.SET_VOICE_PREVIEW_ENABLE_STATE.getCode(), mode, value);
    }

    public byte[] getShortcutPreset() {
        return PresetCommands.getShortcutPreset();
    }

    public byte[] setShortcutPreset(int index) {
        return PresetCommands.setShortcutPreset(index);
    }

    // ---- megaphone module (0xA0, 0xA1) ----

    public byte[] getMegaphoneFirmwareVersion() {
        return PresetCommands.getFirmwareVersion();
    }

    public byte[] getMegaphoneReverbProfile() {
        return MegaphoneCommands.getMegaphoneReverbProfile();
    }

    public byte[] setMegaphoneReverbProfile(boolean enabled, int dry, int wet, int room, int rt60) {
        return MegaphoneCommands.setMegaphoneReverbProfile(enabled, dry, wet, room, rt60);
    }

    // ---- device mode (0x9C) and SD card (0x9D, 0x9E) ----

    public byte[] getDeviceMode() {
        // Payload is the operation code alone; parse matches the reply's mode byte against
        // DeviceMode masks.
        return frame(DEVICE_MODE, DeviceModeOperation.GET_DEVICE_MODE.getCode());
    }

    public byte[] setDeviceMode(int mode) {
        // Only the low 8 bits of mode reach the frame.
        return frame(DEVICE_MODE, DeviceModeOperation.SET_DEVICE_MODE.getCode(), mode);
    }

    public byte[] getSdPlaybackFolderName() {
        // The SD card replies are decoded in parse's SD_PLAYBACK and SD_MEMORY branches.
        return PlaybackCommands.getPlaybackFolderName();
    }

    public byte[] getSdPlaybackFileInfo() {
        return PlaybackCommands.getPlaybackFileInfo();
    }

    public byte[] getSdRecordPlaybackFolderName() {
        return PlaybackCommands.getRecordPlaybackFolderName();
    }

    public byte[] getSdRecordPlaybackFileInfo() {
        return PlaybackCommands.getRecordPlaybackFileInfo();
    }

    public byte[] getSdPlaybackElapseTime() {
        return PlaybackCommands.getPlaybackElapseTime();
    }

    public byte[] getSdRecordElapseTime() {
        return PlaybackCommands.getRecordElapseTime();
    }

    public byte[] getSdRecordRemainingTime() {
        return PlaybackCommands.getRecordRemainingTime();
    }

    public byte[] getSdPlaybackMode() {
        return PlaybackCommands.getPlaybackMode();
    }

    public byte[] getSdMemoryInfo() {
        return PlaybackCommands.getMemoryInfo();
    }

    // ---- speaker add-ons (0x9A) ----

    public byte[] getAddonList() {
        // The reply's ids and versions are decoded in parse's add-on case 1.
        return frame(ADDONS, SpeakerAddonsOperation.GET_SPEAKER_ADDONS_LIST.getCode());
    }

    /** Asks for one part (AddonDataType value) of add-on id at version. */
    public byte[] getAddon(int type, int id, int version) {
        // Payload is [operation, part, id low, id high, version low, version high]; the device
        // answers in blocks that parse gathers in addonBlocks.
        return frame(ADDONS, SpeakerAddonsOperation.GET_SPEAKER_ADDONS.getCode(), type, id, id >> 8,
                version, version >> 8);
    }

    public byte[] cancelGetAddon() {
        // Local state is left as it is; a half-gathered buffer is replaced when the next first
        // block arrives.
        return frame(ADDONS, SpeakerAddonsOperation.CANCEL_GET_SPEAKER_ADDONS.getCode());
    }

    /**
     * Action 1 starts an install and returns its first block (id, version, size); action 2
     * returns the next block of the file's data each call, and null once all is sent.
     */
    public synchronized byte[] installAddon(int action, int size, SpeakerAddonFile file) {
        int op = SpeakerAddonsOperation.INSTALL_SPEAKER_ADDONS.getCode();
        // file.data is read before the action is checked, so file must be non-null even for action
        // 1.
        byte[] data = file.data;
        // The first block carries no file bytes: id and version as two bytes each and size as
        // four, all low byte first; a size of 0 marks it as the only block.
        if (action == 1) {
            installOffset = 0;
            BlockSequence seq = size > 0 ? BlockSequence.FIRST_BLOCK_AND_EXPECTING_NEXT_BLOCK
                    : BlockSequence.FIRST_BLOCK_AND_LAST_BLOCK;
            return frame(ADDONS, op, seq.getCode(), file.id, file.id >> 8, file.version, file.version >> 8,
                    size, size >> 8, size >> 16, size >> 24);
        }
        // Reached with no install running, after a cancel, or once the last byte has gone; the
        // offset is reset so later calls keep returning null, and an empty file returns null at
        // once.
        if (installOffset < 0 || installOffset >= data.length) {
            installOffset = -1;
            return null;
        }
        // Two payload bytes go to the operation and sequence codes. With maxPayloadSize 16 and a
        // 30-byte file, the calls send 14, 14 and 2 bytes, the third flagged as last, and the
        // fourth call returns null.
        int n = Math.min(maxPayloadSize - 2, data.length - installOffset);
        BlockSequence seq = installOffset + n >= data.length ? BlockSequence.SUBSEQUENT_BLOCK_AND_LAST_BLOCK
                : BlockSequence.SUBSEQUENT_BLOCK_AND_EXPECTING_NEXT_BLOCK;
        // withData appends the slice and rewrites the length byte to cover it.
        byte[] block = withData(frame(ADDONS, op, seq.getCode()), data, installOffset, n);
        installOffset += n;
        return block;
    }

    public synchronized byte[] cancelInstallAddon(int action) {
        // Clearing the offset stops installAddon from producing more blocks; the action argument
        // does not change the frame.
        installOffset = -1;
        // CANCEL sits where the block sequence code goes in an install block.
        return frame(ADDONS, SpeakerAddonsOperation.INSTALL_SPEAKER_ADDONS.getCode(), CANCEL);
    }

    /** One uninstall request per add-on. */
    public ArrayList<byte[]> uninstallAddons(ArrayList<SpeakerAddonFile> files) {
        // Each frame is [operation, id low, id high]; an empty list gives an empty result.
        ArrayList<byte[]> commands = new ArrayList<byte[]>();
        for (SpeakerAddonFile file : files) {
            commands.add(frame(ADDONS, SpeakerAddonsOperation.UNINSTALL_SPEAKER_ADDONS.getCode(), file.id,
                    file.id >> 8));
        }
        return commands;
    }

    /** One reorder request holding the add-on ids in their new order. */
    public ArrayList<byte[]> reorderAddons(ArrayList<SpeakerAddonFile> files) {
        // Two bytes per id after the leading operation code: ids 5 and 0x0102 give [operation,
        // 0x05, 0x00, 0x02, 0x01].
        int[] ids = new int[files.size() * 2 + 1];
        ids[0] = SpeakerAddonsOperation.REORDER_SPEAKER_ADDONS.getCode();
        for (int i = 0; i < files.size(); i++) {
            ids[1 + 2 * i] = files.get(i).id;
            ids[2 + 2 * i] = files.get(i).id >> 8;
        }
        return new ArrayList<byte[]>(Arrays.asList(frame(ADDONS, ids)));
    }

    public byte[] getAddonMemInfo() {
        return frame(ADDONS, SpeakerAddonsOperation.GET_SPEAKER_ADDONS_MEM_INFO.getCode());
    }

    /**
     * Action 1 starts posting data to add-on id and returns its first block; action 2 returns
     * the next block each call, and null once all is sent.
     */
    public synchronized byte[] postAddonData(int action, int type, int total, int id, byte[] data) {
        // Unlike installAddon, action 1 already carries data: it restarts at offset 0 and falls
        // through to build the first block.
        if (action == 1) {
            postOffset = 0;
        } else if (postOffset < 0 || postOffset >= data.length) {
            postOffset = -1;
            return null;
        }
        // Seven header bytes come before the data: operation, status, type, total as two bytes and
        // id as two bytes. With maxPayloadSize 16, a 20-byte array goes as 9, 9 and 2 bytes.
        int n = Math.min(maxPayloadSize - 7, data.length - postOffset);
        // Empty data with action 1 still yields one block, flagged last and holding no data.
        BlockTransferStatus status = postOffset + n >= data.length ? BlockTransferStatus.LAST_BLOCK
                : BlockTransferStatus.EXPECTING_NEXT_BLOCK;
        // total is cut to 16 bits here, while installAddon sends its size as 32 bits.
        byte[] block = withData(frame(ADDONS, SpeakerAddonsOperation.POST_SPEAKER_ADDONS_DATA.getCode(),
                status.getCode(), type, total, total >> 8, id, id >> 8), data, postOffset, n);
        postOffset += n;
        return block;
    }

    public byte[] getActiveAddon() {
        return frame(ADDONS, SpeakerAddonsOperation.GET_ACTIVE_SPEAKER_ADDONS.getCode());
    }

    public byte[] setActiveAddon(int id) {
        return frame(ADDONS, SpeakerAddonsOperation.SET_ACTIVE_SPEAKER_ADDONS.getCode(), id, id >> 8);
    }

    public byte[] getAddonStatus() {
        return frame(ADDONS, SpeakerAddonsOperation.GET_SPEAKER_ADDONS_STATUS.getCode());
    }

    // ---- replies ----

    /** Parses one reply frame and hands its event to the observers; a frame it can't read is dropped. */
    public void processPacket(byte[] packet, int length) {
        // Stays null when the frame is dropped, so observers get no event.
        ProtocolEvent event = null;
        try {
            // Checks, in order, room for the header, the 0x5A start byte and that the declared
            // payload fits within length; bytes past the declared payload are ignored.
            if (length < 3 || ByteUtils.toUnsigned(packet[0]) != 0x5A
                    || length < 3 + ByteUtils.toUnsigned(packet[2])) {
                Logger.warning(TAG, "short frame dropped");
                return;
            }
            // parse sees only the payload, so its offsets start at the operation byte.
            event = parse(ByteUtils.toUnsigned(packet[1]), Arrays.copyOfRange(packet, 3,
                    3 + ByteUtils.toUnsigned(packet[2])));
        } catch (RuntimeException e) {
            // A payload shorter than its decoder reads, or an operation code that no enum knows
            // (find returns null and ordinal throws), ends here, and no event is sent.
            Logger.errorWithCause(TAG, "unreadable frame dropped", e);
        }
        if (event != null) {
            // Observable only notifies after setChanged, so both calls are needed for every event.
            setChanged();
            notifyObservers(event);
        }
    }

    /**
     * Returns null for frames that raise no event, including the middle blocks of an add-on part.
     */
    private ProtocolEvent parse(int group, byte[] p) {
        if (group == EXTEND_TIMEOUT) {
            // Carries only the group; the payload is not read.
            return new ProtocolEvent(ProtocolEventType.EXTEND_TIMEOUT, group);
        }
        if (group == ACK) {
            // (1) acknowledged group, (2) status, (4) operation
            return reply(group, u(p, 0), u(p, 2), null, u(p, 1));
        }
        // For all other groups the first payload byte is the operation code; each branch maps it
        // to its enum and uses a CommandSwitchMaps table, indexed by the enum's ordinal, to choose
        // a decoder.
        int op = u(p, 0);
        switch (group) {
        case ADDONS: {
            SpeakerAddonsOperation o = find(SpeakerAddonsOperation.values(), op, SpeakerAddonsOperation::getCode);
            switch (CommandSwitchMaps.speakerAddonsCommandMap[o.ordinal()]) {
            case 1: {
                ArrayList<SpeakerAddon> list = new ArrayList<SpeakerAddon>();
                // p[1] holds the count and each add-on takes four bytes, id then version: with
                // count 2 the ids sit at 2 and 6 and the versions at 4 and 8.
                for (int i = 0; i < u(p, 1); i++) {
                    list.add(new SpeakerAddon(u16(p, 2 + 4 * i), u16(p, 4 + 4 * i)));
                }
                return reply(group, o, list);
            }
            case 2: {
                // Block values 1 and 2 begin a part and reset the buffer; 1 and 3 expect more and
                // return no event; any other value ends the part, so a single-block part is 2.
                int block = CommandSwitchMaps.blockSequenceMap[find(BlockSequence.values(), u(p, 1),
                        BlockSequence::getCode).ordinal()];
                if (block == 1 || block == 2) {
                    addonBlocks = new ByteArrayOutputStream();
                }
                // Bytes 0 to 6 are the block header (operation, sequence, part, id, version), so
                // data starts at 7; a continuing block that arrives with no part started finds no
                // buffer and the frame is dropped.
                addonBlocks.write(p, 7, p.length - 7);
                if (block == 1 || block == 3) {
                    return null;
                }
                byte[] data = addonBlocks.toByteArray();
                addonBlocks = null;
                // Part type, id and version are read from the last block's header only.
                AddonDataType type = find(AddonDataType.values(), u(p, 2), AddonDataType::getValue);
                SpeakerAddon addon = new SpeakerAddon(u16(p, 3), u16(p, 5));
                // A manifest part keeps the gathered data whole.
                if (type == AddonDataType.MANIFEST) {
                    addon.manifest = data;
                } else {
                    // the packed file comes with its manifest: [length, manifest, packed file]
                    addon.manifest = Arrays.copyOfRange(data, 1, 1 + u(data, 0));
                    // With data [3, a, b, c, x, y], the manifest is a b c and the packed data is x
                    // y; the single length byte limits the manifest to 255 bytes.
                    addon.packedData = Arrays.copyOfRange(data, 1 + u(data, 0), data.length);
                }
                return reply(group, o, type, addon);
            }
            case 3:
                return reply(group, o, u(p, 1));
            case 6:
                return reply(group, o, u16(p, 1), u16(p, 3));
            case 7:
                // Three 16-bit values at bytes 1, 3 and 5, one byte at 7, and every remaining byte
                // as a raw array.
                return reply(group, o, u16(p, 1), u16(p, 3), u16(p, 5), u(p, 7),
                        Arrays.copyOfRange(p, 8, p.length));
            case 8:
                return reply(group, o, u16(p, 1));
            case 9:
                return reply(group, o, u(p, 1));
            default:
                return null;
            }
        }
        case DEVICE_MODE: {
            DeviceModeOperation o = find(DeviceModeOperation.values(), op, DeviceModeOperation::getCode);
            if (CommandSwitchMaps.deviceModeCommandMap[o.ordinal()] != 1) {
                return null;
            }
            // The mode byte is compared for equality with each DeviceMode mask; a byte that
            // matches none becomes UNKNOWN instead of null.
            DeviceMode mode = find(DeviceMode.values(), u(p, 1), DeviceMode::getMask);
            return reply(group, o, mode == null ? DeviceMode.UNKNOWN : mode, u(p, 2));
        }
        case SD_PLAYBACK: {
            SdCardPlaybackOperation o = find(SdCardPlaybackOperation.values(), op, SdCardPlaybackOperation::getCode);
            switch (CommandSwitchMaps.playbackCommandMap[o.ordinal()]) {
            case 1: case 2: case 4: case 7:
                // Text from byte 1 to the end of the payload, decoded as UTF-8.
                return reply(group, o, new String(p, 1, p.length - 1, StandardCharsets.UTF_8));
            case 3: case 5: case 6:
                // Four bytes read as an unsigned value in a long, so bytes FF FF FF FF give
                // 4294967295 rather than -1.
                return reply(group, o, u32(p, 1));
            case 8:
                // An unknown mode code leaves a null value in the event.
                return reply(group, o, find(PlaybackMode.values(), u(p, 1), PlaybackMode::getCode));
            default:
                return null;
            }
        }
        case SD_MEMORY: {
            SdCardMemoryOperation o = find(SdCardMemoryOperation.values(), op, SdCardMemoryOperation::getCode);
            // Two 32-bit values at bytes 1 and 5.
            return CommandSwitchMaps.memoryCommandMap[o.ordinal()] == 1 ? reply(group, o, u32(p, 1), u32(p, 5)) : null;
        }
        case PRESET: {
            // PresetCommand codes are tried first; an operation byte that matches none is read as
            // a VoicePreviewOperation, so a code defined in both enums always decodes as a preset
            // command.
            PresetCommand o = find(PresetCommand.values(), op, PresetCommand::getCode);
            if (o != null) {
                // p[1] is the preset type for both decoders below; an unknown value gives null.
                PresetType type = find(PresetType.values(), u(p, 1), PresetType::getValue);
                switch (CommandSwitchMaps.presetCommandMap[o.ordinal()]) {
                case 1:
                    // The preset index is two bytes from offset 2.
                    return reply(group, o, type, new Preset(u16(p, 2)));
                case 2:
                    return reply(group, o, type, u(p, 2));
                default:
                    return null;
                }
            }
            VoicePreviewOperation v = find(VoicePreviewOperation.values(), op, VoicePreviewOperation::getCode);
            if (CommandSwitchMaps.voicePreviewCommandMap[v.ordinal()] != 1) {
                return null;
            }
            // Type and state come from bytes 1 and 2; either may be null when unmatched.
            return reply(group, v, find(VoicePreviewType.values(), u(p, 1), VoicePreviewType::getValue),
                    find(VoicePreviewState.values(), u(p, 2), VoicePreviewState::getValue));
        }
        case SYSTEM: {
            MegaphoneOperation o = find(MegaphoneOperation.values(), op, MegaphoneOperation::getCode);
            switch (CommandSwitchMaps.systemCommandMap[o.ordinal()]) {
            case 1:
                // The preset index is two bytes from offset 1.
                return reply(group, o, new Preset(u16(p, 1)));
            case 2:
                // Three single bytes from offsets 1 to 3.
                return reply(group, o, u(p, 1), u(p, 2), u(p, 3));
            default:
                return null;
            }
        }
        case RELAY: {
            // 'R' 'L' 'Y' '0' 0 0, a count of the bytes after it, then the operation and its data
            RelayMessageOperation o = find(RelayMessageOperation.values(), u(p, 7), RelayMessageOperation::getCode);
            switch (CommandSwitchMaps.megaphoneOperationMap[o.ordinal()]) {
            case 1:
                // Four single bytes at 8 to 11, then a 16-bit value at 12.
                return reply(group, o, u(p, 8), u(p, 9), u(p, 10), u(p, 11), u16(p, 12));
            case 2:
                // The event carries only the group and the operation.
                return reply(group, o);
            default:
                return null;
            }
        }
        default:
            return null;
        }
    }

    /**
     * The group goes first, so observers read it at index 0 and the rest after it: reply(0x9A, o,
     * 3) gives [0x9A, o, 3].
     */
    private static ProtocolEvent reply(int group, Object... values) {
        Object[] all = new Object[values.length + 1];
        all[0] = group;
        System.arraycopy(values, 0, all, 1, values.length);
        return new ProtocolEvent(ProtocolEventType.PROTOCOL_INPUTSTREAM, all);
    }

    /**
     * Linear search over an enum's values by any code accessor; the first match wins, and no match
     * gives null, which callers either keep in the event or let fail.
     */
    private static <E> E find(E[] values, int code, ToIntFunction<E> codeOf) {
        for (E value : values) {
            if (codeOf.applyAsInt(value) == code) {
                return value;
            }
        }
        return null;
    }

    /**
     * Unsigned byte value, 0 to 255.
     */
    private static int u(byte[] p, int i) {
        return ByteUtils.toUnsigned(p[i]);
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234.
     */
    private static int u16(byte[] p, int i) {
        return u(p, i) | u(p, i + 1) << 8;
    }

    /**
     * The upper half is widened to long before shifting, since 0xFFFF << 16 in int would turn
     * negative.
     */
    private static long u32(byte[] p, int i) {
        return u16(p, i) | (long) u16(p, i + 2) << 16;
    }

    /** Builds 0x5A | group | length | payload, each payload int cut to its low byte. */
    static byte[] frame(int group, int... payload) {
        byte[] packet = new byte[3 + payload.length];
        packet[0] = 0x5A;
        packet[1] = (byte) group;
        // Only the low 8 bits of the payload count are stored.
        packet[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            // Values over 255 keep only their low byte, which is why callers pass value >> 8
            // separately for the high byte.
            packet[3 + i] = (byte) payload[i];
        }
        return packet;
    }

    /** Appends n bytes of data from offset to a frame and raises its length byte. */
    private static byte[] withData(byte[] frame, byte[] data, int offset, int n) {
        // The given frame is left unchanged: a 5-byte frame plus 14 data bytes gives a 19-byte
        // packet with length byte 16.
        byte[] packet = Arrays.copyOf(frame, frame.length + n);
        System.arraycopy(data, offset, packet, frame.length, n);
        packet[2] = (byte) (packet.length - 3);
        return packet;
    }
}
