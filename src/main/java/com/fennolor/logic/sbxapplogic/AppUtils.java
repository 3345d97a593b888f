/*
 * Static helpers shared across the app: public fields hold a context, display metrics and two
 * tokens that other code fills in, next to a cache-path builder, a word splitter and a network
 * check.
 */
package com.fennolor.logic.sbxapplogic;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

public class AppUtils {
	public static Context appContext = null;
	public static DisplayMetrics displayMetrics = null;
	public static float density = 0f;
	
	private static boolean loaded = false;
	
	private static BitmapFactory.Options decodeOptions = null;
	
	private static Object lock = new Object();
	
	public static String firstToken = null;
	public static String secondToken = null;
	
	/**
	 * The path ends with a slash, so callers such as FirmwareUpgradeManager.buildTempFileName can
	 * append a file name directly.
	 */
	public static String getCacheDirectory() {
		return Environment.getExternalStorageDirectory()
			   + "/Android/data/" + "com.fennolor.logic.sbxapplogic"
			   + "/cache/"; 
	}
	
	/**
	 * Drops the first five characters only when the string is longer than five: "abcdefg" gives
	 * "fg", while "hello" comes back whole.
	 */
	public static String stripPrefix(String s) {
		if (s.length() > 5) {
			return s.substring(5);
		}
		
		return s;
	}

	/**
	 * Fills outputText only when a space follows a nonempty first word: "play now" gives "play"
	 * and "now", and "play " gives "play" and "". Inputs such as "play" or " play" leave the array
	 * untouched.
	 */
	public static void splitFirstWord(String message, String[] outputText) {
		int i = 0;
		char c = " ".charAt(0);
		
		if (message != null && outputText != null && outputText.length >= 2) {
			String firstWord = null;
			String leftWords = null;
			
			for (i = 0; i < message.length(); i++) {
				if (message.charAt(i) == c) {
					firstWord = message.substring(0, i);
					break;
				}
			}
			
			if (firstWord != null && firstWord.isEmpty() == false) {
				if (message.length() - firstWord.length() > 0) {
					leftWords = message.substring(firstWord.length() + 1);
				}
			}
			
			if (leftWords != null && firstWord != null) {
				outputText[0] = firstWord;
				outputText[1] = leftWords;
			}
		}
	}
	
	/**
	 * A null active network counts as not connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)(context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
		
		return isConnected;
	}
}
