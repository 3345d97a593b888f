/*
 * Connects the app to a Bluetooth speaker. Native methods build command packets, and
 * protocolHandler writes them. processIncomingBytes reassembles the received byte stream into
 * packets and passes each one to the native decode or to DeviceConnection. The private callback
 * methods and handleProtocolEvent store decoded values in the shared DeviceState and write learned
 * capabilities to BtProtocolCache, keyed by modelId and firmwareVersion. They then tell registered
 * SbxCallbackAdapter listeners through notifyListeners. Outgoing work is posted as numbered
 * messages to one HandlerThread, and most posts first remove any queued copy. All state is static,
 * so the constructor must supply a Context and init3 must run before anything reads deviceState or
 * handler.
 */
package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fennolor.sdk.protocol.ByteUtils;
import com.fennolor.protocol.DeviceConnection;
import com.fennolor.sdk.protocol.ProtocolEvent;
import com.fennolor.sdk.protocol.ProtocolEventType;
import com.fennolor.sdk.protocol.command.AddonDataType;
import com.fennolor.sdk.protocol.command.DeviceMode;
import com.fennolor.sdk.protocol.command.DeviceModeOperation;
import com.fennolor.sdk.protocol.command.HardwareButton;
import com.fennolor.sdk.protocol.command.MegaphoneOperation;
import com.fennolor.sdk.protocol.command.PlaybackMode;
import com.fennolor.sdk.protocol.command.Preset;
import com.fennolor.sdk.protocol.command.PresetCommand;
import com.fennolor.sdk.protocol.command.PresetType;
import com.fennolor.sdk.protocol.command.RelayMessageOperation;
import com.fennolor.sdk.protocol.command.SdCardMemoryOperation;
import com.fennolor.sdk.protocol.command.SdCardPlaybackOperation;
import com.fennolor.sdk.protocol.command.SpeakerAddon;
import com.fennolor.sdk.protocol.command.SpeakerAddonsOperation;
import com.fennolor.sdk.protocol.command.VoicePreviewOperation;
import com.fennolor.sdk.protocol.command.VoicePreviewState;
import com.fennolor.sdk.protocol.command.VoicePreviewType;
import com.fennolor.sdk.util.FileUtils;
import com.fennolor.sdk.util.RangeMapper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * Every field is static, so all instances of this class share one connection, one listener list
 * and one handler. The instance methods only add locking on the instance.
 */
public class SbxBluetoothManager {

    public static int STATUS_OK = 0;

    public static int STATUS_BUSY = 1;

    public static int STATUS_PENDING = 2;

    public static int STATUS_FAILED = 3;

    /**
     * btAutoConnectCallback compares the device status with this value, and any other status
     * counts as off.
     */
    public static int AUTO_CONNECT_ON = 1;

    public static int AUTO_CONNECT_OFF = 0;

    public static int UNSIGNED_BYTE_MASK = 0xFF;

    public static int CMD_GET_BASE = 64;

    public static int CMD_SET_BASE = 65;

    public static int LEVEL_LOW = 0;

    public static int LEVEL_MID = 1;

    public static int LEVEL_HIGH = 2;

    public static int LEVEL_MAX = 3;

    public static int LEVEL_EXTRA = 4;

    public static int MODE_NONE = 0;

    public static int MODE_FIRST = 1;

    public static int MODE_SECOND = 2;

    public static int MODE_DEFAULT = 1;

    public static int MODE_LAST = 2;

    /**
     * Set by the constructor and used for every cache read and write, preference access and
     * broadcast. init3 only logs while it is null.
     */
    private static Context appContext = null;

    /**
     * Guards the one-time setup in init3, so later calls only refresh profileManager and
     * deviceState.
     */
    private static boolean initialized = false;
    /**
     * Raised around calls that feed values read from BtProtocolCache into the callbacks. The
     * callbacks then keep those values in memory without writing them back to the cache. It must
     * be lowered right after each such call, or real device replies would stop reaching the cache.
     */
    private static boolean suppressCallbackWrites = false;
    /**
     * When true, initProtocol only schedules a light refresh and skips the full query sequence.
     * connectDevice sets it from its pending argument.
     */
    static boolean pendingConnect = false;
    /**
     * Read by addListener to choose which progress values a newly added listener receives.
     */
    public static boolean listenersReady = false;

    private static BluetoothAdapter bluetoothAdapter = null;
    static BluetoothA2dp a2dpProfile = null;
    static BluetoothHeadset headsetProfile = null;

    private static String deviceName = null;
    private static String deviceAddress = null;
    /**
     * Receives the command bytes built by the native methods. It is given the handler when the
     * handler thread starts.
     */
    static BtConnection protocolHandler = null;
    /**
     * Takes the packets the native decoder does not accept. Its maximum payload size is kept in
     * step with maxPayloadSize by maxPlsCallback.
     */
    static DeviceConnection transport = null;
    /**
     * Guarded by its own monitor. notifyListeners, addListener, removeListener and hasListeners
     * all lock it.
     */
    private static ArrayList<SbxCallbackAdapter> listeners = new ArrayList<SbxCallbackAdapter>();
    static SbxDeviceManager profileManager = null;
    /**
     * Set on each init3 call. Nearly every callback and checkConnectionValid read it, so init3
     * must have run first.
     */
    static DeviceState deviceState = null;

    private static Observer transportObserver = new SbxBluetoothObserver();
    private static BluetoothProfile.ServiceListener profileListener = new BluetoothProfileListener();
    private static HandlerThread handlerThread = null;
    /**
     * Handler on handlerThread, created once by startHandlerThread. Most posting methods check it
     * for null and do nothing before it exists.
     */
    public static Handler handler = null;
    static DeviceState pendingState = null;
    /**
     * Compared with case ignored in connectDevice and canReconnect, to tell a reconnect to the
     * same speaker from a new one.
     */
    static String lastConnectedName = null;
    /**
     * modelId and firmwareVersion together key every BtProtocolCache entry. firmwareVersion is set
     * from firmware index 0 in fwInfoCallback.
     */
    static String modelId = null;
    static String firmwareVersion = null;
    /**
     * -1 means no id has been received. setDeviceId stores 0 only while this is -1, and
     * connectDevice resets it to -1 when the speaker name changes.
     */
    static int deviceId = -1;
    /**
     * Set once initProtocol has queued its full query sequence, so later initProtocol calls skip
     * that sequence.
     */
    static boolean protocolInitialized = false;
    /** Set once the device has answered the general info request. */
    static boolean deviceInfoReady = false;
    /**
     * Written by requestControlCallback and returned by acquireControl.
     */
    static boolean controlGranted = false;
    /**
     * Starts at 16. postMessage, postMessageWithArgs and requestDeviceMode query the payload size
     * again while it stays at 16 or below.
     */
    static int maxPayloadSize = 16;
    /**
     * The speaker level index that volume readings refer to, and whether that level is given in dB
     * or in discrete steps. audioLvlCallback and audioLvlRangeCallback ignore any other index.
     */
    static int speakerLevelIndex = 0;
    static boolean levelIsDb = false;
    /**
     * Discrete range used by audioLvlCallback when levelIsDb is false. audioLvlRangeCallback
     * replaces it.
     */
    static int minDiscreteLevel = 0;
    static int maxDiscreteLevel = 100;
    static int stepDiscreteLevel = 1;
    /**
     * dB range filled by audioLvlRangeCallback when levelIsDb is true.
     */
    static float minDb = 0.0f;
    static float maxDb = 0.0f;
    static float stepDb = 0.0f;
    /**
     * Number of firmware entries reported by deviceInfoCallback. requestFirmwareInfo walks the
     * indexes 0 to firmwareCount - 1.
     */
    public static int firmwareCount = 0;
    /**
     * Sized to firmwareCount by deviceInfoCallback. fwInfoCallback fills one formatted string per
     * index and ignores indexes past the end.
     */
    public static String firmwareVersions[] = null;
    public static String firmwareVersionString = null;
    public static int lastStatus = 0;
    public static boolean firmwareUpdating = false;
    public static boolean voiceFocusState = false;
    public static boolean addonInstalling = false;
    public static boolean pendingConfirm = false;
    public static boolean pendingWrite = false;
    public static boolean deviceModeSet = false;
    public static boolean sdPlaybackFolderSet = false;
    public static boolean sdPlaybackFileSet = false;
    public static boolean sdRecordFolderSet = false;
    public static boolean sdRecordFileSet = false;
    public static boolean playbackModeSet = false;
    /**
     * True while notifyListeners is looping over the listeners.
     */
    public static boolean dispatching = false;
    public static boolean reverbSet = false;
    /**
     * Countdown in milliseconds shared by waitForReply and waitForAck. handleProtocolEvent sets it
     * to 8000 on EXTEND_TIMEOUT, which lengthens a wait that is already running.
     */
    static int replyTimeout = 0;
    /**
     * Set by waitForReply and cleared by the receive path when a reply arrives. The waiting loop
     * polls it.
     */
    static boolean waitingReply = false;

    /**
     * Plays the same role for waitForAck that waitingReply plays for waitForReply.
     */
    private static boolean waitingAck = false;
    /**
     * Holds the unfinished tail of the last received chunk. processIncomingBytes puts it in front
     * of the next chunk.
     */
    private static byte[] partialPacket = null;
    private static int partialLength = 0;

