/*
 * Runs SbxDeviceManager against the rig's speaker. rig.start begins a connection, rig.connect
 * returns a manager that is already connected, and rig.listen records the chosen broadcasts in
 * rig.broadcasts. The tests cover identifying and reading the speaker, releasing control on
 * detach, the speaker hanging up, an unsupported device id, system Bluetooth broadcasts, and
 * another process asking to drop an unused link. Link state is read through
 * SbxBluetoothManager.protocolHandler, which SpeakerRig.await polls.
 */
package com.fennolor.logic.sbxapplogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.fennolor.testing.SpeakerRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Connecting to the speaker through SbxDeviceManager, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = SpeakerRig.SpeakerDevice.class)
public class SbxDeviceManagerTest {
    /**
     * Prefix of the manager's refresh broadcasts; the tests append the REFRESH_* names.
     */
    private static final String ACTION = "com.fennolor.logic.sbxapplogic.action.";

    @Test
    public void connectsIdentifiesTakesControlAndReadsTheSpeaker() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar").listen(ACTION + "REFRESH_HW_BUTTON", ACTION + "REFRESH_BATTERY_INFO");
        // Set before start, so the first read of the speaker sees these values.
        rig.speaker.buttonState = 1 << 17;
        rig.speaker.batteryLevel = 64;
        SbxDeviceManager manager = rig.start();
        DeviceState state = manager.getDeviceState();
        // Both the stored level and its broadcast must appear within 10000 before the remaining
        // checks run.
        SpeakerRig.await(() -> state.batteryLevel == 64 && rig.broadcasts.contains(ACTION + "REFRESH_BATTERY_INFO"), 10000);

        assertTrue(manager.isConnected());
        assertEquals("iRoar", state.deviceName);
        assertEquals(rig.device.getAddress(), state.deviceAddress);
        assertEquals("1.21.01", state.serialNumber);
        assertTrue(rig.speaker.controlGranted);
        assertTrue(state.sending);
        assertTrue(rig.broadcasts.contains(ACTION + "REFRESH_HW_BUTTON"));
    }

    /**
     * Idles the main looper after sending, so receivers on it have run before the next step.
     */
    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disconnectReleasesControlAndDropsTheLink() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        SbxDeviceManager manager = rig.connect();
        // Detaches Stage and then refreshes. The test waits for the link to close, and the speaker
        // must show control released.
        manager.detach("Stage");
        manager.refresh();
        SpeakerRig.await(() -> !SbxBluetoothManager.protocolHandler.isConnected(), 10000);

        assertFalse(rig.speaker.controlGranted);
        assertFalse(manager.isConnected());
        assertFalse(manager.hasDevice());
    }

    @Test
    public void theSpeakerClosingItsSideDropsTheLink() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        SbxDeviceManager manager = rig.connect();
        // The speaker side closes the connection without the manager asking.
        rig.speaker.hangUp();
        SpeakerRig.await(() -> !SbxBluetoothManager.protocolHandler.isConnected(), 10000);
        assertFalse(manager.isConnected());
    }

    @Test
    public void unsupportedSpeakerIsRefusedAndTheLinkDropped() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar").listen(ACTION + "REFRESH_ERROR");
        // The manager refuses this device id. It sends REFRESH_ERROR, sets deviceType to 99 and
        // drops the link.
        rig.speaker.deviceId = 4660;
        SbxDeviceManager manager = rig.start();
        SpeakerRig.await(() -> rig.broadcasts.contains(ACTION + "REFRESH_ERROR"), 10000);
        SpeakerRig.await(() -> !SbxBluetoothManager.protocolHandler.isConnected(), 10000);

        assertFalse(manager.isConnected());
        assertEquals(99, manager.getDeviceState().deviceType);
    }

    @Test
    public void systemBroadcastsRefreshTheScreensOnceAndTheRefreshFollowsThem() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar").listen(ACTION + "REFRESH_DEVICE");
        SbxDeviceManager manager = rig.connect();
        // identified and read: the screens are told once
        assertEquals(1, rig.broadcasts.size());
        // Cleared so each later count covers only the broadcasts that follow.
        rig.broadcasts.clear();
        Intent renamed = new Intent(BluetoothDevice.ACTION_NAME_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, rig.device);
        send(renamed);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, rig.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        // After a name change and a bond loss, 2900 of looper time passes without any
        // REFRESH_DEVICE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(rig.broadcasts.isEmpty());

        shadowOf(SpeakerRig.a2dp).removeDevice(rig.device);
        send(new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, rig.device).putExtra(BluetoothProfile.EXTRA_STATE, 0));
        // The stored device address is already cleared once the A2DP broadcast is handled, before
        // any looper time passes. Exactly one REFRESH_DEVICE then arrives within 3000.
        assertEquals(null, SbxPreferences.getDeviceAddress(RuntimeEnvironment.getApplication()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, rig.broadcasts.size());

        // A refresh after the disconnect closes the protocol link and leaves the manager with no
        // device.
        manager.refresh();
        SpeakerRig.await(() -> !SbxBluetoothManager.protocolHandler.isConnected(), 10000);
        assertFalse(manager.hasDevice());

        // Turning the adapter off and broadcasting STATE_OFF makes the next refresh set
        // bluetoothOffline. The count since the clear then reaches 3.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        manager.refresh();
        assertTrue(manager.bluetoothOffline);
        assertEquals(3, rig.broadcasts.size());
    }

    @Test
    public void anotherAppsDisconnectRequestDropsAnUnusedLink() throws Exception {
        SpeakerRig rig = new SpeakerRig("iRoar");
        SbxDeviceManager manager = rig.connect();
        Intent request = new Intent("com.fennolor.apps.action.DISCONNECT_BTDEVICE_IF_UNUSED")
                .putExtra("com.fennolor.apps.extra.PROCESS_ID", android.os.Process.myPid() + 1);
        send(request);
        SpeakerRig.await(() -> true, 300);
        assertTrue(manager.isConnected());

        // Once Stage detaches, the same request drops the link and releases control of the
        // speaker.
        manager.detach("Stage");
        send(request);
        SpeakerRig.await(() -> !SbxBluetoothManager.protocolHandler.isConnected(), 10000);
        assertFalse(rig.speaker.controlGranted);
    }
}
