/*
 * Handles three message codes on the handler's thread: code 1 calls refresh on the
 * SbxDeviceManager carried in msg.obj, code 2 broadcasts REFRESH_DEVICE to the app's package, and
 * code 3 only logs. DeviceReceiver removes any pending code 2 before posting a new one, so a burst
 * of Bluetooth events ends here as one broadcast.
 */
package com.fennolor.logic.sbxapplogic;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

final class DeviceHandler
  extends Handler
{
  @Override
  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 1: 
      // A missing msg.obj, or one of another type, is ignored rather than cast.
      if ((msg.obj != null) && ((msg.obj instanceof SbxDeviceManager)))
      {
        ((SbxDeviceManager)msg.obj).refresh();
      }
      break;
    case 2: 
      SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[MSG_REFRESH_DEVICE]");
      // Without a context the message is dropped, with no broadcast and no retry.
      if (SbxDeviceManager.appContext == null)
      {
        SbxLog.logInfo("SbxAppLogic.SbxDeviceManager", "[MSG_REFRESH_DEVICE] mAppContext is null!");
        return;
      }
      Intent intent = new Intent();
      intent.setPackage(SbxDeviceManager.appContext.getPackageName());
      intent.setAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
      SbxDeviceManager.appContext.sendBroadcast(intent);
      break;
    case 3: 
      SbxLog.logDebug("SbxAppLogic.SbxDeviceManager", "[MSG_REFRESH_DEVICE_NOT_FOUND]");
    }
  }
}