    static {
        // Loads the JNI library by name first, then falls back to an absolute system path. If both
        // fail, only a log line is written, and the first call to any native method later throws
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("sbxapplogic_bluetoothmanager_jni");
        } catch (UnsatisfiedLinkError ulex) {
            try {
                System.load("/system/lib/libsbxapplogic_bluetoothmanager_jni.so");
            } catch (UnsatisfiedLinkError ulex1) {
                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                        "[JNI] Could not load libsbxapplogic_bluetoothmanager_jni.so library.");
            }
        }
    }

    /**
     * Stores the context in a static field shared by all instances. A null context throws
     * IllegalArgumentException, so appContext is never set to null here.
     */
    public SbxBluetoothManager(Context context) {
        super();
        if (context == null) {
            throw new IllegalArgumentException(
                    "[SbxBluetoothManager] Instantiating with null context");
        }

        appContext = context;
        SbxLog.logVerbose("SbxAppLogic.SbxBluetoothManager",
                "[SbxDeviceManager] Instantiated.");
    }

    /**
     * Takes the class lock and then the list's own lock. notifyListeners and the listener methods
     * use the same list lock.
     */
    static synchronized boolean hasListeners() {
        synchronized (listeners) {
            return !listeners.isEmpty();
        }
    }

    /**
     * Sends a control request, then blocks the calling thread for up to 3000 ms while it waits for
     * a reply. The result is controlGranted, which requestControlCallback sets. If no reply
     * arrives and control is not already granted, the connection is torn down through
     * disconnectOnError. Any Throwable is printed, and the current controlGranted is still
     * returned.
     */
    static boolean acquireControl() {
        try {
            // The packet is built by native code. A null or empty result sends nothing and skips
            // the wait.
            byte[] data = requestControl();
            if (data != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : data) {
                    sb.append(String.format("%02X ", b));
                }
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "request ctrl - " + sb);
            }

            if (data != null && data.length > 0) {
                protocolHandler.write(data);
                // A timeout alone does not disconnect when controlGranted is already true.
                if (!waitForReply(3000) && !controlGranted) {
                    SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                            "[sendRequestCtrl] control lost.");
                    disconnectOnError();
                }
            }

        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return controlGranted;
    }

    /**
     * Release counterpart of acquireControl. It writes the native packet and waits up to 3000 ms,
     * but ignores whether a reply arrived.
     */
    static void releaseSpeakerControl() {
        try {
            byte[] data = releaseControl();
            if (data != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : data) {
                    sb.append(String.format("%02X ", b));
                }
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "release ctrl - " + sb);
            }

            if (data != null && data.length > 0) {
                protocolHandler.write(data);
                waitForReply(3000);
            }

        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Clears pending handler messages and puts message 2 at the front of the queue so it runs
     * next. It then sends listeners onError with code 0. setDeviceId calls it for an unsupported
     * id, requestControlCallback when control is refused, and acquireControl when no reply comes
     * and control is not granted.
     */
    private static void disconnectOnError() {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "[disconnectOnError] speaker in use.");

        if (handler != null) {
            // Removes message values 0 to 84, so none of those queued requests runs before message
            // 2.
            for (int i = 0; i < 85; i++) {
                handler.removeMessages(i);
            }
            handler.removeMessages(6);
            handler.removeMessages(2);
            handler.sendMessageAtFrontOfQueue(handler
                    .obtainMessage(2));
        }

        notifyListeners(SbxDeviceEvent.onError, new ArgList()
                .addValue(Integer.valueOf(0)));

        notifyControlState(SbxEffectEvent.onError, new ArgList()
                .addValue(Integer.valueOf(0))
                .addValue(null));
    }

    /**
     * Runs the startup query sequence for a connected speaker of type 2. With no listeners, or
     * with a pending connect, it only schedules a light refresh. Otherwise, on the first call, it
     * posts each request once. For values already in BtProtocolCache (payload size, button
     * support, firmware info, speaker level), it calls the matching callback directly with
     * suppressCallbackWrites raised instead of asking the device.
     */
    private static void initProtocol() {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "[initProtocol]");

        if (SbxBluetoothManager.checkConnectionValid()) {
            if (!hasListeners() || pendingConnect) {
                scheduleRefresh(false);
            } else {
                // protocolInitialized stays true after this block, so later calls go straight to
                // message 84.
                if (!protocolInitialized) {
                    queryMaxPayload();

                    // Each request uses remove-then-send, so the queue never holds two copies of
                    // the same message.
                    if (handler != null) {
                        handler.removeMessages(23);
                        handler.sendEmptyMessage(23);
                    }

                    if (handler != null) {
                        handler.removeMessages(42);
                        handler.sendEmptyMessage(42);
                    }

                    if (handler != null) {
                        handler.removeMessages(45);
                        handler.sendEmptyMessage(45);
                    }

                    if (handler != null) {
                        handler.removeMessages(49);
                        handler.sendEmptyMessage(49);
                    }

                    if (handler != null) {
                        handler.removeMessages(51);
                        handler.sendEmptyMessage(51);
                    }

                    if (handler != null) {
                        handler.removeMessages(47);
                        handler.sendEmptyMessage(47);
                    }

                    if (handler != null) {
                        handler.removeMessages(82);
                        handler.sendEmptyMessage(82);
                    }

                    requestSpeakerUpdate();

                    scheduleRefresh(true);

                    // A cached mask of 0 or more is used as it is. A negative result means nothing
                    // is cached, so message 21 asks the device instead.
                    int hwButtonSupport = BtProtocolCache.getHwButtonSupport(
                            appContext, modelId, firmwareVersion);
                    // Bit numbers start at 1: isModeBitSet(mask, 5) tests the value 16.
                    if (hwButtonSupport >= 0) {
                        suppressCallbackWrites = true;
                        hwBtnSupportCallback(
                                hwButtonSupport,
                                isModeBitSet(hwButtonSupport, 1),
                                isModeBitSet(hwButtonSupport, 4),
                                isModeBitSet(hwButtonSupport, 19),
                                isModeBitSet(hwButtonSupport, 20),
                                isModeBitSet(hwButtonSupport, 18),
                                isModeBitSet(hwButtonSupport, 5),
                                isModeBitSet(hwButtonSupport, 8));
                        suppressCallbackWrites = false;
                    } else {
                        if (handler != null) {
                            handler.removeMessages(21);
                            handler.sendEmptyMessage(21);
                        }
                    }

                    if (handler != null) {
                        handler.removeMessages(24);
                        handler.sendEmptyMessage(24);
                    }

                    if (handler != null) {
                        handler.removeMessages(53);
                        handler.sendEmptyMessage(53);
                    }

                    // Get all the firmware info stored in cache.
                    requestFirmwareInfo(true);

                    // The level index and the dB flag must both be cached (each 0 or more).
                    // Otherwise message 68 asks the device.
                    int speakerLevelIndex = BtProtocolCache
                            .getSpeakerLevelIndex(appContext, modelId,
                                    firmwareVersion);
                    int levelIsDb = BtProtocolCache.getSpeakerLevelInDb(
                            appContext, modelId, firmwareVersion);
                    if (speakerLevelIndex >= 0 && levelIsDb >= 0) {
                        suppressCallbackWrites = true;
                        audioCtrlCallback(speakerLevelIndex, levelIsDb != 0);
                        suppressCallbackWrites = false;
                    } else {
                        if (handler != null) {
                            handler.removeMessages(68);
                            handler.sendEmptyMessage(68);
                        }
                    }

                    protocolInitialized = true;
                }
                // Posted on every call once listeners exist, unlike the one-time block above.
                if (handler != null) {
                    handler.removeMessages(84);
                    handler.sendEmptyMessage(84);
                }
            }

            // checkConnectionValid sets autoReconnect back to true whenever deviceType is not 2,
            // so message 16 is posted once after each such reset.
            if (deviceState.autoReconnect) {
                deviceState.autoReconnect = false;
                if (handler != null) {
                    handler.removeMessages(16);
                    handler.sendEmptyMessage(16);
                }
            }

            // If message 2 is queued while message 1 is not, message 2 is posted again without
            // delay at the tail. It then runs after the requests queued above.
            if (handler.hasMessages(2)
                    && !handler.hasMessages(1)) {
                handler.removeMessages(2);
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Delivers one event to every listener under the list's lock, with dispatching raised. The
     * ArgList must hold values in the order and types each case casts to (Integer, Long, Boolean,
     * byte[] or an enum). A wrong type throws ClassCastException, which is caught for that
     * listener so the rest still run. An event with no case here is dropped, and a null args is
     * only touched by cases that read it.
     */
    public static synchronized void notifyListeners(SbxDeviceEvent event,
            ArgList args) {
        try {

            if (listeners != null) {
                SbxCallbackAdapter l = null;
                synchronized (listeners) {
                    dispatching = true;
                    // Walking from last to first means that when a listener removes itself during
                    // its callback on this thread, no unvisited entry shifts into an index already
                    // passed.
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        try {
                            l = listeners.get(i);
                            if (l != null) {
                                switch (event) {
                                case onDeviceChanged:
                                    l.onDeviceChanged();
                                    break;

                                case onDeviceReady:
                                    l.onDeviceReady();
                                    break;

                                case onUpdateSelection:
                                    l.onUpdateSelection();
                                    break;

                                case onUpdateProfiles:
                                    l.onUpdateProfiles();
                                    break;

                                case onUpdateHwButton:
                                    l.onUpdateHwButton((Integer) args.getValue(0));
                                    break;

                                case onUpdateHwButtonEnable:
                                    l.onUpdateHwButtonEnable((Integer) args.getValue(0));
                                    break;

                                case onUpdateSettings:
                                    l.onUpdateSettings();
                                    break;

                                case onUpdateFirmwareInfo:
                                    l.onUpdateFirmwareInfo();
                                    break;

                                case onUpdateDeviceMode:
                                    l.onUpdateDeviceMode((DeviceMode) args.getValue(0),
                                            (Integer) args.getValue(1));
                                    break;

                                case onUpdateSDCardPlaybackFolderName:
                                    l.onUpdateSDCardPlaybackFolderName((String) args.getValue(0));
                                    break;

                                case onUpdateSDCardPlaybackFileInfo:
                                    l.onUpdateSDCardPlaybackFileInfo((String) args.getValue(0));
                                    break;

                                case onUpdateSDCardRecordPlaybackFolderName:
                                    l.onUpdateSDCardRecordPlaybackFolderName((String) args.getValue(0));
                                    break;

                                case onUpdateSDCardRecordPlaybackFileInfo:
                                    l.onUpdateSDCardRecordPlaybackFileInfo((String) args.getValue(0));
                                    break;

                                case onUpdateSDCardPlaybackElapseTime:
                                    l.onUpdateSDCardPlaybackElapseTime((Long) args.getValue(0));
                                    break;

                                case onUpdateSDCardRecordElapseTime:
                                    l.onUpdateSDCardRecordElapseTime((Long) args.getValue(0));
                                    break;

                                case onUpdateSDCardRecordRemainingTime:
                                    l.onUpdateSDCardRecordRemainingTime((Long) args.getValue(0));
                                    break;

                                case onUpdateSDCardPlaybackMode:
                                    l.onUpdateSDCardPlaybackMode((PlaybackMode) args.getValue(0));
                                    break;

                                case onUpdateSDCardMemoryInfo:
                                    l.onUpdateSDCardMemoryInfo((Long) args.getValue(0),
                                            (Long) args.getValue(1));
                                    break;

                                case onUpdateProgress:
                                    l.onUpdateProgress((Boolean) args.getValue(0),
                                            (Boolean) args.getValue(1),
                                            (Integer) args.getValue(2));
                                    break;

                                case onUpdateBatteryLevel:
                                    l.onUpdateBatteryLevel((Integer) args.getValue(0));
                                    break;

                                case onUpdateBatteryStatus:
                                    l.onUpdateBatteryStatus((Boolean) args.getValue(0),
                                            (Boolean) args.getValue(1));
                                    break;

                                case onUpdateVolume:
                                    l.onUpdateVolume((Integer) args.getValue(0),
                                            (Integer) args.getValue(1));
                                    break;

                                case onUpdateAddons:
                                    l.onUpdateAddons((Integer) args.getValue(0),
                                            (Integer) args.getValue(1),
                                            (Integer) args.getValue(2),
                                            args.getValue(3));
                                    break;

                                case onUpdateAddonsPostData:
                                    l.onUpdateAddonsPostData((Integer) args.getValue(0),
                                            (Integer) args.getValue(1),
                                            (Integer) args.getValue(2),
                                            (Integer) args.getValue(3),
                                            (byte[]) args.getValue(4));
                                    break;

                                case onError:
                                    l.onError((Integer) args.getValue(0));
                                    break;

                                default:
                                    break;
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    dispatching = false;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static synchronized void notifyControlState(SbxEffectEvent event,
            ArgList args) {
        return;
    }

    /**
     * Splits a received chunk into packets and dispatches each one. A packet starts with 0x5A, its
     * third byte is the payload length, and its total size is 3 + length. A complete packet goes
     * first to the native decode; if decode returns false, it goes to transport.processPacket.
     * Some short packet shapes clear waitingAck and waitingReply, which releases a blocked wait.
     * An incomplete packet at the end is saved and joined to the next chunk.
     */
    public static void processIncomingBytes(byte[] data, int numOfBytes) {
        int index = 0;
        // Puts the saved tail in front of the new data. For example, a 2-byte tail and a 5-byte
        // chunk become one 7-byte buffer, parsed from index 0.
        if (partialPacket != null && partialLength > 0 && data != null
                && numOfBytes > 0) {
            byte[] tmp = new byte[partialLength + numOfBytes];
            System.arraycopy(partialPacket, 0, tmp, 0, partialLength);
            System.arraycopy(data, 0, tmp, partialLength, numOfBytes);
            data = tmp;
            numOfBytes = data.length;
            partialPacket = null;
            partialLength = 0;
        }
        // Parsing stops at the first position that does not hold 0x5A. Bytes from there on are
        // neither dispatched nor saved.
        while (index < numOfBytes
                && ByteUtils.toUnsigned(data[index]) == 0x5A) {
            // Example: the chunk 5A 01 02 AA BB 5A 01 has 7 bytes. The first packet has length 2
            // and spans 5 bytes, so index moves to 5. There index + 2 = 7 is not below 7, so the
            // last 2 bytes are saved as partialPacket.
            int length = index + 2 < numOfBytes ? ByteUtils.toUnsigned(data[index + 2]) : 0;
            if (index + 2 < numOfBytes && (index + 3) + length <= numOfBytes) {
                byte[] buffer = new byte[3 + length];
                System.arraycopy(data, index, buffer, 0, buffer.length);
                try {
                    if (decode(buffer, buffer.length)) {
                        // After the native decoder handles this particular 6-byte reply, the
                        // receiving thread sleeps 100 ms before it parses the next packet.
                        if ((buffer.length == 0x06)
                                && (buffer[0] == (byte) 0x5A)
                                && (buffer[1] == (byte) 0x02)
                                && (buffer[2] == (byte) 0x03)
                                && (buffer[3] == (byte) 0x98)
                                && (buffer[4] == (byte) 0x01)) {
                            // short pause after this reply
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                            }
                        }

                        // A decoded packet whose second byte is 0x02 clears both wait flags. Every
                        // other decoded packet clears waitingReply only.
                        if (buffer.length >= 2 && buffer[0] == (byte) 0x5A
                                && buffer[1] == 0x02) {
                            waitingAck = false;
                            waitingReply = false;
                        }

                        waitingReply = false;
                    } else {
                        // Packets the native decoder does not accept are handed to
                        // DeviceConnection. Two 6-byte shapes checked below are again followed by
                        // a 100 ms sleep.
                        transport.processPacket(buffer, buffer.length);
                        if ((buffer.length == 0x06)
                                && (buffer[0] == (byte) 0x5A)
                                && (buffer[1] == (byte) 0x02)
                                && (buffer[2] == (byte) 0x03)
                                && (buffer[3] == (byte) 0x9A)
                                && (buffer[4] == (byte) 0x03)) {
                            // short pause after this reply
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                            }
                        }

                        if ((buffer.length == 0x06)
                                && (buffer[0] == (byte) 0x5A)
                                && (buffer[1] == (byte) 0x02)
                                && (buffer[2] == (byte) 0x03)
                                && (buffer[3] == (byte) 0x9A)
                                && (buffer[4] == (byte) 0x07)) {
                            // short pause after this reply
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                            }
                        }

                        // A packet of 3 or 4 bytes whose second byte is 0x9A clears both wait
                        // flags.
                        if ((buffer.length == 0x03) && (buffer[0] == (byte) 0x5A)
                                && (buffer[1] == (byte) 0x9A)) {
                            waitingAck = false;
                            waitingReply = false;
                        }

                        if ((buffer.length == 0x04) && (buffer[0] == (byte) 0x5A)
                                && (buffer[1] == (byte) 0x9A)) {
                            waitingAck = false;
                            waitingReply = false;
                        }
                    }
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }

                // Moves on to the next packet. An error during dispatch is printed and does not
                // stop parsing.
                index += 3 + length;
            } else {
                // incomplete packet
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                        "[recv] incoming packet not complete.");
                // Keeps everything from the current 0x5A onward and waits for more bytes.
                partialLength = numOfBytes - (index);
                partialPacket = new byte[partialLength];
                System.arraycopy(data, index, partialPacket, 0, partialLength);
                break;
            }
        }
    }

    /**
     * Delegates to the device catalog held by profileManager, so init3 must have run first.
     */
    public static boolean matchesModel(String alias, String name) {
        return profileManager.getDeviceCatalog().matchesValue(alias, name);
    }

    /**
     * Stores the megaphone effect index in deviceState.equalizerPreset, the field the
     * VOICEFX_FOR_MEGAPHONE branch of audioPresetCallback also writes. It then sends listeners
     * onUpdateSelection.
     */
    private static void activeProfileMegaCallback(int activeMegaProfile,
            boolean recordingActivated) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "activeProfileMegaCallback index - " + activeMegaProfile
                        + ", isModified - " + recordingActivated);

        if (SbxBluetoothManager.checkConnectionValid()) {
            deviceState.equalizerPreset = activeMegaProfile;

            notifyListeners(SbxDeviceEvent.onUpdateSelection, null);

            Bundle b = new Bundle();
            b.putInt("megaphonefx_index", deviceState.equalizerPreset);
            notifyControlState(SbxEffectEvent.onUpdateEffectData, new ArgList()
                    .addValue(Integer.valueOf(3))
                    .addValue(b));
        }
    }

    /**
     * Stores the recording effect index in deviceState.maxVolume, the field audioPresetCallback
     * also writes for VOICEFX_FOR_RECORDING.
     */
    private static void activeProfileRecCallback(int activeRecProfile,
            boolean recordingActivated) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "activeProfileRecCallback index - " + activeRecProfile
                        + ", isModified - " + recordingActivated);

        if (SbxBluetoothManager.checkConnectionValid()) {
            deviceState.maxVolume = activeRecProfile;

            notifyListeners(SbxDeviceEvent.onUpdateSelection, null);

            Bundle b = new Bundle();
            b.putInt("voicefx_index", deviceState.maxVolume);
            notifyControlState(SbxEffectEvent.onUpdateEffectData, new ArgList()
                    .addValue(Integer.valueOf(2))
                    .addValue(b));
        }
    }

    /**
     * Records which speaker level index is reported and whether it is in dB, then loads the range
     * for that mode. If max, min and step are all cached at 0 or more, the range is applied at
     * once through audioLvlRangeCallback with writes suppressed. Otherwise message 69 asks the
     * device, carrying the index in arg1. Message 70 with the same index then requests the current
     * level.
     */
    private static void audioCtrlCallback(int index, boolean isdB) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "audioCtrlCallback, speaker level index - " + index
                        + ", is db - " + isdB);

        if (SbxBluetoothManager.checkConnectionValid()) {
            SbxBluetoothManager.speakerLevelIndex = index;
            SbxBluetoothManager.levelIsDb = isdB;

            // Skipped when the values came from the cache, so they are not written back.
            if (!suppressCallbackWrites) {
                BtProtocolCache.setSpeakerLevelIndex(appContext, modelId,
                        firmwareVersion, speakerLevelIndex);
                BtProtocolCache.setSpeakerLevelInDb(appContext, modelId,
                        firmwareVersion, levelIsDb ? 1 : 0);
            }

            if (levelIsDb) {
                float max = BtProtocolCache.getSpeakerLevelDbMax(appContext,
                        modelId, firmwareVersion);
                float min = BtProtocolCache.getSpeakerLevelDbMin(appContext,
                        modelId, firmwareVersion);
                float step = BtProtocolCache.getSpeakerLevelDbStep(appContext,
                        modelId, firmwareVersion);

                // Only the three dB values are passed. The discrete arguments are 0, and
                // audioLvlRangeCallback ignores them because levelIsDb is true.
                if (max >= 0.0f && min >= 0.0f && step >= 0.0f) {
                    suppressCallbackWrites = true;
                    audioLvlRangeCallback(speakerLevelIndex, max, min, step, 0,
                            0, 0);
                    suppressCallbackWrites = false;
                } else {
                    if (handler != null) {
                        handler.removeMessages(69);
                        handler.sendMessage(handler.obtainMessage(
                                69,
                                speakerLevelIndex, 0));
                    }
                }
            } else {
                int max = BtProtocolCache.getSpeakerLevelDiscreteMax(
                        appContext, modelId, firmwareVersion);
                int min = BtProtocolCache.getSpeakerLevelDiscreteMin(
                        appContext, modelId, firmwareVersion);
                int step = BtProtocolCache.getSpeakerLevelDiscreteStep(
                        appContext, modelId, firmwareVersion);

                // Mirrors the dB branch, with the dB arguments set to 0.0.
                if (max >= 0 && min >= 0 && step >= 0) {
                    suppressCallbackWrites = true;
                    audioLvlRangeCallback(speakerLevelIndex, 0.0f, 0.0f, 0.0f,
                            max, min, step);
                    suppressCallbackWrites = false;
                } else {
                    if (handler != null) {
                        handler.removeMessages(69);
                        handler.sendMessage(handler.obtainMessage(
                                69,
                                speakerLevelIndex, 0));
                    }
                }
            }

            if (handler != null) {
                handler.removeMessages(70);
                handler.sendMessage(handler.obtainMessage(
                        70, speakerLevelIndex, 0));
            }
        }
    }

    /**
     * Turns a level reading for the tracked index into a volume from 0 to 100, stores it in
     * deviceState.volumeLevel, and sends listeners onUpdateVolume with (0, volume). In discrete
     * mode the reading is mapped from minDiscreteLevel to maxDiscreteLevel.
     */
    private static void audioLvlCallback(int index, float db, int discrete) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "audioLvlCallback, "
                + " index - " + index + ", db - " + db + ", discrete - "
                + discrete);

        if (SbxBluetoothManager.checkConnectionValid()) {
            Bundle b = new Bundle();

            // A reading for any other index is ignored. In dB mode, a reading of -12.34 dB becomes
            // -1234 before mapping, and the range ends are scaled by 100 in the same way.
            if (speakerLevelIndex == index) {
                int volume = 0;

                if (!levelIsDb) {
                    volume = RangeMapper.map(discrete, minDiscreteLevel,
                            maxDiscreteLevel, 0, 100, 1);
                } else {
                    // Maps the reading in dB onto 0 to 100 over the device's dB range, in
                    // hundredths of a dB so that the fraction is kept.
                    volume = RangeMapper.map(Math.round(db * 100), Math.round(minDb * 100),
                            Math.round(maxDb * 100), 0, 100, 1);
                }
                deviceState.volumeLevel = volume;

                notifyListeners(SbxDeviceEvent.onUpdateVolume,
                        new ArgList().addValue(Integer.valueOf(0)).addValue(
                                Integer.valueOf(volume)));

                b.putInt("volume_level", volume);
                // The mute value is added only when the button support mask includes master mute.
                if (hasButtonSupport(HardwareButton.MASTER_MUTE.getMask())) {
                    b.putInt("volume_mute", deviceState.speakerMuted ? 1 : 0);
                }
                notifyControlState(SbxEffectEvent.onUpdateControlState,
                        new ArgList()
                                .addValue(
                                        Integer.valueOf(2))
                                .addValue(b));
            }
        }
    }

    /**
     * Stores the range only for the tracked index: the dB values when levelIsDb is true, otherwise
     * the discrete ones, with numDiscreteSteps used as the discrete maximum. Unless writes are
     * suppressed, all six values go to the cache whatever the mode, so the set this mode does not
     * use is stored too.
     */
    private static void audioLvlRangeCallback(int index, float max, float min,
            float step, int numDiscreteSteps, int min2, int step2) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "audioLvlRangeCallback, " + " index - " + index + ", max db - "
                        + max + ", min db - " + min + ", step db - " + step
                        + ", max discrete - " + numDiscreteSteps
                        + ", min discrete - " + min2 + ", step discrete - "
                        + step2);

        if (SbxBluetoothManager.checkConnectionValid()) {
            if (speakerLevelIndex == index) {
                if (levelIsDb) {
                    minDb = min;
                    maxDb = max;
                    stepDb = step;
                } else {
                    minDiscreteLevel = min2;
                    maxDiscreteLevel = numDiscreteSteps;
                    stepDiscreteLevel = step2;
                }

                if (!suppressCallbackWrites) {
                    BtProtocolCache.setSpeakerLevelDbMin(appContext, modelId,
                            firmwareVersion, min);
                    BtProtocolCache.setSpeakerLevelDbMax(appContext, modelId,
                            firmwareVersion, max);
                    BtProtocolCache.setSpeakerLevelDbStep(appContext, modelId,
                            firmwareVersion, step);

                    BtProtocolCache.setSpeakerLevelDiscreteMin(appContext,
                            modelId, firmwareVersion, min2);
                    BtProtocolCache.setSpeakerLevelDiscreteMax(appContext,
                            modelId, firmwareVersion, numDiscreteSteps);
                    BtProtocolCache.setSpeakerLevelDiscreteStep(appContext,
                            modelId, firmwareVersion, step2);
                }
            }
        }
    }

    /**
     * An id of 0 is stored only when no id is known yet (deviceId is -1). A later 0 keeps the
     * known id and is just logged. Any stored id that the catalog does not support triggers
     * disconnectOnError, including that first 0 if the catalog rejects it.
     */
    public static synchronized void setDeviceId(int id) {
        if (id != 0 || deviceId == -1) {
            deviceId = id;

            if (!isSbxDevice(id)) {
                disconnectOnError();
            }
        } else {
            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "[setDeviceId] " + id
                    + ", this is an unknown speaker.");
        }
    }

    /**
     * Handles events from the protocol layer. An input-stream event clears waitingReply and is
     * routed by its first value: 2 is an acknowledgement, and the listed ids go to their
     * callbacks. EXTEND_TIMEOUT resets replyTimeout to 8000 ms, which stretches a wait that is
     * already counting down.
     */
    static void handleProtocolEvent(ProtocolEvent event) {
        try {
            if (event.getType() == ProtocolEventType.PROTOCOL_INPUTSTREAM) {
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                        "Pass 2 Decode Done!! - Set Reply False");
                waitingReply = false;
                switch ((Integer) event.getValue(0)) {
                case 2: {
                    // An acknowledgement also releases waitForAck. Values 1 and 2 are the command
                    // id and the result. For id 154, the fifth value is the operation code.
                    waitingAck = false;
                    int id = (Integer) event.getValue(1);
                    int result = (Integer) event.getValue(2);

                    // A failed result only logs, and for an install in progress it clears
                    // addonInstalling. A result of 0x80 or more also counts as a failure while an
                    // install is running.
                    if (id == 154) {
                        // SpeakerManagementCtrl error ack
                        int op = (Integer) event.getValue(4);
                        if (op == SpeakerAddonsOperation.POST_SPEAKER_ADDONS_DATA.getCode()
                                && result == 1) {
                            SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                                    "[handleProtocolEvent] post addons data - ACK FAIL.");
                        } else if (op == SpeakerAddonsOperation.INSTALL_SPEAKER_ADDONS.getCode()
                                && result == 1) {
                            if (addonInstalling) {
                                addonInstalling = false;
                                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                                        "[handleProtocolEvent] install addons - ACK FAIL.");
                            }
                        } else if (result >= 0x80 && addonInstalling) {
                            addonInstalling = false;
                            SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                                    "[handleProtocolEvent] install addons - ACK FAIL.");
                        }
                    } else if (id == 160) {
                        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                                "############################## Tiger Firmware FAIL "
                                        + result);
                    }
                    break;
                }

                case 154: {
                    speakerAddonsCtrlCallback(event);
                    break;
                }

                case 156:
                    deviceModeCtrlCallback2(event);
                    break;

                case 157: {
                    sdcardPlaybackRecordInfoCallback2(event);
                    break;
                }

                case 158: {
                    sdcardMemoryInfoCallback(event);
                    break;
                }

                case 159: {
                    // Id 159 carries either preset operations or voice preview operations, told
                    // apart by the type of the second value. Any other type is dropped.
                    if (event.getValue(1) instanceof PresetCommand) {
                        audioPresetCallback(event);
                    } else if (event.getValue(1) instanceof VoicePreviewOperation) {
                        voicePreviewCallback(event);
                    }
                    break;
                }

                case 160:
                    megaphoneCtrlCallback(event);
                    break;

                case 161:
                    relayMsgCtrlCallback(event);
                    break;

                default:
                    break;
                }
            }

            else if (event.getType() == ProtocolEventType.EXTEND_TIMEOUT) {
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "EXTEND_TIMEOUT!!");
                replyTimeout = 8000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears any queued refresh messages 17 to 20, then posts 18, plus 20 when heavy is true, so
     * 17 and 19 are dropped here. Like initProtocol, it posts a queued message 2 again behind them
     * when no message 1 is waiting.
     */
    public static synchronized void scheduleRefresh(boolean heavy) {
        if (handler != null) {
            handler.removeMessages(17);
            handler.removeMessages(18);
            handler.removeMessages(19);
            handler.removeMessages(20);

            handler.sendEmptyMessage(18);

            if (heavy) {
                handler.sendEmptyMessage(20);
            }

            if (handler.hasMessages(2)
                    && !handler.hasMessages(1)) {
                handler.removeMessages(2);
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Stores the level and sends onUpdateBatteryLevel, but only while checkConnectionValid passes.
     */
    private static void batteryLevelCallback(int level) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "batteryLevelCallback, level - " + level);

        if (SbxBluetoothManager.checkConnectionValid()) {
            deviceState.batteryLevel = level;

            notifyListeners(SbxDeviceEvent.onUpdateBatteryLevel,
                    new ArgList().addValue(Integer.valueOf(level)));

            Bundle b = new Bundle();
            b.putInt("battery_level", deviceState.batteryLevel);
            notifyControlState(SbxEffectEvent.onUpdateControlState,
                    new ArgList().addValue(
                            Integer.valueOf(14))
                            .addValue(b));
        }
    }

    private static void batteryLevelSupportCallback(int max, int min, int step) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "batteryLevelSupportCallback, "
                + "max - " + max + ", min - " + min + ", step - " + step);
    }

    /**
     * Listeners get (charging, lowBattery) in that order, the reverse of this method's parameter
     * order.
     */
    private static void batteryStatusCallback(boolean lowBattery,
            boolean charging) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "batteryStatusCallback, "
                + "low battery - " + lowBattery + ", charging - " + charging);

        if (SbxBluetoothManager.checkConnectionValid()) {
            deviceState.batteryCharging = charging;
            deviceState.batteryLow = lowBattery;

            notifyListeners(SbxDeviceEvent.onUpdateBatteryStatus,
                    new ArgList().addValue(Boolean.valueOf(charging))
                            .addValue(Boolean.valueOf(lowBattery)));

            Bundle b = new Bundle();
            b.putInt("battery_charging", deviceState.batteryCharging ? 1 : 0);
            b.putInt("battery_low", deviceState.batteryLow ? 1 : 0);
            notifyControlState(SbxEffectEvent.onUpdateControlState,
                    new ArgList().addValue(
                            Integer.valueOf(14))
                            .addValue(b));
        }
    }

    private static void batteryStatusSupportCallback(boolean lowBattery,
            boolean charging) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "batteryStatusSupportCallback, " + "low battery - "
                        + lowBattery + ", charging - " + charging);
    }

    /**
     * Only a status of AUTO_CONNECT_ON (1) sets lastResult. Every other value counts as off.
     */
    private static void btAutoConnectCallback(int status) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "btAutoConnectCallback "
                + "status - " + status);

        if (SbxBluetoothManager.checkConnectionValid()) {
            deviceState.lastResult = status == AUTO_CONNECT_ON;

            notifyListeners(SbxDeviceEvent.onUpdateSettings, null);

            Bundle b = new Bundle();
            b.putInt("settings_bt_auto_connect",
                    !deviceState.lastResult ? 0 : 1);
            notifyControlState(SbxEffectEvent.onUpdateControlState,
                    new ArgList()
                            .addValue(
                                    Integer.valueOf(15))
                            .addValue(b));
        }
    }

    /**
     * Dispatches speaker add-on replies. Each branch reports through onUpdateAddons, whose first
     * value is a code: 0 from the list reply, 1 after a manifest, 2 after a package, 3 from memory
     * info, 4 from the active add-on, 5 from the status mask, and 6 to 8 from install results.
     */
    private static void speakerAddonsCtrlCallback(ProtocolEvent event) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "[speakerAddonsCtrlCallback]");

        if (SbxBluetoothManager.checkConnectionValid()) {
            Bundle b = new Bundle();

            SpeakerAddonsOperation op = (SpeakerAddonsOperation) event.getValue(1);
            switch (op) {
            case GET_SPEAKER_ADDONS_LIST: {
                // Replaces deviceState.effectItems with the non-null entries of the received list,
                // under that list's own lock.
                ArrayList list = (ArrayList) event
                        .getValue(2);

                synchronized (deviceState.effectItems) {
                    deviceState.effectItems.clear();
                    for (int i = 0; i < list.size(); i++) {
                        SpeakerAddon item = (SpeakerAddon) list.get(i);

                        if (item != null) {
                            deviceState.effectItems.add(item);
                        }
                    }
                }

                notifyListeners(
                        SbxDeviceEvent.onUpdateAddons,
                        new ArgList().addValue(Integer.valueOf(0)).addValue(
                                Integer.valueOf(0)).addValue(Integer.valueOf(0))
                                .addValue(null));
                break;
            }

            case GET_SPEAKER_ADDONS: {
                AddonDataType result = (AddonDataType) event
                        .getValue(2);
                SpeakerAddon curItem = (SpeakerAddon) event.getValue(3);

                // Only the first item with the same id is updated. If no item matches, nothing is
                // written and no listener is told.
                synchronized (deviceState.effectItems) {
                    for (int i = 0; i < deviceState.effectItems.size(); i++) {
                        SpeakerAddon item = deviceState.effectItems.get(i);

                        if (item != null && item.id == curItem.id) {
                            if (result == AddonDataType.MANIFEST) {
                                item.manifest = curItem.manifest;

                                try {
                                    if (item.manifest != null) {
                                        // The manifest bytes are written to a path built from the
                                        // item's id and version. A write failure is printed, and
                                        // listeners are still notified with code 1.
                                        String targetFile = AddonFiles.getAddonManifestPath(
                                                item.id, item.version);

                                        FileUtils.writeBytes(item.manifest,
                                                item.manifest.length,
                                                new File(targetFile));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                notifyListeners(
                                        SbxDeviceEvent.onUpdateAddons,
                                        new ArgList().addValue(Integer.valueOf(1))
                                                .addValue(Integer.valueOf(0))
                                                .addValue(Integer.valueOf(0))
                                                .addValue(null));
                            } else if (result == AddonDataType.PACKED_FILE) {
                                item.packedData = curItem.packedData;
                                item.manifest = curItem.manifest;

                                try {
                                    if (item.packedData != null) {
                                        String targetFile = AddonFiles.getAddonPackagePath(
                                                item.id, item.version);
                                        String appId = AddonFiles.getManifestValue(
                                                item.manifest, "appid");
                                        String version = AddonFiles.getManifestValue(
                                                item.manifest, "version");

                                        // Both manifest values must each be a single file-name
                                        // component. If either is missing, holds a separator or is
                                        // a dot segment, the package keeps the path built from id
                                        // and version.
                                        if (isSinglePathComponent(appId)
                                                && isSinglePathComponent(version)) {
                                            targetFile = AddonFiles.getPackagePathForApp(
                                                    appId, version);
                                        }
                                        FileUtils.writeBytes(item.packedData,
                                                item.packedData.length,
                                                new File(targetFile));

                                        if (appContext != null) {
                                            appContext
                                                    .sendBroadcast(new Intent(
                                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                            Uri.parse("file://"
                                                                    + targetFile)));
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                notifyListeners(
                                        SbxDeviceEvent.onUpdateAddons,
                                        new ArgList().addValue(Integer.valueOf(2))
                                                .addValue(Integer.valueOf(0))
                                                .addValue(Integer.valueOf(0))
                                                .addValue(null));
                            }

                            break;
                        }
                    }
                }
                break;
            }

            // Results are grouped into codes: 154 or 157 give 6; 155, 156 or 148 give 7; 149, 150
            // or any other value above 144 give 8; 144 or below sends nothing. For example, 151
            // reaches the last test and gives 8.
            case INSTALL_SPEAKER_ADDONS:
                waitingAck = false;

                int result = (Integer) event.getValue(2);
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                        "[speakerAddonsCtrlCallback] INSTALL_SPEAKER_ADDONS status - "
                                + String.format("0x%02X", result));
                if (result == 154
                        || result == 157) {
                    notifyListeners(
                            SbxDeviceEvent.onUpdateAddons,
                            new ArgList().addValue(Integer.valueOf(6)).addValue(
                                    Integer.valueOf(result)).addValue(
                                    Integer.valueOf(0)).addValue(null));
                } else if (result == 155
                        || result == 156
                        || result == 148) {
                    notifyListeners(
                            SbxDeviceEvent.onUpdateAddons,
                            new ArgList().addValue(Integer.valueOf(7)).addValue(
                                    Integer.valueOf(result)).addValue(
                                    Integer.valueOf(0)).addValue(null));
                } else if (result == 149
                        || result == 150) {
                    notifyListeners(
                            SbxDeviceEvent.onUpdateAddons,
                            new ArgList().addValue(Integer.valueOf(8)).addValue(
                                    Integer.valueOf(result)).addValue(
                                    Integer.valueOf(0)).addValue(null));
                } else if (result > 144) {
                    notifyListeners(
                            SbxDeviceEvent.onUpdateAddons,
                            new ArgList().addValue(Integer.valueOf(8)).addValue(
                                    Integer.valueOf(result)).addValue(
                                    Integer.valueOf(0)).addValue(null));
                }
                break;

            // The page and retry counts are kept in pageIndex and retryCount and passed on as
            // values 2 and 3.
            case GET_SPEAKER_ADDONS_MEM_INFO:
                int pagecnt = (Integer) event.getValue(2);
                int retrycnt = (Integer) event.getValue(3);

                deviceState.pageIndex = pagecnt;
                deviceState.retryCount = retrycnt;

                notifyListeners(SbxDeviceEvent.onUpdateAddons,
                        new ArgList().addValue(Integer.valueOf(3)).addValue(
                                Integer.valueOf(pagecnt)).addValue(
                                Integer.valueOf(retrycnt)).addValue(null));
                break;

            // Passed on unchanged to onUpdateAddonsPostData as total, current, id, status and the
            // received bytes.
            case POST_SPEAKER_ADDONS_DATA:
                int totalpacket = (Integer) event.getValue(2);
                int currpacket = (Integer) event.getValue(3);
                int addonid = (Integer) event.getValue(4);
                int status1 = (Integer) event.getValue(5);
                byte[] uploadRxData = (byte[]) event
                        .getValue(6);

                notifyListeners(SbxDeviceEvent.onUpdateAddonsPostData,
                        new ArgList().addValue(Integer.valueOf(totalpacket))
                                .addValue(Integer.valueOf(currpacket))
                                .addValue(Integer.valueOf(addonid))
                                .addValue(Integer.valueOf(status1))
                                .addValue(uploadRxData));
                break;

            // The active add-on id is stored in deviceState.timeoutCount.
            case GET_ACTIVE_SPEAKER_ADDONS:
                int addon_id = (Integer) event.getValue(2);

                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                        "[speakerAddonsCtrlCallback] active addon id - "
                                + addon_id);

                deviceState.timeoutCount = addon_id;

                notifyListeners(
                        SbxDeviceEvent.onUpdateAddons,
                        new ArgList().addValue(Integer.valueOf(4)).addValue(
                                Integer.valueOf(addon_id)).addValue(
                                Integer.valueOf(0)).addValue(null));
                break;

            // The status mask is stored in deviceState.sequenceNumber.
            case GET_SPEAKER_ADDONS_STATUS:
                int statusMask = (Integer) event.getValue(2);
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                        "[speakerAddonsCtrlCallback] active addon statusMask - "
                                + statusMask);
                deviceState.sequenceNumber = statusMask;

                notifyListeners(
                        SbxDeviceEvent.onUpdateAddons,
                        new ArgList().addValue(Integer.valueOf(5)).addValue(
                                Integer.valueOf(statusMask)).addValue(
                                Integer.valueOf(0)).addValue(null));
                break;

            default:
                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                        "[speakerAddonsCtrlCallback] - "
                                + "Unknown Speaker Addons Operation in callback: "
                                + op.name());
            }
        }
    }

    /**
     * With console true, fills firmware details from the cache where it can and asks the device
     * only for what is missing: the version string through message 39, and each entry through
     * message 32 with the index in arg1. Index 0 is always requested from the device. With console
     * false, only index 0 is requested. For firmwareCount 3, with index 1 cached and index 2 not,
     * messages 32 with index 0 and with index 2 are sent, and index 1 goes straight to
     * fwInfoCallback.
     */
    public static synchronized void requestFirmwareInfo(boolean console) {
        if (console) {
            String fwString = BtProtocolCache.getFirmwareVersionString(
                    appContext, modelId, firmwareVersion);
            if (fwString != null) {
                suppressCallbackWrites = true;
                handleFirmwareVersion(fwString);
                suppressCallbackWrites = false;
            } else {
                if (handler != null) {
                    // These sends do not remove earlier copies, so several message 32 requests
                    // with different indexes can be queued together.
                    handler.sendEmptyMessage(39);
                }
            }

            for (int i = 0; i < firmwareCount; i++) {
                if (i == 0) {
                    if (handler != null) {
                        handler.sendMessage(handler.obtainMessage(
                                32, 0, 0));
                    }
                } else {
                    int[] fwInfo = BtProtocolCache.getFirmwareInfo(appContext,
                            modelId, firmwareVersion, i);
                    // All four cached values must be 0 or more. A negative value marks a missing
                    // entry.
                    if (fwInfo != null && fwInfo.length >= 4 && fwInfo[0] >= 0
                            && fwInfo[1] >= 0 && fwInfo[2] >= 0
                            && fwInfo[3] >= 0) // valid
                    {
                        suppressCallbackWrites = true;
                        fwInfoCallback(i, fwInfo[0], fwInfo[1], fwInfo[2],
                                fwInfo[3]);
                        suppressCallbackWrites = false;
                    } else {
                        if (handler != null) {
                            handler.sendMessage(handler.obtainMessage(
                                    32, i, 0));
                        }
                    }
                }
            }
        } else {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(
                        32, 0, 0));
            }
        }
    }

    /**
     * True until deviceInfoCallback has run and an id is held. connectDevice resetting deviceId to
     * -1 makes it true again.
     */
    static boolean needsDeviceInfo() {
        return !deviceInfoReady || deviceId == -1;
    }

    public static boolean isSbxDevice(int id) {
        return profileManager.getDeviceCatalog().isSupported(id);
    }

    static native byte[] cancelFileTransfer();

    static native byte[] commitSettings();

    /**
     * Creates the worker thread and handler once; later calls do nothing. If protocolHandler
     * already exists, it is given the new handler. init3 creates protocolHandler before calling
     * this, so that hand-over happens there.
     */
    public static synchronized void startHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("SbxAppLogic.SbxBluetoothManager");
            handlerThread.start();
            Looper looper = handlerThread.getLooper();

            handler = new BluetoothMessageHandler(looper);

            if (protocolHandler != null) {
                protocolHandler.setHandler(handler);
            }
        }
    }

    /**
     * Handles device mode replies. It stores the supported-mode mask in deviceState.fileCount,
     * sets deviceModeSet so that requestDeviceMode stops posting, and reports the active mode and
     * the mask.
     */
    private static void deviceModeCtrlCallback2(ProtocolEvent event) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "[deviceModeCtrlCallback]");
        if (SbxBluetoothManager.checkConnectionValid()) {
            Bundle b = new Bundle();
            DeviceModeOperation op = (DeviceModeOperation) event.getValue(1);
            switch (op) {
            case GET_DEVICE_MODE: {
                DeviceMode activeMode = (DeviceMode) event
                        .getValue(2);

                // The mask is parsed from its string form, so either an Integer or a numeric
                // String in the event gives the same value.
                int mask = Integer
                        .parseInt(event.getValue(3).toString());
                deviceState.fileCount = mask;

                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                        "[deviceModeCtrlCallback] active device mode - "
                                + activeMode);
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                        "[deviceModeCtrlCallback] device mode list mask - "
                                + mask);

                // The active mode is coded 1 for BLUETOOTH, 2 for SD_PLAYBACK, 3 for
                // SD_PLAYBACK_RECORDING and 0 for anything else.
                switch (activeMode) {
                case BLUETOOTH:
                    b.putInt("active_device_mode", 1);
                    break;
                case SD_PLAYBACK:
                    b.putInt("active_device_mode", 2);
                    break;
                case SD_PLAYBACK_RECORDING:
                    b.putInt("active_device_mode", 3);
                    break;
                default:
                    b.putInt("active_device_mode", 0);
                    SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                            "deviceModeCtrlCallback() - Unknown Active Device Mode in callback: "
                                    + activeMode);
                    break;
                }

                // Each supported mode is reported as 1 when its mask bit is set in the received
                // mask, else 0.
                b.putInt(
                        "device_mode_bluetooth",
                        (mask & DeviceMode.BLUETOOTH.getMask()) != 0 ? 1 : 0);
                b.putInt(
                        "device_mode_sdcard_playback",
                        (mask & DeviceMode.SD_PLAYBACK.getMask()) != 0 ? 1 : 0);
                b.putInt(
                        "device_mode_sdcard_recording_playback",
                        (mask & DeviceMode.SD_PLAYBACK_RECORDING.getMask()) != 0 ? 1 : 0);

                deviceModeSet = true;

                notifyListeners(
                        SbxDeviceEvent.onUpdateDeviceMode,
                        new ArgList().addValue(activeMode).addValue(
                                Integer.valueOf(mask)));
                notifyControlState(
                        SbxEffectEvent.onUpdateControlState,
                        new ArgList().addValue(
                                Integer.valueOf(3))
                                .addValue(b));
                break;
            }

            default:
                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                        "[deviceModeCtrlCallback] - "
                                + "Unknown Device Mode Operation in callback: "
                                + op.name());
            }
        }
    }

    /**
     * Bit numbers start at 1, so bitId 1 tests the lowest bit. For mask 17 (binary 10001), bits 1
     * and 5 test true.
     */
    private static boolean isModeBitSet(int mask, int bitId) {
        return ((1 << (bitId - 1)) & mask) != 0;
    }

    /**
     * Accepts only a non-empty name that is neither . nor .., holds no slash, backslash or NUL,
     * and comes back unchanged from File.getName. For example, v1.2 passes, while ../x and a/b
     * fail.
     */
    private static boolean isSinglePathComponent(String name) {
        return name != null && name.length() > 0 && !name.equals(".")
                && !name.equals("..") && name.indexOf('/') < 0
                && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && name.equals(new File(name).getName());
    }

    private static void dataAckCallback(int cmdId, int status, byte[] assocData) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "dataAckCallback "
                + "in thread - " + Thread.currentThread().getId()
                + ", cmdId - " + String.format("0x%02X", cmdId) + ", status - "
                + status);

        StringBuilder sb = new StringBuilder();
        for (byte b : assocData) {
            sb.append(String.format("%02X ", b));
        }
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "associated data - " + sb);
    }

    /**
     * Returns true when the native side has handled the packet. processIncomingBytes then does not
     * pass it to DeviceConnection.
     */
    private static native boolean decode(byte[] data, int length);

    /**
     * Handles the general info reply. It cancels any pending message 6, stores the id through
     * setDeviceId, sets deviceInfoReady and sizes firmwareVersions. For a supported id, a
     * deviceType of 99 is changed to 2, which lets checkConnectionValid pass. Firmware index 0 is
     * then requested at the front of the queue.
     */
    private static void deviceInfoCallback(int deviceId, int numFw) {
        boolean sbx = isSbxDevice(deviceId);
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "\n\n\n########################################################\n\n\n");
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "deviceInfoCallback in thread - "
                + Thread.currentThread().getId() + ", deviceId - "
                + deviceId + ", is sbx - " + sbx + ", numFw - " + numFw);
        if (handler != null) {
            handler.removeMessages(6);
        }

        setDeviceId(deviceId);
        deviceInfoReady = true;
        firmwareCount = numFw;

        // With numFw 0, firmwareVersions keeps whatever array it held before.
        if (numFw > 0) {
            firmwareVersions = new String[numFw];
        }

        if (sbx) {
            if (deviceState.deviceType == 99) {
                deviceState.deviceType = 2;
            }

            if (SbxBluetoothManager.checkConnectionValid()) {
                if (handler != null) {
                    handler.sendMessageAtFrontOfQueue(handler.obtainMessage(
                            32, 0, 0));
                }

                // Same message 2 re-post as in initProtocol, so a queued disconnect runs after the
                // firmware request.
                if (handler.hasMessages(2)
                        && !handler.hasMessages(1)) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }

    /**
     * Turns an int array into the firmware string. The length is counted up to the first 0, each
     * kept int is cast to a byte, and the bytes are read as UTF-8. For {65, 66, 0, 67}, the length
     * is 2 and only the first two values are used.
     */
    private static void devicefwStringCallback(int[] string) {
        StringBuilder sb = new StringBuilder();
        for (int i : string) {
            sb.append(String.format("%02X ", i));
        }

        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "devicefwStringCallback - " + sb);

        int length = 0;
        for (int i = 0; i < string.length; i++) {
            if (string[i] == 0x00) {
                break;
            } else {
                length++;
            }
        }
        try {
            byte bytes[] = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = (byte) string[i];
            }
            handleFirmwareVersion(new String(bytes, "UTF-8"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Handles SD card playback and recording replies. The four name and file-info branches also
     * set a flag that is true only when the text is not blank after trimming. Elapsed and
     * remaining times are passed on as Long.
     */
    private static void sdcardPlaybackRecordInfoCallback2(ProtocolEvent event) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "[sdcardPlaybackRecordInfoCallback]");

        if (SbxBluetoothManager.checkConnectionValid()) {
            Bundle b = new Bundle();
            SdCardPlaybackOperation op = (SdCardPlaybackOperation) event.getValue(1);
            switch (op) {
            case GET_PLAYBACK_FOLDER_NAME: {
                String name = (String) event.getValue(2);

                b.putString("sdcard_playback_folder_name", name);

                sdPlaybackFolderSet = name.trim().isEmpty() ? false : true;

                notifyListeners(SbxDeviceEvent.onUpdateSDCardPlaybackFolderName,
                        new ArgList().addValue(name));
                notifyControlState(
                        SbxEffectEvent.onUpdateControlState,
                        new ArgList()
                                .addValue(
                                        Integer.valueOf(5))
                                .addValue(b));
                break;
            }

            case GET_PLAYBACK_FILE_INFO: {
                String info = (String) event.getValue(2);

                b.putString("sdcard_playback_file_info", info);

                sdPlaybackFileSet = info.trim().isEmpty() ? false : true;

                notifyListeners(SbxDeviceEvent.onUpdateSDCardPlaybackFileInfo,
                        new ArgList().addValue(info));
                notifyControlState(
                        SbxEffectEvent.onUpdateControlState,
                        new ArgList()
                                .addValue(
                                        Integer.valueOf(6))
                                .addValue(b));
                break;
            }

            case GET_RECORD_PLAYBACK_FOLDER_NAME: {
                String name = (String) event.getValue(2);

                b.putString("sdcard_recording_playback_folder_name", name);

                sdRecordFolderSet = name.trim().isEmpty() ? false : true;

                notifyListeners(
                        SbxDeviceEvent.onUpdateSDCardRecordPlaybackFolderName,
                        new ArgList().addValue(name));
                notifyControlState(
                        SbxEffectEvent.onUpdateControlState,
                        new ArgList()
                                .addValue(
                                        Integer.valueOf(7))
                                .addValue(b));
                break;
            }

            case GET_RECORD_PLAYBACK_FILE_INFO: {
                String info = (String) event.getValue(2);

                b.putString("sdcard_recording_playback_file_info", info);

                sdRecordFileSet = info.trim().isEmpty() ? false : true;

                notifyListeners(
                        SbxDeviceEvent.onUpdateSDCardRecordPlaybackFileInfo,
                        new ArgList().addValue(info));
                notifyControlState(
                        SbxEffectEvent.onUpdateControlState,
                        new ArgList()
                                .addValue(
                                        Integer.valueOf(8))
                                .addValue(b));
                break;
            }

            case GET_PLAYBACK_ELAPSE_TIME: {
                long elapseTime = (Long) event.getValue(2);

                b.putLong("sdcard_playback_elapse_time", elapseTime);

                notifyListeners(
                        SbxDeviceEvent.onUpdateSDCardPlaybackElapseTime,
                        new ArgList().addValue(Long.valueOf(elapseTime)));
                notifyControlState(
                        SbxEffectEvent.onUpdateControlState,
                        new ArgList()
                                .addValue(
                                        Integer.valueOf(9))
                                .addValue(b));
                break;
            }

            case GET_RECORD_ELAPSE_TIME: {
                long recordTime = (Long) event.getValue(2);

                b.putLong("sdcard_record_elapse_time", recordTime);

                notifyListeners(
                        SbxDeviceEvent.onUpdateSDCardRecordElapseTime,
                        new ArgList().addValue(Long.valueOf(recordTime)));
                notifyControlState(
                        SbxEffectEvent.onUpdateControlState,
                        new ArgList()
                                .addValue(
                                        Integer.valueOf(10))
                                .addValue(b));
                break;
            }

            case GET_RECORD_REMAINING_TIME: {
                long remaining = (Long) event.getValue(2);

                b.putLong("sdcard_record_remaining_time", remaining);

                notifyListeners(
                        SbxDeviceEvent.onUpdateSDCardRecordRemainingTime,
                        new ArgList().addValue(Long.valueOf(remaining)));
                notifyControlState(
                        SbxEffectEvent.onUpdateControlState,
                        new ArgList()
                                .addValue(
                                        Integer.valueOf(11))
                                .addValue(b));
                break;
            }

            // Only SHUFFLE (0) and REPEAT (1) are reported. Any other mode returns early, so no
            // listener is told and playbackModeSet keeps its old value.
            case GET_PLAYBACK_MODE: {
                PlaybackMode mode = (PlaybackMode) event.getValue(2);

                switch (mode) {
                case SHUFFLE:
                    b.putInt("sdcard_record_playback_mode", 0);
                    break;
                case REPEAT:
                    b.putInt("sdcard_record_playback_mode", 1);
                    break;
                default:
                    SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                            "sdcardPlaybackRecordInfoCallback() - Unknown Playback Mode in callback: "
                                    + mode);
                    return;
                }

                playbackModeSet = true;

                notifyListeners(SbxDeviceEvent.onUpdateSDCardPlaybackMode,
                        new ArgList().addValue(mode));
                notifyControlState(SbxEffectEvent.onUpdateControlState,
                        new ArgList().addValue(
                                Integer.valueOf(12))
                                .addValue(b));
                break;
            }

            default:
                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                        "[sdcardPlaybackRecordInfoCallback] - "
                                + "Unknown Operation in callback: " + op.name());
            }
        }
    }

    /**
     * Stores the firmware string in memory, and in the cache unless it came from there, then sends
     * onUpdateFirmwareInfo even if storing failed.
     */
    private static void handleFirmwareVersion(String fw) {
        try {
            firmwareVersionString = fw;
            deviceState.firmwareVersion = firmwareVersionString;
            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                    "[devicefwStringCallback] firmware version string - "
                            + firmwareVersionString);

            if (!suppressCallbackWrites) {
                BtProtocolCache.setFirmwareVersionString(appContext, modelId,
                        firmwareVersion, firmwareVersionString);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        notifyListeners(SbxDeviceEvent.onUpdateFirmwareInfo, null);
        notifyControlState(SbxEffectEvent.onUpdateControlState, new ArgList()
                .addValue(Integer.valueOf(4))
                .addValue(null));
    }

    /**
     * A connection counts as valid only while deviceState.deviceType is 2. Each failed check also
     * sets autoConnect, autoReconnect and notificationsEnabled to true. That arms the
     * auto-reconnect step in initProtocol for the next valid connection.
     */
    public static boolean checkConnectionValid() {
        boolean result = true;
        if (deviceState.deviceType != 2) {
            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                    "[checkConnectionValid] bluetooth sbx device disconnected.");

            // reset these on disconnect.
            deviceState.autoConnect = true;
            deviceState.autoReconnect = true;
            deviceState.notificationsEnabled = true;

            result = false;
        }
        return result;
    }

    private static void sdcardMemoryInfoCallback(ProtocolEvent event) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "[sdcardMemoryInfoCallback]");

        if (SbxBluetoothManager.checkConnectionValid()) {
            Bundle b = new Bundle();
            SdCardMemoryOperation op = (SdCardMemoryOperation) event.getValue(1);
            switch (op) {
            case GET_MEMORY_INFO: {
                long totalMemory = (Long) event.getValue(2);
                long availableMemory = (Long) event.getValue(3);

                b.putLong("sdcard_memory_space_used", totalMemory);
                b.putLong("sdcard_memory_space_free", availableMemory);

                notifyListeners(
                        SbxDeviceEvent.onUpdateSDCardMemoryInfo,
                        new ArgList().addValue(Long.valueOf(totalMemory))
                                .addValue(Long.valueOf(availableMemory)));
                notifyControlState(
                        SbxEffectEvent.onUpdateControlState,
                        new ArgList().addValue(
                                Integer.valueOf(13))
                                .addValue(b));
                break;
            }

            default:
                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                        "[sdcardMemoryInfoCallback] - "
                                + "Unknown Operation in callback: " + op.name());
            }
        }
    }

    private static void fileAckCallback(int cmdId, int status, int assocData) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "fileAckCallback "
                + "in thread - " + Thread.currentThread().getId()
                + ", cmdId - " + String.format("0x%02X", cmdId) + ", status - "
                + status + ", type - " + assocData);
    }

    /**
     * Formats major, minor and build as %d.%02d.%02d, so 2, 5 and 7 give 2.05.07, and stores the
     * result at index. Index 0 also becomes deviceState.serialNumber and firmwareVersion, the
     * cache key, and starts initProtocol the first time. The cache lookups there therefore use
     * this version. Indexes outside firmwareVersions are ignored.
     */
    private static void fwInfoCallback(int index, int majorVersion,
            int minorVersion, int buildVersion, int mcuType) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "fwInfoCallback "
                + "index - " + index + ", major - " + majorVersion
                + ", minor - " + minorVersion + ", build - " + buildVersion
                + ", mcu type - " + mcuType);

        if (SbxBluetoothManager.checkConnectionValid()) {
            try {
                if (firmwareVersions != null && index < firmwareVersions.length) {
                    firmwareVersions[index] = String.format("%d.%02d.%02d",
                            majorVersion, minorVersion, buildVersion);

                    if (index == 0) {
                        deviceState.serialNumber = firmwareVersions[index];
                        firmwareVersion = deviceState.serialNumber;

                        if (!protocolInitialized) {
                            initProtocol();
                        }
                    }

                    // Written after firmwareVersion is updated, so index 0 is stored under its own
                    // version key.
                    if (!suppressCallbackWrites) {
                        int[] fwInfo = { majorVersion, minorVersion,
                                buildVersion, mcuType };
                        BtProtocolCache.setFirmwareInfo(appContext,
                                modelId,
                                firmwareVersion, index, fwInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            notifyListeners(SbxDeviceEvent.onUpdateFirmwareInfo, null);
            notifyControlState(SbxEffectEvent.onUpdateControlState,
                    new ArgList().addValue(
                            Integer.valueOf(4))
                            .addValue(null));
        }
    }

    /**
     * A cached size of 16 or more is applied through maxPlsCallback with writes suppressed.
     * Otherwise message 7 goes to the front of the queue, so the size is asked for before other
     * requests.
     */
    public static synchronized void queryMaxPayload() {
        int maxPls = BtProtocolCache.getMaxPayloadSize(appContext, modelId,
                firmwareVersion);
        if (maxPls >= 16) {
            suppressCallbackWrites = true;
            maxPlsCallback(maxPls);
            suppressCallbackWrites = false;
        } else {
            if (handler != null) {
                handler.removeMessages(7);
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(
                        7, null));
            }
        }
    }

    /**
     * Stores the active preset index, for recording in deviceState.maxVolume and for megaphone in
     * deviceState.equalizerPreset, then sends onUpdateSelection. Supported-preset replies are
     * accepted and nothing is stored from them.
     */
    private static void audioPresetCallback(ProtocolEvent event) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "[audioPresetCallback]");

        if (SbxBluetoothManager.checkConnectionValid()) {
            Bundle b = new Bundle();

            PresetCommand op = (PresetCommand) event.getValue(1);
            switch (op) {
            case GET_ACTIVE_PRESET:
                PresetType type = (PresetType) event
                        .getValue(2);
                Preset index = (Preset) event
                        .getValue(3);

                switch (type) {
                case VOICEFX_FOR_RECORDING:
                    deviceState.maxVolume = index.getIndex();

                    notifyListeners(SbxDeviceEvent.onUpdateSelection, null);

                    b.putInt("voicefx_index", deviceState.maxVolume);
                    notifyControlState(
                            SbxEffectEvent.onUpdateEffectData,
                            new ArgList().addValue(Integer.valueOf(2))
                                    .addValue(b));
                    break;

                case VOICEFX_FOR_MEGAPHONE:
                    deviceState.equalizerPreset = index.getIndex();

                    notifyListeners(SbxDeviceEvent.onUpdateSelection, null);

                    b.putInt("megaphonefx_index", deviceState.equalizerPreset);
                    notifyControlState(
                            SbxEffectEvent.onUpdateEffectData,
                            new ArgList().addValue(Integer.valueOf(3))
                                    .addValue(b));
                    break;

                default:
                    SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                            "[audioPresetCallback] - "
                                    + "Unknown Type in callback: " + type.name());
                }
                break;

            case GET_SUPPORTED_PRESETS:
                break;

            default:
                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                        "[audioPresetCallback] - "
                                + "Unknown Operation in callback: " + op.name());
            }
        }
    }

    static native byte[] getActiveProfileMega();

    static native byte[] getActiveProfileRec();

    static native byte[] getAudioCtrlInfo();

    static native byte[] getAudioLvl(int levelIndex);

    static native byte[] getAudioLvlRange(int levelIndex);

    static native byte[] getBatteryLevel();

    static native byte[] getBatteryLevelSupport();

    static native byte[] getBatteryStatus();

    static native byte[] getBatteryStatusSupport();

    static native byte[] getBtAutoConnect();

    static native byte[] getDeviceFwString();

    static native byte[] getFileDataBlk(byte[] data, int len, boolean resume);

    static native int getFileTransferMaxDataSize();

    static native byte[] getFwInfo(int index);

    static native byte[] getGeneralInfo();

    static native byte[] getHwBtn();

    static native byte[] getHwBtnStatusSupport();

    static native byte[] getHwBtnSupport();

    static native byte[] getMaxPayloadSize();

    static native byte[] getProfileInfoRec();

    static native byte[] getVoicePromptCtrl();

    /**
     * Stores the preview state as an int, for recording in deviceState.sdcardState and for
     * megaphone in deviceState.effectId, then sends onUpdateSettings.
     */
    private static void voicePreviewCallback(ProtocolEvent event) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "[voicePreviewCallback]");

        if (SbxBluetoothManager.checkConnectionValid()) {
            Bundle b = new Bundle();

            VoicePreviewOperation op = (VoicePreviewOperation) event.getValue(1);
            switch (op) {
            case GET_VOICE_PREVIEW_ENABLE_STATE:
                VoicePreviewType type = (VoicePreviewType) event
                        .getValue(2);
                VoicePreviewState state = (VoicePreviewState) event
                        .getValue(3);

                switch (type) {
                case VOICEFX_FOR_RECORDING:
                    deviceState.sdcardState = state.getValue();

                    notifyListeners(SbxDeviceEvent.onUpdateSettings, null);

                    b.putInt("settings_voicefx_preview",
                            deviceState.sdcardState);
                    notifyControlState(SbxEffectEvent.onUpdateControlState, new ArgList()
                            .addValue(Integer.valueOf(15))
                            .addValue(b));
                    break;

                case VOICEFX_FOR_MEGAPHONE:
                    deviceState.effectId = state.getValue();

                    notifyListeners(SbxDeviceEvent.onUpdateSettings, null);

                    b.putInt("settings_megaphonefx_preview",
                            deviceState.effectId);
                    notifyControlState(SbxEffectEvent.onUpdateControlState, new ArgList()
                            .addValue(Integer.valueOf(15))
                            .addValue(b));
                    break;

                default:
                    SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                            "[voicePreviewCallback] - "
                                    + "Unknown Type in callback: " + type.name());
                }
                break;

            default:
                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                        "[voicePreviewCallback] - "
                                + "Unknown Operation in callback: " + op.name());
            }
        }
    }

    /**
     * True for ids 1 to 12857. Both -1 (no id yet) and 0 give false.
     */
    public static synchronized boolean isLegacyDevice() {
        return (deviceId > 0 && deviceId < 12858);
    }

    /**
     * Stores the button state mask in deviceState.brightness, along with the individual flags. On
     * legacy ids the roar state comes from the sbx argument, on others from roar. When megaphone
     * is false, deviceState.lastMessage is also cleared. The bundle holds keys only for buttons in
     * the support mask. Track and folder keys are always 1, while play, voice playback and voice
     * record are read from the status mask.
     */
    private static void hwBtnCallback(int status, boolean sbx,
            boolean voiceFocus, boolean roar, boolean vxx, boolean megaphone,
            boolean micMute, boolean masterMute) {
        SbxLog.logDebug(
                "SbxAppLogic.SbxBluetoothManager",
                "hwBtnCallback btnStateMask - " + status + ", sbx - " + sbx
                        + ", voice focus - " + voiceFocus + ", roar - " + roar
                        + ", vxx - " + vxx + ", megaphone - " + megaphone
                        + ", mic mute - " + micMute + ", master mute - "
                        + masterMute);

        if (SbxBluetoothManager.checkConnectionValid()) {
            deviceState.brightness = status;
            deviceState.speakerMuted = masterMute;
            deviceState.micMuted = micMute;
            if (isLegacyDevice()) {
                deviceState.roarOn = sbx;
                deviceState.voiceFocusOn = voiceFocus;
            } else {
                deviceState.roarOn = roar;
                deviceState.voiceFocusOn = voiceFocus;
            }
            deviceState.sending = megaphone;

            if (!deviceState.sending) {
                deviceState.lastMessage = null;
            }

            notifyListeners(SbxDeviceEvent.onUpdateHwButton,
                    new ArgList().addValue(Integer.valueOf(status)));

            Bundle b = new Bundle();

            if (hasButtonSupport(HardwareButton.ROAR.getMask())) {
                b.putInt("button_roar", roar ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.VOICE_FOCUS.getMask())) {
                b.putInt("button_micbeam", vxx ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MIC_MUTE.getMask())) {
                b.putInt("button_mic_mute", micMute ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MASTER_MUTE.getMask())) {
                b.putInt("button_master_mute", masterMute ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_PLAY_PAUSE.getMask())) {
                b.putInt(
                        "button_play",
                        (HardwareButton.MP3_PLAY_PAUSE.getMask() & status) != 0 ? 1
                                : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_PREVIOUS_TRACK.getMask())) {
                b.putInt("button_prev_track", 1);
            }
            if (hasButtonSupport(HardwareButton.MP3_NEXT_TRACK.getMask())) {
                b.putInt("button_next_track", 1);
            }
            if (hasButtonSupport(HardwareButton.MP3_PREVIOUS_FOLDER.getMask())) {
                b.putInt("button_prev_folder", 1);
            }
            if (hasButtonSupport(HardwareButton.MP3_NEXT_FOLDER.getMask())) {
                b.putInt("button_next_folder", 1);
            }
            if (hasButtonSupport(HardwareButton.MP3_VOICE_PLAYBACK_START_STOP.getMask())) {
                b.putInt("button_voice_playback", (HardwareButton.MP3_VOICE_PLAYBACK_START_STOP.getMask() & status) != 0 ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_VOICE_RECORD_START_STOP.getMask())) {
                b.putInt("button_voice_record", (HardwareButton.MP3_VOICE_RECORD_START_STOP.getMask() & status) != 0 ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MEGAPHONE.getMask())) {
                b.putInt("button_megaphone", megaphone ? 1 : 0);
            }

            notifyControlState(
                    SbxEffectEvent.onUpdateControlState,
                    new ArgList().addValue(Integer.valueOf(0))
                            .addValue(b));
        }
    }

    static native byte[] hwBtnEnabled();

    /**
     * Same shape as hwBtnCallback, but for the enable mask. The mask is stored in
     * deviceState.bassLevel and the flags in the enabled fields. Here every bundle value,
     * including track and folder, is read from the mask.
     */
    private static void hwBtnEnabledCallback(int status, boolean sbx,
            boolean voiceFocus, boolean roar, boolean vxx, boolean megaphone,
            boolean micMute, boolean masterMute) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "hwBtnEnabledCallback btnEnableMask - " + status + ", sbx - "
                        + sbx + ", voice focus - " + voiceFocus + ", roar - "
                        + roar + ", vxx - " + vxx + ", megaphone - "
                        + megaphone + ", mic mute - " + micMute
                        + ", master mute - " + masterMute);

        if (SbxBluetoothManager.checkConnectionValid()) {
            deviceState.bassLevel = status;
            deviceState.masterMuteEnabled = masterMute;
            deviceState.micMuteEnabled = micMute;
            if (isLegacyDevice()) {
                deviceState.roarEnabled = sbx;
                deviceState.voiceFocusEnabled = voiceFocus;
            } else {
                deviceState.roarEnabled = roar;
                deviceState.voiceFocusEnabled = voiceFocus;
            }
            deviceState.megaphoneEnabled = megaphone;

            notifyListeners(SbxDeviceEvent.onUpdateHwButtonEnable,
                    new ArgList().addValue(Integer.valueOf(status)));

            Bundle b = new Bundle();

            if (hasButtonSupport(HardwareButton.ROAR.getMask())) {
                b.putInt("button_roar", roar ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.VOICE_FOCUS.getMask())) {
                b.putInt("button_micbeam", vxx ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MIC_MUTE.getMask())) {
                b.putInt("button_mic_mute", micMute ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MASTER_MUTE.getMask())) {
                b.putInt("button_master_mute", masterMute ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_PLAY_PAUSE.getMask())) {
                b.putInt(
                        "button_play",
                        (HardwareButton.MP3_PLAY_PAUSE.getMask() & status) != 0 ? 1
                                : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_PREVIOUS_TRACK.getMask())) {
                b.putInt(
                        "button_prev_track",
                        (HardwareButton.MP3_PREVIOUS_TRACK.getMask() & status) != 0 ? 1
                                : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_NEXT_TRACK.getMask())) {
                b.putInt(
                        "button_next_track",
                        (HardwareButton.MP3_NEXT_TRACK.getMask() & status) != 0 ? 1
                                : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_PREVIOUS_FOLDER.getMask())) {
                b.putInt(
                        "button_prev_folder",
                        (HardwareButton.MP3_PREVIOUS_FOLDER.getMask() & status) != 0 ? 1
                                : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_NEXT_FOLDER.getMask())) {
                b.putInt(
                        "button_next_folder",
                        (HardwareButton.MP3_NEXT_FOLDER.getMask() & status) != 0 ? 1
                                : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_VOICE_PLAYBACK_START_STOP.getMask())) {
                b.putInt("button_voice_playback", (HardwareButton.MP3_VOICE_PLAYBACK_START_STOP.getMask() & status) != 0 ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MP3_VOICE_RECORD_START_STOP.getMask())) {
                b.putInt("button_voice_record", (HardwareButton.MP3_VOICE_RECORD_START_STOP.getMask() & status) != 0 ? 1 : 0);
            }
            if (hasButtonSupport(HardwareButton.MEGAPHONE.getMask())) {
                b.putInt("button_megaphone", megaphone ? 1 : 0);
            }

            notifyControlState(
                    SbxEffectEvent.onUpdateControlState,
                    new ArgList().addValue(Integer.valueOf(1))
                            .addValue(b));
        }
    }

    /**
     * Only the mask is kept, in deviceState.playbackLevel. The individual flags are just logged.
     */
    private static void hwBtnStatusSupportCallback(int status, boolean sbx,
            boolean voiceFocus, boolean roar, boolean vxx, boolean megaphone,
            boolean micMute, boolean masterMute) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "hwBtnStatusSupportCallback btnStatusSupportMask - " + status
                        + ", sbx status - " + sbx + ", voice focus status - "
                        + voiceFocus + ", roar status - " + roar
                        + ", vxx status - " + vxx + ", megaphone status - "
                        + megaphone + ", mic mute status - " + micMute
                        + ", master mute status - " + masterMute);

        deviceState.playbackLevel = status;
    }

    /**
     * The mask stored here is what hasButtonSupport tests. It therefore decides which keys
     * hwBtnCallback and hwBtnEnabledCallback put in their bundles, and whether audioLvlCallback
     * adds the mute value. It is written to the cache unless it came from there.
     */
    private static void hwBtnSupportCallback(int status, boolean sbx,
            boolean voiceFocus, boolean roar, boolean vxx, boolean megaphone,
            boolean micMute, boolean masterMute) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "hwBtnSupportCallback btnSupportMask - " + status
                        + ", sbx support - " + sbx + ", voice focus support - "
                        + voiceFocus + ", roar support - " + roar
                        + ", vxx support - " + vxx + ", megaphone support - "
                        + megaphone + ", mic mute support - " + micMute
                        + ", master mute support - " + masterMute);

        deviceState.hwButtonSupport = status;

        if (!suppressCallbackWrites) {
            BtProtocolCache.setHwButtonSupport(appContext, modelId,
                    firmwareVersion, status);
        }
    }

    /**
     * Drops queued messages 36 and 37 and any earlier 38, then posts 38 and resets FileSender and
     * firmwareUpdating. Without a handler, nothing is reset.
     */
    public static synchronized void cancelFirmwareUpdate() {
        if (handler != null) {
            handler.removeMessages(36);
            handler.removeMessages(37);
            handler.removeMessages(38);
            handler.sendEmptyMessage(38);

            FileSender.reset();
            firmwareUpdating = false;

            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                    "[sendFirmwareCancel] cancel.");
        }
    }

    /**
     * The version reply formats major, minor and phase as %d.%02d.%d, so 1, 3 and 2 give 1.03.2,
     * and stores it in deviceState.lastMessage. The shortcut reply stores its preset index in
     * megaphoneShortcutIndex.
     */
    private static void megaphoneCtrlCallback(ProtocolEvent event) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "[megaphoneCtrlCallback]");

        if (SbxBluetoothManager.checkConnectionValid()) {
            Bundle b = new Bundle();

            MegaphoneOperation op = (MegaphoneOperation) event.getValue(1);
            switch (op) {
            case QUERY_FIRMWARE_VERSION:
                int nMajor = (Integer) event.getValue(2);
                int nMinor = (Integer) event.getValue(3);
                int nPhase = (Integer) event.getValue(4);

                deviceState.lastMessage = String.format("%d.%02d.%d", nMajor,
                        nMinor, nPhase);

                notifyListeners(SbxDeviceEvent.onUpdateFirmwareInfo, null);
                break;

            case GET_SHORTCUT_PRESET:
                Preset index = (Preset) event
                        .getValue(2);

                deviceState.megaphoneShortcutIndex = index.getIndex();

                notifyListeners(SbxDeviceEvent.onUpdateSettings, null);

                b.putInt("settings_megaphonefx_shortcut_index",
                        deviceState.megaphoneShortcutIndex);
                notifyControlState(SbxEffectEvent.onUpdateControlState, new ArgList()
                        .addValue(Integer.valueOf(15))
                        .addValue(b));
                break;

            default:
                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                        "[megaphoneCtrlCallback] - "
                                + "Unknown Operation in callback: " + op.name());
            }
        }
    }

    /**
     * Replaces any queued message 58 with one carrying arg1 3 and clears addonInstalling. Without
     * a handler, nothing changes.
     */
    public static synchronized void cancelInstallAddons() {
        if (handler != null) {
            handler.removeMessages(58);
            handler.sendMessage(handler.obtainMessage(
                    58, 3, 0));

            addonInstalling = false;

            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                    "[installSpeakerAddonsCancel] cancel.");
        }
    }

    /**
     * The reverb reply stores the progress figures only when the first value is 0 or more, and a
     * nonzero first value marks progress as indeterminate. An ACKNOWLEDGE reply releases
     * waitForAck.
     */
    private static void relayMsgCtrlCallback(ProtocolEvent event) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "[relayMsgCtrlCallback]");

        if (SbxBluetoothManager.checkConnectionValid()) {
            Bundle b = new Bundle();

            RelayMessageOperation op = (RelayMessageOperation) event.getValue(1);
            switch (op) {
            case GET_MEGAPHONE_REVERB_PROFILE:
                int idle = (Integer) event.getValue(2);
                int progress = (Integer) event.getValue(3);
                int progressTotal = (Integer) event.getValue(4);
                int bytesSent = (Integer) event.getValue(5);
                int maxDataSize = (Integer) event.getValue(6);

                if (idle >= 0) {
                    deviceState.progressIndeterminate = idle == 0 ? false : true;
                    deviceState.progress = progress;
                    deviceState.progressTotal = progressTotal;
                    deviceState.transferredBytes = bytesSent;
                    deviceState.maxPacketSize = maxDataSize;
                }

                notifyListeners(SbxDeviceEvent.onUpdateSelection, null);
                break;

            case ACKNOWLEDGE:
                waitingAck = false;
                break;

            default:
                SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                        "[relayMsgCtrlCallback] - "
                                + "Unknown Operation in callback: " + op.name());
            }
        }
    }

    /**
     * Keeps at most one message 65 in the queue.
     */
    public static synchronized void requestSpeakerUpdate() {
        if (handler != null) {
            handler.removeMessages(65);
            handler.sendEmptyMessage(65);
        }
    }

    /**
     * Passes the size to DeviceConnection as well as storing it in maxPayloadSize. The cache is
     * written unless the value came from there.
     */
    private static void maxPlsCallback(int maxPls) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "maxPlsCallback "
                + "in thread - " + Thread.currentThread().getId()
                + ", maxPls - " + maxPls);
        maxPayloadSize = maxPls;

        transport.setMaxPayloadSize(maxPayloadSize);

        if (!suppressCallbackWrites) {
            BtProtocolCache.setMaxPayloadSize(appContext, modelId, firmwareVersion, maxPayloadSize);
        }
    }

    private static void obsoleteAckCallback(int cmdId, int status) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "obsoleteAckCallback "
                + "in thread - " + Thread.currentThread().getId()
                + ", cmdId - " + String.format("0x%02X", cmdId) + ", status - "
                + status);
    }

    private static void pendingAckCallback(int cmdId, int status, int milliSec) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "pendingAckCallback "
                + "in thread - " + Thread.currentThread().getId()
                + ", cmdId - " + String.format("0x%02X", cmdId) + ", status - "
                + status + ", wait time - " + milliSec);
    }

    private static void profileInfoRecFirstCallback(int index, int size,
            int type, boolean authorized, int gender, boolean balance,
            boolean effect, int bytes, boolean imported) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "profileInfoRecFirstCallback total - " + index
                        + ", index - " + size + ", type - " + type
                        + ", isDefault - " + authorized + ", subtype - "
                        + gender + ", isAutoSave - " + balance
                        + ", isUpdatable - " + effect + ", numParams - " + bytes
                        + ", isCustomizable - " + imported);
    }

    private static void profileInfoRestCallback(int index, int size,
            boolean authorized, int gender, boolean balance, boolean effect,
            int bytes, boolean imported) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "profileInfoRecRestCallback index - " + index + ", type - "
                        + size + ", isDefault - " + authorized + ", subtype - "
                        + gender + ", isAutoSave - " + balance
                        + ", isUpdatable - " + effect + ", numParams - " + bytes
                        + ", isCustomizable - " + imported);
    }

    /**
     * Both return the packet that acquireControl or releaseSpeakerControl writes. A null or empty
     * packet means nothing is sent.
     */
    private static native byte[] releaseControl();

    private static native byte[] requestControl();

    /**
     * A refusal tears the connection down at once through disconnectOnError, even while
     * acquireControl is still waiting.
     */
    private static void requestControlCallback(boolean isSuccess) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "requestControlCallback "
                + "in thread - " + Thread.currentThread().getId()
                + ", granted - " + isSuccess);

        controlGranted = isSuccess;

        if (!controlGranted) {
            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                    "[requestControlCallback] control lost.");
            disconnectOnError();
        }
    }

    static native byte[] resetFactoryDefault();

    private static void sbxProfileDataCallback(int profileDataSize) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "sbxProfileDataCallback filesize - " + profileDataSize);
    }

    private static void sbxProfileInfoCallback(int numStock, int numImported) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                "sbxProfileInfoCallback type - " + numStock + ", version - "
                        + numImported);
    }

    static native byte[] setActiveProfileMega(int idx);

    static native byte[] setActiveProfileMegaVoicePreview(int nMegaEffect);

    static native byte[] setActiveProfileRec(int idx);

    static native byte[] setActiveProfileRecVoicePreview(int nRecEffect);

    static native byte[] setAudioLvl(int levelIndex, short level);

    static native byte[] setBtAutoConnect(int isOn);

    static native byte[] setFileSize(int fileSize, int fileIndex);

    static native byte[] setHwBtn(int status, int index);

    static native byte[] setTime(int time);

    static native byte[] setVoicePromptCtrl(int enabled);

    /**
     * The prompt setting is stored in deviceState.errorCode.
     */
    private static void voicePromptCtrlCallback(int enabled) {
        SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "voicePromptCtrlCallback "
                + "mode - " + enabled);

        if (SbxBluetoothManager.checkConnectionValid()) {
            deviceState.errorCode = enabled;

            notifyListeners(SbxDeviceEvent.onUpdateSettings, null);

            Bundle b = new Bundle();
            b.putInt("settings_audio_prompt", deviceState.errorCode);
            notifyControlState(SbxEffectEvent.onUpdateControlState, new ArgList()
                    .addValue(Integer.valueOf(15))
                    .addValue(b));
        }
    }

    /**
     * Blocks the calling thread and polls every 10 ms until the receive path clears waitingReply
     * or the countdown runs out, then sleeps 50 ms more. With 3000 ms, that is at most 300 polls.
     * An EXTEND_TIMEOUT during the wait resets the countdown to 8000 ms, and an interrupt ends the
     * loop early. Returns true when the reply arrived, and leaves waitingReply false in every
     * case.
     */
    static boolean waitForReply(int timeOutInMillis) {
        boolean success = true;
        waitingReply = true;
        replyTimeout = timeOutInMillis;

        while (waitingReply && replyTimeout > 0) {
            replyTimeout -= 10;

            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                break;
            }
        }

        if (waitingReply) {
            SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                    "[waitForReply] - Timed Out!!");
        }

        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            // dont care
        }

        success = !waitingReply;
        waitingReply = false;
        return success;
    }

    /**
     * Polls waitingAck the same way waitForReply polls waitingReply, without the final 50 ms
     * sleep. The flag is cleared by matching packets in processIncomingBytes, by acknowledgement
     * events in handleProtocolEvent, and by the add-on install and relay acknowledge callbacks.
     */
    static boolean waitForAck(int timeOutInMillis) {
        boolean success = true;
        waitingAck = true;
        replyTimeout = timeOutInMillis;

        while (waitingAck && replyTimeout > 0) {
            replyTimeout -= 10;

            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                break;
            }
        }

        if (waitingAck) {
            SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                    "[waitForAck] - Timed Out!!");
        }

        success = !waitingAck;
        waitingAck = false;
        return success;
    }

    /**
     * Tests the given button mask against the support mask stored by hwBtnSupportCallback.
     */
    private static boolean hasButtonSupport(int mask) {
        return (deviceState.hwButtonSupport & mask) != 0;
    }

    /**
     * Tries getAliasName, then getAlias, through reflection, then getName. The first non-null
     * result is returned, or null if all three give nothing. An error at each step is printed and
     * the next step is tried.
     */
    public synchronized String getBluetoothFriendlyName(BluetoothDevice device) {
        String friendlyName = null;

        try {
            // try hidden api first.
            Method getAliasMethod = Class.forName(
                    BluetoothDevice.class.getName()).getMethod("getAliasName",
                    (Class[]) null);

            Object tempResult = null;
            tempResult = getAliasMethod.invoke(device, (Object[]) null);

            friendlyName = (String) tempResult;
            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                    "[getBluetoothFriendlyName] getAliasName() "
                            + friendlyName);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        if (friendlyName == null) {
            try {
                Method getAliasMethod = Class.forName(
                        BluetoothDevice.class.getName()).getMethod("getAlias",
                        (Class[]) null);

                Object tempResult = null;
                tempResult = getAliasMethod.invoke(device, (Object[]) null);
                friendlyName = (String) tempResult;
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                        "[getBluetoothFriendlyName] getAlias() "
                                + friendlyName);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        if (friendlyName == null) {
            try {
                friendlyName = device.getName();
                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                        "[getBluetoothFriendlyName] getName() "
                                + friendlyName);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        return friendlyName;
    }

    /**
     * Needs appContext from the constructor and only logs without it. Each call refreshes
     * profileManager and deviceState. The first call with a context also creates the protocol
     * objects, adds the transport observer, requests the A2DP and headset proxies and starts the
     * handler thread. initialized is set even if Bluetooth is missing or a step throws.
     */
    public synchronized void init3() {
        if (appContext == null) {
            SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                    "[init] init() with null context");
        } else {
            profileManager = SbxDeviceManager.getInstance();
            deviceState = profileManager.getDeviceState();

            if (!initialized) {
                protocolHandler = BtConnection.getInstance();

                transport = DeviceConnection.getInstance();
                transport.init(appContext);
                transport.addObserver(transportObserver);

                try {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if (bluetoothAdapter == null) {
                        SbxLog.logInfo("SbxAppLogic.SbxBluetoothManager",
                                "[init] NO BLUETOOTH.");
                    }
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }

                try {
                    if (bluetoothAdapter != null) {
                        // getProfileProxy delivers each proxy later through profileListener
                        // instead of returning it here.
                        bluetoothAdapter.getProfileProxy(appContext,
                                profileListener,
                                BluetoothProfile.A2DP);
                        bluetoothAdapter.getProfileProxy(appContext,
                                profileListener,
                                BluetoothProfile.HEADSET);
                    }
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }

                try {
                    startHandlerThread();
                } catch (Throwable thr) {
                    thr.printStackTrace();
                }
                initialized = true;

                SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "[init]");
            }
        }
    }

    /**
     * Replaces any queued message 2 and drops message 6. The new message 2 is delayed by
     * delayMillis, or posted at once for 0 or less.
     */
    public synchronized void disconnect(int delayMillis) {
        if (handler != null) {
            handler.removeMessages(6);
            handler.removeMessages(2);
            if (delayMillis > 0) {
                handler.sendEmptyMessageDelayed(2, delayMillis);
            } else {
                handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * Posts what at the front of the queue, with order in arg1. While the payload size is
     * unsettled (message 7 queued, or maxPayloadSize at 16 or below), queryMaxPayload runs; it
     * also posts at the front, so message 7 runs first. A cached size of exactly 16 is applied but
     * still meets the test, so each call reads the cache again.
     */
    public synchronized void postMessage(int what, int order) {
        if (handler != null) {
            handler.removeMessages(what);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(what,
                    order, 0));

            if (handler.hasMessages(7)
                    || maxPayloadSize <= 16) {
                queryMaxPayload();
            }
        }
    }

    /**
     * While message 50 or 52 is queued, the new message goes to the tail behind them and the
     * payload check is skipped. Otherwise it behaves like postMessage.
     */
    public synchronized void postMessageWithArgs(int what, int parameter,
            int order) {
        if (handler != null) {
            handler.removeMessages(what);
            if (handler.hasMessages(50)
                    || handler.hasMessages(52)) {
                handler.sendMessage(handler.obtainMessage(what, parameter,
                        order));
            } else {
                handler.sendMessageAtFrontOfQueue(handler.obtainMessage(what,
                        parameter, order));

                if (handler.hasMessages(7)
                        || maxPayloadSize <= 16) {
                    queryMaxPayload();
                }
            }
        }
    }

    /**
     * Keeps the device name and address in memory and in preferences. A null device changes
     * nothing.
     */
    public synchronized void saveDevice(Context context, BluetoothDevice device) {
        if (device != null) {
            deviceName = device.getName();
            deviceAddress = device.getAddress();

            SbxPreferences.setDeviceName(context, deviceName);
            SbxPreferences.setDeviceAddress(context, deviceAddress);
        }
    }

    /**
     * Duplicates are ignored. A new listener at once gets onUpdateProgress with (true, true, 50) if
     * listenersReady is set, and (true, false, 100) if not.
     */
    synchronized void addListener(SbxCallbackAdapter l) {
        try {
            if (l != null && listeners != null) {
                synchronized (listeners) {
                    if (!listeners.contains(l)) {
                        listeners.add(l);

                        if (listenersReady) {
                            l.onUpdateProgress(true, true, 50);
                        } else {
                            l.onUpdateProgress(true, false, 100);
                        }
                    }
                }
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Calls connectDevice with pending false, so pendingConnect does not send initProtocol down
     * the light path.
     */
    public void connect(String bluetoothName) {
        connectDevice(bluetoothName, false);
    }

    /**
     * Goes ahead only when deviceState already names a device that the catalog matches; otherwise
     * setDeviceId(0) runs and may disconnect. On success it drops queued messages 6, 2 and 1 and
     * posts message 1 with the name. If the name differs from lastConnectedName, with case
     * ignored, it resets deviceId to -1 so device info is fetched again.
     */
    public synchronized void connectDevice(String bluetoothName, boolean pending) {
        if (deviceState.deviceName != null
                && SbxBluetoothManager.matchesModel(deviceState.deviceName,
                        deviceState.deviceAddress)) {
            if (handler != null) {
                handler.removeMessages(6);
                handler.removeMessages(2);
                handler.removeMessages(1);

                pendingConnect = pending;
                handler.sendMessage(handler.obtainMessage(
                        1, bluetoothName));

                if (bluetoothName != null && !bluetoothName.equalsIgnoreCase(lastConnectedName)) {
                    deviceId = -1;
                }
            }
        } else {
            setDeviceId(0);

            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                    "[connect] bluetooth name is not sbx.");
        }
    }

    /**
     * Does nothing for legacy ids. Message 52 goes to the front with arg1 set to 1 or 0, and while
     * it is queued postMessageWithArgs posts behind it.
     */
    public synchronized void setSpeakerActive(boolean active) {
        if (!isLegacyDevice() && handler != null) {
            handler.removeMessages(52);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(
                    52, active ? 1 : 0, 0));
        }
    }

    /**
     * The handler receives an Object array in the order dB flag, level index, min, max, step, and
     * the receiver must read it in that order.
     */
    public synchronized void postAudioSettings(boolean levelIsDb,
            int speakerLevelIndex, int min, int max, int step) {
        if (handler != null) {
            handler.removeMessages(83);
            Object[] data = new Object[5];
            data[0] = levelIsDb;
            data[1] = speakerLevelIndex;
            data[2] = min;
            data[3] = max;
            data[4] = step;
            handler.sendMessage(handler.obtainMessage(
                    83, data));
        }
    }

    /**
     * If the A2DP proxy is not there yet, init3 is called and null is returned this time.
     * Otherwise returns the first connected device with a non-null address, or null if there is
     * none.
     */
    public synchronized BluetoothDevice getConnectedA2dpDevice() {
        BluetoothDevice activeDevice = null;

        if (a2dpProfile == null) {
            init3();
        } else {
            try {
                if (a2dpProfile != null) {
                    List<BluetoothDevice> deviceList = a2dpProfile
                            .getConnectedDevices();

                    if (deviceList != null && deviceList.size() > 0) {
                        for (BluetoothDevice device : deviceList) {
                            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                                    device.getName() + " - "
                                            + device.getAddress());

                            if (device != null && device.getAddress() != null) {
                                activeDevice = device;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return activeDevice;
    }

    /**
     * Loads the saved name and address when none is held in memory. It forgets them only if device
     * is null or has the saved address, with case ignored; any other device leaves them in place.
     */
    public synchronized void clearDevice(Context context, BluetoothDevice device) {
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            deviceName = SbxPreferences.getDeviceName(context);
            deviceAddress = SbxPreferences.getDeviceAddress(context);
        }

        if (device != null
                && device.getAddress() != null
                && device.getAddress().equalsIgnoreCase(
                        deviceAddress)) {
            deviceName = null;
            deviceAddress = null;

            SbxPreferences.setDeviceName(context, deviceName);
            SbxPreferences.setDeviceAddress(context, deviceAddress);
        } else {
            if (device == null) {
                deviceName = null;
                deviceAddress = null;

                SbxPreferences.setDeviceName(context, deviceName);
                SbxPreferences.setDeviceAddress(context, deviceAddress);
            }
        }
    }

    /**
     * Removes every entry equal to l, walking from the end so that a removal does not skip the
     * next entry.
     */
    synchronized void removeListener(SbxCallbackAdapter l) {
        try {
            if (l != null && listeners != null) {
                synchronized (listeners) {
                    for (int i = listeners.size() - 1; i >= 0; i--) {
                        try {
                            if (listeners.get(i).equals(l)) {
                                listeners.remove(i);
                            }
                        } catch (Throwable tt) {
                            tt.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Works like getConnectedA2dpDevice, for the headset proxy.
     */
    public synchronized BluetoothDevice getConnectedHeadsetDevice() {
        BluetoothDevice activeDevice = null;

        if (headsetProfile == null) {
            init3();
        } else {
            try {
                if (headsetProfile != null) {
                    List<BluetoothDevice> deviceList = headsetProfile
                            .getConnectedDevices();

                    if (deviceList != null && deviceList.size() > 0) {
                        for (BluetoothDevice device : deviceList) {
                            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager",
                                    device.getName() + " - "
                                            + device.getAddress());

                            if (device != null && device.getAddress() != null) {
                                activeDevice = device;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return activeDevice;
    }

    /**
     * True only when the current alias equals lastConnectedName with case ignored, no disconnect
     * is queued unless a connect is also queued, and protocolHandler exists and reports a
     * connection. It reads handler without a null check, so the handler thread must already be
     * running.
     */
    synchronized boolean canReconnect() {
        String deviceAliasTmp = deviceState.deviceAlias;
        return (deviceAliasTmp == null ? false
                : deviceAliasTmp
                        .equalsIgnoreCase(lastConnectedName))
                && (!handler
                        .hasMessages(2) || handler
                        .hasMessages(1))
                && protocolHandler != null
                && protocolHandler.isConnected();
    }

    /**
     * Posts message 66 at the front only until a device mode reply sets deviceModeSet, and returns
     * whether it posted. The payload-size check is the same as in postMessage.
     */
    public synchronized boolean requestDeviceMode() {
        boolean result = false;

        if (handler != null && !deviceModeSet) {
            handler.removeMessages(66);
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(
                    66, null));

            if (handler.hasMessages(7)
                    || maxPayloadSize <= 16) {
                queryMaxPayload();
            }
            result = true;
        }
        return result;
    }

    /**
     * Keeps at most one message 81 in the queue.
     */
    public synchronized void requestSpeakerState() {
        if (handler != null) {
            handler.removeMessages(81);
            handler.sendEmptyMessage(81);
        }
    }
}
