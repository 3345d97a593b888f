/*
 * Forwards ProtocolEvent notifications from SbxBluetoothManager.transport to
 * SbxBluetoothManager.handleProtocolEvent and ignores other observables and payload types.
 */
package com.fennolor.logic.sbxapplogic;

import com.fennolor.sdk.protocol.ProtocolEvent;

import java.util.Observable;
import java.util.Observer;

/**
 * The Class SbxBluetoothObserver.
 */
final class SbxBluetoothObserver implements Observer
{

    /*
     * (non-Javadoc)
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable observable, Object data)
    {
        SbxLog.logError("SbxAppLogic.SbxBluetoothManager", "[Observer.update])");
        try
        {
            // A null observable throws here, and a Throwable from the handler is caught below and
            // printed instead of reaching the notifying Observable.
            if(observable.equals(SbxBluetoothManager.transport) && data instanceof ProtocolEvent)
            {
                SbxBluetoothManager.handleProtocolEvent((ProtocolEvent)data);
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }

    }
}
