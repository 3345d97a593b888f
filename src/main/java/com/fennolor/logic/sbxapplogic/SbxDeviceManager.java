/*
 * Manages the app's single speaker link. init wires up the Bluetooth manager, a
 * DeviceStateCallback listener and a receiver for system Bluetooth broadcasts; attach and detach
 * track the screens using the link. refresh then connects, re-reads state or disconnects. Most
 * state is static and shared by every instance, while context, deviceReady, runnable and the flags
 * belong to one instance. init must run before refresh or any command, since those use
 * bluetoothManager and deviceChecker without null checks.
 */
package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fennolor.consolelink.ConsoleLink;
import com.fennolor.logic.sbxapplogic.capability.CapabilityCheck;
import com.fennolor.logic.sbxapplogic.settings.AppSettings;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The app's entry to the speaker. One instance at a time: create() replaces it, and the device
 * state, the Bluetooth manager and the handlers it starts are shared by every instance. refresh()
 * finds the A2DP-connected speaker that the CapabilityCheck accepts and connects to it while a
 * screen is attached; the commands post their message to SbxBluetoothManager's handler.
 */
public class SbxDeviceManager {
    private static final String TAG = "SbxAppLogic.SbxDeviceManager";
    private static SbxDeviceManager instance;

    public static Context appContext;
    public static final DeviceState deviceState = new DeviceState();
    /** The one DeviceHandler, on the thread that ran init (the main thread). */
    static DeviceHandler deviceHandler;
    static DeviceHandler handler;
    public static SbxBluetoothManager bluetoothManager;
    /** The listener that turns device events into deviceState and broadcasts. */
    static SbxCallbackAdapter deviceCallback;
    /**
     * Holds managers whose refresh is in progress. refresh adds itself on entry and removes itself
     * in finally, so an exception never leaves an entry behind.
     */
    static final ArrayList<Object> refreshPendingQueue = new ArrayList<Object>();
    /** Names of the screens that use the connection in this process. */
    static final HashSet<String> connectionUsers = new HashSet<String>();
    static Runnable batteryCallback;
    private static Context receiverContext;
    /**
     * One AppSettings for the whole process: setAppSettings overwrites its fields, and getSettings
     * returns this same object.
     */
    private static final AppSettings settings = new AppSettings();

    Context context;
    /**
     * Set true by DeviceStateCallback.onDeviceReady and false by onRefreshQueueEmpty.
     */
    boolean deviceReady;
    boolean autoConnecting;
    /**
     * Hook run by DeviceStateCallback on each battery update; it may stay null, and the callback
     * checks for that.
     */
    Runnable runnable;
    /**
     * True while at least one screen is attached: attach sets it, and detach recomputes it from
     * connectionUsers.
     */
    public boolean active;
    public boolean bluetoothOffline;
    private CapabilityCheck deviceChecker;
    private final Object refreshLock = new Object();

    /**
     * create does not call init, so the caller must run init on the new instance before refresh or
     * any command.
     */
    public static synchronized SbxDeviceManager create() {
        instance = new SbxDeviceManager();
        return instance;
    }

    /**
     * Returns null until create has run at least once.
     */
    public static synchronized SbxDeviceManager getInstance() {
        return instance;
    }

    /** Binds the console service link, which refreshes wait for. */
    public static void bind(Context context) {
        ConsoleLink.getInstance().bind(context);
    }

