/*
 * Resets three shared ModeSettings tiers under their own locks. The amounts become 0, 30 and 90 in
 * place of the field default of 50. Only the low tier is disabled, and every tier keeps smoothing
 * and bypassed set to true.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

public class SettingsDefaults
{
	public static ModeSettings lowSetting = new ModeSettings();
	public static ModeSettings midSetting = new ModeSettings();
	public static ModeSettings highSetting = new ModeSettings();

    public static void resetDefaults(Context context) 
    {
    	synchronized (lowSetting)
    	{
            lowSetting.enabled = false;
            lowSetting.amount = 0;
            lowSetting.smoothing = true;
            lowSetting.bypassed = true;
    	}
    	synchronized (midSetting)
    	{
    	    midSetting.enabled = true;
    	    midSetting.amount = 30;
    	    midSetting.smoothing = true;
    	    midSetting.bypassed = true;
    	}
    	synchronized (highSetting)
    	{
            highSetting.enabled = true;
            highSetting.amount = 90;
            highSetting.smoothing = true;
            highSetting.bypassed = true;
    	}
    }
}
