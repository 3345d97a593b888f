/*
 * Persists per-device protocol facts in the private SharedPreferences file
 * "SbxAppLogic_BtProtocolCache", with one setter and getter pair per value. Each key joins a value
 * name, the device address and the comma version string with underscores, so the same value is
 * cached separately for every device and version string. When the context, address or version
 * string is null, setters do nothing and getters return a sentinel (null, -1 or -1.0f). Getters
 * also return that sentinel when nothing was stored. All methods are static synchronized, so calls
 * take turns on the class lock.
 */
package com.fennolor.logic.sbxapplogic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class BtProtocolCache {
	/**
	 * getFirmwareVersionString returns this both for a missing entry and for null arguments, so
	 * callers must read null as "not cached".
	 */
	public static final String defaultValue = null;
	
	/**
	 * Writes under FirmwareVersionString_<address>_<commaVersionString>. For address "A" and
	 * version "1,2" the key is "FirmwareVersionString_A_1,2".
	 */
	public static synchronized void setFirmwareVersionString(Context context, String address, String commaVersionString, String firmwareVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			String key = "FirmwareVersionString" +
						 "_" + address + 
						 "_" + commaVersionString;
			
			editor.putString(key, firmwareVersionString);
			
			// apply() queues the disk write and returns at once, and it exists from API 9. Older
			// releases fall back to the blocking commit(). Either way the new value is visible to
			// the getters right away.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Builds its key exactly as setFirmwareVersionString does, so any change to the key format
	 * must be made in both methods.
	 */
	public static synchronized String getFirmwareVersionString(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			String key = "FirmwareVersionString" +
						 "_" + address + 
						 "_" + commaVersionString;
			
			return prefs.getString(key, defaultValue);
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Stores four ints under separate keys that also carry locationList. For locationList 2,
	 * address "A" and version "1,2", the first key is "FirmwareInfo.VerMajor.2_A_1,2". Elements 0
	 * to 3 go to VerMajor, VerMinor, VerBuild and McuType.
	 */
	public static synchronized void setFirmwareInfo(Context context, String address, String commaVersionString, int locationList, int[] firmwareInfo) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			// A null array or one shorter than four stores nothing, yet the empty edit is still
			// applied below. Elements past index 3 are ignored.
			if (firmwareInfo != null && firmwareInfo.length >= 4) {
				editor.putInt("FirmwareInfo.VerMajor" + "." + locationList +
							  "_" + address + "_" + commaVersionString, firmwareInfo[0]);
				
				editor.putInt("FirmwareInfo.VerMinor" + "." + locationList +
							  "_" + address + "_" + commaVersionString, firmwareInfo[1]);
				
				editor.putInt("FirmwareInfo.VerBuild" + "." + locationList +
							  "_" + address + "_" + commaVersionString, firmwareInfo[2]);
				
				editor.putInt("FirmwareInfo.McuType" + "." + locationList +
							  "_" + address + "_" + commaVersionString, firmwareInfo[3]);
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the four keys in the setter's order into a new array, with -1 in any slot whose key is
	 * missing. It returns null instead of an array when an argument is null.
	 */
	public static synchronized int[] getFirmwareInfo(Context context, String address, String commaVersionString, int locationList) {
		int[] firmwareInfo;
		
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			firmwareInfo = new int[] {
				prefs.getInt("FirmwareInfo.VerMajor" + "." + locationList +
							 "_" + address + "_" + commaVersionString, -1),
				prefs.getInt("FirmwareInfo.VerMinor" + "." + locationList +
							 "_" + address + "_" + commaVersionString, -1),
				prefs.getInt("FirmwareInfo.VerBuild" + "." + locationList +
							 "_" + address + "_" + commaVersionString, -1),
				prefs.getInt("FirmwareInfo.McuType" + "." + locationList +
							 "_" + address + "_" + commaVersionString, -1),
			};
		} else {
			firmwareInfo = null;
		}
		
		return firmwareInfo;
	}
	
	/**
	 * Stores payloadSize as given, with no range check, under
	 * MaxPayloadSize_<address>_<commaVersionString>.
	 */
	public static synchronized void setMaxPayloadSize(Context context, String address, String commaVersionString, int payloadSize) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putInt("MaxPayloadSize" + "_" + address + "_" + commaVersionString, payloadSize);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1 both for a missing key and for null arguments, so a stored -1 cannot be told
	 * apart from an absent one.
	 */
	public static synchronized int getMaxPayloadSize(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getInt("MaxPayloadSize" + "_" + address + "_" + commaVersionString, -1);
		} else {
			return -1;
		}
	}
	
	/**
	 * Stores buttonSupport unchanged under HwButtonSupport_<address>_<commaVersionString>.
	 */
	public static synchronized void setHwButtonSupport(Context context, String address, String commaVersionString, int buttonSupport) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putInt("HwButtonSupport" + "_" + address + "_" + commaVersionString, buttonSupport);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1 when the value is not cached or when an argument is null.
	 */
	public static synchronized int getHwButtonSupport(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getInt("HwButtonSupport" + "_" + address + "_" + commaVersionString, -1);
		} else {
			return -1;
		}
	}
	
	/**
	 * The index is stored as an int under SpeakerLevelIndex_<address>_<commaVersionString>,
	 * separate from the dB level stored by setSpeakerLevelInDb.
	 */
	public static synchronized void setSpeakerLevelIndex(Context context, String address, String commaVersionString, int speakerLevelIndex) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putInt("SpeakerLevelIndex" + "_" + address + "_" + commaVersionString, speakerLevelIndex);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1 when the value is missing or an argument is null, which matches a stored index of
	 * -1.
	 */
	public static synchronized int getSpeakerLevelIndex(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getInt("SpeakerLevelIndex" + "_" + address + "_" + commaVersionString, -1);
		} else {
			return -1;
		}
	}
	
	/**
	 * The dB level is kept as a whole int, unlike the min, max and step below, which are floats.
	 */
	public static synchronized void setSpeakerLevelInDb(Context context, String address, String commaVersionString, int speakerLevelInDb) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putInt("SpeakerLevelInDb" + "_" + address + "_" + commaVersionString, speakerLevelInDb);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1 when the value is missing or an argument is null, so a real level of -1 dB reads
	 * the same as no entry.
	 */
	public static synchronized int getSpeakerLevelInDb(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getInt("SpeakerLevelInDb" + "_" + address + "_" + commaVersionString, -1);
		} else {
			return -1;
		}
	}
	
	/**
	 * The dB range values are written with putFloat, so reading these keys with getInt would throw
	 * ClassCastException.
	 */
	public static synchronized void setSpeakerLevelDbMin(Context context, String address, String commaVersionString, float dbMin) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putFloat("SpeakerLevelDbMin" + "_" + address + "_" + commaVersionString, dbMin);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1.0f when the value is missing or an argument is null, so a real minimum of -1 dB
	 * looks the same as no entry.
	 */
	public static synchronized float getSpeakerLevelDbMin(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getFloat("SpeakerLevelDbMin" + "_" + address + "_" + commaVersionString, -1.0f);
		} else {
			return -1.0f;
		}
	}
	
	/**
	 * Stored with putFloat under SpeakerLevelDbMax_<address>_<commaVersionString>, and read back
	 * by getSpeakerLevelDbMax.
	 */
	public static synchronized void setSpeakerLevelDbMax(Context context, String address, String commaVersionString, float dbMax) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putFloat("SpeakerLevelDbMax" + "_" + address + "_" + commaVersionString, dbMax);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1.0f when the value is missing or an argument is null.
	 */
	public static synchronized float getSpeakerLevelDbMax(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getFloat("SpeakerLevelDbMax" + "_" + address + "_" + commaVersionString, -1.0f);
		} else {
			return -1.0f;
		}
	}
	
	/**
	 * The step is a float under its own key, with no check against the stored min and max.
	 */
	public static synchronized void setSpeakerLevelDbStep(Context context, String address, String commaVersionString, float dbStep) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putFloat("SpeakerLevelDbStep" + "_" + address + "_" + commaVersionString, dbStep);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1.0f when the value is missing or an argument is null, so the caller must not
	 * divide by it unchecked.
	 */
	public static synchronized float getSpeakerLevelDbStep(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getFloat("SpeakerLevelDbStep" + "_" + address + "_" + commaVersionString, -1.0f);
		} else {
			return -1.0f;
		}
	}
	
	// discrete - integer
	public static synchronized void setSpeakerLevelDiscreteMin(Context context, String address, String commaVersionString, int discreteMin) {
		// The discrete min, max and step use int keys, apart from the float dB keys with similar
		// names.
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putInt("SpeakerLevelDiscreteMin" + "_" + address + "_" + commaVersionString, discreteMin);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1 when the value is missing or an argument is null.
	 */
	public static synchronized int getSpeakerLevelDiscreteMin(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getInt("SpeakerLevelDiscreteMin" + "_" + address + "_" + commaVersionString, -1);
		} else {
			return -1;
		}
	}
	
	/**
	 * Stored unchanged, with no check against the discrete min.
	 */
	public static synchronized void setSpeakerLevelDiscreteMax(Context context, String address, String commaVersionString, int discreteMax) {
		
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putInt("SpeakerLevelDiscreteMax" + "_" + address + "_" + commaVersionString, discreteMax);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1 when the value is missing or an argument is null.
	 */
	public static synchronized int getSpeakerLevelDiscreteMax(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getInt("SpeakerLevelDiscreteMax" + "_" + address + "_" + commaVersionString, -1);
		} else {
			return -1;
		}
	}
	
	/**
	 * Stored as an int under SpeakerLevelDiscreteStep_<address>_<commaVersionString>.
	 */
	public static synchronized void setSpeakerLevelDiscreteStep(Context context, String address, String commaVersionString, int discreteStep) {
		
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit(); 
			
			editor.putInt("SpeakerLevelDiscreteStep" + "_" + address + "_" + commaVersionString, discreteStep);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns -1 when the value is missing or an argument is null.
	 */
	public static synchronized int getSpeakerLevelDiscreteStep(Context context, String address, String commaVersionString) {
		if (context != null && address != null && commaVersionString != null) {
			SharedPreferences prefs = context.getSharedPreferences("SbxAppLogic_BtProtocolCache", Context.MODE_PRIVATE);
			
			return prefs.getInt("SpeakerLevelDiscreteStep" + "_" + address + "_" + commaVersionString, -1);
		} else {
			return -1;
		}
	}
}
