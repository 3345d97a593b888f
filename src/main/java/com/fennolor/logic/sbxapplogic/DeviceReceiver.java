/*
 * Reacts to Bluetooth adapter, bonding, name, A2DP and headset broadcasts, plus a request from
 * other processes to release an unused connection. Relevant Bluetooth changes update the device
 * that SbxDeviceManager.bluetoothManager remembers, then schedule a device refresh through
 * SbxDeviceManager.deviceHandler. Every refresh is debounced the same way: the pending message 2
 * is removed and a new one is posted 3000 ms later, so events at 0 s and 1 s yield a single
 * REFRESH_DEVICE broadcast at 4 s. No refresh is scheduled while the handler is null.
 */
package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DeviceReceiver
  extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    
    if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
    {
      SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[mBroadcastListener] BluetoothAdapter.ACTION_STATE_CHANGED");
      
      int previous = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", -1);
      int current = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
      
      // Any adapter state change calls clearDevice with a null device, whatever the previous and
      // new states are.
      SbxDeviceManager.bluetoothManager.clearDevice(context, null);
      
      if (SbxDeviceManager.deviceHandler != null)
      {
        SbxDeviceManager.deviceHandler.removeMessages(2);
        SbxDeviceManager.deviceHandler.sendEmptyMessageDelayed(2, 3000L);
      }
    }
    else if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action))
    {
      BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
      // The fallback 10 is BluetoothDevice.BOND_NONE, so a missing extra never passes the check
      // below for 12, BOND_BONDED; other bond states only log.
      int state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", 10);
      
      SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[mBroadcastListener] BluetoothDevice.ACTION_BOND_STATE_CHANGED " + state);
      
      if ((device != null) && (state == 12))
      {
        SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[mBroadcastListener] BluetoothDevice.ACTION_BOND_STATE_CHANGED " + device.getName() + "[" + device.getAddress() + "]");
        
        if (SbxDeviceManager.deviceHandler != null)
        {
          SbxDeviceManager.deviceHandler.removeMessages(2);
          SbxDeviceManager.deviceHandler.sendEmptyMessageDelayed(2, 3000L);
        }
      }
    }
    else if (("android.bluetooth.device.action.NAME_CHANGED".equals(action)) || ("android.bluetooth.device.action.ALIAS_CHANGED".equals(action)))
    {
      // Name and alias changes only schedule a refresh; the remembered device is not touched.
      BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
      
      SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[onReceive] BluetoothDevice.ACTION_NAME/ALIAS_CHANGED " + intent.getStringExtra("android.bluetooth.device.extra.NAME"));
      
      if (device != null)
      {
        SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[mBroadcastListener] BluetoothDevice.ACTION_NAME/ALIAS_CHANGED " + device.getName() + "[" + device.getAddress() + "]");
        
        if (SbxDeviceManager.deviceHandler != null)
        {
          SbxDeviceManager.deviceHandler.removeMessages(2);
          SbxDeviceManager.deviceHandler.sendEmptyMessageDelayed(2, 3000L);
        }
      }
    }
    else if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action))
    {
      // In BluetoothProfile terms, 2 is STATE_CONNECTED and 0 is STATE_DISCONNECTED; the
      // connecting and disconnecting states, and a missing extra read as -1, schedule nothing.
      int previous = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
      int current = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
      BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
      
      if ((device != null) && (current == 2))
      {
        SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[mBroadcastListener] BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED CONNECTED " + device.getName() + "[" + device.getAddress() + "]");
        
        // A connected A2DP device is saved, and a disconnected one cleared, before the refresh is
        // posted.
        SbxDeviceManager.bluetoothManager.saveDevice(context, device);
        
        if (SbxDeviceManager.deviceHandler != null)
        {
          SbxDeviceManager.deviceHandler.removeMessages(2);
          SbxDeviceManager.deviceHandler.sendEmptyMessageDelayed(2, 3000L);
        }
      }
      else if ((device != null) && (current == 0))
      {
        SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[mBroadcastListener] BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED DISCONNECTED " + device.getName() + "[" + device.getAddress() + "]");
        
        SbxDeviceManager.bluetoothManager.clearDevice(context, device);
        
        if (SbxDeviceManager.deviceHandler != null)
        {
          SbxDeviceManager.deviceHandler.removeMessages(2);
          SbxDeviceManager.deviceHandler.sendEmptyMessageDelayed(2, 3000L);
        }
      }
    }
    else if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action))
    {
      // Unlike A2DP, headset connection changes save or clear nothing and only schedule a refresh.
      int previous = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
      int current = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
      BluetoothDevice device = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
      
      if ((device != null) && (current == 2))
      {
        SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[mBroadcastListener] BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED CONNECTED " + device.getName() + "[" + device.getAddress() + "]");
        
        if (SbxDeviceManager.deviceHandler != null)
        {
          SbxDeviceManager.deviceHandler.removeMessages(2);
          SbxDeviceManager.deviceHandler.sendEmptyMessageDelayed(2, 3000L);
        }
      }
      else if ((device != null) && (current == 0))
      {
        SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[mBroadcastListener] BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED DISCONNECTED " + device.getName() + "[" + device.getAddress() + "]");
        
        if (SbxDeviceManager.deviceHandler != null)
        {
          SbxDeviceManager.deviceHandler.removeMessages(2);
          SbxDeviceManager.deviceHandler.sendEmptyMessageDelayed(2, 3000L);
        }
      }
    }
    else if (action.equals("com.fennolor.apps.action.DISCONNECT_BTDEVICE_IF_UNUSED"))
    {
      // A missing PROCESS_ID extra reads as 0, which is never an app's own pid, so such a request
      // is handled as if it came from another process.
      int processId = intent.getIntExtra("com.fennolor.apps.extra.PROCESS_ID", 0);
      
      SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[mBroadcastListener] ACTION_RELEASE_CONNECTION " + processId);
      
      // Only react to requests sent by other processes
      if (processId != android.os.Process.myPid()) {
        // The emptiness check runs while holding the connectionUsers lock, so a user added under
        // that same lock cannot slip in between the check and the scheduling. Nothing is scheduled
        // while any user remains or while bluetoothManager is null.
        synchronized (SbxDeviceManager.connectionUsers)
        {
          if ((SbxDeviceManager.connectionUsers.isEmpty()) && (SbxDeviceManager.bluetoothManager != null)) {
            SbxDeviceManager.getInstance().scheduleSpeakerCheck(0);
          }
        }
      }
    }
  }
}
