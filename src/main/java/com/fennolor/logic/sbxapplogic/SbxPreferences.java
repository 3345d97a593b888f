/*
 * Stores the Bluetooth device name and address, the last-used device address, an enabled flag, a
 * firmware check time and file, and a firmware URL in one app-private SharedPreferences file.
 * Every setter writes the schema marker "version" = 100 alongside its value. The getters for name,
 * address, enabled flag and check time read that marker first: a stored version other than 100
 * wipes the whole file, and the getter returns its default instead. All public methods are
 * synchronized on the class, but apply() may finish the disk write after the lock is released.
 */
package com.fennolor.logic.sbxapplogic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The Class SbxPreferences.
 */
public class SbxPreferences
{

    /**
     * Gets the device name.
     * 
     * @param context
     *            the context
     * @return the device name
     */
    public synchronized static String getDeviceName(Context context)
    {
        // This starts as defaultValue (null), which is returned both when no name is stored and
        // when the version check fails.
        String deviceName = defaultValue;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing "version" key defaults to 100, so a fresh or empty file counts as current
        // rather than being cleared.
        int version = prefs.getInt("version", 100);
        // For example, a file written with version 99 takes this branch, is cleared, and the
        // caller gets null; the next setter call writes version 100 again.
        if(version != 100)
        {
            SbxLog.logInfo(TAG, "version mismatch " + version + " 100");
            clearPreferences(prefs);
        }
        else
        {
            deviceName = prefs.getString(PREF_NAME_BT_DEVICENAME, defaultValue);
        }
        return deviceName;
    }

