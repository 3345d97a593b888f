/*
 * Checks a remote XML firmware manifest and records whether the connected device has a newer
 * firmware, running as a background thread. It first clears the shared static FirmwareInfo fields
 * and then decides whether to reuse the cached manifest or download a fresh one into a temp file.
 * It parses the first ProductInfo element whose ProductName matches the device family and sets the
 * device state's updateAvailable flag. A downloaded manifest replaces the cached one. Cancellation
 * and interruption are checked between steps, and the outer finally always releases the wake lock
 * and reports to the listener exactly once.
 */
package com.fennolor.logic.sbxapplogic;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class FirmwareCheckThread extends FirmwareThread {
    private static final String TAG = "SbxAppLogic.SbxFirmwareUpgradeManager";

    /**
     * When true, a cached manifest younger than three days is used without downloading; when
     * false, the thread waits a random delay and then always downloads.
     */
    final boolean useCache;
    /**
     * May be null; when set it receives download progress and one final onResult call.
     */
    final FirmwareListener listener;
    /**
     * Used for the power service, the network check and SbxPreferences reads and writes.
     */
    final Context context;

    FirmwareCheckThread(Context context, boolean useCache, FirmwareListener listener) {
        this.context = context;
        this.useCache = useCache;
        this.listener = listener;
    }

    @Override
    public void run() {
        SbxLog.logDebug(TAG, "[CheckFirmwareThread] start.");

        PowerManager.WakeLock wakeLock = null;

        // The outer finally sets started back to false on every exit path, including early
        // returns.
        started = true;

        try {
            PowerManager pm= (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The wake lock keeps the device awake for the whole check; the outer finally releases
            // it only if it is still held.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
            if (wakeLock != null) {
                wakeLock.setReferenceCounted(true);
                wakeLock.acquire();
            }

            InputStream input = null;
            OutputStream output = null;
            FileReader reader = null;
            HttpURLConnection connection = null;
            String xmlFile = null;
            // downloaded temporary file, removed when the thread finishes
            String tempFile = null;

            boolean bNeedCheck = false;
            String firmwareUrl = null;

            // The shared static fields are cleared before any work, so a failed or cancelled check
            // leaves empty strings rather than values from an earlier run.
            FirmwareInfo.productName = "";
            FirmwareInfo.version = "";
            FirmwareInfo.severity = "";
            FirmwareInfo.language = "";
            FirmwareInfo.path = "";
            FirmwareInfo.fileSize = "";
            FirmwareInfo.descriptionUrl = "";

            try {
                String cacheCheckFile = null;

                // The cache folder is created before its path is used, because the downloaded
                // manifest is later renamed into it.
                FirmwareUpgradeManager.createCacheFolder();
                cacheCheckFile = FirmwareUpgradeManager.getCacheDir() + "SBAxx_FirmwareInfo.xml";

                if (FirmwareUpgradeManager.isSdTestFlagSet()) {
                    firmwareUrl = "http://203.0.113.10/update/SBAxx_FirmwareInfo.xml";
                } else {
                    firmwareUrl = SbxPreferences.getFirmwareUrl(context, "http://www.firmware-vendor.example/fwupdate/SBAxx_FirmwareInfo.xml");
                }
                SbxLog.logDebug(TAG, "[CheckFirmwareThread] firmware url " + firmwareUrl);
                // Returning here, or at any later cancellation check, still runs both finally
                // blocks. hadFailure stays unchanged, so the listener gets the cancelled flag with
                // success reported as not failed.
                if (Thread.interrupted() || this.cancelled) {
                    return;
                }

                // After this branch bNeedCheck decides whether to download, and xmlFile holds the
                // cached path if a cache file exists.
                if (this.useCache) {
                    boolean bCacheAvailable = false;
                    if (cacheCheckFile != null && FirmwareUpgradeManager.fileExists(cacheCheckFile)) {
                        xmlFile = cacheCheckFile;
                        SbxLog.logDebug(TAG, "[CheckFirmwareThread] cached xml available - " + xmlFile);

                        bCacheAvailable = true;
                    }

                    // A download is needed by default even when a cache exists, unless the age
                    // test below clears it.
                    bNeedCheck = true;

                    // skip the download while the cached xml is younger than three days
                    if (bCacheAvailable) {
                        long checkfirm_time = SbxPreferences.getCheckFirmwareTime(context);
                        long now_time = System.currentTimeMillis();
                        long diff = now_time - checkfirm_time;
                        // Three days in milliseconds is 259,200,000, which still fits in an int.
                        int three_day = 1000 * 60 * 60 * 24 * 3;

                        // The now_time > checkfirm_time test makes a stored time in the future
                        // count as stale instead of fresh.
                        if (now_time > checkfirm_time && diff < three_day) {
                            bNeedCheck = false;
                            SbxLog.logDebug(TAG, "[CheckFirmwareThread] cached xml is valid.");
                        }
                    }
                } else {
                    // nextInt(7000) returns 0 to 6999, so the delay falls between 3000 and 9999
                    // ms, for example 3000 + 4200 = 7200 ms.
                    int delay = 3000 + (new Random().nextInt(7000));
                    if (delay < 3000) {
                        delay = 3000;
                    } else if (delay > 10000) {
                        delay = 10000;
                    }
                    SbxLog.logDebug(TAG, "[CheckFirmwareThread] manual check... " + delay);

                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        return;
                    }

                    if (Thread.interrupted() || this.cancelled) {
                        return;
                    }

                    bNeedCheck = true;
                }

                // With no network connection no download happens; xmlFile then stays the cached
                // path if one exists, or null, which ends the check as a failure below.
                if (bNeedCheck && AppUtils.isNetworkConnected(context)) {

                    URL url = new URL(firmwareUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    // The connect attempt gives up after 10 s and each read after 30 s, and either
                    // timeout goes to the catch as a failure.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.connect();

                    // Only a 200 response is accepted; any other status marks failure and returns,
                    // and the finally disconnects.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        SbxLog.logInfo(TAG, "[CheckFirmwareThread] Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage());

                        this.hadFailure = true;

                        return;
                    }
                    if (Thread.interrupted() || this.cancelled) {
                        return;
                    }

                    // getContentLength returns -1 when the server sends no length, which turns off
                    // progress reporting in the loop below.
                    int fileLength = connection.getContentLength();
                    // xmlFile now points at the download instead of the cache. tempFile records it
                    // so the inner finally deletes it if the rename into the cache never happens.
                    xmlFile = FirmwareUpgradeManager.buildTempFileName("SBAxx_FirmwareInfo.xml");
                    tempFile = xmlFile;

                    // Deleting first ensures the download starts from an empty file and is not
                    // appended to a leftover one.
                    File file = new File(xmlFile);
                    file.delete();
                    file.createNewFile();

                    input = connection.getInputStream();
                    output = new FileOutputStream(file);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    // Cancellation is checked once per 4096-byte chunk, so a cancelled download
                    // stops within one read.
                    while ((count = input.read(data)) != -1) {
                        if (Thread.interrupted() || this.cancelled) {
                            return;
                        }
                        total += count;

                        output.write(data, 0, count);

                        if (fileLength > 0) {
                            // Progress is a whole percentage, for example 2048 of 8192 bytes gives
                            // 2048 * 100 / 8192 = 25. The multiplication is done in long, so large
                            // totals do not overflow.
                            int progress = (int)(total * 100 / fileLength);

                            if (this.listener != null) {
                                this.listener.onProgress(this, progress, System.currentTimeMillis(), 0);
                            }
                            SbxLog.logDebug(TAG, "[CheckFirmwareThread] downloading... " + progress + "%");
                        }
                    }

                    // The streams are closed here so the file is complete before parsing. Setting
                    // them to null stops the finally from closing them a second time.
                    if (output != null) {
                        try {
                            output.close();
                            output = null;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (input != null) {
                        try {
                            input.close();
                            input = null;
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    SbxLog.logDebug(TAG, "[CheckFirmwareThread] downloaded xml file " + xmlFile);
                }

                if (Thread.interrupted() || this.cancelled) {
                    return;
                }

                // xmlFile is null only when no usable cache existed and no download took place.
                if (xmlFile == null) {
                    SbxLog.logInfo(TAG, "[CheckFirmwareThread] no xml data file.");

                    this.hadFailure = true;

                    return;
                }

                if (Thread.interrupted() || this.cancelled) {
                    return;
                }

                // wait for the device to report its firmware version
                if (SbxDeviceManager.getInstance().getDeviceState().deviceType == 2) {
                    if (SbxDeviceManager.getInstance().isConnected()) {
                        if (SbxDeviceManager.getInstance().getDeviceState().serialNumber == null) {
                            SbxBluetoothManager.requestFirmwareInfo(false);
                            int count = 0;
                            while (SbxDeviceManager.getInstance().getDeviceState().serialNumber == null) {
                                // The loop polls every 200 ms for at most 25 rounds, about five
                                // seconds, then moves on even if serialNumber is still null.
                                if (count >= 5 * 5) {
                                    break;
                                }
                                count++;
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    return;
                                }
                                if (Thread.interrupted() || this.cancelled) {
                                    return;
                                }
                            }
                        }
                    }
                }

                if (Thread.interrupted() || this.cancelled) {
                    return;
                }

                // A new parser is built on every run, and the FileReader is closed in the inner
                // finally.
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                parserFactory.setNamespaceAware(true);
                XmlPullParser parser = parserFactory.newPullParser();
                reader = new FileReader(xmlFile);
                parser.setInput(reader);

                int eventType = parser.getEventType();
                boolean bProductInfoExist = false;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name = null;
                    switch(eventType){
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if (name != null) {
                                // Only ProductInfo elements are read; all other tags and text are
                                // passed over.
                                if (name.compareToIgnoreCase("ProductInfo") == 0) {
                                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                                        String attrName = parser.getAttributeName(i);
                                        String attrValue = parser.getAttributeValue(i);

                                        if (attrName != null && attrName.compareToIgnoreCase("ProductName") == 0) {
                                            String deviceFamily = FirmwareUpgradeManager.getDeviceFamily();
                                            // A missing or empty device family rejects every
                                            // entry. On a mismatch the attribute loop stops, but
                                            // attributes already read from that element stay in
                                            // FirmwareInfo until a later element overwrites them.
                                            if (deviceFamily == null || deviceFamily.isEmpty() || attrValue == null || attrValue.compareToIgnoreCase(deviceFamily) != 0) {
                                                bProductInfoExist = false;
                                                FirmwareInfo.productName = "";
                                                break;
                                            }

                                            bProductInfoExist = true;
                                            FirmwareInfo.productName = attrValue;
                                        } else if (attrName != null && attrName.compareToIgnoreCase("Version") == 0) {
                                            FirmwareInfo.version = attrValue;
                                        } else if (attrName != null && attrName.compareToIgnoreCase("Severity") == 0) {
                                            FirmwareInfo.severity = attrValue;
                                        } else if (attrName != null && attrName.compareToIgnoreCase("Language") == 0) {
                                            FirmwareInfo.language = attrValue;
                                        } else if (attrName != null && attrName.compareToIgnoreCase("Path") == 0) {
                                            FirmwareInfo.path = attrValue;
                                        } else if (attrName != null && attrName.compareToIgnoreCase("FileSize") == 0) {
                                            FirmwareInfo.fileSize = attrValue;
                                        } else if (attrName != null && attrName.compareToIgnoreCase("DescriptionURL") == 0) {
                                            FirmwareInfo.descriptionUrl = attrValue;
                                        }
                                    }
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }

                    // The first matching ProductInfo ends the parse, so later entries for the same
                    // family are never read.
                    if (bProductInfoExist) {
                        SbxLog.logDebug(TAG, "[CheckFirmwareThread] ProductName " + FirmwareInfo.productName);
                        SbxLog.logDebug(TAG, "[CheckFirmwareThread] Version " + FirmwareInfo.version);
                        SbxLog.logDebug(TAG, "[CheckFirmwareThread] Severity " + FirmwareInfo.severity);
                        SbxLog.logDebug(TAG, "[CheckFirmwareThread] Language " + FirmwareInfo.language);
                        SbxLog.logDebug(TAG, "[CheckFirmwareThread] Path " + FirmwareInfo.path);
                        SbxLog.logDebug(TAG, "[CheckFirmwareThread] FileSize " + FirmwareInfo.fileSize);
                        SbxLog.logDebug(TAG, "[CheckFirmwareThread] DescriptionURL " + FirmwareInfo.descriptionUrl);

                        // The manifest Version is compared with the device state's serialNumber. A
                        // longer string counts as newer, so 1.10 beats 1.9. Strings of equal or
                        // shorter length are compared case-insensitively character by character,
                        // so 1.2 beats 1.1.
                        String version1 = FirmwareInfo.version;
                        String version2 = SbxDeviceManager.getInstance().getDeviceState().serialNumber;
                        boolean hasUpdate = false;
                        if (version1 != null && version2 != null) {
                            try {
                                if (version1.length() > version2.length()) {
                                    hasUpdate = true;
                                } else if (version1.compareToIgnoreCase(version2) > 0) {
                                    hasUpdate = true;
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                hasUpdate = false;
                            }
                        }
                        // If either string is null, hasUpdate stays false and updateAvailable is
                        // set to 0.
                        if (hasUpdate) {
                            SbxDeviceManager.getInstance().getDeviceState().updateAvailable = 1;
                        } else {
                            SbxDeviceManager.getInstance().getDeviceState().updateAvailable = 0;
                        }
                        // This leaves the while loop, not just the switch, because the break sits
                        // outside the switch.
                        break;
                    }

                    eventType = parser.next();
                }

                // If no element matched, updateAvailable keeps its previous value and the run
                // still counts as a success.
                if (Thread.interrupted() || this.cancelled) {
                    return;
                }

                // This step runs only when the parsed file is a fresh download, so reusing the
                // cache does not reset the stored check time. That keeps the three-day window
                // measured from the last real download.
                if (xmlFile != null && !xmlFile.contentEquals(cacheCheckFile)) {
                    try {
                        File file = new File(cacheCheckFile);
                        file.delete();
                    } catch(Throwable t) {
                        t.printStackTrace();
                    }

                    try {
                        File file = new File(xmlFile);
                        // The result of renameTo is not checked. If the rename fails, the cache
                        // file was already deleted above and the temp file is removed in the
                        // finally.
                        file.renameTo(new File(cacheCheckFile));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    // The stored time is what the three-day age test reads on the next cached run.
                    SbxPreferences.setCheckFirmwareFile(context, cacheCheckFile);
                    SbxPreferences.setCheckFirmwareTime(context, System.currentTimeMillis());
                }
            } catch (Throwable t) {
                t.printStackTrace();
                this.hadFailure = true;

                SbxLog.logInfo(TAG, "[CheckFirmwareThread] error - " + t);
            } finally {
                // Each resource is closed in its own try, so a failure closing one does not stop
                // the others from being released.
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                // After a successful rename nothing is left at this path, so the delete only
                // matters when the check failed before the rename.
                if (tempFile != null) {
                    try {
                        File file = new File(tempFile);
                        if (file != null) {
                            file.delete();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            this.hadFailure = true;

            SbxLog.logInfo(TAG, "[CheckFirmwareThread] error - " + t);
        } finally {
            // Clearing started before the listener call means the thread already reports itself as
            // not running when onResult runs.
            started = false;

            SbxLog.logDebug(TAG, "[CheckFirmwareThread] thread exit.");

            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // onResult is called once on every exit path, with success as the inverse of
            // hadFailure and the cancelled flag passed through unchanged.
            if (this.listener != null) {
                this.listener.onResult(this, !this.hadFailure, this.cancelled);
            }
        }
    }
}
