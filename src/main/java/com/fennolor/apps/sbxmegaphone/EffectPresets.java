package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.settings.AppSettings;

/**
 * Three shared presets read by presetFor and nameOf. They hold AppSettings' own defaults until
 * resetDefaults runs.
 */
public class EffectPresets
{
	public static AppSettings speechPreset = new AppSettings();
	public static AppSettings speechPlusPreset = new AppSettings();
	public static AppSettings singingPreset = new AppSettings();

    /**
     * Speech and speechplus differ only in enabled; singing differs from speech only in threshold
     * (4365 vs 4382). nameOf depends on these differences to tell the presets apart.
     */
    public static void resetDefaults(Context context)
    {
        synchronized (speechPreset)
        {
            speechPreset.enabled = false;
            speechPreset.retryCount = 255;
            speechPreset.timeoutSeconds = 255;
            speechPreset.delaySeconds = 255;
            speechPreset.threshold = 4382;
        }

        synchronized (speechPlusPreset)
        {
            speechPlusPreset.enabled = true;
            speechPlusPreset.retryCount = 255;
            speechPlusPreset.timeoutSeconds = 255;
            speechPlusPreset.delaySeconds = 255;
            speechPlusPreset.threshold = 4382;
        }

        synchronized (singingPreset)
        {
            singingPreset.enabled = false;
            singingPreset.retryCount = 255;
            singingPreset.timeoutSeconds = 255;
            singingPreset.delaySeconds = 255;
            singingPreset.threshold = 4365;
        }
    }

    /**
     * The class-level lock keeps concurrent applyEffect calls from interleaving setAppSettings.
     */
    public static synchronized void applyEffect(Context context, AppSettings effect)
    {
        SbxDeviceManager.getInstance().setAppSettings(
                effect.enabled, effect.retryCount, effect.timeoutSeconds,
                effect.delaySeconds, effect.threshold);
    }
}
