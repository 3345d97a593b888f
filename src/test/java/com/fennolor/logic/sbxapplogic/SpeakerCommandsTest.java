/*
 * Connects the app's logic layer to a SpeakerStandIn through SpeakerRig, then checks each command
 * group from both ends. Each test issues numbered messages or SbxDeviceManager calls and waits
 * with SpeakerRig.settle until the speaker has answered and the reply is handled. It then checks
 * the speaker's fields, the shared DeviceState and the recorded broadcast actions. The @Before
 * method builds a new rig and connected manager for every test, and tests set speaker fields
 * before the messages that read them. Message numbers are used as they stand, and order matters
 * because each message is handled to completion before the next goes out.
 */
package com.fennolor.logic.sbxapplogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fennolor.sdk.protocol.command.HardwareButton;
import com.fennolor.sdk.protocol.command.SpeakerAddonFile;
import com.fennolor.stubs.speaker.SpeakerStandIn;
import com.fennolor.testing.SpeakerRig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/** Each command group goes out as a frame, is answered by the speaker and lands in DeviceState. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SpeakerRig.SpeakerDevice.class)
public class SpeakerCommandsTest {
    /**
     * Every action the tests listen for is this prefix plus a suffix, so listen and the contains
     * checks build the same strings.
     */
    private static final String ACTION = "com.fennolor.logic.sbxapplogic.action.REFRESH_";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SpeakerRig rig;
    private SpeakerStandIn speaker;
    private SbxDeviceManager manager;
    /**
     * Read once here and then checked after the posts, so the manager updates this same object in
     * place.
     */
    private DeviceState state;

    @Before
    public void connect() throws Exception {
        rig = new SpeakerRig("iRoar");
        speaker = rig.speaker;
        manager = rig.connect();
        state = manager.getDeviceState();
        // Registered only after connect has returned, so broadcasts delivered before this call are
        // not recorded. Each contains check therefore rests on messages the test posts itself.
        rig.listen(ACTION + "HW_BUTTON", ACTION + "HW_BUTTON_ENABLE", ACTION + "VIEW", ACTION + "SETTINGS",
                ACTION + "SPEAKER_VOLUME", ACTION + "BATTERY_INFO", ACTION + "DEVICE_MODE", ACTION + "SDCARD_INFO",
                ACTION + "SDCARD_PLAYBACK_INFO", ACTION + "SDCARD_RECORD_PLAYBACK_INFO", ACTION + "SDCARD_PLAYBACK_MODE",
                ACTION + "SDCARD_RECORD_ELAPSE_TIME");
    }

    /** Posts each message as the logic layer's public call does and waits until it is handled. */
    private void post(int... whats) throws Exception {
        // Each message is settled before the next is posted, so replies are handled in the order
        // given and a later read sees an earlier set.
        for (int what : whats) {
            manager.bluetoothManager.postMessage(what, 0);
            SpeakerRig.settle();
        }
    }

    private void postWithArgs(int what, int arg1, int arg2) throws Exception {
        manager.bluetoothManager.postMessageWithArgs(what, arg1, arg2);
        SpeakerRig.settle();
    }

    private void send(int what, int arg1, int arg2, Object obj) throws Exception {
        // Goes straight to the static handler rather than through postMessage, because these
        // messages carry an object in obj. connect has already made sure the handler exists.
        SbxBluetoothManager.handler.sendMessage(SbxBluetoothManager.handler.obtainMessage(what, arg1, arg2, obj));
        SpeakerRig.settle();
    }

    @Test
    public void hardwareButtons() throws Exception {
        // Each setter is settled on its own, so its request is answered before the next one goes
        // out.
        manager.setDevicePower(RuntimeEnvironment.getApplication(), true);
        SpeakerRig.settle();
        manager.setToggleOne(true);
        SpeakerRig.settle();
        manager.setToggleTwo(true);
        SpeakerRig.settle();
        manager.setToggleThree(true);
        SpeakerRig.settle();
        manager.setToggleFour(true);
        SpeakerRig.settle();
        postWithArgs(25, 9, 1);
        // Clears only MP3_NEXT_TRACK's bit on the speaker before the reads below. That is why
        // state.mp3NextTrackEnabled ends false while MP3_PLAY_PAUSE stays enabled.
        speaker.buttonEnabled &= ~HardwareButton.MP3_NEXT_TRACK.getMask();
        post(23, 24, 21, 22);

        for (HardwareButton button : Arrays.asList(HardwareButton.MEGAPHONE, HardwareButton.MASTER_MUTE,
                HardwareButton.MIC_MUTE, HardwareButton.ROAR, HardwareButton.VOICE_FOCUS, HardwareButton.MP3_PLAY_PAUSE)) {
            // The button name is the failure message, so a miss names the button whose bit is
            // clear.
            assertTrue(button.name(), (speaker.buttonState & button.getMask()) != 0);
        }
        assertTrue(state.sending && state.speakerMuted && state.micMuted && state.roarOn && state.voiceFocusOn);
        assertTrue(state.mp3PlayPause && state.mp3PlayPauseEnabled);
        assertFalse(state.mp3NextTrackEnabled);
        assertTrue(manager.isSyncAvailable(RuntimeEnvironment.getApplication()));
        assertTrue(rig.broadcasts.contains(ACTION + "HW_BUTTON") && rig.broadcasts.contains(ACTION + "HW_BUTTON_ENABLE"));
    }

    @Test
    public void presetsPreviewsAndShortcut() throws Exception {
        manager.setMode(5);
        postWithArgs(43, 3, 0);
        postWithArgs(46, 2, 1);
        manager.setEffectEnabled(true);
        postWithArgs(50, 1, 0);
        manager.selectPosition(4);
        post(41, 44, 42, 45);

        // setMode(5) shows up both in the speaker's activePreset[2] and, after the reads, in
        // state.equalizerPreset. The arg1 of message 46, which is 2, ends up in previewPreset[2].
        assertEquals(5, speaker.activePreset[2]);
        assertEquals(2, speaker.previewPreset[2]);
        assertEquals(5, state.equalizerPreset);
        assertEquals(3, state.maxVolume);
        assertEquals(1, state.effectId);
        assertEquals(1, state.sdcardState);
        assertEquals(4, state.megaphoneShortcutIndex);
        assertTrue(rig.broadcasts.contains(ACTION + "VIEW") && rig.broadcasts.contains(ACTION + "SETTINGS"));
    }

    @Test
    public void refusedSetChangesNothing() throws Exception {
        // With sets refused, every field keeps its starting 0 even after the reads. So the app
        // must not take its own requested value (7 or 3) as the new state.
        speaker.refuseSets = true;
        manager.setMode(7);
        manager.selectPosition(3);
        SpeakerRig.settle();
        post(45, 47);

        assertEquals(0, speaker.activePreset[2]);
        assertEquals(0, state.equalizerPreset);
        assertEquals(0, state.megaphoneShortcutIndex);
    }

    @Test
    public void reverbProfile() throws Exception {
        manager.setAppSettings(false, 7, 40, 20, 300);
        SpeakerRig.settle();
        post(82);

        // The false flag reaches the speaker as 0, and the four numbers arrive unchanged. They
        // come back in state.progress, progressTotal, transferredBytes and maxPacketSize, in that
        // order.
        assertEquals(Arrays.asList(0, 7, 40, 20, 300), Arrays.asList(speaker.reverbEnabled, speaker.reverbDry,
                speaker.reverbWet, speaker.reverbRoom, speaker.reverbRt60));
        assertFalse(state.progressIndeterminate);
        assertEquals(Arrays.asList(7, 40, 20, 300), Arrays.asList(state.progress, state.progressTotal,
                state.transferredBytes, state.maxPacketSize));
        assertEquals(300, manager.getSettings().rt60);
        assertTrue(rig.broadcasts.contains(ACTION + "VIEW"));
    }

    @Test
    public void volume() throws Exception {
        // Level 30 on the speaker is read back as a volumeLevel of 100 in state.
        postWithArgs(71, 0, 30);
        post(68);
        SpeakerRig.settle();

        assertEquals(30, speaker.level);
        assertEquals(100, state.volumeLevel);
        assertTrue(rig.broadcasts.contains(ACTION + "SPEAKER_VOLUME"));

        // in dB: level 15 of 30 is -30 dB, halfway down the speaker's range of -60 to 0 dB
        speaker.levelInDb = true;
        speaker.level = 15;
        post(68);
        SpeakerRig.settle();
        assertEquals(50, state.volumeLevel);
    }

    @Test
    public void battery() throws Exception {
        // Set before the reads, which copy them: 33 while charging leaves batteryLow false.
        speaker.batteryLevel = 33;
        speaker.charging = true;
        post(17, 18, 19, 20);

        assertEquals(33, state.batteryLevel);
        assertTrue(state.batteryCharging);
        assertFalse(state.batteryLow);
        assertTrue(rig.broadcasts.contains(ACTION + "BATTERY_INFO"));
    }

    @Test
    public void speakerSettings() throws Exception {
        // a zone on summer time now: the speaker's clock is set to local time, summer hour included
        TimeZone zone = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone.setDefault(zone.inDaylightTime(new Date()) ? zone : TimeZone.getTimeZone("Europe/London"));
        // Zeroed first, so a match below can only come from the app writing the clock.
        speaker.clockSeconds = 0;
        speaker.activePreset[2] = 6;
        postWithArgs(54, 0, 0);
        postWithArgs(34, 0, 0);
        post(16, 15);

        assertEquals(0, speaker.voicePrompt);
        assertEquals(0, state.errorCode);
        assertEquals(0, speaker.btAutoConnect);
        assertFalse(state.lastResult);
        long now = System.currentTimeMillis();
        // Expected: local time in whole seconds, meaning epoch millis plus the default zone's
        // current offset (an offset of 39600000 ms adds 39600 s). The 60 s delta allows for time
        // passed since the set.
        assertEquals((now + TimeZone.getDefault().getOffset(now)) / 1000, speaker.clockSeconds, 60);
        // The settings writes above end in exactly one commit on the speaker.
        assertEquals(1, speaker.commits);
        // The preset the test set to 6 reads 0 after message 55.
        post(55);
        assertEquals(0, speaker.activePreset[2]);
        assertTrue(rig.broadcasts.contains(ACTION + "SETTINGS"));
    }

    @Test
    public void deviceMode() throws Exception {
        // Mode 2 on the speaker maps to DeviceMode.SDCARD_PLAYBACK once message 66 has read it
        // back.
        postWithArgs(67, 2, 0);
        post(66);

        assertEquals(2, speaker.deviceMode);
        assertEquals(DeviceMode.SDCARD_PLAYBACK, state.deviceMode);
        assertTrue(state.bluetoothMode && state.sdcardPlaybackMode && state.sdcardRecordingPlaybackMode);
        assertTrue(rig.broadcasts.contains(ACTION + "DEVICE_MODE"));
    }

    @Test
    public void sdCard() throws Exception {
        File music = folder.newFolder("a-music");
        Files.write(new File(music, "Track07_GateOpen.mp3").toPath(), new byte[2048]);
        File records = folder.newFolder("b-records");
        Files.write(new File(records, "take1.wav").toPath(), new byte[512]);
        Files.write(new File(records, "take3 final.wav").toPath(), new byte[512]);
        // The temporary folder's root becomes the card, so the two subfolders are its top-level
        // folders.
        speaker.sdCard = folder.getRoot();
        speaker.recordElapsed = 4000;
        // playMode 1 is read back as PlayMode.LOOP.
        speaker.playMode = 1;
        post(72, 73, 74, 75, 76, 77, 78, 79, 80);

        assertEquals("a-music", state.sdcardPlaybackFolder);
        assertEquals("b-records", state.sdcardRecordFolder);
        assertEquals("Track07_GateOpen.mp3", state.sdcardPlaybackFileInfo);
        assertEquals("take1.wav", state.sdcardPlaybackFileName);
        // A name with a space must come back whole.
        assertEquals("take3 final.wav", state.sdcardRecordFileName);
        assertEquals(4000, state.sdcardRecordElapsed);
        assertEquals(PlayMode.LOOP, state.repeatMode);
        // 2048 + 512 + 512 bytes from the three files; only sizes count, since the contents are
        // zeros.
        assertEquals(3072, state.sdcardUsedSpace);
        for (String action : Arrays.asList("SDCARD_PLAYBACK_INFO", "SDCARD_RECORD_PLAYBACK_INFO", "SDCARD_INFO",
                "SDCARD_PLAYBACK_MODE", "SDCARD_RECORD_ELAPSE_TIME")) {
            assertTrue(action, rig.broadcasts.contains(ACTION + action));
        }
    }

    @Test
    public void speakerAddons() throws Exception {
        byte[] content = new byte[700];
        for (int i = 0; i < content.length; i++) {
            // Content that is not uniform, so a dropped, repeated or shifted chunk changes the
            // array compared below.
            content[i] = (byte) (i % 251);
        }
        SpeakerAddonFile file = new SpeakerAddonFile(7, 2, content);
        // arg2 carries the length, 700. After this, the speaker holds the exact bytes as addon 7's
        // packed data and state lists one add-on.
        send(58, 1, content.length, file);
        assertArrayEquals(content, speaker.addons.get(7).packed);
        assertEquals(1, state.effectItems.size());
        assertEquals(3, state.pageIndex);
        assertEquals(1, state.retryCount);

        // The manifest text names the stored package: its appid and version become the path
        // segments "echo" and "2" checked two sends later.
        speaker.addons.get(7).manifest = "appid=echo\nversion=2\n".getBytes();
        send(57, 0, 0, new int[] {1, 7, 2});
        assertArrayEquals(speaker.addons.get(7).manifest, state.effectItems.get(0).manifest);
        // The manifest is also written to a file under AddonFiles' path for id 7, version 2.
        assertTrue(new File(AddonFiles.getAddonManifestPath(7, 2)).isFile());
        send(57, 0, 0, new int[] {2, 7, 2});
        assertArrayEquals(content, Files.readAllBytes(new File(AddonFiles.getPackagePathForApp("echo", "2")).toPath()));

        // A second add-on, id 9 version 1, so the list sent next holds both; afterwards item 0 in
        // state is id 9.
        speaker.addons.put(9, new SpeakerStandIn.Addon(9, 1));
        send(60, 0, 0, new ArrayList<SpeakerAddonFile>(Arrays.asList(new SpeakerAddonFile(9, 1, null), file)));
        assertEquals(9, state.effectItems.get(0).id);
        postWithArgs(64, 9, 0);
        post(63, 65);
        assertEquals(9, state.timeoutCount);
        assertEquals(2, state.sequenceNumber);
        // The bytes of the array's last element arrive in speaker.posted under key 9, the add-on
        // id also in the array.
        send(62, 0, 0, new Object[] {1, 5, 9, "hello".getBytes()});
        assertArrayEquals("hello".getBytes(), speaker.posted.get(9).toByteArray());

        // Removing addon 7 leaves one item in state, id 9's, and drops key 7 from the speaker.
        send(59, 0, 0, new ArrayList<SpeakerAddonFile>(Arrays.asList(file)));
        assertEquals(1, state.effectItems.size());
        assertFalse(speaker.addons.containsKey(7));
    }

    @Test
    public void cancelledAddonInstallLeavesNothing() throws Exception {
        // 40000 bytes keep the install running long enough for await to see addonInstalling. The
        // message goes straight to the handler because send() would settle until the install
        // finished.
        SpeakerAddonFile file = new SpeakerAddonFile(7, 2, new byte[40000]);
        SbxBluetoothManager.handler.sendMessage(SbxBluetoothManager.handler.obtainMessage(58, 1, 40000, file));
        SpeakerRig.await(() -> SbxBluetoothManager.addonInstalling, 5000);
        SbxBluetoothManager.cancelInstallAddons();
        SpeakerRig.settle();

        assertFalse(SbxBluetoothManager.addonInstalling);
        assertTrue(speaker.addons.isEmpty());
        // Cancelling must leave no add-on on the speaker and no item in state.
        assertTrue(state.effectItems.isEmpty());
    }
}
