/*
 * Static helpers, never instantiated. sync copies the manager's connection status into
 * DeviceState.active. initialize guards a single call to reload, which resets every preset and
 * default store from the context in a fixed order.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.DeviceState;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

/**
 * Keeps the screens' copy of the device state in step with the device manager, and the presets
 * in step with their defaults and saved values.
 */
public class StateSync
{
    /** Set once the splash has played its start. */
    public static boolean started = false;
    /** The ten equalizer bands, by centre frequency in Hz. */
    public static final int[] defaultEqBandIds = { 31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };
    /**
     * Read and written only inside synchronized methods, so it is guarded by the class lock. It is
     * set before reload runs, so a reload that throws is not retried by a later initialize.
     */
    private static boolean initialized = false;

    /** Brings the screens' view of the device up to date: it is active while connected. */
    public static void sync(SbxDeviceManager manager, DeviceState state)
    {
        // With either argument null, the state is left as it was.
        if (manager != null && state != null)
        {
            state.active = manager.isConnected();
        }
    }

    /** Loads the presets once: their defaults, then the saved ones. */
    public static synchronized void initialize(Context context)
    {
        if (!initialized)
        {
            initialized = true;
            reload(context);
        }
    }

    /** Loads the presets anew, after the saved ones have changed. */
    public static synchronized void reload(Context context)
    {
        // Runs the same sequence every time; because reload and initialize share the class lock,
        // two loads never interleave.
        EffectPresets.resetDefaults(context);
        LevelPresets.resetDefaults(context);
        GainDefaults.resetDefaults(context);
        ParamDefaults.resetDefaults(context);
        SettingsDefaults.resetDefaults(context);
        SimpleDefaults.resetDefaults(context);
        EqualizerPresets.loadAll(context);
        EqualizerPresets2.initPresets(context);
    }
}
