/*
 * Background thread that, while holding the caller's lock, polls every 10 ms until the ConsoleLink
 * singleton is bound or 10 seconds pass. It then wakes one waiter on that lock and, if a payload
 * and the shared handler exist, replaces any queued message 1 with a new one carrying the payload.
 */
package com.fennolor.logic.sbxapplogic;

import com.fennolor.consolelink.ConsoleLink;

class DelayedRefreshThread extends Thread
{

    final SbxDeviceManager sbxAppLogic;
    private Object lock = null;
    private SbxDeviceManager payload = null;

    public DelayedRefreshThread(SbxDeviceManager sbxAppLogic, Object lock, SbxDeviceManager payload)
    {
        super();
        this.sbxAppLogic = sbxAppLogic;
        this.lock = lock;
        this.payload = payload;
    }

    @Override
    public void run()
    {
        long l = 0L;

        // With a null lock the thread does nothing at all.
        if(lock != null){
            synchronized(lock){
                l = System.currentTimeMillis();
                // Wait up to 10 seconds for the link to be bound
                while(!ConsoleLink.getInstance().isBound() &&
                System.currentTimeMillis() - l < 10000L) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ex) {
                        // An interrupt ends the wait early, but the notify and the message are
                        // still sent.
                        break;
                    }
                }
                lock.notify();

                if(payload != null && SbxDeviceManager.handler != null)
                {
                    SbxDeviceManager.handler.removeMessages(1);
                    SbxDeviceManager.handler.sendMessage(SbxDeviceManager.handler.obtainMessage(1, payload));
                }
            }
        }
    }
}