    /**
     * Starts what the manager runs on: the device handler, the Bluetooth manager with its handler
     * thread, the listener for its events and the receiver of the system's Bluetooth broadcasts.
     */
    public synchronized void init(Context context, CapabilityCheck check) {
        // The application context is kept rather than the caller's, so the receiver registered
        // below is not tied to an activity's lifetime.
        appContext = context.getApplicationContext();
        this.context = appContext;
        AppUtils.appContext = appContext;
        deviceChecker = check;
        // The handler is created only on the first init, so later inits keep posting to the same
        // handler.
        if (deviceHandler == null) {
            deviceHandler = new DeviceHandler();
            handler = deviceHandler;
        }
        // Every init builds a new SbxBluetoothManager and replaces the static one that all
        // instances use.
        bluetoothManager = new SbxBluetoothManager(appContext);
        bluetoothManager.init3();
        if (deviceCallback != null) {
            bluetoothManager.removeListener(deviceCallback);
        }
        // The new listener writes through this instance, so broadcasts use this context and
        // battery updates run this instance's runnable.
        deviceCallback = new DeviceStateCallback(this);
        bluetoothManager.addListener(deviceCallback);
        // getApplicationContext returns the same object across calls, so this reference check
        // registers the receiver once per process.
        if (receiverContext != appContext) {
            receiverContext = appContext;
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction("android.bluetooth.device.action.ALIAS_CHANGED");
            filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
            filter.addAction("com.fennolor.apps.action.DISCONNECT_BTDEVICE_IF_UNUSED");
            appContext.registerReceiver(new DeviceReceiver(), filter);
        }
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    public CapabilityCheck getDeviceCatalog() {
        return deviceChecker;
    }

    public CapabilityCheck getDeviceChecker() {
        return deviceChecker;
    }

    public AppSettings getSettings() {
        return settings;
    }

    /** A screen starts using the connection; it is refreshed while any screen uses it. */
    public void attach(String name, boolean autoConnect) {
        synchronized (connectionUsers) {
            connectionUsers.add(name);
        }
        // autoConnecting takes the value from the latest attach call only, not from all attached
        // screens.
        autoConnecting = autoConnect;
        active = true;
    }

    public void detach(String name) {
        synchronized (connectionUsers) {
            connectionUsers.remove(name);
            // Removing a name that was never added, or removing it twice, leaves the set unchanged
            // and only recomputes active.
            active = !connectionUsers.isEmpty();
        }
    }

    /** Refreshes once the console link is bound (or after its wait), delayMillis from now. */
    public void scheduleSpeakerCheck(int delayMillis) {
        if (deviceHandler != null) {
            // Nothing is scheduled if init has not yet created the handler; the delay only
            // postpones starting the thread.
            deviceHandler.postDelayed(() -> new DelayedRefreshThread(this, refreshLock, this).start(), delayMillis);
        }
    }

    /**
     * Connects to the A2DP-connected speaker that the CapabilityCheck accepts while a screen uses
     * the connection; otherwise drops the link and clears the device.
     */
    public synchronized void refresh() {
        synchronized (refreshPendingQueue) {
            refreshPendingQueue.add(this);
        }
        boolean lost = false;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter and a disabled one both count as offline, and then no connected
            // device is looked up.
            bluetoothOffline = adapter == null || !adapter.isEnabled();
            BluetoothDevice device = bluetoothOffline ? null : bluetoothManager.getConnectedA2dpDevice();
            boolean used;
            synchronized (connectionUsers) {
                used = !connectionUsers.isEmpty();
            }
            // All three must hold: a connected A2DP device, at least one attached screen, and the
            // check accepting the device's name and address.
            if (device != null && used && deviceChecker.matchesValue(device.getName(), device.getAddress())) {
                // The type becomes 99 when none is known yet, or when the address differs from the
                // cached one, compared ignoring case. For the same speaker, a type already set is
                // kept.
                if (deviceState.deviceType == 0 || !device.getAddress().equalsIgnoreCase(deviceState.deviceAddress)) {
                    deviceState.deviceType = 99;
                }
                deviceState.bluetoothDevice = device;
                deviceState.deviceName = device.getName();
                deviceState.modelId = device.getName();
                deviceState.deviceAlias = bluetoothManager.getBluetoothFriendlyName(device);
                deviceState.deviceAddress = device.getAddress();
                if (isConnected()) {
                    // the speaker may have changed while the screens were away: read its state again
                    bluetoothManager.requestSpeakerState();
                } else {
                    bluetoothManager.connect(device.getAddress());
                }
            } else if (deviceState.deviceType != 0 || deviceState.deviceAddress != null) {
                SbxLog.logDebug(TAG, "[refresh] no speaker in use, disconnecting.");
                lost = true;
                // Type and address are cleared together, so hasDevice returns false from here on.
                deviceState.deviceType = 0;
                deviceState.deviceAddress = null;
                deviceState.reset();
                bluetoothManager.disconnect(0);
            }
        } finally {
            synchronized (refreshPendingQueue) {
                refreshPendingQueue.remove(this);
            }
        }
        // Posted after finally has removed this manager from refreshPendingQueue, and only when
        // this refresh dropped a recorded device.
        if (lost && deviceHandler != null) {
            deviceHandler.post(new RefreshTask(this));
        }
    }

    /** The speaker is gone and nothing is left to refresh: the screens are told once. */
    void onRefreshQueueEmpty() {
        // deviceReady stays false until the next onDeviceReady. Message 2 needs deviceHandler to
        // exist, since it is used here without a null check.
        deviceReady = false;
        deviceHandler.sendEmptyMessage(2);
    }

