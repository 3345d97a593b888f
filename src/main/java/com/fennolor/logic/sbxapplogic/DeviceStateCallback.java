/*
 * Each device event follows the same path: the handler logs it, copies what it carries into
 * sbxAppLogic.deviceState, then sends one intent limited to this app's package, whose action names
 * what changed. The manager passed to the constructor supplies the context for every broadcast,
 * the shared deviceState, the runnable hook run on battery updates, and the deviceReady flag. Some
 * events only broadcast, two only log, and onDeviceReady only sets a flag. Several actions are
 * sent by two handlers: REFRESH_SDCARD_PLAYBACK_INFO, REFRESH_SDCARD_RECORD_PLAYBACK_INFO,
 * REFRESH_SDCARD_INFO and REFRESH_BATTERY_INFO. A receiver of one of these cannot tell which
 * handler sent it.
 */
package com.fennolor.logic.sbxapplogic;

import android.content.Intent;

/**
 * Receives device callbacks, copies each value into the shared deviceState cache, then broadcasts
 * a refresh action. The cache is always written before the broadcast, so a receiver reading
 * deviceState sees the new value.
 */
class DeviceStateCallback extends SbxCallbackAdapter
{

    /**
     * The manager every handler works on: its context sends each broadcast, and its deviceState,
     * deviceReady and runnable are written or read here. It is final and set once, so all
     * callbacks act on the same manager.
     */
    final SbxDeviceManager sbxAppLogic;

    /**
     * The manager is not checked for null here; with a null manager, the first handler that
     * touches sbxAppLogic would throw instead of broadcasting.
     */
    DeviceStateCallback(SbxDeviceManager manager)
    {
        super();
        sbxAppLogic = manager;
    }

