/*
 * Resets two shared SimpleSettings objects under their own locks. Both get level 0, and they
 * differ only in enabled.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

public class SimpleDefaults
{
	public static SimpleSettings primary = new SimpleSettings();
	public static SimpleSettings secondary = new SimpleSettings();

    public static void resetDefaults(Context context)
    {
        synchronized (primary)
        {
            primary.enabled = false;
            primary.level = 0;
        }

        synchronized (secondary)
        {
            secondary.enabled = true;
            secondary.level = 0;
        }
    }
}
