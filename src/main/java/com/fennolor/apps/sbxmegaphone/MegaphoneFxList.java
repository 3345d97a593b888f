/*
 * Builds ordered lists of the 18 voice effects and maps the effect selection to device modes.
 * loadFull first makes indexList the identity order 0..17, hands it to
 * PreferencesUtils.loadEffectOrder, then fills every public list by reading each static array at
 * indexList.get(i). loadShort rebuilds the lists from the existing indexList with empty
 * descriptions. findCurrentIndex matches the selectedEffect value in the device settings against
 * effectTypeList. applyPreset turns a key and an effect type into a LevelPresets call. The public
 * lists are locked on titleList, then keyList.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

import java.util.ArrayList;

public class MegaphoneFxList
{
    /**
     * Every array here has 18 entries, and position p in each describes one effect. keys.length
     * bounds the load loops, so all the arrays must keep the same length and order.
     */
    private static final int[] thumbIds = new int[] 
    {
        R.drawable.thumb_fx_01, R.drawable.thumb_fx_02, R.drawable.thumb_fx_03, R.drawable.thumb_fx_04,
        R.drawable.thumb_fx_05, R.drawable.thumb_fx_06, R.drawable.thumb_fx_19, R.drawable.thumb_fx_08,
        R.drawable.thumb_fx_09, R.drawable.thumb_fx_10, R.drawable.thumb_fx_11, R.drawable.thumb_fx_12,
        R.drawable.thumb_fx_13, R.drawable.thumb_fx_14, R.drawable.thumb_fx_15, R.drawable.thumb_fx_16,
        R.drawable.thumb_fx_17, R.drawable.thumb_fx_18		
    };

    private static final int[] smallThumbIds= new int[] 
    {
        R.drawable.thumb_fx_01_small, R.drawable.thumb_fx_02_small, R.drawable.thumb_fx_03_small, R.drawable.thumb_fx_04_small,
        R.drawable.thumb_fx_05_small, R.drawable.thumb_fx_06_small, R.drawable.thumb_fx_19_small, R.drawable.thumb_fx_08_small,
        R.drawable.thumb_fx_09_small, R.drawable.thumb_fx_10_small, R.drawable.thumb_fx_11_small, R.drawable.thumb_fx_12_small,
        R.drawable.thumb_fx_13_small, R.drawable.thumb_fx_14_small, R.drawable.thumb_fx_15_small, R.drawable.thumb_fx_16_small,
        R.drawable.thumb_fx_17_small, R.drawable.thumb_fx_18_small	
    };

    private static final int[] titleIds = new int[] 
    {
        R.string.neutral, R.string.female_to_male, R.string.male_to_female, R.string.scrappy_kid, R.string.elderly,
        R.string.deep_voice, R.string.yell, R.string.unstable, R.string.emo, R.string.elf, R.string.dwarf,
        R.string.demon, R.string.alien_infiltrator, R.string.alien_brute, R.string.orc, R.string.marine,
        R.string.munchkin, R.string.robot		
    };

    /**
     * Only position 0 is "off". applyPreset treats "off" as applying offState, and "on" as
     * applying onState with that effect's type as the mode.
     */
    private static final String[] keys = new String[] 
    {
        "off", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on", "on"
    };

    /**
     * These are the values sent to setMode and matched against selectedEffect. They equal their
     * position except at position 6, which holds 18, so code must never assume that an effect's
     * type equals its index.
     */
    private static final int[] effectTypes = new int[] 
    {
        0, 1, 2, 3, 4, 5, 18, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
    };
    
    private static final int[] colors = new int[]
    {
        0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC,
        0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC
    };
    

    private static final int[] descriptionIds = new int[] 
    {
        R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description,
        R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description,
        R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description,
        R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description,
        R.string.megaphonefx_neutral_description, R.string.megaphonefx_neutral_description		
    };
    
    private static final String[] names = new String[] 
    {
        "Neutral", "Male", "Female", "Kid", "Elderly",
        "Deep Voice", "Yell", "Unstable", "Emo", "Elf",
        "Dwarf", "Demon", "Infiltrator", "Brute", "Orc",
        "Marine", "Chipmunk", "Robot"
    };
	
    /**
     * All nine lists are rebuilt together by loadFull or loadShort, so list position i means the
     * same effect in each.
     */
    public static ArrayList<Integer> thumbIdList = new ArrayList<Integer>();
    public static ArrayList<Integer> smallThumbIdList = new ArrayList<Integer>();
    public static ArrayList<String> titleList = new ArrayList<String>();
    public static ArrayList<String> keyList = new ArrayList<String>();
    public static ArrayList<Integer> effectTypeList = new ArrayList<Integer>();
    public static ArrayList<Integer> colorList = new ArrayList<Integer>();
    public static ArrayList<String> descriptionList = new ArrayList<String>();
    public static ArrayList<String> nameList = new ArrayList<String>();
    /**
     * indexList.get(i) is the array position shown at list position i. Only loadFull fills it;
     * loadShort reads it without rebuilding it.
     */
    public static ArrayList<Integer> indexList = new ArrayList<Integer>();

    public static int getCount()
    {
        // Counts effectTypeList under the titleList lock that the loaders hold while writing.
        synchronized (titleList)
        {
            return effectTypeList.size();
        }
    }

	public static void loadFull(Context context)
	{
		synchronized (titleList)
		{
			// The nested lock order, titleList then keyList, is the same in loadShort, which keeps
			// two loaders from blocking each other in opposite order.
			synchronized (keyList)
			{
				thumbIdList.clear();
				smallThumbIdList.clear();
				titleList.clear();
				keyList.clear();
				effectTypeList.clear();
				colorList.clear();
				descriptionList.clear();
				nameList.clear();
				indexList.clear();
				
				// Starts from identity order so that, if loadEffectOrder leaves the list as it is,
				// the lists follow the array order.
				for (int i=0;i<keys.length;i++)
				{
					indexList.add(i);
				}
				
				PreferencesUtils.loadEffectOrder(context, indexList);
				
				// Example: if indexList begins [3, 0, ...], list position 0 gets thumbIds[3],
				// titleIds[3] and effect type 3, and position 1 gets the neutral entry.
				for (int i=0;i<keys.length;i++)
				{
		    		try
		    		{
						thumbIdList.add(thumbIds[indexList.get(i)]);
						smallThumbIdList.add(smallThumbIds[indexList.get(i)]);
						titleList.add(context.getResources().getString(titleIds[indexList.get(i)]));
						keyList.add(keys[indexList.get(i)]);
						effectTypeList.add(effectTypes[indexList.get(i)]);
						colorList.add(colors[indexList.get(i)]);
						descriptionList.add(context.getResources().getString(descriptionIds[indexList.get(i)]));
						nameList.add(names[indexList.get(i)]);
		    		}
		    		catch (Exception e)
		    		{
		    			// A failing position is printed and skipped, and the loop moves on to the
		    			// next one.
		    			e.printStackTrace();
		    		}
				}
			}
		}
	}

	public static void setSelectedEffect(Context context, int value)
	{
        // Only assigns the field on the settings object; nothing is sent to the device here.
        SbxDeviceManager.getInstance().getSettings().selectedEffect = value;
	}

	public static void applyPreset(Context context, String key, int effectType)
	{
		try
		{
			// Null and "off" both apply offState. A key that is neither "off" nor "on" applies
			// nothing.
			if (key == null)
			{
				LevelPresets.applyLevel(context, LevelPresets.offState);
			}
			else if (key.equalsIgnoreCase("off"))
			{
				LevelPresets.applyLevel(context, LevelPresets.offState);
			}
			else if (key.equalsIgnoreCase("on"))
			{
                // Writes the shared onState before applyLevel, which sends only mode. Example: key
                // "on" with effectType 18 ends in setMode(18).
                LevelPresets.onState.mode = effectType;
				LevelPresets.applyLevel(context, LevelPresets.onState);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static int findCurrentIndex(Context context, int fallbackIndex)
	{
	    int currentIndex = fallbackIndex;
	    boolean missing = false;
	    
        synchronized (titleList)
        {
            // An empty effectTypeList means no load has run yet, so loadFull builds the lists
            // before they are searched.
            missing = effectTypeList.isEmpty();
        }

        if (missing)
        {
            loadFull(context);
        }
	    
	    // The current effect is read after loading so the search below runs against filled lists.
	    int current = getCurrentEffect(context);
	    
	    synchronized (titleList)
	    {
    	    for (int i=0;i<effectTypeList.size();i++)
    	    {
    	        try
    	        {
    	            // The list's Integer is unboxed and compared by value. The first match wins,
    	            // and with no match fallbackIndex is returned. Example: in identity order, a
    	            // current effect of 18 gives index 6.
    	            if (effectTypeList.get(i) == current)
    	            {
    	                currentIndex = i;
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

    public static void loadShort(Context context)
	{
		// Skips loadEffectOrder and does not clear indexList. If loadFull has never run, indexList
		// is empty, so every indexList.get(i) throws, each throw is caught, and the lists stay
		// empty.
		synchronized (titleList)
		{
			synchronized (keyList)
			{
				thumbIdList.clear();
				smallThumbIdList.clear();
				titleList.clear();
				keyList.clear();
				effectTypeList.clear();
				colorList.clear();
				descriptionList.clear();
				nameList.clear();
				
				for (int i=0;i<keys.length;i++)
				{
		    		try
		    		{
						thumbIdList.add(thumbIds[indexList.get(i)]);
						smallThumbIdList.add(smallThumbIds[indexList.get(i)]);
						titleList.add(context.getResources().getString(titleIds[indexList.get(i)]));
						keyList.add(keys[indexList.get(i)]);
						effectTypeList.add(effectTypes[indexList.get(i)]);
						colorList.add(colors[indexList.get(i)]);
						// An empty string stands in for each description so that descriptionList
						// keeps the same length as the other lists.
						descriptionList.add("");
						nameList.add(names[indexList.get(i)]);
		    		}
		    		catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
				}
			}
		}
	}
	
	public static int getCurrentEffect(Context context)
	{
        // Reads the value that setSelectedEffect writes and that findCurrentIndex matches against
        // effectTypeList.
        return SbxDeviceManager.getInstance().getSettings().selectedEffect;
	}
}
