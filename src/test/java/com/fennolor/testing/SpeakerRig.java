/*
 * Connects the app under Robolectric to a SpeakerStandIn. The constructor sets up the adapter,
 * bond and A2DP state for one named device and makes its speaker current. The SpeakerDevice shadow
 * wires each RFCOMM socket the app opens to whichever speaker is current at that moment. settle,
 * await and run are the waits tests rely on: each idles the main looper while polling real time,
 * and settle also checks the reader thread and drains SbxBluetoothManager.handler. The statics
 * current, link and a2dp are shared by every rig, so a new rig replaces the previous one's speaker
 * and device.
 */
package com.fennolor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.fennolor.apps.sbxmegaphone.AppServices;
import com.fennolor.apps.sbxmegaphone.SplashActivity;
import com.fennolor.apps.sbxmegaphone.StageActivity;
import com.fennolor.apps.sbxmegaphone.SupportedDeviceMatcher;
import com.fennolor.logic.sbxapplogic.SbxBluetoothManager;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.stubs.speaker.SpeakerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part for tests: the phone's Bluetooth holds a paired, A2DP-connected speaker, and the
 * RFCOMM socket the app opens to it is answered by the speaker stand-in.
 */
public class SpeakerRig {
    /**
     * Last byte of the next rig's device address, bumped per rig so no two rigs share a device.
     */
    private static int next = 0x10;
    /** The speaker the next RFCOMM socket reaches. */
    static volatile SpeakerStandIn current;
    /** The RFCOMM socket the app opened last. */
    static volatile BluetoothSocket link;

    public final SpeakerStandIn speaker = new SpeakerStandIn();
    public final BluetoothDevice device;
    /** One A2DP proxy for the whole run: the app keeps the first proxy it gets. */
    public static final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
    public final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());

    /** The phone's Bluetooth stack: its RFCOMM sockets reach the speaker stand-in. */
    @Implements(BluetoothDevice.class)
    public static class SpeakerDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            // A 4096-byte pipe: a write beyond what the speaker has yet read blocks until it reads
            // more.
            PipedInputStream toSpeaker = new PipedInputStream(4096);
            // the phone's stack delivers each write at once
            shadow.setOutputStream(new PipedOutputStream(toSpeaker) {
                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    super.write(bytes, offset, length);
                    // flush wakes a reader waiting on the pipe, which otherwise rechecks only
                    // about once a second.
                    flush();
                }
            });
            // current is read at this moment, so a socket opened after a newer rig was built
            // reaches that rig's speaker.
            current.attach(toSpeaker, shadow.getInputStreamFeeder());
            link = socket;
            return socket;
        }
    }

    /** A speaker named name, paired and A2DP-connected; each rig has an address of its own. */
    public SpeakerRig(String name) {
        // Set first, so any socket opened from here on reaches this rig's speaker.
        current = speaker;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(String.format("00:02:3C:00:00:%02X", next++));
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // a2dp is shared by every rig, so devices connected by earlier rigs are removed first.
        // setBondedDevices above likewise replaces the bonded set with this device alone.
        for (BluetoothDevice old : a2dp.getConnectedDevices()) {
            shadowOf(a2dp).removeDevice(old);
        }
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
    }

    /** Starts the device manager the way a screen does, and refreshes it. */
    public SbxDeviceManager start() {
        SbxDeviceManager manager = SbxDeviceManager.create();
        manager.init(RuntimeEnvironment.getApplication(), SupportedDeviceMatcher.getInstance());
        manager.attach("Stage", false);
        SbxDeviceManager.bind(RuntimeEnvironment.getApplication());
        manager.refresh();
        return manager;
    }

    /** Starts the manager and waits until it has connected and taken control and read the speaker. */
    public SbxDeviceManager connect() throws Exception {
        SbxDeviceManager manager = start();
        // Allows up to 10 s of real time for the connection and for the speaker to grant control.
        // The settle after it lets the initial reads finish.
        await(() -> manager.isConnected() && speaker.controlGranted, 10000);
        settle();
        return manager;
    }

    /**
     * Waits until the app has read and handled every frame the speaker sent, and every message
     * queued for the speaker.
     */
    public static void settle() throws Exception {
        // Two phases. First, the reader has taken every reply byte. Then a marker posted to the
        // handler has run, and since the handler runs messages in order, everything queued before
        // it was handled too.
        await(SpeakerRig::readerIdle, 30000);
        CountDownLatch done = new CountDownLatch(1);
        SbxBluetoothManager.handler.post(done::countDown);
        await(() -> done.getCount() == 0, 30000);
    }

    /** Whether the app's reader has taken every byte the speaker sent and waits for more. */
    private static boolean readerIdle() throws IOException {
        if (link != null && link.getInputStream().available() > 0) {
            return false;
        }
        // Sized 16 above the count, because enumerate silently drops threads past the array's end
        // and threads can start in between.
        Thread[] threads = new Thread[Thread.activeCount() + 16];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            Thread.State state = threads[i].getState();
            // A reader waiting on an empty pipe is WAITING or TIMED_WAITING and counts as idle;
            // RUNNABLE or BLOCKED means it is still busy.
            if (threads[i].getClass().getSimpleName().equals("BtConnectThread")
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the launcher activity as the phone does, runs its splash and follows it into Stage;
     * then lets Stage settle for simulatedSeconds of its own time.
     */
    public static StageActivity launch(int simulatedSeconds) throws Exception {
        // a new process: the app's service holder is set up anew, as SbxApplication.onCreate does
        ReflectionHelpers.setStaticField(AppServices.class, "instance", null);
        AppServices.getInstance().initialize(RuntimeEnvironment.getApplication(), SupportedDeviceMatcher.getInstance());
        ReflectionHelpers.setStaticField(com.fennolor.apps.sbxmegaphone.BluetoothManager.class, "initialized", false);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Six seconds of simulated time on the main looper, then the activity the splash started
        // is taken from the application's started-activity queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        StageActivity stage = Robolectric.buildActivity(StageActivity.class, next).setup().get();
        run(simulatedSeconds);
        return stage;
    }

    /** The device manager the app runs on now. */
    public static SbxDeviceManager dm() {
        return SbxDeviceManager.getInstance();
    }

    /** Lets the app run for simulatedSeconds of its time, the speaker answering as it goes. */
    public static void run(double simulatedSeconds) throws Exception {
        // Steps of a quarter second, rounded up: run(1.1) makes 5 steps, 1.25 s in all. Until the
        // manager has created its handler, only the looper advances.
        for (int i = 0; i < simulatedSeconds * 4; i++) {
            if (SbxBluetoothManager.handler != null) {
                settle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    /** Records the app's in-package broadcasts with these actions. */
    public SpeakerRig listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts reach this receiver only when the main looper is idled, which await and
        // settle do.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        return this;
    }

    /** Runs the main looper until condition holds, for at most timeoutMillis of real time. */
    public static void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Each pass idles the main looper, so posted work and broadcasts run, then sleeps 20 ms to
        // give background threads time.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle, so work posted just as the condition came true also runs before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