    /**
     * Writes nothing to the cache; it only logs and sends REFRESH_DEVICE, so receivers re-read
     * what they show from state already held.
     */
    @Override
    public void onDeviceChanged()
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onDeviceChanged]");
        // A fresh Intent is built for each broadcast, so an action or extra from one event never
        // carries into another.
        Intent intent = new Intent();
        // Limiting the intent to this app's own package keeps the refresh broadcast from reaching
        // other apps.
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
        // sendBroadcast queues the intent and returns, so receivers run after this handler has
        // finished its cache writes.
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Sets each of the seven button states from its own bit of btnStateMask. Bits for any other
     * button are ignored. A mask of 0 clears all seven. A mask with only the MIC_MUTE bit set
     * gives micMuted true and the other six false.
     */
    @Override
    public void onUpdateHwButton(int btnStateMask)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateHwButton] btnStateMask: " + btnStateMask);
        // Each flag is the AND of one button's mask with btnStateMask, tested for nonzero. For
        // example, if a button's mask is 0x4 and btnStateMask is 0x6, then 0x4 & 0x6 = 0x4, and
        // the flag becomes true; with btnStateMask 0x2 it becomes false.
        sbxAppLogic.deviceState.speakerMuted = (com.fennolor.sdk.protocol.command.HardwareButton.MASTER_MUTE.getMask() & btnStateMask) != 0;

        sbxAppLogic.deviceState.micMuted = (com.fennolor.sdk.protocol.command.HardwareButton.MIC_MUTE.getMask() & btnStateMask) != 0;

        sbxAppLogic.deviceState.roarOn = (com.fennolor.sdk.protocol.command.HardwareButton.ROAR.getMask() & btnStateMask) != 0;

        sbxAppLogic.deviceState.voiceFocusOn = (com.fennolor.sdk.protocol.command.HardwareButton.VOICE_FOCUS.getMask() & btnStateMask) != 0;

        // The MEGAPHONE bit lands in the field named sending, the same field
        // SbxDeviceManager.setDevicePower writes directly, so the next button update replaces
        // whatever setDevicePower stored.
        sbxAppLogic.deviceState.sending = (com.fennolor.sdk.protocol.command.HardwareButton.MEGAPHONE.getMask() & btnStateMask) != 0;

        sbxAppLogic.deviceState.mp3VoiceRecordStartStop = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_VOICE_RECORD_START_STOP.getMask() & btnStateMask) != 0;

        sbxAppLogic.deviceState.mp3PlayPause = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_PLAY_PAUSE.getMask() & btnStateMask) != 0;

        // One broadcast follows all seven writes, so receivers never see a half-updated set of
        // button states.
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Only event 0 is treated as a speaker volume change. Any other event is logged and dropped
     * with no cache write and no broadcast.
     */
    @Override
    public void onUpdateVolume(int event, int level)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateVolume] event: " + event + " level: " + level);
        // Any nonzero event returns before the cache write, so volumeLevel keeps its last value;
        // level itself is stored without a range check.
        if(event != 0)
            return;
        sbxAppLogic.deviceState.volumeLevel = level;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SPEAKER_VOLUME");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Only logged. Neither the parameters nor data are stored, and nothing is broadcast.
     */
    @Override
    public void onUpdateAddonsPostData(int event, int param1, int param2, int param3, byte[] data)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateAddonsPostData]");
    }

    /**
     * Only logged. data is neither stored nor broadcast.
     */
    @Override
    public void onUpdateAddons(int event, int param1, int param2, Object data)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateAddons] event: " + event);
    }

    /**
     * The elapsed time goes to the field of the currently active mode, as last set by
     * onUpdateDeviceMode. In any other mode the value is dropped without a broadcast.
     */
    @Override
    public void onUpdateSDCardPlaybackElapseTime(long timeInMillis)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSDCardPlaybackElapseTime] ACTIVE_DEVICE_MODE: " + sbxAppLogic.deviceState.deviceMode.name() + " timeInMillis: " + timeInMillis);

        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSDCardPlaybackElapseTime] timeInMillis: " + timeInMillis);
        // Only the mode cached by the most recent onUpdateDeviceMode picks the target field, so
        // mode updates must arrive before elapsed times for those times to be kept.
        if(sbxAppLogic.deviceState.deviceMode == DeviceMode.SDCARD_PLAYBACK)
        {
            sbxAppLogic.deviceState.sdcardPlaybackElapsed = timeInMillis;

            Intent intent = new Intent();
            intent.setPackage(sbxAppLogic.context.getPackageName());
            intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_ELAPSE_TIME");
            sbxAppLogic.context.sendBroadcast(intent);
            return;
        }
        // Reached only when the mode is not SDCARD_PLAYBACK. For example, if the last mode update
        // reported BLUETOOTH, a time of 5000 ms is discarded and both elapsed fields keep their
        // old values.
        if(sbxAppLogic.deviceState.deviceMode == DeviceMode.SDCARD_RECORDING_PLAYBACK)
        {
            sbxAppLogic.deviceState.sdcardRecordPlaybackElapsed = timeInMillis;

            Intent intent = new Intent();
            intent.setPackage(sbxAppLogic.context.getPackageName());
            intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_PLAYBACK_ELAPSE_TIME");
            sbxAppLogic.context.sendBroadcast(intent);
        }
    }

    /**
     * Both values are stored before a single broadcast, so receivers never read a new spaceUsed
     * paired with an old spaceFree.
     */
    @Override
    public void onUpdateSDCardMemoryInfo(long spaceUsed, long spaceFree)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSDCardMemoryInfo] spaceUsed: " + spaceUsed + " spaceFree: " + spaceFree);
        // Both values are stored as received, with no check that they are non-negative or that
        // they add up to any total.
        sbxAppLogic.deviceState.sdcardUsedSpace = spaceUsed;

        sbxAppLogic.deviceState.sdcardFreeSpace = spaceFree;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * deviceMode must be non-null, because both the log line and the switch dereference it. Any
     * protocol mode not listed below is stored as EMPTY.
     */
    @Override
    public void onUpdateDeviceMode(com.fennolor.sdk.protocol.command.DeviceMode deviceMode, int deviceModeListMask)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateDeviceMode] activeDeviceMode: " + deviceMode.name());
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateDeviceMode] deviceModeListMask: " + deviceModeListMask);
        // Maps the protocol enum onto the app's own DeviceMode: SD_PLAYBACK becomes
        // SDCARD_PLAYBACK and SD_PLAYBACK_RECORDING becomes SDCARD_RECORDING_PLAYBACK, the two
        // values onUpdateSDCardPlaybackElapseTime tests.
        switch(deviceMode)
        {
        // Listing default first does not change matching, because Java tries every case label
        // before default. The break keeps default from running into the UNKNOWN case.
        default:
            sbxAppLogic.deviceState.deviceMode = DeviceMode.EMPTY;
            break;

        case UNKNOWN:
            sbxAppLogic.deviceState.deviceMode = DeviceMode.UNKNOWN;
            break;

        case BLUETOOTH:
            sbxAppLogic.deviceState.deviceMode = DeviceMode.BLUETOOTH;
            break;

        case SD_PLAYBACK:
            sbxAppLogic.deviceState.deviceMode = DeviceMode.SDCARD_PLAYBACK;
            break;

        case SD_PLAYBACK_RECORDING:
            sbxAppLogic.deviceState.deviceMode = DeviceMode.SDCARD_RECORDING_PLAYBACK;
            break;

        }
        // The three availability flags come from deviceModeListMask alone and do not depend on the
        // active mode just stored. A list mask of 0 marks all three unavailable.
        sbxAppLogic.deviceState.bluetoothMode = (com.fennolor.sdk.protocol.command.DeviceMode.BLUETOOTH.getMask() & deviceModeListMask) != 0;

        // For example, a list mask with only the SD_PLAYBACK bit set gives sdcardPlaybackMode true
        // and the other two false, even if the active mode stored above is BLUETOOTH.
        sbxAppLogic.deviceState.sdcardPlaybackMode = (com.fennolor.sdk.protocol.command.DeviceMode.SD_PLAYBACK.getMask() & deviceModeListMask) != 0;

        sbxAppLogic.deviceState.sdcardRecordingPlaybackMode = (com.fennolor.sdk.protocol.command.DeviceMode.SD_PLAYBACK_RECORDING.getMask() & deviceModeListMask) != 0;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * playbackMode must be non-null for the switch. REPEAT is stored as LOOP, and every value
     * other than SHUFFLE and REPEAT is stored as UNKNOWN.
     */
    @Override
    public void onUpdateSDCardPlaybackMode(com.fennolor.sdk.protocol.command.PlaybackMode playbackMode)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSDCardPlaybackMode] playbackMode: " + playbackMode);
        switch(playbackMode)
        {
        default:
            sbxAppLogic.deviceState.repeatMode = PlayMode.UNKNOWN;
            break;
        case SHUFFLE:
            sbxAppLogic.deviceState.repeatMode = PlayMode.SHUFFLE;
            break;

        // This is the last label, so the missing break changes nothing; a case added below it
        // would need one.
        case REPEAT:
            sbxAppLogic.deviceState.repeatMode = PlayMode.LOOP;
        }

        // The broadcast goes out for every value, including those stored as UNKNOWN, so receivers
        // also learn when the mode becomes unrecognised.
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_MODE");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * The folder name is stored exactly as received, null included. It shares its refresh action
     * with onUpdateSDCardPlaybackFileInfo, so receivers of that action must re-read both fields.
     */
    @Override
    public void onUpdateSDCardPlaybackFolderName(String folderName)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSDCardPlaybackFolderName] folderName: " + folderName);
        sbxAppLogic.deviceState.sdcardPlaybackFolder = folderName;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Stores both battery flags, runs the optional runnable hook, then broadcasts.
     */
    @Override
    public void onUpdateBatteryStatus(boolean charging, boolean lowBatt)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateBatteryStatus] charging: " + charging + " lowBatt: " + lowBatt);

        // Both flags are written before the hook runs, so a hook that reads deviceState sees the
        // new charging and low-battery values.
        sbxAppLogic.deviceState.batteryCharging = charging;

        sbxAppLogic.deviceState.batteryLow = lowBatt;

        // The field is read once into a local, so the null check and the run() call act on the
        // same object. Any Throwable from the hook is printed and swallowed, so the broadcast
        // below is still sent.
        try
        {
            Runnable runnable = sbxAppLogic.runnable;
            if(runnable != null)
            {
                // The hook runs on whatever thread delivered this callback, and the broadcast
                // below waits until it returns or throws.
                runnable.run();
            }
        }

        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
        sbxAppLogic.context.sendBroadcast(intent);

    }


    /**
     * Progress is not cached. It reaches receivers only through these extras.
     */
    @Override
    public void onUpdateProgress(boolean isIndeterminate, boolean isShow, int percent)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateProgress] isIndeterminate: " + isIndeterminate + " isShow: " + isShow + " percent: " + percent);

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_PROGRESS");
        // Receivers must read this key spelled exactly as written here.
        intent.putExtra("com.fennolor.logic.sbxapplogic.extra.IS_INTERMINATE", isIndeterminate);
        intent.putExtra("com.fennolor.logic.sbxapplogic.extra.IS_SHOW", isShow);
        // percent is passed through unchecked, so receivers get whatever range the device reports.
        // Because nothing is cached, a receiver registered after this broadcast cannot learn the
        // current progress.
        intent.putExtra("com.fennolor.logic.sbxapplogic.extra.PERCENT", percent);
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Only sets the deviceReady flag. Nothing is broadcast.
     */
    @Override
    public void onDeviceReady()
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onDeviceReady]");
        // A plain field write on the manager; SbxDeviceManager.onRefreshQueueEmpty sets it back to
        // false when the speaker is gone.
        sbxAppLogic.deviceReady = true;
    }

    /**
     * Sets eleven enable flags, one bit each, and a mask of 0 disables all of them. This covers
     * the track and folder buttons, which onUpdateHwButton does not read.
     */
    @Override
    public void onUpdateHwButtonEnable(int btnEnableMask)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateHwButtonEnable] btnEnableMask: " + btnEnableMask);
        // Uses the same bit test as onUpdateHwButton but writes the Enabled fields, so a button
        // can be reported enabled while its state is off, or the reverse.
        sbxAppLogic.deviceState.masterMuteEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.MASTER_MUTE.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.micMuteEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.MIC_MUTE.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.roarEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.ROAR.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.voiceFocusEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.VOICE_FOCUS.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.megaphoneEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.MEGAPHONE.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.mp3VoiceRecordEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_VOICE_RECORD_START_STOP.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.mp3PlayPauseEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_PLAY_PAUSE.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.mp3PreviousTrackEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_PREVIOUS_TRACK.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.mp3NextTrackEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_NEXT_TRACK.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.mp3PreviousFolderEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_PREVIOUS_FOLDER.getMask() & btnEnableMask) != 0;

        sbxAppLogic.deviceState.mp3NextFolderEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_NEXT_FOLDER.getMask() & btnEnableMask) != 0;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());

        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");

        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Stores the record elapsed time without logging.
     */
    @Override
    public void onUpdateSDCardRecordElapseTime(long recordElapseTime)
    {
        // Unlike the playback elapsed time, this value is stored and broadcast whatever the cached
        // device mode is.
        sbxAppLogic.deviceState.sdcardRecordElapsed = recordElapseTime;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_ELAPSE_TIME");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onUpdateSDCardPlaybackFileInfo(String fileInfo)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSDCardPlaybackFileInfo] fileInfo: " + fileInfo);
        // The cache holds the result of stripPrefix, not the raw fileInfo.
        sbxAppLogic.deviceState.sdcardPlaybackFileInfo = AppUtils.stripPrefix(fileInfo);

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onUpdateSelection()
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSelection]");
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        // REFRESH_VIEW carries no extras, and no cache field changes before it is sent.
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * The level is stored as the battery level. The hook and broadcast steps match onUpdateBatteryStatus,
     * including swallowing any Throwable from the hook.
     */
    @Override
    public void onUpdateBatteryLevel(int level)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateBatteryLevel] level: " + level);
        // level is stored unchecked before the hook runs, so the hook already sees the new level.
        sbxAppLogic.deviceState.batteryLevel = level;
        try
        {
            Runnable runnable = sbxAppLogic.runnable;
            if(runnable != null)
            {
                runnable.run();
            }
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onUpdateSDCardRecordRemainingTime(long recordRemainingTime)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSDCardRecordRemainingTime] timeInMillis: " + recordRemainingTime);
        // This shares the REFRESH_SDCARD_INFO action with onUpdateSDCardMemoryInfo, so receivers of that action
        // must re-read the space fields and this time.
        sbxAppLogic.deviceState.sdcardRecordRemaining = recordRemainingTime;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onUpdateSDCardRecordPlaybackFolderName(String folderName)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSDCardRecordPlaybackFolderName] folderName: " + folderName);
        // Stored as received, null included. This handler shares
        // REFRESH_SDCARD_RECORD_PLAYBACK_INFO with onUpdateSDCardRecordPlaybackFileInfo, so
        // receivers of that action must re-read the folder and both file names.
        sbxAppLogic.deviceState.sdcardRecordFolder = folderName;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_PLAYBACK_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onUpdateProfiles()
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateProfiles]");
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        // Profile data is not cached here, and the broadcast carries none; it only signals that
        // effect data changed.
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onError(int error)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onError] error: " + error);
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
        // The error code travels only in this extra, and deviceState keeps no record of it.
        intent.putExtra("com.fennolor.logic.sbxapplogic.extra.ERROR", error);
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onUpdateSDCardRecordPlaybackFileInfo(String fileInfo)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSDCardRecordPlaybackFileInfo] fileInfo: " + fileInfo);
        // Both entries start as empty strings, so an entry that splitFirstWord does not fill is
        // stored as "" rather than null. The array needs at least two entries for the reads below.
        String as[] = {
            "", ""
        };
        AppUtils.splitFirstWord(fileInfo, as);
        // Both file-name fields are replaced on every call, so no value from an earlier call
        // survives.
        sbxAppLogic.deviceState.sdcardPlaybackFileName = as[0];
        sbxAppLogic.deviceState.sdcardRecordFileName = as[1];

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_PLAYBACK_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Only broadcasts. No cache field changes.
     */
    @Override
    public void onUpdateSettings()
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSettings]");
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SETTINGS");

        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Only broadcasts, without logging or touching the cache.
     */
    @Override
    public void onUpdateFirmwareInfo()
    {
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO");
        sbxAppLogic.context.sendBroadcast(intent);

    }
}
