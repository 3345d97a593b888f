/*
 * Builds display lists for the equalizer presets from five fixed parallel arrays. Each preset has
 * one position, from Flat through Custom, and that position is the same in every array. loadAll
 * clears the public lists and refills them in array order, looking up titles through the Context's
 * resources. Callers then read entry i of each public list as one preset. The ten-value gain row
 * for each preset goes into gainList as a plain Object.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

import java.util.ArrayList;

public class EqualizerPresets
{
	/**
	 * Parallel to presetIconIds, titleResources, keys and bandGains: entry i of each describes the
	 * same preset, so the arrays must stay in one order and hold at least keys.length entries.
	 */
	private static final int[] iconIds = new int[]
	{
	    R.drawable.ic_zii_sbxc_eq_flat, R.drawable.ic_zii_sbxc_eq_acoustic, R.drawable.ic_zii_sbxc_eq_classical,
	    R.drawable.ic_zii_sbxc_eq_country, R.drawable.ic_zii_sbxc_eq_dance, R.drawable.ic_zii_sbxc_eq_jazz,
	    R.drawable.ic_zii_sbxc_eq_new_age, R.drawable.ic_zii_sbxc_eq_pop, R.drawable.ic_zii_sbxc_eq_rock,
	    R.drawable.ic_zii_sbxc_eq_vocal, R.drawable.ic_zii_sbxc_eq_custom
	};

    private static final int[] presetIconIds = new int[]
    {
        R.drawable.zii_sbxc_icon_preset_eq_flat, R.drawable.zii_sbxc_icon_preset_eq_acoustic, R.drawable.zii_sbxc_icon_preset_eq_classical,
        R.drawable.zii_sbxc_icon_preset_eq_country, R.drawable.zii_sbxc_icon_preset_eq_dance, R.drawable.zii_sbxc_icon_preset_eq_jazz,
        R.drawable.zii_sbxc_icon_preset_eq_new_age, R.drawable.zii_sbxc_icon_preset_eq_pop, R.drawable.zii_sbxc_icon_preset_eq_rock,
        R.drawable.zii_sbxc_icon_preset_eq_vocal, R.drawable.zii_sbxc_icon_preset_eq_custom
    };
	
    private static final int[] titleResources = new int[]
    {
        R.string.flat, R.string.acoustic, R.string.classical,
        R.string.country, R.string.dance, R.string.jazz,
        R.string.new_age, R.string.pop, R.string.rock, R.string.vocal, R.string.custom_eq
    };

    private static final String[] keys = new String[]
    {
        "flat", "acoustic", "classical",
        "country", "dance", "jazz",
        "new_age", "pop", "rock", "vocal", "custom_eq"
    };
	
    /**
     * Holds one row of ten band values per preset, in the same order as keys. The Custom row
     * starts out identical to Flat.
     */
    private static final float[][] bandGains = new float[][] 
    {
    	new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f },	// Flat
    	new float[] { 0.0f, 1.0f, 2.0f, 0.0f, 0.0f, 0.0f, 0.0f, 2.0f, 2.0f, 2.0f },	// Acoustic
    	new float[] { 0.0f, 6.0f, 6.0f, 3.0f, 0.0f, 0.0f, 0.0f, 0.0f, 3.0f, 3.0f },	// Classical
    	new float[] { -1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 2.0f, 3.0f, 4.0f },	// Country
    	new float[] { -1.0f, 2.0f, 3.0f, 4.0f, -1.0f, -1.0f, 0.0f, 0.0f, 4.0f, 4.0f },	// Dance
    	new float[] { 0.0f, 0.0f, 1.0f, 4.0f, 4.0f, 4.0f, 0.0f, 1.0f, 3.0f, 3.0f },	// Jazz
    	new float[] { 0.0f, 2.0f, 2.0f, 0.0f, 0.0f, 0.0f, 1.0f, 2.0f, 2.0f, 2.0f },	// New Age
    	new float[] { -2.0f, 0.0f, 2.0f, 2.0f, 0.0f, -1.0f, -1.0f, 0.0f, 3.0f, 6.0f },	// Pop
    	new float[] { -1.0f, -1.0f, 1.0f, 2.0f, -1.0f, -1.0f, 0.0f, 0.0f, 4.0f, 4.0f },// Rock
    	new float[] { -2.0f, -1.0f, -1.0f, 0.0f, 3.0f, 4.0f, 3.0f, 0.0f, 0.0f, 1.0f },	// Vocal
    	new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f }		// Custom
    };
    
    
	public static ArrayList<Integer> iconIdList = new ArrayList<Integer>();
    public static ArrayList<Integer> presetIconIdList = new ArrayList<Integer>();
	public static ArrayList<String> titleList = new ArrayList<String>();
    public static ArrayList<String> keyList = new ArrayList<String>();
	/**
	 * Holds float[] rows typed as Object, so readers must cast back to float[]. Each entry is the
	 * bandGains row itself, not a copy, so writing into it changes the static table for every
	 * later loadAll.
	 */
	public static ArrayList<Object> gainList = new ArrayList<Object>();

	public static void loadAll(Context context)
	{
		// Locks titleList before keyList, the same order MegaphoneFxList uses for its own lists.
		// iconIdList, presetIconIdList and gainList are written under these two locks and have
		// none of their own.
		synchronized (titleList)
		{
			synchronized (keyList)
			{
				// Clearing first makes repeated loadAll calls rebuild the lists instead of
				// appending duplicates.
				iconIdList.clear();
                presetIconIdList.clear();
				titleList.clear();
				keyList.clear();
				gainList.clear();

				// The loop runs keys.length times, which is 11. An array with fewer entries throws
				// at that position; the exception is caught below and the loop moves on.
				for (int i=0;i<keys.length;i++)
				{
		    		try
		    		{
		    			iconIdList.add(iconIds[i]);
                        presetIconIdList.add(presetIconIds[i]);
						titleList.add(context.getResources().getString(titleResources[i]));
						keyList.add(keys[i]);
						gainList.add(bandGains[i]);
		    		}
		    		catch (Exception e)
		    		{
		    			// A failure is printed and the loop continues, so a row that fails partway
		    			// can leave the public lists with different lengths.
		    			e.printStackTrace();
		    		}
				}
			}
		}
	}
}
