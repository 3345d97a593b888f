/*
 * Tracks one firmware check thread in a static field, plus helpers for device naming and the cache
 * folder. startFirmwareCheck keeps a started thread when the cache may be used. Otherwise it
 * cancels that thread through stopFirmwareCheck and starts a new FirmwareCheckThread. Temp file
 * names and createCacheFolder both use the path from AppUtils.getCacheDirectory.
 */
package com.fennolor.logic.sbxapplogic;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;

public class FirmwareUpgradeManager {
	private static FirmwareThread checkThread = null;
	private static boolean checkPending = false;
	private static FirmwareThread pendingThread = null;
	private static int tempCounter = 0;
	
	/**
	 * Names are compared in upper case with the English locale. A name starting with "SBX ROAR" or
	 * "IROAR", ending in "IROAR", or starting with "W" gives Wolf. A name starting with "Z" gives
	 * Zebra unless it ends in "IROAR". Null or any other name gives "unknown".
	 */
	public static String getDeviceFamily() {
		String productName = SbxDeviceManager.getInstance().getDeviceState().deviceName;
		String family = "unknown";
		
		if (productName != null && productName.toUpperCase(Locale.ENGLISH).startsWith("SBX ROAR")) {
			family = "Wolf";
		} else if (productName != null && productName.toUpperCase(Locale.ENGLISH).startsWith("IROAR")) {
			family = "Wolf";
		} else if (productName != null && productName.toUpperCase(Locale.ENGLISH).endsWith("IROAR")) {
			family = "Wolf";
		} else if (productName != null && productName.toUpperCase(Locale.ENGLISH).startsWith("W")) {
			family = "Wolf";
		} else if (productName != null && productName.toUpperCase(Locale.ENGLISH).startsWith("Z")) {
			family = "Zebra";
		}
		
		return family;
	}
	
	/**
	 * The counter keeps names distinct within one millisecond: for example "t1000_0.bin" and then
	 * "t1000_1.bin" under the cache directory.
	 */
	public static String buildTempFileName(String suffix) {
		return getCacheDir() + "t" + System.currentTimeMillis() + "_" + (tempCounter++) + suffix;
	}

	public static synchronized void startFirmwareCheck(Context context, boolean useCache, FirmwareListener listener) {
		if (checkThread != null) {
			FirmwareThread thread = checkThread;

			// A running thread is kept only when useCache is true and the thread was started. A
			// request that skips the cache, or a thread that was never started, is cancelled and
			// replaced.
			if (useCache == false || thread == null || thread.started == false) {
				stopFirmwareCheck();
			} else {
				// a valid thread already running, don't start again
				return;
			}
		}

		// With a null context no thread is started, so after a stop checkThread stays null.
		if (context != null) {
			checkThread = new FirmwareCheckThread(context, useCache, listener);

			try {
				if (checkThread != null) {
					checkThread.start();
				}
			} catch (Throwable e) {
				SbxLog.logInfo(TAG, "[CheckFirmwareThread] start thread error.");
			}
		}
	}

	public static synchronized void createCacheFolder() {
		File dir;

		String cacheDir = FirmwareUpgradeManager.getCacheDir();

		dir = new File(cacheDir);

		if (dir != null && dir.isDirectory() == false) {
			try {
				dir.mkdirs();
			} catch (Exception e) {
				SbxLog.logInfo(TAG, "[createCacheFolder] mkdirs error " + cacheDir);
			}
		}
	}

	/**
	 * Here a file exists only if it can be opened for reading. A present but unreadable file, or a
	 * null name, gives false.
	 */
	public static boolean fileExists(String fileName) {
		boolean exist = false;

		if (fileName != null) {
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(fileName);

				if (fis != null) {
					fis.close();
					fis = null;
					exist = true;
				}
			} catch (FileNotFoundException e) {
				// treated as missing
			} catch (Exception e) {
				// treated as missing
			}
		}

		return exist;
	}

	public static String getCacheDir() {
		return AppUtils.getCacheDirectory();
	}

	public static synchronized void stopFirmwareCheck() {
		try {
			if (checkThread != null) {
				checkThread.cancelled = true;

				// interrupt repeatedly so a blocking operation gets the signal

				if (checkThread != null)
					checkThread.interrupt();
				
				if (checkThread != null)
					checkThread.interrupt();
				
				if (checkThread != null)
					checkThread.interrupt();

				// Dropping the reference lets the next startFirmwareCheck create a fresh thread.
				// The old thread ends only when it checks cancelled or sees the interrupt.
				checkThread = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Returns true only when external storage is mounted, even read-only, and ".sbx_test" exists
	 * at its root. Any exception gives false.
	 */
	static boolean isSdTestFlagSet() {
		boolean flagSet = false;

		try {
			String state = Environment.getExternalStorageState();

			if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
				final File root = Environment.getExternalStorageDirectory();

				final String myFlag = ".sbx_test";

				File file = new File(root, myFlag);

				if (file != null && file.exists() == true) {
					flagSet = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flagSet;
	}

	private static final String TAG = "SbxAppLogic.SbxFirmwareUpgradeManager";
}
