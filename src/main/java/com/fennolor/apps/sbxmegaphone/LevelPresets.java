/*
 * Keeps two shared StatusFlags states and sends a state's mode to the device. After a reset both
 * states have mode 0 and differ only in active. MegaphoneFxList.applyPreset overwrites
 * onState.mode before applying it.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.settings.StatusFlags;

public class LevelPresets
{
	public static StatusFlags offState = new StatusFlags();
	public static StatusFlags onState = new StatusFlags();

    public static void resetDefaults(Context context)
    {
        synchronized (offState)
        {
            offState.active = false;
            offState.mode = 0;
        }

        synchronized (onState)
        {
            onState.active = true;
            onState.mode = 0;
        }
    }

    public static synchronized void applyLevel(Context context, StatusFlags level)
    {
        // Only mode reaches the device; the active flag is never sent.
        SbxDeviceManager.getInstance().setMode(level.mode);
    }
}
