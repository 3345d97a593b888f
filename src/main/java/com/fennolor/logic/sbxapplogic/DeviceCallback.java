/*
 * Receives events from the console service and turns each one into a broadcast, limited to the
 * app's own package, that tells the app's screens what to reload. Most effect updates first copy
 * values from the event's Bundle into the shared SbxDeviceManager.deviceState and only then send
 * the broadcast, so a receiver that reads deviceState on that broadcast sees the new values. Every
 * method dereferences the static SbxDeviceManager.appContext without a null check, so it must be
 * set before the service can call back.
 */
package com.fennolor.logic.sbxapplogic;

import android.content.Intent;
import android.os.Bundle;

import com.fennolor.consolelink.ConsoleServiceCallbackStub;

class DeviceCallback
  extends ConsoleServiceCallbackStub
{
  /**
   * Held only to be passed to SbxDeviceManager.sendControlUpdate for control types 0 and 1; every
   * other path reaches the manager's state through its static fields.
   */
  final SbxDeviceManager deviceManager;
  
  DeviceCallback(SbxDeviceManager deviceManager)
  {
    this.deviceManager = deviceManager;
  }
  
  @Override
  public void onEvent(int errorType, Bundle data)
  {
    // Only errorType travels onward, as the ERROR extra; the Bundle is not read.
    SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onError]");
    
    Intent intent = new Intent();
    intent.setPackage(SbxDeviceManager.appContext.getPackageName());
    intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
    intent.putExtra("com.fennolor.logic.sbxapplogic.extra.ERROR", errorType);
    SbxDeviceManager.appContext.sendBroadcast(intent);
  }
  
  @Override
  public void onStatus(Bundle data)
  {
    SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onDeviceChanged]");
    
    Intent intent = new Intent();
    intent.setPackage(SbxDeviceManager.appContext.getPackageName());
    intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
    SbxDeviceManager.appContext.sendBroadcast(intent);
  }
  
  @Override
  public void onPresetUpdated(int presetId, Bundle data)
  {
    // Neither presetId nor data is used: receivers get only a signal to reload effect data.
    SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateEffectData]");
    
    Intent intent = new Intent();
    intent.setPackage(SbxDeviceManager.appContext.getPackageName());
    intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA");
    SbxDeviceManager.appContext.sendBroadcast(intent);
  }
  
  @Override
  public void onEffectUpdated(int controlType, Bundle data)
  {
    // Each controlType selects one branch below; a type that matches none of them is logged and
    // otherwise ignored.
    SbxLog.logError("SbxAppLogic.SbxDeviceManager", "[onUpdateControlState] - controlType: " + controlType);
    
    // Types 0 and 1 hand the Bundle to sendControlUpdate before broadcasting, so the manager has
    // applied the update by the time receivers react.
    if (controlType == 0)
    {
      SbxDeviceManager.sendControlUpdate(deviceManager, controlType, data);
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
    else if (controlType == 1)
    {
      SbxDeviceManager.sendControlUpdate(deviceManager, controlType, data);
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
    else if (controlType == 2)
    {
      // Bundle.getInt yields 0 for a missing key, so an update without volume_level sets the
      // volume to 0 and one without volume_mute unmutes; any nonzero volume_mute, for example 2,
      // counts as muted.
      SbxDeviceManager.deviceState.volumeLevel = data.getInt("volume_level");
      SbxDeviceManager.deviceState.speakerMuted = (data.getInt("volume_mute") != 0);
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SPEAKER_VOLUME");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
    else if (controlType == 3)
    {
      // The -1 default sends a missing key to the default case; for example, an absent key or a
      // value of 7 both give DeviceMode.EMPTY, while 0 gives UNKNOWN.
      int activeDeviceMode = data.getInt("active_device_mode", -1);
      switch (activeDeviceMode)
      {
      case 0: 
        SbxDeviceManager.deviceState.deviceMode = DeviceMode.UNKNOWN;
        break;
      case 1: 
        SbxDeviceManager.deviceState.deviceMode = DeviceMode.BLUETOOTH;
        break;
      case 2: 
        SbxDeviceManager.deviceState.deviceMode = DeviceMode.SDCARD_PLAYBACK;
        break;
      case 3: 
        SbxDeviceManager.deviceState.deviceMode = DeviceMode.SDCARD_RECORDING_PLAYBACK;
        break;
      default: 
        SbxDeviceManager.deviceState.deviceMode = DeviceMode.EMPTY;
      }
      // Only the exact value 1 turns a flag on; 0, 2 or a missing key leave it false. These three
      // flags are set independently of deviceMode above.
      SbxDeviceManager.deviceState.bluetoothMode = (data.getInt("device_mode_bluetooth") == 1);
      SbxDeviceManager.deviceState.sdcardPlaybackMode = (data.getInt("device_mode_sdcard_playback") == 1);
      SbxDeviceManager.deviceState.sdcardRecordingPlaybackMode = (data.getInt("device_mode_sdcard_recording_playback") == 1);
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_MODE");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
    else if (controlType == 13)
    {
      // Each size is replaced only when its key is present, so an update carrying just the free
      // space keeps the last used-space value; the broadcast is sent either way.
      if (data.containsKey("sdcard_memory_space_used")) {
        SbxDeviceManager.deviceState.sdcardUsedSpace = data.getLong("sdcard_memory_space_used");
      }
      if (data.containsKey("sdcard_memory_space_free")) {
        SbxDeviceManager.deviceState.sdcardFreeSpace = data.getLong("sdcard_memory_space_free");
      }
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_INFO");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
    else if (controlType == 11)
    {
      // Shares the REFRESH_SDCARD_INFO action with type 13, so receivers of that action cannot
      // tell which of the two updates arrived.
      if (data.containsKey("sdcard_record_remaining_time")) {
        SbxDeviceManager.deviceState.sdcardRecordRemaining = data.getLong("sdcard_record_remaining_time");
      }
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_INFO");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
    else if (controlType == 5)
    {
      // For types 5, 6, 7, 8 and 10, nothing is stored or broadcast unless the expected key is
      // present.
      if (data.containsKey("sdcard_playback_folder_name"))
      {
        SbxDeviceManager.deviceState.sdcardPlaybackFolder = data.getString("sdcard_playback_folder_name");
        Intent intent = new Intent();
        intent.setPackage(SbxDeviceManager.appContext.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_INFO");
        SbxDeviceManager.appContext.sendBroadcast(intent);
      }
    }
    else if (controlType == 6)
    {
      if (data.containsKey("sdcard_playback_file_info"))
      {
        // The stored text is what AppUtils.stripPrefix returns for the raw file info, not the raw
        // string itself.
        SbxDeviceManager.deviceState.sdcardPlaybackFileInfo = AppUtils.stripPrefix(data.getString("sdcard_playback_file_info"));
        Intent intent = new Intent();
        intent.setPackage(SbxDeviceManager.appContext.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_INFO");
        SbxDeviceManager.appContext.sendBroadcast(intent);
      }
    }
    else if (controlType == 7)
    {
      if (data.containsKey("sdcard_recording_playback_folder_name"))
      {
        SbxDeviceManager.deviceState.sdcardRecordFolder = data.getString("sdcard_recording_playback_folder_name");
        Intent intent = new Intent();
        intent.setPackage(SbxDeviceManager.appContext.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_PLAYBACK_INFO");
        SbxDeviceManager.appContext.sendBroadcast(intent);
      }
    }
    else if (controlType == 8)
    {
      if (data.containsKey("sdcard_recording_playback_file_info"))
      {
        // Both slots start as empty strings, so a slot that splitFirstWord leaves unset is stored
        // as an empty string rather than null. Slot 0 goes to sdcardPlaybackFileName and slot 1 to
        // sdcardRecordFileName.
        String[] info = { "", "" };
        AppUtils.splitFirstWord(data.getString("sdcard_recording_playback_file_info"), info);
        
        SbxDeviceManager.deviceState.sdcardPlaybackFileName = info[0];
        SbxDeviceManager.deviceState.sdcardRecordFileName = info[1];
        Intent intent = new Intent();
        intent.setPackage(SbxDeviceManager.appContext.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_PLAYBACK_INFO");
        SbxDeviceManager.appContext.sendBroadcast(intent);
      }
    }
    else if (controlType == 10)
    {
      if (data.containsKey("sdcard_record_elapse_time"))
      {
        SbxDeviceManager.deviceState.sdcardRecordElapsed = data.getLong("sdcard_record_elapse_time");
        Intent intent = new Intent();
        intent.setPackage(SbxDeviceManager.appContext.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_ELAPSE_TIME");
        SbxDeviceManager.appContext.sendBroadcast(intent);
      }
    }
    else if (controlType == 9)
    {
      if (data.containsKey("sdcard_playback_elapse_time"))
      {
        // The elapsed time is routed by the mode stored by the last type 3 update: SDCARD_PLAYBACK
        // keeps it as playback time, SDCARD_RECORDING_PLAYBACK as record playback time, and in any
        // other mode, such as BLUETOOTH, the value is dropped and no broadcast is sent.
        if (SbxDeviceManager.deviceState.deviceMode == DeviceMode.SDCARD_PLAYBACK)
        {
          SbxDeviceManager.deviceState.sdcardPlaybackElapsed = data.getLong("sdcard_playback_elapse_time");
          Intent intent = new Intent();
          intent.setPackage(SbxDeviceManager.appContext.getPackageName());
          intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_ELAPSE_TIME");
          SbxDeviceManager.appContext.sendBroadcast(intent);
        }
        else if (SbxDeviceManager.deviceState.deviceMode == DeviceMode.SDCARD_RECORDING_PLAYBACK)
        {
          SbxDeviceManager.deviceState.sdcardRecordPlaybackElapsed = data.getLong("sdcard_playback_elapse_time");
          Intent intent = new Intent();
          intent.setPackage(SbxDeviceManager.appContext.getPackageName());
          intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_RECORD_PLAYBACK_ELAPSE_TIME");
          SbxDeviceManager.appContext.sendBroadcast(intent);
        }
      }
    }
    else if (controlType == 12)
    {
      // 0 maps to SHUFFLE and 1 to LOOP; the -1 from a missing key, or any other value, gives
      // PlayMode.UNKNOWN.
      int repeatMode = data.getInt("sdcard_record_playback_mode", -1);
      switch (repeatMode)
      {
      case 0: 
        SbxDeviceManager.deviceState.repeatMode = PlayMode.SHUFFLE;
        break;
      case 1: 
        SbxDeviceManager.deviceState.repeatMode = PlayMode.LOOP;
        break;
      default: 
        SbxDeviceManager.deviceState.repeatMode = PlayMode.UNKNOWN;
      }
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SDCARD_PLAYBACK_MODE");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
    else if (controlType == 14)
    {
      // The containsKey checks mean the getInt defaults are never used, and a field whose key is
      // absent keeps its last value. Charging and low become true only for the value 1.
      if (data.containsKey("battery_level")) {
        SbxDeviceManager.deviceState.batteryLevel = data.getInt("battery_level", -1);
      }
      if (data.containsKey("battery_charging")) {
        SbxDeviceManager.deviceState.batteryCharging = (data.getInt("battery_charging", 0) == 1);
      }
      if (data.containsKey("battery_low")) {
        SbxDeviceManager.deviceState.batteryLow = (data.getInt("battery_low", 0) == 1);
      }
      try
      {
        // The callback is read once into a local, so it cannot turn null between the check and the
        // call. Anything it throws is caught and printed, so the battery broadcast below is still
        // sent.
        Runnable callback = SbxDeviceManager.batteryCallback;
        if (callback != null) {
          callback.run();
        }
      }
      catch (Throwable t)
      {
        t.printStackTrace();
      }
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_BATTERY_INFO");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
    else if (controlType == 4)
    {
      // Types 4 and 15 store nothing and only signal a reload.
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
    else if (controlType == 80001)
    {
      // This is the only branch that tolerates a null Bundle. A broadcast goes out only when the
      // flag is present and true, so the IS_INTERMINATE extra it carries is always true; a false
      // or missing flag sends nothing.
      boolean isIntermiante = false;
      if ((data != null) && 
        (data.containsKey("progress_sending_indeterminate")) && 
        (data.getBoolean("progress_sending_indeterminate")))
      {
        isIntermiante = data.getBoolean("progress_sending_indeterminate");
        Intent intent = new Intent();
        intent.setPackage(SbxDeviceManager.appContext.getPackageName());
        intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_PROGRESS");
        intent.putExtra("com.fennolor.logic.sbxapplogic.extra.IS_INTERMINATE", isIntermiante);
        SbxDeviceManager.appContext.sendBroadcast(intent);
      }
    }
    else if (controlType == 15)
    {
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SETTINGS");
      SbxDeviceManager.appContext.sendBroadcast(intent);
    }
  }
}
