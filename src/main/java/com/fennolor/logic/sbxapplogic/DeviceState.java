/*
 * Holds a mutable record of what is known about the connected speaker: identity, battery, SD card
 * playback and recording, volume and tone levels, effect list and screen flags. All fields are
 * public and unsynchronized. DeviceCallback writes them from service callbacks through
 * SbxDeviceManager.deviceState and then broadcasts a refresh. reset() returns the per-connection
 * values to their declared defaults and asks CardsManager to load again.
 */
package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothDevice;

import com.fennolor.apps.sbxmegaphone.CardsManager;
import com.fennolor.sdk.protocol.command.SpeakerAddon;

import java.util.ArrayList;

public class DeviceState
{
  /**
   * -1 means no id has been set. reset() leaves this field unchanged, along with deviceType and
   * the name, address, alias and BluetoothDevice fields.
   */
  public int deviceId = -1;
  public int deviceType = 0;
  
  public String deviceName = null;
  public String deviceAddress = null;
  public String deviceAlias = null;
  public BluetoothDevice bluetoothDevice = null;
  /**
   * Stays at -1 until a battery update arrives; DeviceCallback overwrites it only when
   * battery_level is present.
   */
  public int batteryLevel = -1;
  public boolean batteryCharging = false;
  public boolean batteryLow = false;
  public String serialNumber = null;
  public String firmwareVersion = null;
  public int productId = 0;
  public boolean micMuteEnabled = false;
  
  public boolean masterMuteEnabled = false;
  public boolean roarEnabled = false;
  public boolean voiceFocusEnabled = false;
  
  public boolean megaphoneEnabled = false;
  public boolean effectEnabled = false;
  public boolean sdcardRecording = false;
  public boolean sdcardPlaying = false;
  public boolean sdcardPaused = false;
  public boolean sdcardFull = false;
  public boolean sdcardError = false;
  public boolean speakerMuted = false;
  public boolean micMuted = false;
  public boolean roarOn = false;
  public boolean voiceFocusOn = false;
  public boolean sending = false;
  public boolean transferring = false;
  public boolean initialized = false;
  public int maxVolume = 0;
  public int minVolume = -1;
  public int equalizerPreset = 0;
  public int effectId = -1;
  public int sdcardState = -1;
  public boolean progressIndeterminate = false;
  public int progress = 0;
  public int progressTotal = 0;
  public int transferredBytes = 0;
  public int maxPacketSize = 4382;
  public String lastMessage = null;
  public boolean lastResult = false;
  public int errorCode = -1;
  public int trebleLevel = 0;
  public int playbackLevel = 0;
  public int brightness = 0;
  public int bassLevel = 0;
  public int volumeLevel = 0;
  /**
   * EMPTY is also what DeviceCallback stores for an unrecognised or missing active_device_mode.
   * Type 9 elapsed updates are kept only while this is SDCARD_PLAYBACK or
   * SDCARD_RECORDING_PLAYBACK.
   */
  public DeviceMode deviceMode = DeviceMode.EMPTY;
  public int fileCount = 0;
  
  /**
   * The only mode flag that starts true; DeviceCallback sets all three from each type 3 update.
   */
  public boolean bluetoothMode = true;
  public boolean sdcardPlaybackMode = false;
  public boolean sdcardRecordingPlaybackMode = false;
  /**
   * The SD card strings start as empty strings rather than null, and reset() sets them back to
   * empty.
   */
  public String sdcardPlaybackFolder = "";
  public String sdcardPlaybackFileInfo = "";
  public String sdcardRecordFolder = "";
  public String sdcardRecordFileName = "";
  /**
   * Set from slot 0 of the type 8 recording playback file info, not from the playback updates.
   */
  public String sdcardPlaybackFileName = "";
  public long sdcardPlaybackElapsed = 0L;
  public long sdcardRecordPlaybackElapsed = 0L;
  public long sdcardRecordElapsed = 0L;
  public long sdcardRecordRemaining = 0L;
  /**
   * SHUFFLE or LOOP only when a type 12 update reports 0 or 1; otherwise UNKNOWN.
   */
  public PlayMode repeatMode = PlayMode.UNKNOWN;
  public long sdcardUsedSpace = 0L;
  public long sdcardFreeSpace = 0L;
  /**
   * Never reassigned in this class: reset() empties it in place, so references to it held
   * elsewhere stay valid.
   */
  public ArrayList<SpeakerAddon> effectItems = new ArrayList<>();
  public int pageIndex = 0;
  
