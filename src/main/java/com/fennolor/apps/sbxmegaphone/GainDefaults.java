/*
 * Holds four shared GainSettings band objects and resets them to fixed values, locking each object
 * while its three fields are written. After a reset, bandOff is disabled with everything at zero.
 * bandLow has gain 0 and balance 0.5, while bandMid and bandHigh have gains 1 and 2 with balance
 * 0.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

public class GainDefaults {
	public static GainSettings bandOff = new GainSettings();
	public static GainSettings bandLow = new GainSettings();
	public static GainSettings bandMid = new GainSettings();
	public static GainSettings bandHigh = new GainSettings();

    public static void resetDefaults(Context context)
    {
        synchronized (bandOff)
        {
            bandOff.enabled = false;
            bandOff.gain = 0.0f;
            bandOff.balance = 0.0f;
        }

        synchronized (bandLow)
        {
            bandLow.enabled = true;
            bandLow.gain = 0.0f;
            bandLow.balance = 0.5f;
        }

        synchronized (bandMid)
        {
            bandMid.enabled = true;
            bandMid.gain = 1.0f;
            bandMid.balance = 0.0f;
        }

        synchronized (bandHigh)
        {
            bandHigh.enabled = true;
            bandHigh.gain = 2.0f;
            bandHigh.balance = 0.0f;
        }
    }
}
