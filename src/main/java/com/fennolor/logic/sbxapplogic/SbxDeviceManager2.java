package com.fennolor.logic.sbxapplogic;

import android.content.Intent;

/**
 * Receives device callbacks, copies each value into the shared deviceState cache, then broadcasts
 * a refresh action. The cache is always written before the broadcast, so a receiver reading
 * deviceState sees the new value.
 */
class SbxDeviceManager2 extends SbxCallbackAdapter
{

    final SbxDeviceManager sbxAppLogic;

    SbxDeviceManager2(SbxDeviceManager sbxdevicemanager)
    {
        super();
        sbxAppLogic = sbxdevicemanager;
    }

    @Override
    public void notifyDisconnected()
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onDeviceChanged]");
        Intent intent = new Intent();
        // Limiting the intent to this app's own package keeps the refresh broadcast from reaching
        // other apps.
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Sets each of the seven button states from its own bit of btnStateMask. Bits for any other
     * button are ignored. A mask of 0 clears all seven. A mask with only the MIC_MUTE bit set
     * gives micMute true and the other six false.
     */
    @Override
    public void setStatus(int btnStateMask)
    {
        boolean flag1 = true;

        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateHwButton] btnStateMask: ")).append(btnStateMask).toString());
        DeviceState sbxcache = sbxAppLogic.deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MASTER_MUTE.getMask() & btnStateMask) != 0) {
            flag1=true;
        }else{
            flag1=false;
        }
        sbxcache.speakerMuted = flag1;

        DeviceState sbxcache1 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        sbxcache1.pendingRefresh = (com.fennolor.sdk.protocol.command.HardwareButton.MIC_MUTE.getMask() & btnStateMask) != 0;

        DeviceState sbxcache2 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        sbxcache2.powerOn = (com.fennolor.sdk.protocol.command.HardwareButton.ROAR.getMask() & btnStateMask) != 0;

        DeviceState sbxcache3 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        sbxcache3.ledEnabled = (com.fennolor.sdk.protocol.command.HardwareButton.VOICE_FOCUS.getMask() & btnStateMask) != 0;

        DeviceState sbxcache4 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        sbxcache4.sending = (com.fennolor.sdk.protocol.command.HardwareButton.MEGAPHONE.getMask() & btnStateMask) != 0;

        DeviceState sbxcache5 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        sbxcache5.mp3VoiceRecordStartStop = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_VOICE_RECORD_START_STOP.getMask() & btnStateMask) != 0;

        DeviceState sbxcache6 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        sbxcache6.mp3PlayPause = (com.fennolor.sdk.protocol.command.HardwareButton.MP3_PLAY_PAUSE.getMask() & btnStateMask) != 0;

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
    public void onPresetChanged(int event, int level)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateVolume] event: ")).append(event).append(" level: ").append(level).toString());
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
    public void onDataReceived(int event, int param1, int param2, int param3, byte[] data)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateAddonsPostData]");
    }

    /**
     * Only logged. data is neither stored nor broadcast.
     */
    @Override
    public void onResponse(int event, int param1, int param2, Object data)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateAddons] event: ")).append(event).toString());
    }

    /**
     * The elapsed time goes to the field of the currently active mode, as last set by
     * onModeChanged. In any other mode the value is dropped without a broadcast.
     */
    @Override
    public void onTimestamp(long timeInMillis)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateSDCardPlaybackElapseTime] ACTIVE_DEVICE_MODE: ")).append(sbxAppLogic.deviceState.deviceMode.name()).append(" timeInMillis: ").append(timeInMillis).toString());

        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateSDCardPlaybackElapseTime] timeInMillis: ")).append(timeInMillis).toString());
        if(sbxAppLogic.deviceState.deviceMode == DeviceMode.SDCARD_PLAYBACK)
        {
            DeviceState sbxcache = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
            sbxcache.sdcardPlaybackElapsed = timeInMillis;

            Intent intent = new Intent();
            intent.setPackage(sbxAppLogic.context.getPackageName());
            intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_ELAPSE_TIME");
            sbxAppLogic.context.sendBroadcast(intent);
            return;
        }
        if(sbxAppLogic.deviceState.deviceMode == DeviceMode.SDCARD_RECORDING_PLAYBACK)
        {
            DeviceState sbxcache1 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
            sbxcache1.sdcardRecordPlaybackElapsed = timeInMillis;

            Intent intent1 = new Intent();
            intent1.setPackage(sbxAppLogic.context.getPackageName());
            intent1.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_PLAYBACK_ELAPSE_TIME");
            sbxAppLogic.context.sendBroadcast(intent1);
        }
    }

    /**
     * Both values are stored before a single broadcast, so receivers never read a new spaceUsed
     * paired with an old spaceFree.
     */
    @Override
    public void onProgress(long spaceUsed, long spaceFree)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateSDCardMemoryInfo] spaceUsed: ")).append(spaceUsed).append(" spaceFree: ").append(spaceFree).toString());
        DeviceState sbxcache = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        sbxcache.sdcardUsedSpace = spaceUsed;

        DeviceState sbxcache1 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        sbxcache1.sdcardFreeSpace = spaceFree;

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
    public void onModeChanged(com.fennolor.sdk.protocol.command.DeviceMode deviceMode, int deviceModeListMask)
    {
        boolean flag = true;

        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateDeviceMode] activeDeviceMode: ")).append(deviceMode.name()).toString());
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateDeviceMode] deviceModeListMask: ")).append(deviceModeListMask).toString());
        switch(deviceMode)
        {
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
        DeviceState sbxcache = ((SbxDeviceManager) (sbxAppLogic)).deviceState;

        boolean flag1;
        if((com.fennolor.sdk.protocol.command.DeviceMode.BLUETOOTH.getMask() & deviceModeListMask) != 0)
        {
            flag1 = flag;
        } else
        {
            flag1 = false;
        }
        sbxcache.bluetoothMode = flag1;

        DeviceState sbxcache1 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        boolean flag2;
        if((com.fennolor.sdk.protocol.command.DeviceMode.SD_PLAYBACK.getMask() & deviceModeListMask) != 0)
        {
            flag2 = flag;
        } else
        {
            flag2 = false;
        }
        sbxcache1.sdcardPlaybackMode = flag2;

        // This step overwrites flag, which the two steps above read as true. It has to stay last,
        // or the earlier flags would take its value.
        DeviceState sbxcache2 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.DeviceMode.SD_PLAYBACK_RECORDING.getMask() & deviceModeListMask) == 0)
            flag = false;
        sbxcache2.sdcardRecordingPlaybackMode = flag;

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
    public void onCommand(com.fennolor.sdk.protocol.command.PlaybackMode playbackMode)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateSDCardPlaybackMode] playbackMode: ")).append(playbackMode).toString());
        switch(playbackMode)
        {
        default:
            sbxAppLogic.deviceState.repeatMode = PlayMode.UNKNOWN;
            break;
        case SHUFFLE:
            sbxAppLogic.deviceState.repeatMode = PlayMode.SHUFFLE;
            break;

        case REPEAT:
            sbxAppLogic.deviceState.repeatMode = PlayMode.LOOP;
        }

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_MODE");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * The folder name is stored exactly as received, null included. It shares its refresh action
     * with onNameChanged, so receivers of that action must re-read both fields.
     */
    @Override
    public void onMessage(String folderName)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateSDCardPlaybackFolderName] folderName: ")).append(folderName).toString());
        DeviceState sbxcache = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        sbxcache.sdcardPlaybackFolder = folderName;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Stores both battery flags, runs the optional runnable hook, then broadcasts.
     */
    @Override
    public void onFlagsChanged(boolean charging, boolean lowBatt)
    {
        boolean flag = true;

        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateBatteryStatus] charging: ")).append(charging).append(" lowBatt: ").append(lowBatt).toString());

        boolean flag1;
        if(charging)
        {
            flag1 = flag;
        } else
        {
            flag1 = false;
        }
        sbxAppLogic.deviceState.batteryCharging = flag1;

        DeviceState sbxcache = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if(!lowBatt)
            flag = false;
        sbxcache.batteryLow = flag;

        // The field is read once into a local, so the null check and the run() call act on the
        // same object. Any Throwable from the hook is printed and swallowed, so the broadcast
        // below is still sent.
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


    /**
     * Progress is not cached. It reaches receivers only through these extras.
     */
    @Override
    public void onFlagsAndValue(boolean isIndeterminate, boolean isShow, int percent)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateProgress] isIndeterminate: ")).append(isIndeterminate).append(" isShow: ").append(isShow).append(" percent: ").append(percent).toString());

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_PROGRESS");
        // Receivers must read this key spelled exactly as written here.
        intent.putExtra("com.fennolor.logic.sbxapplogic.extra.IS_INTERMINATE", isIndeterminate);
        intent.putExtra("com.fennolor.logic.sbxapplogic.extra.IS_SHOW", isShow);
        intent.putExtra("com.fennolor.logic.sbxapplogic.extra.PERCENT", percent);
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Only sets the deviceReady flag. Nothing is broadcast.
     */
    @Override
    public void onStop()
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onDeviceReady]");
        sbxAppLogic.deviceReady = true;
    }

    /**
     * Sets eleven enable flags, one bit each, and a mask of 0 disables all of them. This covers
     * the track and folder buttons, which setStatus does not read.
     */
    @Override
    public void onIndexChanged(int btnEnableMask)
    {
        boolean flag1 = true;

        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateHwButtonEnable] btnEnableMask: ")).append(btnEnableMask).toString());
        DeviceState sbxcache = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        boolean flag;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MASTER_MUTE.getMask() & btnEnableMask) != 0)
        {
            flag = true;
        } else
        {
            flag = false;
        }
        sbxcache.bluetoothConnected = flag;

        DeviceState sbxcache1 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        // flag2 is reused for every button, but each branch assigns it, so no value carries over
        // from the previous button.
        boolean flag2;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MIC_MUTE.getMask() & btnEnableMask) != 0)
        {
            flag2 = flag1;
        } else
        {
            flag2 = false;
        }
        sbxcache1.hasHardwareButtons = flag2;

        DeviceState sbxcache2 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.ROAR.getMask() & btnEnableMask) != 0){
            flag2 = flag1;
        }else{
            flag2=false;
        }
        sbxcache2.a2dpConnected = flag2;

        DeviceState sbxcache3 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.VOICE_FOCUS.getMask() & btnEnableMask) != 0){
            flag2 = flag1;
        }else{
            flag2=false;
        }
        sbxcache3.headsetConnected = flag2;

        DeviceState sbxcache4 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MEGAPHONE.getMask() & btnEnableMask) != 0){
            flag2 = flag1;
        }else{
            flag2=false;
        }
        sbxcache4.deviceReady = flag2;

        DeviceState sbxcache5 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MP3_VOICE_RECORD_START_STOP.getMask() & btnEnableMask) != 0){
            flag2 = flag1;
        }else{
            flag2=false;
        }
        sbxcache5.mp3VoiceRecordEnabled = flag2;

        DeviceState sbxcache6 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MP3_PLAY_PAUSE.getMask() & btnEnableMask) != 0){
            flag2 = flag1;
        }else{
            flag2=false;
        }
        sbxcache6.mp3PlayPauseEnabled = flag2;

        DeviceState sbxcache7 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MP3_PREVIOUS_TRACK.getMask() & btnEnableMask) != 0){
            flag2 = flag1;
        }else{
            flag2=false;
        }
        sbxcache7.mp3PreviousTrackEnabled = flag2;

        DeviceState sbxcache8 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MP3_NEXT_TRACK.getMask() & btnEnableMask) != 0){
            flag2 = flag1;
        }else{
            flag2=false;
        }
        sbxcache8.mp3NextTrackEnabled = flag2;

        DeviceState sbxcache9 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MP3_PREVIOUS_FOLDER.getMask() & btnEnableMask) != 0){
            flag2 = flag1;
        }else{
            flag2=false;
        }
        sbxcache9.mp3PreviousFolderEnabled = flag2;

        DeviceState sbxcache10 = ((SbxDeviceManager) (sbxAppLogic)).deviceState;
        if((com.fennolor.sdk.protocol.command.HardwareButton.MP3_NEXT_FOLDER.getMask() & btnEnableMask) != 0){
            flag2 = flag1;
        }else{
            flag2=false;
        }
        sbxcache10.mp3NextFolderEnabled = flag2;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());

        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");

        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * Stores the record elapsed time without logging.
     */
    @Override
    public void onDurationChanged(long recordElapseTime)
    {
        sbxAppLogic.deviceState.sdcardRecordElapsed = recordElapseTime;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_ELAPSE_TIME");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onNameChanged(String fileInfo)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateSDCardPlaybackFileInfo] fileInfo: ")).append(fileInfo).toString());
        // The cache holds the result of stripPrefix, not the raw fileInfo.
        sbxAppLogic.deviceState.sdcardPlaybackFileInfo = AppUtils.stripPrefix(fileInfo);

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onReady()
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateSelection]");
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    /**
     * The level is stored as the battery level. The hook and broadcast steps match onFlagsChanged,
     * including swallowing any Throwable from the hook.
     */
    @Override
    public void onPlaybackMode(int level)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateBatteryLevel] level: ")).append(level).toString());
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
    public void onElapsed(long recordRemainingTime)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateSDCardRecordRemainingTime] timeInMillis: ")).append(recordRemainingTime).toString());
        // This shares the REFRESH_SDCARD_INFO action with onProgress, so receivers of that action
        // must re-read the space fields and this time.
        sbxAppLogic.deviceState.sdcardRecordRemaining = recordRemainingTime;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onFileName(String folderName)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateSDCardRecordPlaybackFolderName] folderName: ")).append(folderName).toString());
        sbxAppLogic.deviceState.sdcardRecordFolder = folderName;

        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_PLAYBACK_INFO");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onClose()
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateProfiles]");
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA");
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onCode(int error)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onError] error: ")).append(error).toString());
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
        intent.putExtra("com.fennolor.logic.sbxapplogic.extra.ERROR", error);
        sbxAppLogic.context.sendBroadcast(intent);
    }

    @Override
    public void onFolderName(String fileInfo)
    {
        SbxLog.logError("SbxAppLogic.SbxDeviceManager", (new StringBuilder("[onUpdateSDCardRecordPlaybackFileInfo] fileInfo: ")).append(fileInfo).toString());
        // Both entries start as empty strings, so an entry that splitFirstWord does not fill is
        // stored as "" rather than null. The array needs at least two entries for the reads below.
        String as[] = {
            "", ""
        };
        AppUtils.splitFirstWord(fileInfo, as);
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
    public void onRefresh()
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
    public void onDestroy()
    {
        Intent intent = new Intent();
        intent.setPackage(sbxAppLogic.context.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO");
        sbxAppLogic.context.sendBroadcast(intent);

    }
}
