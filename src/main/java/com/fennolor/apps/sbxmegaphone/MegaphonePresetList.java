/*
 * Lists three presets (speech, speechplus and singing) for display, and links them to the
 * AppSettings objects in EffectPresets. loadAll fills the public lists from fixed parallel arrays.
 * getCurrentName copies the device's five reverb fields into a private scratch object and names it
 * with nameOf. findIndex turns that name into a list position. presetFor and applyPreset copy a
 * preset into the device settings object, while applyByName sends a preset through
 * EffectPresets.applyEffect. The public lists are locked on titles, then keys.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.settings.AppSettings;

import java.util.ArrayList;

public class MegaphonePresetList
{
    /**
     * Each of these arrays has three entries in the order speech, speechplus, singing, matching
     * presetKeys position by position.
     */
    private static final int[] thumbResources = new int[] 
    {
        R.drawable.megaphone_thumb_speech, R.drawable.megaphone_thumb_speech_plus, R.drawable.megaphone_thumb_singing
    };

    private static final int[] smallThumbResources = new int[] 
    {
        R.drawable.megaphone_thumb_small_speech, R.drawable.megaphone_thumb_small_speech_plus, R.drawable.megaphone_thumb_small_singing
    };

    private static final int[] titleResources = new int[] 
    {
        R.string.speech, R.string.speechplus, R.string.singing
    };

    /**
     * These keys are compared ignoring case by findIndex, presetFor and applyByName, and nameOf
     * returns the same strings.
     */
    private static final String[] presetKeys = new String[] 
    {
        "speech", "speechplus", "singing"
    };

    private static final int[] presetColors = new int[]
    {
        0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC
    };
    

    private static final int descriptionResources[] = new int[] 
    {
        R.string.speech_description, R.string.speechplus_description, R.string.singing_description
    };
    
    private static final String[] presetNames = new String[] 
    {
        "Speech", "Speech+", "Singing"
    };
	
	/**
	 * Filled only by loadAll. getCount and findIndex lock keys alone when reading.
	 */
	public static ArrayList<Integer> thumbIds = new ArrayList<Integer>();
	public static ArrayList<Integer> smallThumbIds = new ArrayList<Integer>();
	public static ArrayList<String> titles = new ArrayList<String>();
    public static ArrayList<String> keys = new ArrayList<String>();

    public static ArrayList<Integer> colors = new ArrayList<Integer>();
    public static ArrayList<String> descriptions = new ArrayList<String>();
    public static ArrayList<String> names = new ArrayList<String>();
	
    /**
     * Reused by every getCurrentName call under its own lock, so two concurrent calls cannot mix
     * their fields.
     */
    static private AppSettings scratchPreset = new AppSettings();

	public static int getCount()
	{
	    synchronized (keys)
	    {
	        return keys.size();
	    }
	}
	
    public static int findIndex(Context context, int i)
    {
        int currentIndex = i;
        boolean missing;
        synchronized (keys)
        {
            // An empty keys list means loadAll has not run, so it is called before the search.
            missing = keys.isEmpty();
        }

        if (missing == true)
        {
            loadAll(context);
        }

        // Never null, because getCurrentName falls back to "speech".
        String presetName = getCurrentName(context);

        synchronized (keys)
        {
            for (int j = 0; j < keys.size(); j++)
            {
                try
                {
                    // The first key equal to the name, ignoring case, wins; otherwise the
                    // passed-in i is returned. Example: device settings enabled=true, rt60=4382
                    // give "speechplus", which is position 1.
                    if (keys.get(j).equalsIgnoreCase(presetName) == true)
                    {
                        currentIndex = j;
                        break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return currentIndex;
    }
	
    public static AppSettings presetFor(String key)
    {
        try
        {
            // Null and any unrecognised key both give speechPreset, so the result is never null.
            // The shared preset object itself is returned, so changing it changes the preset.
            if (key == null)
            {
                return EffectPresets.speechPreset;
            }
            else
            {
                if (key.equalsIgnoreCase("speech") == true)
                {
                    return EffectPresets.speechPreset;
                }
                else if (key.equalsIgnoreCase("speechplus") == true)
                {
                    return EffectPresets.speechPlusPreset;
                }
                else if (key.equalsIgnoreCase("singing") == true)
                {
                    return EffectPresets.singingPreset;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return EffectPresets.speechPreset;
    }

    public static boolean matchesAll(AppSettings setting1, AppSettings setting2)
    {
        boolean same = false;
        try
        {
            // A null argument throws NullPointerException here, which is caught, so the method
            // returns false.
            if (
                    setting1.enabled == setting2.enabled &&
                    setting1.dry == setting2.dry &&
                    setting1.wet == setting2.wet &&
                    setting1.room == setting2.room && 
                    setting1.rt60 == setting2.rt60
            )
            {
                same = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return same;
    }
    
    /**
     * Looser match on enabled and rt60 only. nameOf uses it after no full match is found.
     */
    public static boolean matchesSpeed(AppSettings setting1, AppSettings setting2)
    {
        boolean same = false;
        try
        {
            // A null argument is caught the same way as in matchesAll and gives false.
            if (
                    setting1.enabled == setting2.enabled &&
                    setting1.rt60 == setting2.rt60
            )
            {
                same = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return same;
    }
    
    /**
     * Tries full matches first, then matchesSpeed, each in speech, speechplus, singing order.
     * Returns null if neither pass matches. Example with default presets: enabled=true,
     * rt60=4382 and dry=10 fails every full match, and matchesSpeed then gives
     * "speechplus".
     */
    public static String nameOf(AppSettings setting)
    {
        // Stays null when neither pass matches; getCurrentName turns that null into "speech".
        String name = null;
        try
        {
            if (matchesAll(setting, EffectPresets.speechPreset) == true)
                name = "speech";
            else if (matchesAll(setting, EffectPresets.speechPlusPreset) == true)
                name = "speechplus";
            else if (matchesAll(setting, EffectPresets.singingPreset) == true)
                name = "singing";
            else
            {
                if (matchesSpeed(setting, EffectPresets.speechPreset) == true)
                    name = "speech";
                else if (matchesSpeed(setting, EffectPresets.speechPlusPreset) == true)
                    name = "speechplus";
                else if (matchesSpeed(setting, EffectPresets.singingPreset) == true)
                    name = "singing";
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return name;
    }

	public static void loadAll(Context context)
	{
		// Locks titles then keys; the remaining lists are written under these two locks.
		synchronized (titles)
		{
			synchronized (keys)
			{
				thumbIds.clear();
				smallThumbIds.clear();
				titles.clear();
				keys.clear();

				colors.clear();
				descriptions.clear();
				names.clear();

				for (int i=0;i<presetKeys.length;i++)
				{
		    		try
		    		{
						thumbIds.add(thumbResources[i]);
						smallThumbIds.add(smallThumbResources[i]);
						titles.add(context.getResources().getString(titleResources[i]));
						keys.add(presetKeys[i]);

						colors.add(presetColors[i]);
						descriptions.add(context.getResources().getString(descriptionResources[i]));
						names.add(presetNames[i]);
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
				}
			}
		}
	}

    public static String getCurrentName(Context context)
    {
        synchronized (scratchPreset)
        {
            // Copies the five fields that matchesAll compares from the device settings object.
            scratchPreset.enabled = SbxDeviceManager.getInstance().getSettings().enabled;
            scratchPreset.dry = SbxDeviceManager.getInstance().getSettings().dry;
            scratchPreset.wet = SbxDeviceManager.getInstance().getSettings().wet;
            scratchPreset.room = SbxDeviceManager.getInstance().getSettings().room;
            scratchPreset.rt60 = SbxDeviceManager.getInstance().getSettings().rt60;
            String key = nameOf(scratchPreset);
            // Falls back to "speech" when nameOf finds no match, so callers always get one of the
            // three keys.
            return key != null ? key : "speech";
        }
    }
	
    public static void applyPreset(Context context, String key)
    {
		{
			// Writes the preset into the settings object only, with no call that sends it to the
			// device. Use applyByName to send it.
			AppSettings preset = presetFor(key);
			SbxDeviceManager.getInstance().getSettings().enabled = preset.enabled;
			SbxDeviceManager.getInstance().getSettings().dry = preset.dry;
			SbxDeviceManager.getInstance().getSettings().wet = preset.wet;
			SbxDeviceManager.getInstance().getSettings().room = preset.room;
			SbxDeviceManager.getInstance().getSettings().rt60 = preset.rt60;
		}
    }
	
	public static void applyByName(Context context, String key)
	{
		try
		{
			// Null applies the speech preset; a key that matches none of the three applies
			// nothing.
			if (key == null)
			{
				EffectPresets.applyEffect(context, EffectPresets.speechPreset);
			}
			else
			{
				if (key.equalsIgnoreCase("speech"))
				{
					EffectPresets.applyEffect(context, EffectPresets.speechPreset);
				}
				else if (key.equalsIgnoreCase("speechplus"))
				{
					EffectPresets.applyEffect(context, EffectPresets.speechPlusPreset);
				}
				else if (key.equalsIgnoreCase("singing"))
				{
					EffectPresets.applyEffect(context, EffectPresets.singingPreset);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