  public int retryCount = 0;
  public int timeoutCount = 0;
  public int sequenceNumber = 0;
  
  public boolean autoConnect = true;
  public boolean autoReconnect = true;
  public boolean notificationsEnabled = true;
  /** Hardware buttons the device supports, as a button mask. */
  public int hwButtonSupport = 0;
  public int megaphoneShortcutIndex = 0;
  /** The model the protocol cache keys its answers by. */
  public String modelId = null;
  public boolean connectionLost = false;
  public boolean stateChanged = false;
  public boolean delayBeforeConnect = false;
  /** 1 when the firmware server offers a newer version, 0 when not. */
  public int updateAvailable = 0;
  public boolean mp3PlayPause = false;
  public boolean mp3VoiceRecordStartStop = false;
  public boolean mp3PlayPauseEnabled = false;
  public boolean mp3PreviousTrackEnabled = false;
  public boolean mp3NextTrackEnabled = false;
  public boolean mp3PreviousFolderEnabled = false;
  public boolean mp3NextFolderEnabled = false;
  public boolean mp3VoiceRecordEnabled = false;
  /** The screens' view: the speaker is connected. */
  public boolean active = false;
  public boolean bottomBarHidden = false;
  public int speakerCount = 0;
  /** The screens' view: a change not yet saved. */
  public boolean dirty = false;
  
  /**
   * Restores every field from batteryLevel through notificationsEnabled to its declared value, and
   * empties effectItems. The identity fields above, and every field declared after
   * notificationsEnabled such as hwButtonSupport, active and dirty, keep their values.
   */
  public void reset()
  {
    this.megaphoneEnabled = false;
    this.batteryLevel = -1;
    this.batteryCharging = false;
    this.batteryLow = false;
    this.serialNumber = null;
    this.firmwareVersion = null;
    this.productId = 0;
    this.micMuteEnabled = false;
    this.masterMuteEnabled = false;
    this.roarEnabled = false;
    this.voiceFocusEnabled = false;
    this.effectEnabled = false;
    this.sdcardRecording = false;
    this.sdcardPlaying = false;
    this.sdcardPaused = false;
    this.sdcardFull = false;
    this.sdcardError = false;
    this.speakerMuted = false;
    this.micMuted = false;
    this.roarOn = false;
    this.voiceFocusOn = false;
    this.sending = false;
    this.transferring = false;
    this.initialized = false;
    this.maxVolume = 0;
    this.minVolume = -1;
    this.equalizerPreset = 0;
    this.effectId = -1;
    this.sdcardState = -1;
    this.progressIndeterminate = false;
    this.progress = 0;
    this.progressTotal = 0;
    this.transferredBytes = 0;
    this.maxPacketSize = 4382;
    this.lastMessage = null;
    this.lastResult = false;
    this.errorCode = -1;
    this.trebleLevel = 0;
    this.playbackLevel = 0;
    this.brightness = 0;
    this.bassLevel = 0;
    this.volumeLevel = 0;
    this.deviceMode = DeviceMode.EMPTY;
    this.fileCount = 0;
    
    this.bluetoothMode = true;
    this.sdcardPlaybackMode = false;
    this.sdcardRecordingPlaybackMode = false;
    this.sdcardPlaybackFolder = "";
    this.sdcardPlaybackFileInfo = "";
    this.sdcardRecordFolder = "";
    this.sdcardRecordFileName = "";
    this.sdcardPlaybackFileName = "";
    this.sdcardPlaybackElapsed = 0L;
    this.sdcardRecordPlaybackElapsed = 0L;
    this.sdcardRecordElapsed = 0L;
    this.sdcardRecordRemaining = 0L;
    this.repeatMode = PlayMode.UNKNOWN;
    this.sdcardUsedSpace = 0L;
    this.sdcardFreeSpace = 0L;
    // The list is cleared under its own monitor, so code that iterates it while synchronized on
    // the same list never sees it half-cleared.
    synchronized (this.effectItems)
    {
      this.effectItems.clear();
    }
    this.pageIndex = 0;
    
    this.retryCount = 0;
    this.timeoutCount = 0;
    this.sequenceNumber = 0;
    
    this.autoConnect = true;
    this.autoReconnect = true;
    this.notificationsEnabled = true;
    
    // A side effect beyond this object: each reset marks CardsManager as needing to load again.
    CardsManager.setNeedsLoad(true);
  }
}
