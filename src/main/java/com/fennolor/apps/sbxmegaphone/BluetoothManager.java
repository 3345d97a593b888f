/*
 * Keeps process-wide Bluetooth state and lists bonded devices that the device checker accepts.
 * init must run first: it stores the application context and the default adapter once. Until then
 * the adapter is null, so getPairedSbxDevices returns an empty list and isBluetoothEnabled returns
 * false. All methods are static and synchronized on the class, so callers on different threads
 * share one adapter reference.
 */
package com.fennolor.apps.sbxmegaphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.nfc.NfcAdapter;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothManager
{
    private static BluetoothAdapter bluetoothAdapter;
    private static Context appContext;
    /**
     * Set after the first init with a non-null context even when no adapter was found or the
     * lookup threw, so later init calls do not retry.
     */
    private static boolean initialized;
    public static int UNSET_ID = -1;
    public static int NO_ID = 0;
    public static int PRODUCT_ID_C = 12482;
    public static int PRODUCT_ID_D = 12485;
    public static int PRODUCT_ID_E = 12486;
    public static int PRODUCT_ID_F = 12858;
    public static int PRODUCT_ID_G = 13056;
    public static int PRODUCT_ID_H = 13057;
    public static int PRODUCT_ID_I = 24581;
    public static int PRODUCT_ID_J = 24581;

    static {
        BluetoothManager.bluetoothAdapter = null;
        BluetoothManager.appContext = null;
        BluetoothManager.initialized = false;
    }

    /**
     * Builds a fresh list on each call from the adapter's bonded set. It keeps devices with a
     * non-null name that isSbxDevice accepts and logs every device either way. If anything throws
     * partway, the devices collected so far are still returned.
     */
    public static synchronized ArrayList<BluetoothDevice> getPairedSbxDevices() {
        ArrayList<BluetoothDevice> list = null;
        Set<BluetoothDevice> set = null;
        list = new ArrayList<BluetoothDevice>();
        try {
            if (BluetoothManager.bluetoothAdapter != null) {
                set = BluetoothManager.bluetoothAdapter.getBondedDevices();
                if (set != null && set.size() > 0) {
                    for (BluetoothDevice device : set) {
                        String deviceName = device.getName();
                        String deviceAddress = device.getAddress();
                        if (deviceName != null && isSbxDevice(deviceName, deviceAddress)) {
                            list.add(device);
                            StringBuilder sb = new StringBuilder()
                                    .append("[SBX Bluetooth] ")
                                    .append(deviceName).append(" - ")
                                    .append(deviceAddress);
                            AppLog.logDebug("SbxMegaphone.SbxBluetoothManager", sb.toString());
                        }
                        else {
                            StringBuilder sb2 = new StringBuilder()
                                    .append("[Bluetooth] ")
                                    .append(deviceName).append(" - ")
                                    .append(deviceAddress);
                            AppLog.logDebug("SbxMegaphone.SbxBluetoothManager", sb2.toString());
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    public static synchronized void init(final Context appContext) {
        if (!BluetoothManager.initialized && appContext != null) {
            // Keeps the application context rather than the caller's, so an Activity passed in is
            // not retained here.
            BluetoothManager.appContext = appContext.getApplicationContext();
            try {
                BluetoothManager.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (BluetoothManager.bluetoothAdapter == null) {
                    AppLog.logNotice("SbxMegaphone.SbxBluetoothManager", "[init] NO BLUETOOTH.");
                }
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            BluetoothManager.initialized = true;
            AppLog.logDebug("SbxMegaphone.SbxBluetoothManager", "[init]");
        }
    }

    public static synchronized boolean isBluetoothEnabled() {
        return BluetoothManager.bluetoothAdapter != null && BluetoothManager.bluetoothAdapter.isEnabled();
    }

    /**
     * Does not depend on init; it asks the NFC adapter for the given context and reports false
     * when the device has none.
     */
    public static synchronized boolean isNfcEnabled(final Context context) {
        final NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(context);
        return defaultAdapter != null && defaultAdapter.isEnabled();
    }

    /**
     * Delegates to the device checker of the shared device manager, passing both the name and the
     * address.
     */
    public static synchronized boolean isSbxDevice(final String name, final String address) {
        final boolean isSbx = com.fennolor.logic.sbxapplogic.SbxDeviceManager.getInstance().getDeviceChecker().matchesValue(name, address);
        return isSbx;
    }
}
