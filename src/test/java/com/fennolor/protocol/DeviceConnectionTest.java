package com.fennolor.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennolor.sdk.protocol.ProtocolEvent;
import com.fennolor.sdk.protocol.ProtocolEventType;
import com.fennolor.sdk.protocol.command.AddonDataType;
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
import com.fennolor.sdk.protocol.command.VoicePreviewState;
import com.fennolor.sdk.protocol.command.VoicePreviewType;
import com.fennolor.stubs.speaker.SpeakerStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
/** Requests built by DeviceConnection, answered by the speaker stand-in, parsed back into events. */
public class DeviceConnectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DeviceConnection connection = new DeviceConnection();
    private final SpeakerStandIn speaker = new SpeakerStandIn();
    private final List<ProtocolEvent> events = new ArrayList<ProtocolEvent>();

    @Before
    public void observe() {
        connection.setMaxPayloadSize(16);
        connection.addObserver((o, event) -> events.add((ProtocolEvent) event));
    }

    /** Sends a request to the stand-in and parses every reply frame; returns the last event. */
    private ProtocolEvent send(byte[] request) {
        byte[] reply = speaker.answer(request);
        for (int i = 0; i < reply.length; i += 3 + (reply[i + 2] & 0xFF)) {
            connection.processPacket(Arrays.copyOfRange(reply, i, i + 3 + (reply[i + 2] & 0xFF)),
                    3 + (reply[i + 2] & 0xFF));
        }
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    private static void assertAck(ProtocolEvent ack, int group, int status) {
        assertEquals(2, ack.getValue(0));
        assertEquals(group, ack.getValue(1));
        assertEquals(status, ack.getValue(2));
    }

    @Test
    public void presetsAndPreviews() {
        assertAck(send(connection.setActivePreset(2, 5)), 0x9F, 0);
        ProtocolEvent active = send(connection.getActivePreset(2));
        assertEquals(159, active.getValue(0));
        assertEquals(PresetCommand.GET_ACTIVE_PRESET, active.getValue(1));
        assertEquals(PresetType.VOICEFX_FOR_MEGAPHONE, active.getValue(2));
        assertEquals(5, ((Preset) active.getValue(3)).getIndex());
        assertEquals(0, ((Preset) send(connection.getActivePreset(1)).getValue(3)).getIndex());

        send(connection.setActivePresetPreview(2, 3));
        assertEquals(3, speaker.previewPreset[2]);
        assertEquals(5, speaker.activePreset[2]);
        assertEquals(8, send(connection.getSupportedPresets(1)).getValue(3));

        send(connection.setFxPreview(1, 1));
        ProtocolEvent preview = send(connection.getFxPreview(1));
        assertEquals(VoicePreviewType.VOICEFX_FOR_RECORDING, preview.getValue(2));
        assertEquals(VoicePreviewState.ENABLED, preview.getValue(3));
    }

    @Test
    public void refusedSetIsAFailedAckAndChangesNothing() {
        speaker.refuseSets = true;
        assertAck(send(connection.setActivePreset(2, 5)), 0x9F, 1);
        assertAck(send(connection.setActivePreset(2, 0)), 0x9F, 1);
        speaker.refuseSets = false;
        assertAck(send(connection.setActivePreset(2, 99)), 0x9F, 1);
        assertEquals(0, speaker.activePreset[2]);
    }

    @Test
    public void systemShortcutAndModuleFirmware() {
        send(connection.setShortcutPreset(258 % 8));
        ProtocolEvent shortcut = send(connection.getShortcutPreset());
        assertEquals(160, shortcut.getValue(0));
        assertEquals(MegaphoneOperation.GET_SHORTCUT_PRESET, shortcut.getValue(1));
        assertEquals(2, ((Preset) shortcut.getValue(2)).getIndex());

        ProtocolEvent version = send(connection.getMegaphoneFirmwareVersion());
        assertEquals(MegaphoneOperation.QUERY_FIRMWARE_VERSION, version.getValue(1));
        assertEquals(Arrays.asList(1, 21, 1), Arrays.asList(version.getValue(2), version.getValue(3), version.getValue(4)));
    }

    @Test
    public void relayReverbProfile() {
        ProtocolEvent ack = send(connection.setMegaphoneReverbProfile(false, 7, 40, 20, 300));
        assertEquals(RelayMessageOperation.ACKNOWLEDGE, ack.getValue(1));
        ProtocolEvent profile = send(connection.getMegaphoneReverbProfile());
        assertEquals(161, profile.getValue(0));
        assertEquals(RelayMessageOperation.GET_MEGAPHONE_REVERB_PROFILE, profile.getValue(1));
        assertEquals(Arrays.asList(0, 7, 40, 20, 300), Arrays.asList(profile.getValue(2), profile.getValue(3),
                profile.getValue(4), profile.getValue(5), profile.getValue(6)));
    }

    @Test
    public void deviceMode() {
        send(connection.setDeviceMode(DeviceMode.SD_PLAYBACK.getMask()));
        ProtocolEvent mode = send(connection.getDeviceMode());
        assertEquals(156, mode.getValue(0));
        assertEquals(DeviceModeOperation.GET_DEVICE_MODE, mode.getValue(1));
        assertEquals(DeviceMode.SD_PLAYBACK, mode.getValue(2));
        assertEquals(7, Integer.parseInt(mode.getValue(3).toString()));
    }

    @Test
    public void sdCardPlaybackAndMemory() throws Exception {
        File music = folder.newFolder("a-music");
        Files.write(new File(music, "song.mp3").toPath(), new byte[1000]);
        folder.newFolder("b-records");
        speaker.sdCard = folder.getRoot();
        speaker.recordRemaining = 90000;
        speaker.playMode = 1;

        ProtocolEvent name = send(connection.getSdPlaybackFolderName());
        assertEquals(157, name.getValue(0));
        assertEquals(SdCardPlaybackOperation.GET_PLAYBACK_FOLDER_NAME, name.getValue(1));
        assertEquals("a-music", name.getValue(2));
        assertEquals("0001 song.mp3", send(connection.getSdPlaybackFileInfo()).getValue(2));
        assertEquals("b-records", send(connection.getSdRecordPlaybackFolderName()).getValue(2));
        assertEquals("", send(connection.getSdRecordPlaybackFileInfo()).getValue(2));
        assertEquals(90000L, send(connection.getSdRecordRemainingTime()).getValue(2));
        assertEquals(0L, send(connection.getSdPlaybackElapseTime()).getValue(2));
        assertEquals(PlaybackMode.REPEAT, send(connection.getSdPlaybackMode()).getValue(2));

        ProtocolEvent memory = send(connection.getSdMemoryInfo());
        assertEquals(158, memory.getValue(0));
        assertEquals(SdCardMemoryOperation.GET_MEMORY_INFO, memory.getValue(1));
        assertEquals(1000L, memory.getValue(2));
        assertEquals((1L << 30) - 1000, memory.getValue(3));
    }

    @Test
    public void addonInstallListGetReorderUninstall() {
        byte[] content = new byte[40];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        SpeakerAddonFile file = new SpeakerAddonFile(7, 2, content);
        assertAck(send(connection.installAddon(1, content.length, file)), 0x9A, 0);
        int blocks = 0;
        for (byte[] block = connection.installAddon(2, content.length, file); block != null;
                block = connection.installAddon(2, content.length, file)) {
            send(block);
            blocks++;
        }
        assertEquals(3, blocks);
        ProtocolEvent result = events.get(events.size() - 1);
        assertEquals(SpeakerAddonsOperation.INSTALL_SPEAKER_ADDONS, result.getValue(1));
        assertEquals(SpeakerStandIn.INSTALL_OK, result.getValue(2));
        assertArrayEquals(content, speaker.addons.get(7).packed);

        speaker.addons.put(9, new SpeakerStandIn.Addon(9, 1));
        ProtocolEvent list = send(connection.getAddonList());
        assertEquals(SpeakerAddonsOperation.GET_SPEAKER_ADDONS_LIST, list.getValue(1));
        ArrayList<?> addons = (ArrayList<?>) list.getValue(2);
        assertEquals(Arrays.asList(7, 9), Arrays.asList(((SpeakerAddon) addons.get(0)).id, ((SpeakerAddon) addons.get(1)).id));

        ProtocolEvent got = send(connection.getAddon(AddonDataType.PACKED_FILE.getValue(), 7, 2));
        assertEquals(AddonDataType.PACKED_FILE, got.getValue(2));
        assertArrayEquals(content, ((SpeakerAddon) got.getValue(3)).packedData);
        assertEquals(1, send(connection.getAddonMemInfo()).getValue(2));

        ArrayList<SpeakerAddonFile> order = new ArrayList<SpeakerAddonFile>(Arrays.asList(
                new SpeakerAddonFile(9, 1, null), file));
        for (byte[] command : connection.reorderAddons(order)) {
            assertAck(send(command), 0x9A, 0);
        }
        assertEquals(Arrays.asList(9, 7), new ArrayList<Integer>(speaker.addons.keySet()));
        send(connection.setActiveAddon(9));
        assertEquals(9, send(connection.getActiveAddon()).getValue(2));
        assertEquals(2, send(connection.getAddonStatus()).getValue(2));
        for (byte[] command : connection.uninstallAddons(order)) {
            assertAck(send(command), 0x9A, 0);
        }
        assertTrue(speaker.addons.isEmpty());
    }

    @Test
    public void cancelledInstallStoresNothing() {
        SpeakerAddonFile file = new SpeakerAddonFile(7, 2, new byte[40]);
        send(connection.installAddon(1, 40, file));
        send(connection.installAddon(2, 40, file));
        assertAck(send(connection.cancelInstallAddon(3)), 0x9A, 0);
        assertNull(connection.installAddon(2, 40, file));
        assertTrue(speaker.addons.isEmpty());
    }

    @Test
    public void postedDataArrivesWholeAndIsAcknowledgedOnce() {
        speaker.addons.put(9, new SpeakerStandIn.Addon(9, 1));
        byte[] data = "hello, add-on number nine".getBytes();
        send(connection.postAddonData(1, 1, data.length, 9, data));
        for (byte[] block = connection.postAddonData(2, 1, data.length, 9, data); block != null;
                block = connection.postAddonData(2, 1, data.length, 9, data)) {
            send(block);
        }
        assertEquals(1, events.size());
        ProtocolEvent ack = events.get(0);
        assertAck(ack, 0x9A, 0);
        assertEquals(SpeakerAddonsOperation.POST_SPEAKER_ADDONS_DATA.getCode(), ack.getValue(4));
        assertArrayEquals(data, speaker.posted.get(9).toByteArray());
    }

    @Test
    public void addonPostReplyFromTheSpeaker() {
        byte[] frame = {0x5A, (byte) 0x9A, 10, 7, 2, 0, 1, 0, 9, 0, 0, 'o', 'k'};
        connection.processPacket(frame, frame.length);
        ProtocolEvent post = events.get(0);
        assertEquals(Arrays.asList(2, 1, 9, 0), Arrays.asList(post.getValue(2), post.getValue(3), post.getValue(4), post.getValue(5)));
        assertArrayEquals("ok".getBytes(), (byte[]) post.getValue(6));
    }

    @Test
    public void shortUnknownAndExtendFrames() {
        byte[] truncated = {0x5A, (byte) 0x9F, 4, 2, 2};
        connection.processPacket(truncated, truncated.length);
        byte[] unknownOp = {0x5A, (byte) 0xA0, 1, 0x7F};
        connection.processPacket(unknownOp, unknownOp.length);
        byte[] missingData = {0x5A, (byte) 0x9F, 1, 2};
        connection.processPacket(missingData, missingData.length);
        assertTrue(events.isEmpty());

        byte[] extend = {0x5A, 0x03, 0};
        connection.processPacket(extend, extend.length);
        assertEquals(ProtocolEventType.EXTEND_TIMEOUT, events.get(0).getType());
    }
}
