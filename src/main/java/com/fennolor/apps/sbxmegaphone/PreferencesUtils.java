/*
 * Reads and writes the app's settings in two private preference files. SbxMegaphone holds the
 * megaphone key, sync account and flags, tab, last-used time and effect order; SbxMegaphone_SYNC
 * holds the sync timestamp and saved equalizer presets. Most getters on the first file compare a
 * stored version number with 100, treating a missing one as 100; on a mismatch they clear that
 * file and return their default. Most setters stamp version 100 next to each value. Every public
 * method is synchronized on the class, so reads and writes from different threads run one at a
 * time.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;

public class PreferencesUtils
{
    /**
     * Default passed to getString so that a missing key reads back as null.
     */
    public static final String NULL_STRING = null;

    /**
     * Wipes every key in the given file, the version included, so the next read finds no version,
     * falls back to 100 and passes the check. apply writes to disk asynchronously on API 9 and
     * later; commit is the blocking path for older systems.
     */
    private static void clearPreferences(final SharedPreferences megaphoneSharedPreferences) {
        AppLog.logInfo("SbxMegaphone.PreferencesUtils", "[clearPreferencesImpl]");
        final SharedPreferences.Editor edit = megaphoneSharedPreferences.edit();
        edit.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        }
        else {
            edit.commit();
        }
    }

    /**
     * Returns the stored megaphone key, or null when it is absent or the versions differ. Example:
     * a stored version of 99 logs the mismatch, clears the file and returns null. The next call
     * finds no version, passes the check and still gets null, because the key was cleared too.
     */
    public static synchronized String getMegaphone(final Context context) {
        String s = null;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE);
        final int version = sharedPreferences.getInt("version", 100);
        if (version != 100) {
            AppLog.logNotice("SbxMegaphone.PreferencesUtils", "version mismatch " + version + " 100");
            clearPreferences(sharedPreferences);
        }
        else {
            s = sharedPreferences.getString("megaphone", PreferencesUtils.NULL_STRING);
        }
        return s;
    }

    /**
     * Follows the same version rule as getMegaphone; returns null when no account is stored or the
     * file was just cleared.
     */
    public static synchronized String getSyncAccount(final Context context) {
        String s = null;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE);
        final int version = sharedPreferences.getInt("version", 100);
        if (version != 100) {
            AppLog.logNotice("SbxMegaphone.PreferencesUtils", "version mismatch " + version + " 100");
            clearPreferences(sharedPreferences);
        }
        else {
            s = sharedPreferences.getString("sync_account", PreferencesUtils.NULL_STRING);
        }
        return s;
    }

    /**
     * Reads from the sync file, which no version check in this class clears, and returns the
     * string 0 when no timestamp was saved.
     */
    public static synchronized String getSyncTimestamp(final Context context) {
        final String string = context.getSharedPreferences("SbxMegaphone_SYNC", Context.MODE_PRIVATE).getString("sync_timestamp", "0");
        return string;
    }

    /**
     * Unlike the getters around it, does no version check; a missing value reads as the string 0.
     */
    public static synchronized String getLastUsedTimestamp(final Context context) {
        String s = null;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE);

        s = sharedPreferences.getString("lastused_timestamp", "0");

        return s;
    }

    /**
     * Returns the saved tab, or 0 when it is unset or a version mismatch has cleared the file.
     */
    public static synchronized int getTab(final Context context) {
        int tab = 0;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE);
        final int version = sharedPreferences.getInt("version", 100);
        if (version != 100) {
            AppLog.logNotice("SbxMegaphone.PreferencesUtils", "version mismatch " + version + " 100");
            clearPreferences(sharedPreferences);
        }
        else {
            tab = sharedPreferences.getInt("tab", 0);
        }
        return tab;
    }

    /**
     * Defaults to true both when the enable key is missing and after a mismatch clears the file.
     */
    public static synchronized boolean isEnabled(final Context context) {
        boolean b = true;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE);
        final int version = sharedPreferences.getInt("version", 100);
        if (version != 100) {
            AppLog.logNotice("SbxMegaphone.PreferencesUtils", "version mismatch " + version + " 100");
            clearPreferences(sharedPreferences);
            b = true;
        }
        else {
            b = sharedPreferences.getBoolean("enable", true);
        }
        return b;
    }

    /**
     * Defaults to false when unset or after a mismatch, so sync stays off until setSyncEnabled
     * stores true.
     */
    public static synchronized boolean isSyncEnabled(final Context context) {
        boolean b = false;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE);
        final int version = sharedPreferences.getInt("version", 100);
        if (version != 100) {
            AppLog.logNotice("SbxMegaphone.PreferencesUtils", "version mismatch " + version + " 100");
            clearPreferences(sharedPreferences);
            b = false;
        }
        else {
            b = sharedPreferences.getBoolean("sync_enable", false);
        }
        return b;
    }

    /**
     * Builds a preset from the keys custom<index>_<field> in the sync file. A preset counts as
     * stored only when its _Name key exists, which getLoadedPreset relies on. Several integer
     * fields are stored as floats and truncated by the cast, so 2.9 reads back as 2.
     */
    public static synchronized EqualizerPreset loadCustomEq(final Context context, final int index)
    {
        SharedPreferences sharedPreferences = null;
        EqualizerPreset ppoPreset = null;
        final int maxGains = 10;
        int gainsLength = 0;
        sharedPreferences = context.getSharedPreferences("SbxMegaphone_SYNC", Context.MODE_PRIVATE);
        ppoPreset = new EqualizerPreset();
        if (ppoPreset != null) {
            ppoPreset.name = sharedPreferences.getString("custom" + index + "_Name", null);
            ppoPreset.enabled = sharedPreferences.getBoolean("custom" + index + "_IsSurroundEnabled", false);
            ppoPreset.bassGain = sharedPreferences.getFloat("custom" + index + "_SurroundStrength", 0.0f);
            ppoPreset.bassEnabled = sharedPreferences.getBoolean("custom" + index + "_IsCrystalizerEnabled", false);
            ppoPreset.clarityGain = sharedPreferences.getFloat("custom" + index + "_CrystalizerLevel", 0.0f);
            ppoPreset.dialogEnabled = sharedPreferences.getBoolean("custom" + index + "_IsDialogPlusEnabled", false);
            ppoPreset.dialogGain = sharedPreferences.getFloat("custom" + index + "_DialogPlusStrength", 0.0f);
            ppoPreset.smartVolumeEnabled = sharedPreferences.getBoolean("custom" + index + "_IsHdSpeakerEnabled", false);
            ppoPreset.smartVolumeMode = (int)sharedPreferences.getFloat("custom" + index + "_HdsXbassEnabled", 0.0f);
            ppoPreset.volumeLevel = (int)sharedPreferences.getFloat("custom" + index + "_HdsLevel", 0.0f);
            ppoPreset.maxVolume = (int)sharedPreferences.getFloat("custom" + index + "_HdsXOverFreq", 0.0f);
            ppoPreset.outputMode = (int)sharedPreferences.getFloat("custom" + index + "_HdsEqEnabled", 0.0f);
            // The band count is itself a float key and is capped at maxGains. A stored 12 reads
            // bands 0 to 9, while 0 or a negative count leaves eqGains as the new preset had it.
            gainsLength = (int)sharedPreferences.getFloat("custom" + index + "_HdsEqGains.length", 0.0f);
            if (gainsLength > maxGains) {
                gainsLength = maxGains;
            }
            if (gainsLength > 0) {
                try {
                    final float[] ppoGains = new float[gainsLength];
                    for (int band = 0; band < gainsLength; ++band) {
                        ppoGains[band] = sharedPreferences.getFloat("custom" + index + "_HdsEqGains" + band, 0.0f);
                    }
                    ppoPreset.eqGains = ppoGains;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A missing equalizer name reads as custom_eq rather than null.
            ppoPreset.eqPresetName = sharedPreferences.getString("custom" + index + "_SbxEqName", "custom_eq");
            ppoPreset.lowBandPercent = sharedPreferences.getFloat("custom" + index + "_Bass", 0.0f);
            ppoPreset.highBandPercent = sharedPreferences.getFloat("custom" + index + "_Treble", 0.0f);
        }
        return ppoPreset;
    }

    /** The custom preset at index, or null when none is stored. */
    public static synchronized EqualizerPreset getLoadedPreset(final Context context, final int index)
    {
        // loadCustomEq always returns a new object, so only the name is tested: a missing _Name
        // key means nothing was saved at this index.
        final EqualizerPreset preset = loadCustomEq(context, index);
        return preset.name == null ? null : preset;
    }

    /** The "my button" preset at index, or null when none is stored. */
    public static synchronized EqualizerPreset getSavedPreset(final Context context, final int index)
    {
        // Applies the same rule as getLoadedPreset to the mybutton keys.
        final EqualizerPreset preset = loadMyButton(context, index);
        return preset.name == null ? null : preset;
    }

    /**
     * Mirrors loadCustomEq but reads keys prefixed mybutton<index> from the same sync file, with
     * the same float casts, ten-band cap and custom_eq default name.
     */
    public static synchronized EqualizerPreset loadMyButton(final Context context, final int index)
    {
        SharedPreferences sharedPreferences = null;
        EqualizerPreset ppoPreset = null;
        final int maxGains = 10;
        int gainsLength = 0;
        sharedPreferences = context.getSharedPreferences("SbxMegaphone_SYNC", Context.MODE_PRIVATE);
        ppoPreset = new EqualizerPreset();
        if (ppoPreset != null) {
            ppoPreset.name = sharedPreferences.getString("mybutton" + index + "_Name", null);
            ppoPreset.enabled = sharedPreferences.getBoolean("mybutton" + index + "_IsSurroundEnabled", false);
            ppoPreset.bassGain = sharedPreferences.getFloat("mybutton" + index + "_SurroundStrength", 0.0f);
            ppoPreset.bassEnabled = sharedPreferences.getBoolean("mybutton" + index + "_IsCrystalizerEnabled", false);
            ppoPreset.clarityGain = sharedPreferences.getFloat("mybutton" + index + "_CrystalizerLevel", 0.0f);
            ppoPreset.dialogEnabled = sharedPreferences.getBoolean("mybutton" + index + "_IsDialogPlusEnabled", false);
            ppoPreset.dialogGain = sharedPreferences.getFloat("mybutton" + index + "_DialogPlusStrength", 0.0f);
            ppoPreset.smartVolumeEnabled = sharedPreferences.getBoolean("mybutton" + index + "_IsHdSpeakerEnabled", false);
            ppoPreset.smartVolumeMode = (int)sharedPreferences.getFloat("mybutton" + index + "_HdsXbassEnabled", 0.0f);
            ppoPreset.volumeLevel = (int)sharedPreferences.getFloat("mybutton" + index + "_HdsLevel", 0.0f);
            ppoPreset.maxVolume = (int)sharedPreferences.getFloat("mybutton" + index + "_HdsXOverFreq", 0.0f);
            ppoPreset.outputMode = (int)sharedPreferences.getFloat("mybutton" + index + "_HdsEqEnabled", 0.0f);
            // Example: index 2 reads mybutton2_HdsEqGains.length, then mybutton2_HdsEqGains0
            // onward.
            gainsLength = (int)sharedPreferences.getFloat("mybutton" + index + "_HdsEqGains.length", 0.0f);
            if (gainsLength > maxGains) {
                gainsLength = maxGains;
            }
            if (gainsLength > 0) {
                try {
                    final float[] ppoGains = new float[gainsLength];
                    for (int band = 0; band < gainsLength; ++band) {
                        ppoGains[band] = sharedPreferences.getFloat("mybutton" + index + "_HdsEqGains" + band, 0.0f);
                    }
                    ppoPreset.eqGains = ppoGains;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            ppoPreset.eqPresetName = sharedPreferences.getString("mybutton" + index + "_SbxEqName", "custom_eq");
            ppoPreset.lowBandPercent = sharedPreferences.getFloat("mybutton" + index + "_Bass", 0.0f);
            ppoPreset.highBandPercent = sharedPreferences.getFloat("mybutton" + index + "_Treble", 0.0f);
        }
        return ppoPreset;
    }


    /**
     * Fills a list in place with the saved effect order, so the caller must size it beforehand,
     * because entries are replaced with set. Entries change only when the stored count equals the
     * list size. A list of 5 with a stored size of 5 gets entries 0 to 4, while a stored 4 or the
     * missing-size default of -1 leaves it untouched.
     */
    public static synchronized void loadEffectOrder(final Context context, final ArrayList<Integer> savedOrder) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE);
        final int version = sharedPreferences.getInt("version", 100);
        if (version != 100) {
            AppLog.logNotice("SbxMegaphone.PreferencesUtils", "version mismatch " + version + " 100");
            clearPreferences(sharedPreferences);
        }
        else {
            final int size = sharedPreferences.getInt("megaphonefx_ordering_size", -1);

            if (size == savedOrder.size()) {
                for (int i = 0; i < size; i++) {
                    // A missing entry inside a matching count reads as 0.
                    final int entry = sharedPreferences.getInt("megaphonefx_ordering_" + i, 0);
                    savedOrder.set(i, entry);
                }
            }
        }
    }

    /**
     * Writes the key together with version 100 so that later getters pass their version check.
     */
    public static synchronized void setMegaphone(final Context context, final String megaphone) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE)
                .edit();
        edit.putInt("version", 100);
        edit.putString("megaphone", megaphone);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        }
        else {
            edit.commit();
        }
    }

    /**
     * Stamps version 100 with the account; with apply on API 9 and later, the write may reach disk
     * after this returns.
     */
    public static synchronized void setSyncAccount(final Context context, final String account) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE)
                .edit();
        edit.putInt("version", 100);
        edit.putString("sync_account", account);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        }
        else {
            edit.commit();
        }
    }

    /**
     * Writes to the sync file with a blocking commit and no version stamp, so the value is on disk
     * when this returns.
     */
    public static synchronized void setSyncTimestamp(final Context context, final String timestamp) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("SbxMegaphone_SYNC", Context.MODE_PRIVATE)
                .edit();
        edit.putString("sync_timestamp", timestamp);
        edit.commit();
    }

    /**
     * Also commits synchronously and writes no version key; getLastUsedTimestamp reads it without
     * a version check.
     */
    public static synchronized void setLastUsedTimestamp(final Context context, final String timestamp) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE)
                .edit();
        edit.putString("lastused_timestamp", timestamp);
        edit.commit();
    }

    /**
     * Stores the tab with version 100 for getTab to read back.
     */
    public static synchronized void setTab(final Context context, final int tab) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE)
                .edit();
        edit.putInt("version", 100);
        edit.putInt("tab", tab);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        }
        else {
            edit.commit();
        }
    }

    /**
     * Stores the sync switch with version 100 for isSyncEnabled.
     */
    public static synchronized void setSyncEnabled(final Context context, final boolean enabled) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE)
                .edit();
        edit.putInt("version", 100);
        edit.putBoolean("sync_enable", enabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        }
        else {
            edit.commit();
        }
    }

    /**
     * Writes the count under megaphonefx_ordering_size and each value under
     * megaphonefx_ordering_<i>. Higher-numbered keys left from a longer earlier list are not
     * removed, but loadEffectOrder reads only up to the stored count.
     */
    public static synchronized void saveEffectOrder(final Context context, final ArrayList<Integer> list) {
        final SharedPreferences.Editor edit = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE)
                .edit();
        edit.putInt("version", 100);
        final int size = list.size();
        edit.putInt("megaphonefx_ordering_size", size);
        for (int i = 0; i < size; i++) {
            edit.putInt("megaphonefx_ordering_" + i, list.get(i).intValue());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        }
        else {
            edit.commit();
        }
    }
}
