/*
 * Receives Android's profile service callbacks and mirrors them into SbxBluetoothManager's static
 * a2dpProfile and headsetProfile fields. A connected proxy is stored in the field for its profile
 * type, and a disconnect sets that field back to null. After every connect, including one for a
 * profile other than A2DP or headset, it asks the manager's profileManager, when present, for a
 * speaker check with argument 0.
 */
package com.fennolor.logic.sbxapplogic;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

/**
 * Keeps the A2DP and headset profile proxies of SbxBluetoothManager up to date.
 */
final class BluetoothProfileListener implements BluetoothProfile.ServiceListener
{

    /*
     * (non-Javadoc)
     * @see android.bluetooth.BluetoothProfile.ServiceListener#onServiceConnected(int, android.bluetooth.BluetoothProfile)
     */
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy)
    {
        if(profile == BluetoothProfile.A2DP)
        {
            SbxBluetoothManager.a2dpProfile = (BluetoothA2dp)proxy;
            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "[BluetoothProfile.ServiceListener] A2DP service connected.");
        }
        else if(profile == BluetoothProfile.HEADSET)
        {
            SbxBluetoothManager.headsetProfile = (BluetoothHeadset)proxy;
            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "[BluetoothProfile.ServiceListener] HEADSET service connected.");
        }
        // This runs outside the if/else, so the check is requested for every connected profile.
        // The null test skips the request while profileManager is unset.
        if(SbxBluetoothManager.profileManager != null)
        {
            SbxBluetoothManager.profileManager.scheduleSpeakerCheck(0);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.bluetooth.BluetoothProfile.ServiceListener#onServiceDisconnected(int)
     */
    @Override
    public void onServiceDisconnected(int profile)
    {
        // No speaker check follows a disconnect; only the stored proxy is cleared.
        if(profile == BluetoothProfile.A2DP)
        {
            SbxBluetoothManager.a2dpProfile = null;
            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "[BluetoothProfile.ServiceListener] A2DP service disconnected.");
        }
        else if(profile == BluetoothProfile.HEADSET)
        {
            SbxBluetoothManager.headsetProfile = null;
            SbxLog.logDebug("SbxAppLogic.SbxBluetoothManager", "[BluetoothProfile.ServiceListener] HEADSET service disconnected.");
        }
    }

}