    /**
     * Sets the device name.
     * 
     * @param context
     *            the context
     * @param deviceName
     *            the device name
     */
    public synchronized static void setDeviceName(Context context, String deviceName)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writing the marker with every value keeps the file passing the getters' version check.
        editor.putInt("version", 100);
        editor.putString(PREF_NAME_BT_DEVICENAME, deviceName);
        // apply() exists from API level 9 (Gingerbread) and queues the disk write asynchronously;
        // older platforms fall back to the blocking commit().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    /**
     * Sets the enabled.
     * 
     * @param context
     *            the context
     * @param enabled
     *            the enabled
     */
    public synchronized static void setEnabled(Context context, boolean enabled)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 100);
        // Only a stored false changes what isEnabled returns, since true is its default anyway.
        editor.putBoolean(PREF_NAME_ENABLE, enabled);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    /**
     * Checks if is enabled.
     * 
     * @param context
     *            the context
     * @return true, if is enabled
     */
    public synchronized static boolean isEnabled(Context context)
    {
        // This defaults to true, so a missing key and a freshly cleared file both read as enabled.
        boolean bEnabled = true;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int version = prefs.getInt("version", 100);
        if(version != 100)
        {
            SbxLog.logInfo(TAG, "version mismatch " + version + " 100");
            clearPreferences(prefs);
        }
        else
        {
            // The same default of true applies to a version-100 file that lacks the enable key.
            bEnabled = prefs.getBoolean(PREF_NAME_ENABLE, true);
        }
        return bEnabled;
    }

    /**
     * Clear preferences.
     * 
     * @param prefs
     *            the prefs
     */
    private static void clearPreferences(SharedPreferences prefs)
    {
        SbxLog.logError(TAG, "[clearPreferencesImpl]");
        SharedPreferences.Editor editor = prefs.edit();
        // This removes every key, including "version", so later getters see the default 100 and
        // stop clearing.
        editor.clear();
        // commit() is used here on every API level, so the clear is written synchronously before
        // the calling getter returns its default.
        editor.commit();
    }

    /**
     * Gets the device address.
     * 
     * @param context
     *            the context
     * @return the device address
     */
    public synchronized static String getDeviceAddress(Context context)
    {
        // This is the same version-gated read as getDeviceName, against the
        // bluetooth_deviceaddress key.
        String deviceAddress = defaultValue;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int version = prefs.getInt("version", 100);
        if(version != 100)
        {
            SbxLog.logInfo(TAG, "version mismatch " + version + " 100");
            clearPreferences(prefs);
        }
        else
        {
            deviceAddress = prefs.getString(PREF_NAME_BT_DEVICEADDRESS, defaultValue);
        }
        return deviceAddress;
    }

    /**
     * Sets the device address.
     * 
     * @param context
     *            the context
     * @param deviceAddress
     *            the device address
     */
    public synchronized static void setDeviceAddress(Context context, String deviceAddress)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 100);
        editor.putString(PREF_NAME_BT_DEVICEADDRESS, deviceAddress);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    /**
     * Sets the lastused device address.
     * 
     * @param context
     *            the context
     * @param deviceAddress
     *            the device address
     */
    public synchronized static void setLastUsedDeviceAddress(Context context, String deviceAddress)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 100);
        // The value is kept under its own key, separate from the address that setDeviceAddress
        // writes.
        editor.putString(PREF_NAME_LASTUSED_BT_DEVICEADDRESS, deviceAddress);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    /**
     * Sets the check firmware time.
     * 
     * @param context
     *            the context
     * @param checkFirmwareTime
     *            the check firmware time
     */
    public synchronized static void setCheckFirmwareTime(Context context, long checkFirmwareTime)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 100);
        editor.putLong(PREF_NAME_CHECKFIRMWARE_TIME, checkFirmwareTime);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    /**
     * Gets the check firmware time.
     * 
     * @param context
     *            the context
     * @return the check firmware time
     */
    public synchronized static long getCheckFirmwareTime(Context context)
    {
        // 0L is what callers see before any check time was saved, or right after a version
        // mismatch cleared the file.
        long lastTime = 0L;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int version = prefs.getInt("version", 100);
        if(version != 100)
        {
            SbxLog.logInfo(TAG, "version mismatch " + version + " 100");
            clearPreferences(prefs);
        }
        else
        {
            lastTime = prefs.getLong(PREF_NAME_CHECKFIRMWARE_TIME, 0L);
        }
        return lastTime;
    }

    /**
     * Sets the check firmware file.
     * 
     * @param context
     *            the context
     * @param checkFirmwareFile
     *            the check firmware file
     */
    public synchronized static void setCheckFirmwareFile(Context context, String checkFirmwareFile)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("version", 100);
        // The value is stored as given; a null value removes the key, as Editor.putString treats
        // null like remove.
        editor.putString(PREF_NAME_CHECKFIRMWARE_FILE, checkFirmwareFile);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    /**
     * The firmware server's info XML: the setting firmware_server_url when it is set, otherwise
     * defaultUrl.
     */
    public synchronized static String getFirmwareUrl(Context context, String defaultUrl)
    {
        // Unlike the other getters, this one skips the version check and never clears the file, so
        // a firmware_server_url entry is read whatever version marker is stored.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_NAME_FIRMWARE_URL, defaultUrl);
    }

    /**
     * This is the name of the app-private preferences file shared by every method here.
     */
    private static final String PREFS_NAME = "SbxConsole";
    private static final String TAG = "SbxConsole.PreferencesUtils";

    // Preference names
    private static final String PREF_NAME_BT_DEVICEADDRESS = "bluetooth_deviceaddress";
    private static final String PREF_NAME_LASTUSED_BT_DEVICEADDRESS = "lastused_sbxbluetooth_deviceaddress";
    private static final String PREF_NAME_BT_DEVICENAME = "bluetooth_devicename";
    private static final String PREF_NAME_ENABLE = "enable";
    private static final String PREF_NAME_CHECKFIRMWARE_TIME = "checkfirmware_time";
    private static final String PREF_NAME_CHECKFIRMWARE_FILE = "checkfirmware_file";
    private static final String PREF_NAME_FIRMWARE_URL = "firmware_server_url";

    // Default values;
    public static final String defaultValue = null;

}
