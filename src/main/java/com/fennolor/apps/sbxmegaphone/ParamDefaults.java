/*
 * Resets two shared ParamSettings filters under their own locks. lowFilter ends equal to a freshly
 * built ParamSettings. highFilter differs only in having enabled set to true.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

public class ParamDefaults
{
	public static ParamSettings lowFilter = new ParamSettings();
	public static ParamSettings highFilter = new ParamSettings();

    public static void resetDefaults(Context context)
    {
        synchronized (lowFilter)
        {
            lowFilter.enabled = false;
            lowFilter.attack = 6;
            lowFilter.release = 30;
            lowFilter.muted = true;
            lowFilter.bypassed = true;
        }

        synchronized (highFilter)
        {
            highFilter.enabled = true;
            highFilter.attack = 6;
            highFilter.release = 30;
            highFilter.muted = true;
            highFilter.bypassed = true;
        }
    }
}