    /**
     * Turns the megaphone (hardware button 18) on or off. The state is taken as asked until the
     * speaker's buttons are read again.
     */
    public void setDevicePower(Context context, boolean on) {
        deviceState.sending = on;
        bluetoothManager.postMessageWithArgs(25, 18, on ? 1 : 0);
    }

    /** Master mute. */
    public void setToggleOne(boolean on) {
        bluetoothManager.postMessageWithArgs(27, on ? 1 : 0, 0);
    }

    /** Mic mute. */
    public void setToggleTwo(boolean on) {
        bluetoothManager.postMessageWithArgs(26, on ? 1 : 0, 0);
    }

    /** ROAR. */
    public void setToggleThree(boolean on) {
        bluetoothManager.postMessageWithArgs(28, on ? 1 : 0, 0);
    }

    /** Voice focus. */
    public void setToggleFour(boolean on) {
        bluetoothManager.postMessageWithArgs(29, on ? 1 : 0, 0);
    }

    /** Megaphone-FX preview on or off. */
    public void setEffectEnabled(boolean enabled) {
        bluetoothManager.setSpeakerActive(enabled);
    }

    /** Reads the speaker's state again, starting with its megaphone module version. */
    public void resendState() {
        bluetoothManager.requestSpeakerState();
    }

    /** Makes the megaphone-FX preset at index the shortcut preset. */
    public void selectPosition(int index) {
        bluetoothManager.postMessageWithArgs(48, index, 0);
    }

    /** The megaphone is on, or no speaker is connected whose megaphone could be off. */
    public boolean isSyncAvailable(Context context) {
        // For example, with no link this returns true whatever sending holds; with a link it
        // returns sending.
        return !isConnected() || deviceState.sending;
    }

    /** Sets the megaphone-FX preset; 0 turns the effect off. */
    public void setMode(int mode) {
        bluetoothManager.postMessageWithArgs(46, mode, 0);
    }

    /** Sends the megaphone reverb profile and keeps it as the current settings. */
    public void setAppSettings(boolean enabled, int dry, int wet, int room, int rt60) {
        // settings changes before the post, so getSettings reflects the request even before the
        // speaker applies it.
        settings.enabled = enabled;
        settings.dry = dry;
        settings.wet = wet;
        settings.room = room;
        settings.rt60 = rt60;
        bluetoothManager.postAudioSettings(enabled, dry, wet, room, rt60);
    }

    /** A supported speaker is found. */
    public boolean hasDevice() {
        // Needs both an address and a nonzero type; refresh sets them together and clears them
        // together.
        return deviceState.deviceAddress != null && deviceState.deviceType != 0;
    }

    /** The speaker is identified and its link is up. */
    public boolean isConnected() {
        // The type must be exactly 2, so a speaker that refresh has just given type 99 is not
        // reported connected until its type changes to 2.
        return deviceState.deviceType == 2 && SbxBluetoothManager.protocolHandler != null
                && SbxBluetoothManager.protocolHandler.isConnected();
    }

    /**
     * Copies a console service update into deviceState: type 0 carries the button states, type 1
     * the buttons that are enabled.
     */
    static void sendControlUpdate(SbxDeviceManager manager, int type, Bundle data) {
        // Bundle.getInt returns 0 for a missing key, so an absent button counts as off or
        // disabled.
        boolean masterMute = data.getInt("button_master_mute") == 1;
        boolean micMute = data.getInt("button_mic_mute") == 1;
        boolean roar = data.getInt("button_roar") == 1;
        boolean voiceFocus = data.getInt("button_micbeam") == 1;
        boolean megaphone = data.getInt("button_megaphone") == 1;
        // Any type other than 0, not only 1, updates the enabled flags. Only these five buttons
        // change; the MP3 fields keep their values.
        if (type == 0) {
            deviceState.speakerMuted = masterMute;
            deviceState.micMuted = micMute;
            deviceState.roarOn = roar;
            deviceState.voiceFocusOn = voiceFocus;
            deviceState.sending = megaphone;
        } else {
            deviceState.masterMuteEnabled = masterMute;
            deviceState.micMuteEnabled = micMute;
            deviceState.roarEnabled = roar;
            deviceState.voiceFocusEnabled = voiceFocus;
            deviceState.megaphoneEnabled = megaphone;
        }
    }
}
