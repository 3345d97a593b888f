package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.settings.AppSettings;

public class EffectPresets
{
	public static AppSettings speechPreset = new AppSettings();
	public static AppSettings speechPlusPreset = new AppSettings();
	public static AppSettings singingPreset = new AppSettings();

    /**
     * Speech and speechplus differ only in enabled; singing differs from speech only in rt60
     * (4365 vs 4382). nameOf depends on these differences to tell the presets apart.
     */
    public static void resetDefaults(Context context)
    {
        synchronized (speechPreset)
        {
            speechPreset.enabled = false;
            speechPreset.dry = 255;
            speechPreset.wet = 255;
            speechPreset.room = 255;
            speechPreset.rt60 = 4382;
        }

        synchronized (speechPlusPreset)
        {
            speechPlusPreset.enabled = true;
            speechPlusPreset.dry = 255;
            speechPlusPreset.wet = 255;
            speechPlusPreset.room = 255;
            speechPlusPreset.rt60 = 4382;
        }

        synchronized (singingPreset)
        {
            singingPreset.enabled = false;
            singingPreset.dry = 255;
            singingPreset.wet = 255;
            singingPreset.room = 255;
            singingPreset.rt60 = 4365;
        }
    }

    /**
     * Sends all five fields of the given preset to the SbxDeviceManager singleton in one call. The
     * method locks the class, not the preset object, so it can run while resetDefaults is
     * rewriting that preset.
     */
    public static synchronized void applyEffect(Context context, AppSettings effect)
    {
        SbxDeviceManager.getInstance().setAppSettings(
                effect.enabled, effect.dry, effect.wet,
                effect.room, effect.rt60);
    }
}
