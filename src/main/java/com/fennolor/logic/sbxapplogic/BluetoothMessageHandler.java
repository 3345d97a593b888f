/*
 * Runs speaker commands one at a time on the thread of the Looper given to the constructor. The
 * message code picks a case that builds a command byte array with a helper from
 * SbxBluetoothManager or its transport object, logs it as hex, sends it through protocolHandler
 * and usually blocks in waitForReply or waitForAck. Connection and transfer state are static
 * members of SbxBluetoothManager reached through the static import: connect and disconnect reset
 * them here, while the long transfer loops poll flags that a cancel can clear. Several cases call
 * handleMessage directly to chain a follow-up step, such as device info after a connect or a
 * read-back after a write. Some commands, reads as well as writes, run only when controlGranted is
 * set or acquireControl() succeeds.
 */
package com.fennolor.logic.sbxapplogic;

import static com.fennolor.logic.sbxapplogic.SbxBluetoothManager.*;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fennolor.sdk.protocol.command.SpeakerAddonFile;
import com.fennolor.sdk.protocol.command.AddonDataType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Because cases sleep and wait for replies, a message posted while one case runs stays queued
 * until that case returns. This keeps sends to the speaker one after another, and the same sleeps
 * stall anything else posted to this Looper.
 */
final class BluetoothMessageHandler extends Handler {

	/**
	 * Log lines from this handler carry the manager's tag string rather than one of their own.
	 */
	private static final String TAG = "SbxAppLogic.SbxBluetoothManager";

	/**
	 * Reply wait in milliseconds passed to waitForReply for ordinary commands; cancel paths pass
	 * 8000 instead, and the packed-file read counts its own 8000 down in 200 ms steps.
	 */
	private static final int STD_REPLY_TIMEOUT = 3000;

	/**
	 * Message codes read from msg.what; how a case uses arg1, arg2 and obj is given at that case.
	 * The constants are private, so a message built outside this class reaches a case only by
	 * carrying the same number.
	 */
	private static final int MSG_CONNECT = 1;
	private static final int MSG_DISCONNECT = 2;
	private static final int MSG_RECV = 3;
	private static final int MSG_SEND = 4;
	private static final int MSG_DEVICE_INFO = 5;
	private static final int MSG_CHECK_DEVICE_INFO_TIMEOUT = 6;
	private static final int MSG_MAX_PAYLOAD_SIZE = 7;
	private static final int MSG_SET_SPEAKER_SOUNDMODE = 8;
	private static final int MSG_SET_SPEAKER_SMARTVOLUME = 9;
	private static final int MSG_SET_SPEAKER_ALL = 10;
	private static final int MSG_SET_CRYSTALVOICE_SMARTVOLUME = 11;
	private static final int MSG_SET_CRYSTALVOICE_VOICEFOCUS = 12;
	private static final int MSG_SET_CRYSTALVOICE_VOICEFX = 13;
	private static final int MSG_SET_CRYSTALVOICE_ALL = 14;
	private static final int MSG_COMMIT_SETTINGS = 15;
	private static final int MSG_SET_TIME = 16;
	private static final int MSG_GET_BATTERY_LEVEL_SUPPORT = 17;
	private static final int MSG_GET_BATTERY_LEVEL = 18;
	private static final int MSG_GET_BATTERY_STATUS_SUPPORT = 19;
	private static final int MSG_GET_BATTERY_STATUS = 20;
	private static final int MSG_GET_HW_BTN_SUPPORT = 21;
	private static final int MSG_GET_HW_BTN_STATUS_SUPPORT = 22;
	private static final int MSG_GET_HW_BTN = 23;
	private static final int MSG_GET_HW_BTN_ENABLED = 24;
	private static final int MSG_SET_HW_BTN = 25;
	private static final int MSG_SET_HW_BTN_MIC_MUTE = 26;
	private static final int MSG_SET_HW_BTN_MASTER_MUTE = 27;
	private static final int MSG_SET_HW_BTN_AXX = 28;
	private static final int MSG_SET_HW_BTN_VXX = 29;
	private static final int MSG_SET_HW_BTN_ROAR_PROFILE = 30;
	private static final int MSG_SET_HW_BTN_MICBEAM_PROFILE = 31;
	private static final int MSG_FIRMWARE_INFO = 32;
	private static final int MSG_GET_BT_AUTO_CONNECT = 33;
	private static final int MSG_SET_BT_AUTO_CONNECT = 34;
	private static final int MSG_SEND_FILE = 35;
	private static final int MSG_SENDFILE_SETSIZE = 36;
	private static final int MSG_SENDFILE_DATA = 37;
	private static final int MSG_SENDFILE_CANCEL = 38;
	private static final int MSG_DEVICE_FW_STRING = 39;
	private static final int MSG_CHECK_NEW_FIRMWARE = 40;
	private static final int MSG_GET_SUPPORTED_PRESET_VOICEFX = 41;
	private static final int MSG_GET_ACTIVE_PRESET_VOICEFX = 42;
	private static final int MSG_SET_ACTIVE_PRESET_VOICEFX = 43;
	private static final int MSG_GET_SUPPORTED_PRESET_MEGAPHONEFX = 44;
	private static final int MSG_GET_ACTIVE_PRESET_MEGAPHONEFX = 45;
	private static final int MSG_SET_ACTIVE_PRESET_MEGAPHONEFX = 46;
	private static final int MSG_GET_SHORTCUT_PRESET_MEGAPHONEFX = 47;
	private static final int MSG_SET_SHORTCUT_PRESET_MEGAPHONEFX = 48;
	private static final int MSG_GET_VOICEFX_PREVIEW = 49;
	private static final int MSG_SET_VOICEFX_PREVIEW = 50;
	private static final int MSG_GET_MEGAPHONEFX_PREVIEW = 51;
	private static final int MSG_SET_MEGAPHONEFX_PREVIEW = 52;
	private static final int MSG_GET_VOICE_PROMPT = 53;
	private static final int MSG_SET_VOICE_PROMPT = 54;
	private static final int MSG_FACTORY_RESET = 55;
	private static final int MSG_GET_SPKADDONS_LIST = 56;
	private static final int MSG_GET_SPKADDONS = 57;
	private static final int MSG_INSTALL_SPKADDONS = 58;
	private static final int MSG_UNINSTALL_SPKADDONS = 59;
	private static final int MSG_REORDER_SPKADDONS = 60;
	private static final int MSG_GET_SPKADDONS_MEM_INFO = 61;
	private static final int MSG_POST_SPKADDONS_DATA = 62;
	private static final int MSG_GET_ACTIVE_SPKADDONS = 63;
	private static final int MSG_SET_ACTIVE_SPKADDONS = 64;
	private static final int MSG_GET_SPKADDONS_STATUS = 65;
	private static final int MSG_GET_DEVICE_MODE = 66;
	private static final int MSG_SET_DEVICE_MODE = 67;
	private static final int MSG_GET_AUDIO_CTRL_INFO = 68;
	private static final int MSG_GET_AUDIO_LEVEL_RANGE = 69;
	private static final int MSG_GET_AUDIO_LEVEL = 70;
	private static final int MSG_SET_AUDIO_LEVEL = 71;
	private static final int MSG_GET_SDCARD_PLAYBACK_FOLDER_NAME = 72;
	private static final int MSG_GET_SDCARD_PLAYBACK_FILE_INFO = 73;
	private static final int MSG_GET_SDCARD_RECORD_PLAYBACK_FOLDER_NAME = 74;
	private static final int MSG_GET_SDCARD_RECORD_PLAYBACK_FILE_INFO = 75;
	private static final int MSG_GET_SDCARD_PLAYBACK_ELAPSE_TIME = 76;
	private static final int MSG_GET_SDCARD_RECORD_ELAPSE_TIME = 77;
	private static final int MSG_GET_SDCARD_RECORD_REMAINING_TIME = 78;
	private static final int MSG_GET_SDCARD_PLAYBACK_MODE = 79;
	private static final int MSG_GET_SDCARD_MEMORY_INFO = 80;
	private static final int MSG_GET_MEGAPHONE_FIRMWARE_VERSION = 81;
	private static final int MSG_GET_MEGAPHONE_REVERB_PROFILE = 82;
	private static final int MSG_SET_MEGAPHONE_REVERB_PROFILE = 83;
	/**
	 * Posting this code sends nothing to the speaker; its case only raises listener events.
	 */
	private static final int MSG_BLUETOOTH_INITIALIZED = 84;

	/**
	 * Binds the handler to the given Looper; handleMessage runs on that Looper's thread, and the
	 * sleeps and reply waits below block that thread.
	 */
	BluetoothMessageHandler(Looper looper) {
		super(looper);
	}

