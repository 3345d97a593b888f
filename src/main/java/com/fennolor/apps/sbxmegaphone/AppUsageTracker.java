/*
 * Turns app events into analytics calls on SbxApplication. Each report method picks fixed category
 * and action strings and forwards a label and a numeric value to trackEvent or trackScreen.
 * reportAppExit instead flushes pending hits through dispatchLocalHits2. reportAppLaunch also
 * reads and rewrites the last-used timestamp in preferences, so each call changes the value the
 * next launch measures against.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

/***********************************************************
 * Class to track events and send analytics data
 ***********************************************************/
public class AppUsageTracker
    {
	
    public static void reportAppExit(SbxApplication application)
        {
        application.dispatchLocalHits2();
        }
	
    public static void reportLaunchError( SbxApplication application, int errorcode )
        {
        // Codes other than 1, 2 and 3 send no event at all.
        if( errorcode == 1 )
            {
            application.trackEvent("Usage Error", "Application Launch", "Used by another application", 0);
            }
        else
        if( errorcode == 2 )
            {
            application.trackEvent("Usage Error", "Application Launch", "No BT Connection", 0);
            }
        else
        if( errorcode == 3 )
            {
            application.trackEvent("Usage Error", "Application Launch", "Megaphone not connected", 0);
            }
        }
    
    public static void reportConnectionError( SbxApplication application, String errortype )
        {
        application.trackEvent("Usage", "BT Connection", errortype, 0);
        }
	
    public static void reportPresetSelections(SbxApplication application)
        {
        Context context = application.getApplicationContext();
        
        // Both presets are reported with value 1, unlike the per-selection reports further down,
        // which send 0; each index is used directly to look up a name in its list.
        int index = MegaphoneFxList.findCurrentIndex(context, 0);
        application.trackEvent("Preset Selection", "Megaphone Morph", MegaphoneFxList.nameList.get(index), 1);
        
        index = MegaphonePresetList.findIndex(context, 0);
        application.trackEvent("Preset Selection", "RapidTalk", MegaphonePresetList.names.get(index), 1);
        }
    
    public static void reportAppLaunch(SbxApplication application, String label)
        {
        Context context = application.getApplicationContext();
        
        long now = System.currentTimeMillis();
        
        // The timestamp is stored as a string of epoch milliseconds (see the write below), and
        // Long.parseLong throws NumberFormatException if it is not numeric.
        long previous = Long.parseLong(PreferencesUtils.getLastUsedTimestamp(context));
        
        // A zero or negative stored value is treated as "now", which reports 0 days.
        if (previous <= 0)
            {
            previous = now;
            }
        
        long differenceMs = now - previous;
        // Integer division truncates to whole days: 36 hours is 129,600,000 ms, and dividing by
        // 86,400,000 gives 1.
        long daysSinceLastUse = differenceMs / (1000L * 60 * 60 * 24);
        
        
        AppLog.logDebug("SbxMegaphone.AnalyticsUtils", "[sendAppUsage] last used days - " + daysSinceLastUse);
        
        application.trackEvent("Usage", "Application Launch", label, daysSinceLastUse);
        
        // set new last_used timestamp
        PreferencesUtils.setLastUsedTimestamp(context, String.valueOf(now));
        }
    
    public static void reportDeviceName(SbxApplication application, String name)
        {
        application.trackEvent("Usage", "Device Name", name, 0);
        }

    public static void reportScreen (SbxApplication application, String label)
        {
        application.trackScreen(label);
        }
	
    public static void reportMorphPreset(SbxApplication application, String selection)
        {
        application.trackEvent("Preset Selection", "Megaphone Morph", selection, 0);
        }
    
    public static void reportRapidTalkPreset(SbxApplication application, String selection)
        {
        application.trackEvent("Preset Selection", "RapidTalk", selection, 0);
        }
    }