	/**
	 * Dispatches on msg.what. A case that needs a follow-up calls
	 * handleMessage(obtainMessage(...)) itself, so the follow-up runs now, inside the current
	 * call, ahead of other queued messages; the removeMessages call just before it drops any
	 * queued copy so the step is not repeated later.
	 */
	@Override
	public void handleMessage(Message msg) {
		// Catches anything a case lets escape, for example a ClassCastException from the address
		// cast in MSG_CONNECT, which sits outside that case's inner try blocks; the error is
		// printed and the handler goes on with the next message.
		try {
			byte[] buffer;
			switch (msg.what) {
			case MSG_CONNECT:
				SbxLog.logDebug(TAG, "[MSG_CONNECT]");
				// msg.obj carries the device address as a String, or null.
				String address = (String)msg.obj;
				// A full reconnect runs unless the request names the device already held in
				// lastConnectedName, ignoring case, and the link is up. Example: a request for "X"
				// while lastConnectedName is "x" and connected goes to the else-if branch; the
				// same request while disconnected reconnects. A null address always takes this
				// branch, because the first test short-circuits.
				if ((address == null) || !address.equalsIgnoreCase(lastConnectedName) || !protocolHandler.isConnected()) {
					// The old link is torn down only if a device was recorded. Control is released
					// before the disconnect with 50 ms between them, and 800 ms pass after the
					// disconnect; a failure here is printed and does not stop the state reset
					// below.
					if (lastConnectedName != null) {
						try {
							if (protocolHandler.isConnected()) {
								if (controlGranted) {
									releaseSpeakerControl();
									try{Thread.sleep(50);}catch(InterruptedException e){}
								}
								protocolHandler.disconnect();
								try{Thread.sleep(800);}catch(InterruptedException e){}
							}	
						} catch (Throwable e) {
							e.printStackTrace();
						}	
					
						// Restores the connection fields to their unconnected defaults, the same
						// list MSG_DISCONNECT resets. maxPayloadSize goes back to 16, which is the
						// chunk size MSG_SEND_FILE reads, and the level range falls back to 0 to
						// 100 in steps of 1 with all dB values at 0.
						pendingState = null;
						lastConnectedName = null;
						modelId = null;
						firmwareVersion = null;
						deviceId = -1;
						protocolInitialized = false;
						controlGranted = false;
						maxPayloadSize = 16;
						speakerLevelIndex = 0;
						levelIsDb = false;
						minDiscreteLevel = 0;
						maxDiscreteLevel = 100;
						stepDiscreteLevel = 1;
						minDb = 0.0F;
						maxDb = 0.0F;
						stepDb = 0.0F;
						firmwareCount = 0;
						firmwareVersions = null;
						firmwareVersionString = null;
						firmwareUpdating = false;
						addonInstalling = false;
						pendingConfirm = false;
						pendingWrite = false;
						deviceModeSet = false;
						sdPlaybackFolderSet = false;
						sdPlaybackFileSet = false;
						sdRecordFolderSet = false;
						sdRecordFileSet = false;
						playbackModeSet = false;
						// transport.reset() sits inside this block, so it runs only when a
						// previous device was recorded.
						transport.reset();
					}	
					
					// Records the new target before connecting: pendingState and modelId come from
					// deviceState, while firmwareVersion and deviceId are cleared so nothing from
					// an earlier device is reused.
					pendingState = deviceState;
					lastConnectedName = address;	
					modelId = deviceState.modelId;
					firmwareVersion = null;
					deviceId = -1;
								
					if (lastConnectedName != null) {
						try {
							// delayBeforeConnect is a one-shot request: it is cleared before the
							// pause, which lasts 2000 ms when auto connecting and 800 ms
							// otherwise.
							if (deviceState.delayBeforeConnect) {
								deviceState.delayBeforeConnect = false;
								if (profileManager.autoConnecting) {
									// An interrupt during this pause breaks out of the whole
									// MSG_CONNECT case, so neither the connect nor the outcome
									// handling below runs.
									try{Thread.sleep(2000);}catch(InterruptedException e){break;}
								} else {
									try{Thread.sleep(800);}catch(InterruptedException e){break;}
								}
							}

							// Starts the connection; the loop below polls its progress.
							protocolHandler.connect(lastConnectedName);
							
							int elapsedTime = 0;
							int timeoutTime;
							
							// Polling budget of 8000 ms when auto connecting and 20000 ms
							// otherwise, spent in 200 ms steps, so at most 40 or 100 polls.
							if (profileManager.autoConnecting) {
								timeoutTime = 8000;
							} else {
								timeoutTime = 20000;
							}
							// Ends when protocolHandler stops reporting a connection in progress,
							// when the budget is used up, on an interrupt, or when
							// deviceState.deviceAddress no longer matches the target.
							while (protocolHandler.isConnecting() && (elapsedTime < timeoutTime)) {
								elapsedTime += 200;
								
								// An interrupt during a poll leaves the loop early; the address
								// check after the loop still runs.
								try{Thread.sleep(200);}catch(InterruptedException e){break;}	
								
								// The attempt stays alive only while deviceState.deviceAddress
								// matches the requested address, ignoring case. Any other value
								// ends the attempt and marks the connection lost, and
								// equalsIgnoreCase returns false for null, so a null address
								// counts as a mismatch.
								if (lastConnectedName.equalsIgnoreCase(deviceState.deviceAddress)) {
									continue;
								} 
									
								SbxLog.logDebug(TAG, "[MSG_CONNECT] device disconnected.");
								protocolHandler.disconnect();
								deviceState.connectionLost = true;
								deviceState.stateChanged = true;
								break;	
							}
							
							// Repeats the address check after the loop, which covers a loop that
							// ended by timeout, by interrupt or by the connect finishing; with a
							// matching address the connected test below decides the outcome.
							if (!lastConnectedName.equalsIgnoreCase(deviceState.deviceAddress)) {
								SbxLog.logDebug(TAG, "[MSG_CONNECT] device disconnected.");
								protocolHandler.disconnect();
								deviceState.connectionLost = true;
								deviceState.stateChanged = true;
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}				
					}				
					
					try {
						// Outcome of the attempt, however the steps above ended, including a null
						// address that skipped them.
						if (protocolHandler.isConnected()) {
							try{Thread.sleep(50);}catch(InterruptedException e){}
							// On success the device info request runs inline after a 50 ms pause,
							// before any message that queued during the connect.
							handleMessage(obtainMessage(MSG_DEVICE_INFO));
						} else {
							// On failure, queued connect requests are dropped, the link is closed
							// and deviceState is flagged as lost and changed.
							removeMessages(MSG_CONNECT);
							protocolHandler.disconnect();
							deviceState.connectionLost = true;
							deviceState.stateChanged = true;
							
							// A failed automatic attempt also ends auto connecting and clears the
							// stored identity: device type 0 and null model, name and address.
							if (profileManager.autoConnecting) {
								profileManager.autoConnecting = false;
								deviceState.deviceType = 0;
								deviceState.modelId = null;
								deviceState.deviceName = null;
								deviceState.deviceAddress = null;
								deviceState.connectionLost = true;
								deviceState.stateChanged = true;								
							}
							
							// Device listeners get onError with the single argument 0, and
							// control-state listeners get onError with 0 and null.
							ArgList args = new ArgList().addValue(Integer.valueOf(0));
							notifyListeners(SbxDeviceEvent.onError, args);	
							args = new ArgList().addValue(Integer.valueOf(0)).addValue(null);
							notifyControlState(SbxEffectEvent.onError, args);
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} else if (needsDeviceInfo() && !protocolInitialized) {
					// Already connected to this device: only request the device info again
					deviceInfoReady = false;
					// Reached only when the request names the connected device: the info query
					// repeats inline when needsDeviceInfo() holds and the protocol is not yet
					// initialized, and otherwise the message does nothing.
					handleMessage(obtainMessage(MSG_DEVICE_INFO));
				}
				break;
			// Same teardown as the start of MSG_CONNECT, with no new connection after it; nothing
			// happens when no device was recorded.
			case MSG_DISCONNECT:
				SbxLog.logDebug(TAG, "[MSG_DISCONNECT]");
				
				if (lastConnectedName != null) {
					try {
						if (protocolHandler.isConnected()) {
							if (controlGranted) {
								releaseSpeakerControl();
								try{Thread.sleep(50);}catch(InterruptedException e){}
							}
							protocolHandler.disconnect();
							try{Thread.sleep(800);}catch(InterruptedException e){}
						}	
					} catch (Throwable e) {
						e.printStackTrace();
					}	
				
					pendingState = null;
					lastConnectedName = null;
					modelId = null;
					firmwareVersion = null;
					deviceId = -1;
					protocolInitialized = false;
					controlGranted = false;
					maxPayloadSize = 16;
					speakerLevelIndex = 0;
					levelIsDb = false;
					minDiscreteLevel = 0;
					maxDiscreteLevel = 100;
					stepDiscreteLevel = 1;
					minDb = 0.0F;
					maxDb = 0.0F;
					stepDb = 0.0F;
					firmwareCount = 0;
					firmwareVersions = null;
					firmwareVersionString = null;
					firmwareUpdating = false;
					addonInstalling = false;
					pendingConfirm = false;
					pendingWrite = false;
					deviceModeSet = false;
					sdPlaybackFolderSet = false;
					sdPlaybackFileSet = false;
					sdRecordFolderSet = false;
					sdRecordFileSet = false;
					playbackModeSet = false;
					transport.reset();
					
					// An auto-connect still in progress is ended and the stored device identity
					// cleared, so deviceState reports the connection as lost.
					if (profileManager.autoConnecting) {
						profileManager.autoConnecting = false;
						deviceState.deviceType = 0;
						deviceState.modelId = null;
						deviceState.deviceName = null;
						deviceState.deviceAddress = null;
						deviceState.connectionLost = true;
						deviceState.stateChanged = true;						
					}
				}
				break;
			case MSG_RECV:
				SbxLog.logDebug(TAG, "[MSG_RECV]");
				try {
					// msg.obj holds the received bytes, and msg.arg1 is passed along as the second
					// argument of processIncomingBytes.
					buffer = (byte[])msg.obj;
					processIncomingBytes(buffer, msg.arg1);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SEND:
				SbxLog.logDebug(TAG, "[MSG_SEND]");
				try {
					// Nothing is sent unless the link is up and control is held; acquireControl()
					// runs only when controlGranted is false, because || stops at the first true
					// operand.
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						buffer = (byte[])msg.obj;
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								// Each byte prints as two upper-case hex digits and a space;
								// Formatter treats a Byte as unsigned for %X, so the byte -1
								// prints as "FF ".
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "send - " + sb);
						}					
						// msg.arg1 must equal the buffer length, so a null, empty or mismatched
						// buffer is dropped without sending. Example: a 6-byte array with arg1 6
						// goes out, the same array with arg1 5 does not.
						if ((buffer != null) && (buffer.length > 0) && (buffer.length == msg.arg1)) {
							protocolHandler.send(buffer);
							// The handler thread then blocks up to STD_REPLY_TIMEOUT for the reply
							// before the next message runs.
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_DEVICE_INFO:
				SbxLog.logDebug(TAG, "[MSG_DEVICE_INFO]");
				
				// Arms a fresh 5000 ms timeout, replacing any earlier one; if that message is
				// still queued when the time passes, its case sets the device id to 0.
				removeMessages(MSG_CHECK_DEVICE_INFO_TIMEOUT);
				sendEmptyMessageDelayed(MSG_CHECK_DEVICE_INFO_TIMEOUT, 5000);
				
				try {
					if (protocolHandler.isConnected()) {
						buffer = getGeneralInfo();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "device info - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}	
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_CHECK_DEVICE_INFO_TIMEOUT:
				SbxLog.logDebug(TAG, "[MSG_CHECK_DEVICE_INFO_TIMEOUT]");
				try {
					// Reached when the timeout armed by MSG_DEVICE_INFO is still queued after 5000
					// ms.
					setDeviceId(0);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_MAX_PAYLOAD_SIZE:
				SbxLog.logDebug(TAG, "[MSG_MAX_PAYLOAD_SIZE]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getMaxPayloadSize();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "max payload size - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_SPEAKER_SOUNDMODE:
				SbxLog.logDebug(TAG, "[MSG_SET_SPEAKER_SOUNDMODE]");
				break;
			case MSG_SET_SPEAKER_SMARTVOLUME:
				SbxLog.logDebug(TAG, "[MSG_SET_SPEAKER_SMARTVOLUME]");
				break;
			case MSG_SET_SPEAKER_ALL:
				SbxLog.logDebug(TAG, "[MSG_SET_SPEAKER_ALL]");
				break;
			case MSG_SET_CRYSTALVOICE_SMARTVOLUME:
				SbxLog.logDebug(TAG, "[MSG_SET_CRYSTALVOICE_SMARTVOLUME]");
				break;
			case MSG_SET_CRYSTALVOICE_VOICEFOCUS:
				SbxLog.logDebug(TAG, "[MSG_SET_CRYSTALVOICE_VOICEFOCUS]");
				break;
			case MSG_SET_CRYSTALVOICE_VOICEFX:
				SbxLog.logDebug(TAG, "[MSG_SET_CRYSTALVOICE_VOICEFX]");
				break;
			case MSG_SET_CRYSTALVOICE_ALL:
				SbxLog.logDebug(TAG, "[MSG_SET_CRYSTALVOICE_ALL]");
				break;
			case MSG_COMMIT_SETTINGS:
				SbxLog.logDebug(TAG, "[MSG_COMMIT_SETTINGS]");
				try {
					if (protocolHandler.isConnected()) {
						// The commit command needs only a live link, not speaker control.
						buffer = commitSettings();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "commit settings - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_TIME:
				SbxLog.logDebug(TAG, "[MSG_SET_TIME]");
				try {
					if (protocolHandler.isConnected()) {
						Calendar calendar = Calendar.getInstance();
						// The time sent is local seconds: UTC milliseconds plus the zone's offset at
						// that moment, daylight saving included, divided by 1000; for example,
						// UTC+8 adds 28800 s.
						int currentTime = (int)((calendar.getTimeInMillis() + TimeZone.getDefault().getOffset(calendar.getTimeInMillis())) / 1000L);
						buffer = setTime(currentTime);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set time - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			// The four battery queries and the two button-support queries that follow need only a
			// live link; unlike MSG_GET_HW_BTN they do not call acquireControl().
			case MSG_GET_BATTERY_LEVEL_SUPPORT:
				SbxLog.logDebug(TAG, "[MSG_GET_BATTERY_LEVEL_SUPPORT]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getBatteryLevelSupport();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "battery level support - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}	
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_BATTERY_LEVEL:
				SbxLog.logDebug(TAG, "[MSG_GET_BATTERY_LEVEL]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getBatteryLevel();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "battery level get - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_GET_BATTERY_STATUS_SUPPORT:
				SbxLog.logDebug(TAG, "[MSG_GET_BATTERY_STATUS_SUPPORT]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getBatteryStatusSupport();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "battery status support - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}	
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_BATTERY_STATUS:
				SbxLog.logDebug(TAG, "[MSG_GET_BATTERY_STATUS]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getBatteryStatus();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "battery status get - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_HW_BTN_SUPPORT:
				SbxLog.logDebug(TAG, "[MSG_GET_HW_BTN_SUPPORT]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getHwBtnSupport();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "hw btn support - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_HW_BTN_STATUS_SUPPORT:
				SbxLog.logDebug(TAG, "[MSG_GET_HW_BTN_STATUS_SUPPORT]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getHwBtnStatusSupport();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "hw btn status support - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_HW_BTN:
				SbxLog.logDebug(TAG, "[MSG_GET_HW_BTN]");
				try {
					// Reading button values requires control, unlike the support queries above.
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						buffer = getHwBtn();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get hw btn - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_HW_BTN_ENABLED:
				SbxLog.logDebug(TAG, "[MSG_GET_HW_BTN_ENABLED]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = hwBtnEnabled();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get hw btn enabled - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_HW_BTN:
				SbxLog.logDebug(TAG, "[MSG_SET_HW_BTN]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// msg.arg1 is the button id and msg.arg2 the value handed to setHwBtn.
						int id = msg.arg1;
						int level = msg.arg2;
						// On a legacy device id 19 is sent as 1, and every other id, 4 included,
						// goes unchanged. Example: arg1 19 and arg2 2 build setHwBtn(1, 2).
						if (isLegacyDevice()) {
							// Legacy devices use other button ids
							switch (id) {
							case 4:
								id = 4;
								break;
							case 19:
								id = 1;
								break;
							default:
								break;
							}
						}
						buffer = setHwBtn(id, level);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set hw btn - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_HW_BTN_MIC_MUTE:
				SbxLog.logDebug(TAG, "[MSG_SET_HW_BTN_MIC_MUTE]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// The id is fixed at 5; only the value comes from msg.arg1.
						buffer = setHwBtn(5, msg.arg1);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set hw btn mic mute - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_HW_BTN_MASTER_MUTE:
				SbxLog.logDebug(TAG, "[MSG_SET_HW_BTN_MASTER_MUTE]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// Fixed id 8, with the value from msg.arg1.
						buffer = setHwBtn(8, msg.arg1);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set hw btn master mute - "
									+ sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_HW_BTN_AXX:
				SbxLog.logDebug(TAG, "[MSG_SET_HW_BTN_AXX]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// Built with id 19, then rebuilt with id 1 on a legacy device, matching
						// the mapping in MSG_SET_HW_BTN.
						buffer = setHwBtn(19, msg.arg1);
						if (isLegacyDevice()) {
							buffer = setHwBtn(1, msg.arg1);
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set hw btn axx - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_HW_BTN_VXX:
				SbxLog.logDebug(TAG, "[MSG_SET_HW_BTN_VXX]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// Id 4 is used on legacy and current devices alike.
						buffer = setHwBtn(4, msg.arg1);
						if (isLegacyDevice()) {
							buffer = setHwBtn(4,
									msg.arg1);
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set hw btn vxx - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_HW_BTN_ROAR_PROFILE:
				SbxLog.logDebug(TAG, "[MSG_SET_HW_BTN_ROAR_PROFILE]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// Same ids as MSG_SET_HW_BTN_AXX: 19, or 1 on a legacy device.
						buffer = setHwBtn(19, msg.arg1);
						if (isLegacyDevice()) {
							buffer = setHwBtn(1, msg.arg1);
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set hw btn roar profile - "
									+ sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_HW_BTN_MICBEAM_PROFILE:
				SbxLog.logDebug(TAG, "[MSG_SET_HW_BTN_MICBEAM_PROFILE]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// Same id as MSG_SET_HW_BTN_VXX, 4 on legacy and current devices.
						buffer = setHwBtn(4, msg.arg1);
						if (isLegacyDevice()) {
							buffer = setHwBtn(4,
									msg.arg1);
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG,
									"set hw btn micbeam profile - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_FIRMWARE_INFO:
				SbxLog.logDebug(TAG, "[MSG_FIRMWARE_INFO]");
				try {
					if (protocolHandler.isConnected()) {
						// msg.arg1 is handed to getFwInfo as its only argument.
						buffer = getFwInfo(msg.arg1);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "firmware info - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_GET_BT_AUTO_CONNECT:
				SbxLog.logDebug(TAG, "[MSG_GET_BT_AUTO_CONNECT]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getBtAutoConnect();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get bt auto connect - " + sb);
						}	
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}	
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_SET_BT_AUTO_CONNECT:
				SbxLog.logDebug(TAG, "[MSG_SET_BT_AUTO_CONNECT]");
				try {
					// This break leaves the switch, so with the link down the read-back at the end
					// of this case is skipped as well.
					if (!protocolHandler.isConnected()) {
						break;
					}
					buffer = setBtAutoConnect(msg.arg1);
					if (buffer != null) {
						StringBuilder sb = new StringBuilder();
						for (byte b : buffer) {
							sb.append(String.format("%02X ", b));
						}
						SbxLog.logDebug(TAG, "set bt auto connect - " + sb);
					}
					if ((buffer != null) && (buffer.length > 0)) {
						protocolHandler.send(buffer);
						waitForReply(STD_REPLY_TIMEOUT);
					}	
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// After the write, a 50 ms pause and an inline MSG_GET_BT_AUTO_CONNECT read the
				// setting back; this also runs when the write threw, since the catch falls through
				// to it.
				try{Thread.sleep(50);}catch(InterruptedException e){}
				removeMessages(MSG_GET_BT_AUTO_CONNECT);
				handleMessage(obtainMessage(MSG_GET_BT_AUTO_CONNECT));
				break;
			case MSG_SEND_FILE:
				SbxLog.logDebug(TAG, "[MSG_SEND_FILE]");
				// Declared before the try so the finally block can close it.
				InputStream is = null;
				try {
					if (!protocolHandler.isConnected()) {
						// Leaving the switch here still runs the finally block, which clears
						// firmwareUpdating, but skips the battery-message purge after it.
						break;
					}
					// Set before the size command so that clearing it during the transfer stops
					// the loops below.
					firmwareUpdating = true;
					String filepath = (String)msg.obj;
					File file = new File(filepath);
					// File.length() is 0 for a path that does not exist, so such a file sends a
					// size of 0, skips the data loop and still ends with lastStatus 100.
					int fileSize = (int)file.length();
					// msg.arg1 is passed to setFileSize next to the size.
					buffer = setFileSize(fileSize, msg.arg1);
					if (buffer != null) {
						StringBuilder sb = new StringBuilder();
						for (byte b : buffer) {
							sb.append(String.format("%02X ", b));
						}
						SbxLog.logDebug(TAG, "send file - " + sb);
					}
					if ((buffer != null)
							&& (buffer.length > 0)) {
						protocolHandler.send(buffer);
						waitForReply(STD_REPLY_TIMEOUT);
					}	
					
					if (fileSize > 0) {
						// Chunks are maxPayloadSize bytes, 16 right after a connect or disconnect
						// reset.
						byte[] tmp = new byte[maxPayloadSize];
						is = new FileInputStream(file);
						int bytesWritten = 0;
						int retryCount = 0;
						int bytesRead;
						while ((bytesRead = is.read(tmp)) != -1) {
							// A cancel clears firmwareUpdating: the chunk read is then not sent,
							// and the wait loop below ends at once.
							if (!firmwareUpdating) {
								break;
							}
							bytesWritten += bytesRead;
							// Sends only the bytesRead bytes filled by this read, so a short last
							// chunk carries no stale bytes from the chunk before.
							protocolHandler
									.send(tmp, 0,
											bytesRead);
							// Progress uses the running total. Example: a 40-byte file in 16-byte
							// chunks gives 16, 32 and 40 bytes written, so 40, 80 and 100 percent.
							lastStatus = (bytesWritten * 100 / fileSize);
							SbxLog.logDebug(TAG,
									"[MSG_SEND_FILE] "
											+ bytesWritten + "/" + fileSize + " " + lastStatus + "%");
							// A 100 ms gap follows every chunk, so the 40-byte example takes at
							// least 300 ms to stream.
							try{Thread.sleep(100);}catch(InterruptedException e){}
						}
						// After streaming, waits up to 60 rounds of 1000 ms for firmwareUpdating
						// to be cleared elsewhere or for the link to drop.
						while (firmwareUpdating && protocolHandler.isConnected()
								&& (retryCount < 60)) {
							retryCount++;
							try{Thread.sleep(1000);}catch(InterruptedException e){}
						}
					}
					// Set to 100 after a full, cancelled or empty transfer alike; only an
					// exception skips it.
					lastStatus = 100;
				} catch (Throwable e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							// The stream is closed inside its own catch, so a failure to close
							// does not stop the flag reset that follows.
							is.close();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					// The finally clears the flag on every exit from the try, including the early
					// break and an exception.
					firmwareUpdating = false;
					SbxLog.logDebug(TAG, "[MSG_SEND_FILE] end.");
				}	
				
				// Battery queries that queued during the transfer are dropped rather than sent
				// afterwards.
				removeMessages(MSG_GET_BATTERY_LEVEL_SUPPORT);
				removeMessages(MSG_GET_BATTERY_LEVEL);
				removeMessages(MSG_GET_BATTERY_STATUS_SUPPORT);
				removeMessages(MSG_GET_BATTERY_STATUS);
				break;
			case MSG_SENDFILE_SETSIZE:
				SbxLog.logDebug(TAG, "[MSG_SENDFILE_SETSIZE]");
				try {
					if (protocolHandler.isConnected()) {
						// Starts the FileSender path: the size command is sent, then the data is
						// streamed by MSG_SENDFILE_DATA run inline.
						firmwareUpdating = true;
						String filepath = (String)msg.obj;
						File file = new File(filepath);
						int fileSize = (int)file.length();
						buffer = setFileSize(fileSize, msg.arg1);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "sendfile setsize - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}	
						
						// If FileSender cannot open the file, or any step throws,
						// cancelFirmwareUpdate() is called instead of sending data.
						if (FileSender.openFile(file)) {
							removeMessages(MSG_SENDFILE_DATA);				
							handleMessage(obtainMessage(MSG_SENDFILE_DATA));
						} else {
							cancelFirmwareUpdate();
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();	
					cancelFirmwareUpdate();
				}				
				break;
			case MSG_SENDFILE_DATA:
				SbxLog.logDebug(TAG, "[MSG_SENDFILE_DATA]");
				try {
					if (protocolHandler.isConnected()) {
						// Streams until FileSender has no more data or firmwareUpdating is
						// cleared; a null or empty block is skipped and the loop asks for the
						// next.
						while (firmwareUpdating && FileSender.hasMoreData()) {
							buffer = FileSender.readNextBlock();
							if ((buffer != null) && (buffer.length > 0)) {
								// Each block waits 15 ms before it is sent; an interrupt ends the
								// loop with the flag untouched, so unless it was cleared meanwhile
								// the completion steps below run.
								try{Thread.sleep(15);}catch(InterruptedException e){break;}
								protocolHandler.send(buffer);
								int offset = FileSender.bytesSent;
								int length = FileSender.fileLength;
								if (length > 0) {
									// Percent from FileSender's counters. Example: 3000 of 12000
									// bytes gives 25; a length of 0 skips the update, and the log
									// line then repeats the previous lastStatus.
									lastStatus = offset * 100 / length;
									// The progress event carries false, true and the percent, in
									// that order.
									notifyListeners(SbxDeviceEvent.onUpdateProgress, new ArgList().addValue(false)
											.addValue(true).addValue(lastStatus));
								}
								SbxLog.logDebug(TAG,
										"[MSG_SENDFILE_DATA] "
												+ offset + "/" + length + " " + lastStatus + "%");
							}	
						}
						
						// A cleared flag means the transfer was stopped, so the cancel command is
						// sent inline.
						if(!firmwareUpdating) {
							removeMessages(MSG_SENDFILE_CANCEL);				
							handleMessage(obtainMessage(MSG_SENDFILE_CANCEL));
						} else {
							// Otherwise two acknowledgement waits, 8000 ms then 5000 ms, come
							// before FileSender is reset and the flag cleared.
							waitForAck(8000);	
							waitForAck(5000);
							
							FileSender.reset();
							lastStatus = 100;
							firmwareUpdating = false;
							SbxLog.logDebug(TAG,
									"[MSG_SENDFILE_DATA] end.");
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();	
					cancelFirmwareUpdate();	
				}
				break;
			case MSG_SENDFILE_CANCEL:
				SbxLog.logDebug(TAG, "[MSG_SENDFILE_CANCEL]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = cancelFileTransfer();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "sendfile cancel - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							// The cancel waits 8000 ms for its reply instead of STD_REPLY_TIMEOUT.
							waitForReply(8000);
						}	
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}				
				break;
			case MSG_DEVICE_FW_STRING:
				SbxLog.logDebug(TAG, "[MSG_DEVICE_FW_STRING]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getDeviceFwString();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "device fw string - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}	
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}					
				break;
			case MSG_CHECK_NEW_FIRMWARE:
				SbxLog.logDebug(TAG, "[MSG_CHECK_NEW_FIRMWARE]");
				try {
					// msg.obj must be a Context, and no connection is needed. The result becomes
					// an onUpdateFirmwareInfo event whatever firmwareOk and cancelled hold, and
					// progress reports are ignored.
					FirmwareUpgradeManager.startFirmwareCheck((Context)msg.obj, true, new FirmwareListener() {
						@Override
						public void onResult(FirmwareThread thisThread, boolean firmwareOk, boolean cancelled) {
							// updateAvailable is set: the screens read it again
							notifyListeners(SbxDeviceEvent.onUpdateFirmwareInfo, null);
						}

						@Override
						public void onProgress(FirmwareThread thisThread, int progress, long defTimeStamp, int fileType) {
						}
					});
				} catch (Throwable e) {
					e.printStackTrace();
				}		
				break;
			case MSG_GET_SUPPORTED_PRESET_VOICEFX:
				SbxLog.logDebug(TAG, "[MSG_GET_SUPPORTED_PRESET_VOICEFX]");
				try {
					if (protocolHandler.isConnected()) {
						// Legacy devices use the older profile request; others go through
						// transport with MODE_DEFAULT, which the megaphone cases replace with
						// MODE_LAST.
						if (isLegacyDevice()) {
							buffer = getProfileInfoRec();
						} else {
							buffer = transport.getSupportedPresets(MODE_DEFAULT);
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get supported preset voicefx - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_GET_ACTIVE_PRESET_VOICEFX:
				SbxLog.logDebug(TAG, "[MSG_GET_ACTIVE_PRESET_VOICEFX]");
				try {
					// Reading the active preset needs control, unlike the supported-preset list.
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						if (isLegacyDevice()) {
							buffer = getActiveProfileRec();
						} else {
							buffer = transport.getActivePreset(MODE_DEFAULT);
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get active preset voicefx - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_SET_ACTIVE_PRESET_VOICEFX:
				SbxLog.logDebug(TAG, "[MSG_SET_ACTIVE_PRESET_VOICEFX]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						if (isLegacyDevice()) {	
							// msg.arg1 is the preset, and msg.arg2 > 0 selects the preview command
							// instead of the plain set, on legacy and current devices alike.
							if (msg.arg2 > 0) {
								buffer = setActiveProfileRecVoicePreview(msg.arg1);
							} else {								
								buffer = setActiveProfileRec(msg.arg1);
							}
						} else {
							if (msg.arg2 > 0) {
								buffer = transport.setActivePresetPreview(MODE_DEFAULT, msg.arg1);
							} else {
								buffer = transport.setActivePreset(MODE_DEFAULT, msg.arg1);
							}
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set active preset voicefx - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_GET_SUPPORTED_PRESET_MEGAPHONEFX:
				SbxLog.logDebug(TAG, "[MSG_GET_SUPPORTED_PRESET_MEGAPHONEFX]");
				try {
					if (protocolHandler.isConnected()) {
						if (isLegacyDevice()) {
							// Legacy devices get the same getProfileInfoRec request here as for
							// the voice list.
							buffer = getProfileInfoRec();
						} else {
							buffer = transport.getSupportedPresets(MODE_LAST);
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get supported preset megaphonefx - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_GET_ACTIVE_PRESET_MEGAPHONEFX:
				SbxLog.logDebug(TAG, "[MSG_GET_ACTIVE_PRESET_MEGAPHONEFX]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						if (isLegacyDevice()) {
							buffer = getActiveProfileMega();
						} else {
							buffer = transport.getActivePreset(MODE_LAST);
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get active preset megaphonefx - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_SET_ACTIVE_PRESET_MEGAPHONEFX:
				SbxLog.logDebug(TAG, "[MSG_SET_ACTIVE_PRESET_MEGAPHONEFX]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						if (isLegacyDevice()) {
							// As with voice presets, msg.arg2 > 0 selects the preview form for
							// preset msg.arg1.
							if (msg.arg2 > 0) {
								buffer = setActiveProfileMegaVoicePreview(msg.arg1);
							} else {
								buffer = setActiveProfileMega(msg.arg1);
							}
						} else {
							if (msg.arg2 > 0) {
								buffer = transport.setActivePresetPreview(MODE_LAST, msg.arg1);
							} else {
								buffer = transport.setActivePreset(MODE_LAST, msg.arg1);
							}
						}
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set active preset megaphonefx - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_GET_SHORTCUT_PRESET_MEGAPHONEFX:
				SbxLog.logDebug(TAG, "[MSG_GET_SHORTCUT_PRESET_MEGAPHONEFX]");
				try {
					if (protocolHandler.isConnected()) {
						// The shortcut preset goes through transport on every device; there is no
						// legacy branch.
						buffer = transport.getShortcutPreset();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get shortcut preset megaphonefx - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_SET_SHORTCUT_PRESET_MEGAPHONEFX:
				SbxLog.logDebug(TAG, "[MSG_SET_SHORTCUT_PRESET_MEGAPHONEFX]");
				try {
					// With the link down this break leaves the switch and skips the read-back at
					// the end of the case.
					if (!protocolHandler.isConnected()) {
						break;
					}
					buffer = transport.setShortcutPreset(msg.arg1);
					if (buffer != null) {
						StringBuilder sb = new StringBuilder();
						for (byte b : buffer) {
							sb.append(String.format("%02X ", b));
						}
						SbxLog.logDebug(TAG, "set shortcut preset megaphonefx - " + sb);
					}
					if ((buffer != null) && (buffer.length > 0)) {
						protocolHandler.send(buffer);
						waitForReply(STD_REPLY_TIMEOUT);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// The read-back runs even when building or sending the set command threw, since
				// the catch falls through to it.
				try{Thread.sleep(50);}catch(InterruptedException e){}
				removeMessages(MSG_GET_SHORTCUT_PRESET_MEGAPHONEFX);
				handleMessage(obtainMessage(MSG_GET_SHORTCUT_PRESET_MEGAPHONEFX));
				break;
			case MSG_GET_VOICEFX_PREVIEW:
				SbxLog.logDebug(TAG, "[MSG_GET_VOICEFX_PREVIEW]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getFxPreview(MODE_DEFAULT);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get voicefx preview - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_SET_VOICEFX_PREVIEW:
				SbxLog.logDebug(TAG, "[MSG_SET_VOICEFX_PREVIEW]");
				try {
					if (!protocolHandler.isConnected()) {
						break;
					}
					// msg.arg1 is the preview value written for MODE_DEFAULT; the case then reads
					// it back inline after 50 ms.
					buffer = transport.setFxPreview(MODE_DEFAULT, msg.arg1);
					if (buffer != null) {
						StringBuilder sb = new StringBuilder();
						for (byte b : buffer) {
							sb.append(String.format("%02X ", b));
						}
						SbxLog.logDebug(TAG, "set voicefx preview - " + sb);
					}
					if ((buffer != null) && (buffer.length > 0)) {
						protocolHandler.send(buffer);
						waitForReply(STD_REPLY_TIMEOUT);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try{Thread.sleep(50);}catch(InterruptedException e){}
				removeMessages(MSG_GET_VOICEFX_PREVIEW);
				handleMessage(obtainMessage(MSG_GET_VOICEFX_PREVIEW));
				break;
			case MSG_GET_MEGAPHONEFX_PREVIEW:
				SbxLog.logDebug(TAG, "[MSG_GET_MEGAPHONEFX_PREVIEW]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getFxPreview(MODE_LAST);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get megaphonefx preview - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_SET_MEGAPHONEFX_PREVIEW:
				SbxLog.logDebug(TAG, "[MSG_SET_MEGAPHONEFX_PREVIEW]");
				try {
					if (!protocolHandler.isConnected()) {
						break;
					}
					// Same write-then-read steps as the voice preview, with MODE_LAST.
					buffer = transport.setFxPreview(MODE_LAST, msg.arg1);
					if (buffer != null) {
						StringBuilder sb = new StringBuilder();
						for (byte b : buffer) {
							sb.append(String.format("%02X ", b));
						}
						SbxLog.logDebug(TAG, "set megaphonefx preview - " + sb);
					}
					if ((buffer != null) && (buffer.length > 0)) {
						protocolHandler.send(buffer);
						waitForReply(STD_REPLY_TIMEOUT);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try{Thread.sleep(50);}catch(InterruptedException e){}
				removeMessages(MSG_GET_MEGAPHONEFX_PREVIEW);
				handleMessage(obtainMessage(MSG_GET_MEGAPHONEFX_PREVIEW));
				break;
			case MSG_GET_VOICE_PROMPT:
				SbxLog.logDebug(TAG, "[MSG_GET_VOICE_PROMPT]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getVoicePromptCtrl();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get voice prompt - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_SET_VOICE_PROMPT:
				SbxLog.logDebug(TAG, "[MSG_SET_VOICE_PROMPT]");
				try {
					if (!protocolHandler.isConnected()) {
						break;
					}
					// msg.arg1 is the value handed to setVoicePromptCtrl; the read-back follows
					// after 50 ms.
					buffer = setVoicePromptCtrl(msg.arg1);
					if (buffer != null) {
						StringBuilder sb = new StringBuilder();
						for (byte b : buffer) {
							sb.append(String.format("%02X ", b));
						}
						SbxLog.logDebug(TAG, "set voice prompt - " + sb);
					}
					if ((buffer != null) && (buffer.length > 0)) {
						protocolHandler.send(buffer);
						waitForReply(STD_REPLY_TIMEOUT);
					}	
				} catch (Throwable e) {
					e.printStackTrace();
				}
				try{Thread.sleep(50);}catch(InterruptedException e){}
				removeMessages(MSG_GET_VOICE_PROMPT);
				handleMessage(obtainMessage(MSG_GET_VOICE_PROMPT));
				break;
			case MSG_FACTORY_RESET:
				SbxLog.logDebug(TAG, "[MSG_FACTORY_RESET]");
				try {
					// The factory reset command goes out only with control held.
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						buffer = resetFactoryDefault();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "factory reset - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SPKADDONS_LIST:
				SbxLog.logDebug(TAG, "[MSG_GET_SPKADDONS_LIST]");
				try {
					// Listing add-ons needs control.
					if (protocolHandler.isConnected() && (controlGranted || acquireControl())) {
						buffer = transport.getAddonList();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get speaker addons list - " + sb);
						}	
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							// Up to three sends of the same request, each waiting
							// STD_REPLY_TIMEOUT; a false result from waitForReply triggers the
							// next send, so this case can block for about 9000 ms.
							if (!waitForReply(STD_REPLY_TIMEOUT)) {
								protocolHandler.send(buffer);
								if (!waitForReply(STD_REPLY_TIMEOUT)) {
									protocolHandler.send(buffer);
									waitForReply(STD_REPLY_TIMEOUT);
								}									
							}							
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}	
				break;
			case MSG_GET_SPKADDONS:
				SbxLog.logDebug(TAG, "[MSG_GET_SPKADDONS]");
				try {
					if (protocolHandler.isConnected()) {
						// msg.obj is an int[] whose first three values go to getAddon; the first
						// is compared with the packed-file type to choose the wait below.
						int[] info = (int[])msg.obj;
						buffer = transport.getAddon(info[0], info[1], info[2]);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get speaker addons - " + sb);
						}
						// Packed-file requests use their own wait loop instead of waitForReply.
						// The loop ends when pendingWrite or waitingReply is cleared, or after
						// 8000 ms, which is 40 rounds of 200 ms.
						if (info[0] == AddonDataType.PACKED_FILE.getValue()) {
							if ((buffer != null) && (buffer.length > 0)) {
								// Both flags are raised by this case, pendingWrite before the send
								// and waitingReply after it; the loop ends as soon as either is
								// cleared.
								pendingWrite = true;
								protocolHandler.send(buffer);
								waitingReply = true;
								// waitingReply is set here by hand because this path does not
								// call waitForReply.
								replyTimeout = 8000;
								while (pendingWrite && waitingReply && (replyTimeout > 0)) {
									replyTimeout = replyTimeout - 200;
									try{Thread.sleep(200);}catch(InterruptedException e){break;}
								}
								// timedOut stays true only when both flags are still set after the
								// loop, whether it ran the full 8000 ms or was interrupted.
								boolean timedOut = true;
								if (pendingWrite && waitingReply) {
									SbxLog.logInfo(TAG, "[waitForReply] - Timed Out!!");
								} else {
									timedOut = false;
								}
								waitingReply = false;
								// Cancel and refresh happen when pendingWrite was cleared or the
								// wait timed out. Example: a reply that clears only waitingReply
								// ends the loop early with timedOut false and pendingWrite true,
								// so this block is skipped and no cancel is sent.
								if (!pendingWrite || timedOut) {
									pendingWrite = false;
									byte[] cancelBuffer = transport.cancelGetAddon();
									if (cancelBuffer != null) {
										StringBuilder sb = new StringBuilder();
										for (byte b : cancelBuffer) {
											sb.append(String.format("%02X ", b));
										}
										SbxLog.logDebug(TAG, "get speaker addons cancel - " + sb);
									}
									if ((cancelBuffer != null) && (cancelBuffer.length > 0)) {
										protocolHandler.send(cancelBuffer);
										// The cancel gets 8000 ms for its reply; afterwards the
										// add-on list and memory info are read again inline.
										waitForReply(8000);
									}
									try{Thread.sleep(50);}catch(InterruptedException e){}
									removeMessages(MSG_GET_SPKADDONS_LIST);	
									handleMessage(obtainMessage(MSG_GET_SPKADDONS_LIST));		
									removeMessages(MSG_GET_SPKADDONS_MEM_INFO);	
									handleMessage(obtainMessage(MSG_GET_SPKADDONS_MEM_INFO));
								}
							}							
							// pendingWrite is lowered on every exit from the packed-file branch
							// that does not throw, even when nothing was sent.
							pendingWrite = false;
							SbxLog.logDebug(TAG, "[MSG_GET_SPKADDONS] end.");						
						} else {
							// Other data types use the plain single send and reply wait.
							if ((buffer != null) && (buffer.length > 0)) {
								protocolHandler.send(buffer);	
								waitForReply(STD_REPLY_TIMEOUT);	
							}	
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_INSTALL_SPKADDONS:	
				// msg.arg1 is the install step: 1 sends the first block, 2 streams the rest, 3
				// cancels, and any other value sends nothing. For steps 1 and 2, msg.arg2 is the
				// size and msg.obj the SpeakerAddonFile.
				final int action = msg.arg1;
				SbxLog.logDebug(TAG, "[MSG_INSTALL_SPKADDONS] action: " + action);
				try {
					if (protocolHandler.isConnected()) {
						if (action == 0x01) {
							int size = msg.arg2;
							SpeakerAddonFile spaFile = (SpeakerAddonFile)msg.obj;
							// Raised before the first block so that clearing it stops the stream
							// in step 2.
							addonInstalling = true;
							buffer = transport.installAddon(action, size, spaFile);
							if (buffer != null) {
								StringBuilder sb = new StringBuilder();
								for (byte b : buffer) {
									sb.append(String.format("%02X ", b));
								}
								SbxLog.logDebug(TAG, "install speaker app 1st block - " + sb);
							}	
							if ((buffer != null) && (buffer.length > 0)) {
								protocolHandler.send(buffer);	
								waitForReply(STD_REPLY_TIMEOUT);
								removeMessages(MSG_INSTALL_SPKADDONS);	
								// Step 2 runs inline right after the first reply, with the same
								// size and file; the Message comes from handler but is passed
								// straight to this method.
								handleMessage(handler.obtainMessage(MSG_INSTALL_SPKADDONS, 2, size, spaFile));								
							} else {
								// A null or empty first block ends the install through
								// cancelInstallAddons() without streaming.
								cancelInstallAddons();
							}
						} else if (action == 0x02) {
							int size = msg.arg2;
							SpeakerAddonFile spaFile = (SpeakerAddonFile)msg.obj;
							buffer = transport.installAddon(action, size, spaFile);
							
							// Firmware older than 1.21.01 needs a longer pause between blocks
							boolean longDelay = false;
							// The version test compares strings character by character, ignoring
							// case. Example: "1.20.05" sorts before "1.21.01" and gets the 30 ms
							// pause; a null or empty version array also gets 30 ms.
							if ((firmwareVersions == null)
									|| (firmwareVersions.length <= 0) 
									|| (firmwareVersions[0].compareToIgnoreCase("1.21.01") < 0)) {
								longDelay = true;
							}
							// Streams until transport returns no further block or addonInstalling
							// is cleared; the first block is built before the loop, so a null or
							// empty one sends nothing.
							while (addonInstalling && (buffer != null) && (buffer.length > 0)) {
								if (longDelay) {
									try{Thread.sleep(30);}catch(InterruptedException e){break;}
								} else {
									try{Thread.sleep(15);}catch(InterruptedException e){break;}	
								}								
								// Each pass sends the block already built, then asks transport for
								// the next.
								protocolHandler.send(buffer);									
								buffer = transport.installAddon(action, size, spaFile);
							}
							// A cleared flag means a cancel, so step 3 runs inline with size 0 and
							// no file.
							if(!addonInstalling) {
								removeMessages(MSG_INSTALL_SPKADDONS);	
								handleMessage(obtainMessage(MSG_INSTALL_SPKADDONS, 3, 0));	
							} else {
								// Otherwise the install waits for two acknowledgements, 8000 ms
								// then 20000 ms, before the flag is cleared and the list and
								// memory info are refreshed.
								waitForAck(8000);
								waitForAck(20000);
								
								addonInstalling = false;
								SbxLog.logDebug(TAG, "[MSG_INSTALL_SPKADDONS] end.");	
								try{Thread.sleep(50);}catch(InterruptedException e){}
								removeMessages(MSG_GET_SPKADDONS_LIST);	
								handleMessage(obtainMessage(MSG_GET_SPKADDONS_LIST));		
								removeMessages(MSG_GET_SPKADDONS_MEM_INFO);	
								handleMessage(obtainMessage(MSG_GET_SPKADDONS_MEM_INFO));
							}	
						} else if (action == 0x03) {
							// Step 3 sends the cancel with an 8000 ms reply wait, then refreshes
							// the list and memory info whether or not a cancel command was built.
							buffer = transport.cancelInstallAddon(action);
							if (buffer != null) {
								StringBuilder sb = new StringBuilder();
								for (byte b : buffer) {
									sb.append(String.format("%02X ", b));
								}
								SbxLog.logDebug(TAG, "[MSG_INSTALL_SPKADDONS] cancel - " + sb);
							}	
							if ((buffer != null) && (buffer.length > 0)) {
								protocolHandler.send(buffer);	
								waitForReply(8000);						
							}	
							
							try{Thread.sleep(50);}catch(InterruptedException e){}
							removeMessages(MSG_GET_SPKADDONS_LIST);	
							handleMessage(obtainMessage(MSG_GET_SPKADDONS_LIST));		
							removeMessages(MSG_GET_SPKADDONS_MEM_INFO);	
							handleMessage(obtainMessage(MSG_GET_SPKADDONS_MEM_INFO));
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_UNINSTALL_SPKADDONS:
				SbxLog.logDebug(TAG, "[MSG_UNINSTALL_SPKADDONS]");
				try {
					if (protocolHandler.isConnected()) {
						// msg.obj is copied into a new list, so transport gets its own ArrayList
						// holding the same SpeakerAddonFile entries.
						ArrayList<SpeakerAddonFile> fileList = new ArrayList<SpeakerAddonFile>();
						ArrayList<SpeakerAddonFile> fileList2 = (ArrayList<SpeakerAddonFile>)msg.obj;
						for(SpeakerAddonFile file : fileList2) {
							fileList.add(file);
						}
						// transport turns the list into a series of commands; each is sent and
						// answered before the next.
						ArrayList<byte[]> commands = transport.uninstallAddons(fileList);
						for (byte[] data : commands) {
							if (data != null) {
								StringBuilder sb = new StringBuilder();
								for (byte b : data) {
									sb.append(String.format("%02X ", b));
								}
								SbxLog.logDebug(TAG, "uninstall speaker addons - " + sb);
							}	
							if ((data != null) && (data.length > 0)) {
								protocolHandler.send(data);	
								waitForReply(STD_REPLY_TIMEOUT);					
							}	
						}
						// pendingConfirm is cleared after the last command, once the loop finishes
						// without throwing.
						pendingConfirm = false;
						SbxLog.logDebug(TAG, "[MSG_UNINSTALL_SPKADDONS] end.");	
						
						try{Thread.sleep(50);}catch(InterruptedException e){}
						// The list and memory figures are read from the device again after the
						// uninstall.
						removeMessages(MSG_GET_SPKADDONS_LIST);	
						handleMessage(obtainMessage(MSG_GET_SPKADDONS_LIST));		
						removeMessages(MSG_GET_SPKADDONS_MEM_INFO);	
						handleMessage(obtainMessage(MSG_GET_SPKADDONS_MEM_INFO));
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_REORDER_SPKADDONS:
				SbxLog.logDebug(TAG, "[MSG_REORDER_SPKADDONS]");
				try {
					if (protocolHandler.isConnected()) {
						ArrayList<SpeakerAddonFile> fileList = new ArrayList<SpeakerAddonFile>();
						ArrayList<SpeakerAddonFile> fileList2 = (ArrayList<SpeakerAddonFile>)msg.obj;
						for(SpeakerAddonFile file : fileList2) {
							fileList.add(file);
						}
						// Reorder follows the same copy, send-each and refresh steps as uninstall,
						// but leaves pendingConfirm alone.
						ArrayList<byte[]> commands = transport.reorderAddons(fileList);
						for (byte[] data : commands) {
							if (data != null) {
								StringBuilder sb = new StringBuilder();
								for (byte b : data) {
									sb.append(String.format("%02X ", b));
								}
								SbxLog.logDebug(TAG, "reorder speaker addons - " + sb);
							}	
							if ((data != null) && (data.length > 0)) {
								protocolHandler.send(data);	
								waitForReply(STD_REPLY_TIMEOUT);					
							}	
						}
						
						try{Thread.sleep(50);}catch(InterruptedException e){}
						removeMessages(MSG_GET_SPKADDONS_LIST);	
						handleMessage(obtainMessage(MSG_GET_SPKADDONS_LIST));		
						removeMessages(MSG_GET_SPKADDONS_MEM_INFO);	
						handleMessage(obtainMessage(MSG_GET_SPKADDONS_MEM_INFO));
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SPKADDONS_MEM_INFO:
				SbxLog.logDebug(TAG, "[MSG_GET_SPKADDONS_MEM_INFO]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getAddonMemInfo();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get speaker addons mem info - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_POST_SPKADDONS_DATA:
				SbxLog.logDebug(TAG, "[MSG_POST_SPKADDONS_DATA]");
				try {
					if (protocolHandler.isConnected()) {
						// msg.obj is an Object[] of fileType, totalSize and packetId as Integers
						// and the data as byte[]; a wrong type or a null Integer throws and is
						// caught below.
						Object[] data = (Object[])msg.obj;
						int fileType = (Integer)data[0];
						int totalSize = (Integer)data[1];
						int packetId = (Integer)data[2];
						byte[] value = (byte[])data[3];
						// Action 0x01 builds the first block, which is sent with no reply wait;
						// action 0x02 then yields the following blocks until transport returns
						// null or an empty array.
						buffer = transport.postAddonData(0x01, fileType, totalSize, packetId, value);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "post speaker addons data 1st block - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
						}

						buffer = transport.postAddonData(0x02, fileType, totalSize, packetId, value);
						while ((buffer != null) && (buffer.length > 0)) {
							if (buffer != null) {
								StringBuilder sb = new StringBuilder();
								for (byte b : buffer) {
									sb.append(String.format("%02X ", b));
								}
								SbxLog.logDebug(TAG, "post speaker addons data next block - " + sb);
							}
							// Blocks go out 10 ms apart; an interrupt stops the stream and goes
							// straight to the acknowledgement wait.
							try{Thread.sleep(10);}catch(InterruptedException e){break;}								
							protocolHandler.send(buffer);									
							buffer = transport.postAddonData(0x02, fileType, totalSize, packetId, value);
						}
						// One 3000 ms acknowledgement wait covers the whole post.
						waitForAck(3000);	
						SbxLog.logDebug(TAG, "[MSG_POST_SPKADDONS_DATA] end.");	
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_ACTIVE_SPKADDONS:
				SbxLog.logDebug(TAG, "[MSG_GET_ACTIVE_SPKADDONS]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getActiveAddon();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get active speaker addons - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_ACTIVE_SPKADDONS:
				SbxLog.logDebug(TAG, "[MSG_SET_ACTIVE_SPKADDONS]");
				try {
					if (protocolHandler.isConnected()) {
						// msg.arg1 picks the add-on to activate; like the active and status reads,
						// this needs only a live link.
						buffer = transport.setActiveAddon(msg.arg1);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set active speaker addons - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SPKADDONS_STATUS:
				SbxLog.logDebug(TAG, "[MSG_GET_SPKADDONS_STATUS]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getAddonStatus();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get speaker addons status - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_DEVICE_MODE:
				SbxLog.logDebug(TAG, "[MSG_GET_DEVICE_MODE]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getDeviceMode();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get device mode - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_DEVICE_MODE:
				SbxLog.logDebug(TAG, "[MSG_SET_DEVICE_MODE]");
				try {
					if (protocolHandler.isConnected()) {
						// msg.arg1 is the mode handed to transport.setDeviceMode.
						buffer = transport.setDeviceMode(msg.arg1);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set device mode - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_AUDIO_CTRL_INFO:
				SbxLog.logDebug(TAG, "[MSG_GET_AUDIO_CTRL_INFO]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = getAudioCtrlInfo();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get audio ctrl info - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_AUDIO_LEVEL_RANGE:
				SbxLog.logDebug(TAG, "[MSG_GET_AUDIO_LEVEL_RANGE]");
				try {
					if (protocolHandler.isConnected()) {
						// msg.arg1 is passed to getAudioLvlRange; the range query needs no
						// control, while reading or setting a level does.
						buffer = getAudioLvlRange(msg.arg1);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get audio level range - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_AUDIO_LEVEL:
				SbxLog.logDebug(TAG, "[MSG_GET_AUDIO_LEVEL]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// msg.arg1 is passed to getAudioLvl as its only argument.
						buffer = getAudioLvl(msg.arg1);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get audio level - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_AUDIO_LEVEL:
				SbxLog.logDebug(TAG, "[MSG_SET_AUDIO_LEVEL]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// msg.arg2 is narrowed to a short, keeping its low 16 bits: -5 and 300
						// pass unchanged, while 70000 becomes 4464.
						buffer = setAudioLvl(msg.arg1, (short)msg.arg2);
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set audio level - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SDCARD_PLAYBACK_FOLDER_NAME:
				SbxLog.logDebug(TAG, "[MSG_GET_SDCARD_PLAYBACK_FOLDER_NAME]");
				try {
					if (protocolHandler.isConnected()) {
						// The SD card queries that follow each send one transport request with a
						// STD_REPLY_TIMEOUT wait and need only a live link.
						buffer = transport.getSdPlaybackFolderName();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get sd card playback folder name - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SDCARD_PLAYBACK_FILE_INFO:
				SbxLog.logDebug(TAG, "[MSG_GET_SDCARD_PLAYBACK_FILE_INFO]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getSdPlaybackFileInfo();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get sd card playback file info - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SDCARD_RECORD_PLAYBACK_FOLDER_NAME:
				SbxLog.logDebug(TAG, "[MSG_GET_SDCARD_RECORD_PLAYBACK_FOLDER_NAME]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getSdRecordPlaybackFolderName();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get sd card recording playback folder name - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SDCARD_RECORD_PLAYBACK_FILE_INFO:
				SbxLog.logDebug(TAG, "[MSG_GET_SDCARD_RECORD_PLAYBACK_FILE_INFO]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getSdRecordPlaybackFileInfo();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get sd card recording playback file info - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SDCARD_PLAYBACK_ELAPSE_TIME:
				SbxLog.logDebug(TAG, "[MSG_GET_SDCARD_PLAYBACK_ELAPSE_TIME]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getSdPlaybackElapseTime();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get sd card playback elapse time - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SDCARD_RECORD_ELAPSE_TIME:
				SbxLog.logDebug(TAG, "[MSG_GET_SDCARD_RECORD_ELAPSE_TIME]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getSdRecordElapseTime();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get sd card record elapse time - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SDCARD_RECORD_REMAINING_TIME:
				SbxLog.logDebug(TAG, "[MSG_GET_SDCARD_RECORD_REMAINING_TIME]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getSdRecordRemainingTime();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get sd card record remaining time - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_SDCARD_PLAYBACK_MODE:
				SbxLog.logDebug(TAG, "[MSG_GET_SDCARD_PLAYBACK_MODE]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getSdPlaybackMode();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get sd card playback mode - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;	
			case MSG_GET_SDCARD_MEMORY_INFO:
				SbxLog.logDebug(TAG, "[MSG_GET_SDCARD_MEMORY_INFO]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getSdMemoryInfo();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get sd card memory info - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;	
			case MSG_GET_MEGAPHONE_FIRMWARE_VERSION:
				SbxLog.logDebug(TAG, "[MSG_GET_MEGAPHONE_FIRMWARE_VERSION]");
				try {
					if (protocolHandler.isConnected()) {
						buffer = transport.getMegaphoneFirmwareVersion();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get megaphone firmware version - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_GET_MEGAPHONE_REVERB_PROFILE:
				SbxLog.logDebug(TAG, "[MSG_GET_MEGAPHONE_REVERB_PROFILE]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// The reverb profile read and write both need control.
						buffer = transport.getMegaphoneReverbProfile();
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "get megaphone reverb profile - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_SET_MEGAPHONE_REVERB_PROFILE:
				SbxLog.logDebug(TAG, "[MSG_SET_MEGAPHONE_REVERB_PROFILE]");
				try {
					if (protocolHandler.isConnected()
							&& (controlGranted || acquireControl())) {
						// msg.obj is an Object[] of one Boolean and four Integers, in the order
						// active, dry, wet, room, rt60; a missing element or wrong type throws and
						// is caught below.
						Object[] data = (Object[])msg.obj;
						boolean active = (Boolean)data[0];
						int dry = (Integer)data[1];
						int wet = (Integer)data[2];
						int room = (Integer)data[3];
						int rt60 = (Integer)data[4];
						buffer = transport.setMegaphoneReverbProfile(active, dry, wet, room, rt60); 
						if (buffer != null) {
							StringBuilder sb = new StringBuilder();
							for (byte b : buffer) {
								sb.append(String.format("%02X ", b));
							}
							SbxLog.logDebug(TAG, "set megaphone reverb profile - " + sb);
						}
						if ((buffer != null) && (buffer.length > 0)) {
							protocolHandler.send(buffer);
							waitForReply(STD_REPLY_TIMEOUT);
						} 
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				break;
			case MSG_BLUETOOTH_INITIALIZED:
				// onDeviceReady goes out before onDeviceChanged, both with null arguments.
				notifyListeners(SbxDeviceEvent.onDeviceReady, null);
				// The speaker is identified and its state read: the screens refresh the device.
				notifyListeners(SbxDeviceEvent.onDeviceChanged, null);
				break;
			}
		} catch (Throwable e) {
			// Last guard for anything thrown outside a case's own try blocks, so one bad message
			// does not stop the handler's thread from taking the next.
			e.printStackTrace();
			SbxLog.logInfo(TAG, "[BluetoothHandlerThread] error.");
		}
	}
}
