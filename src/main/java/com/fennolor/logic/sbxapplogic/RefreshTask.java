/*
 * Runnable that, while holding the shared refreshPendingQueue lock, resets the hardware button to
 * 0 through the callback and then calls onRefreshQueueEmpty on the manager.
 */
package com.fennolor.logic.sbxapplogic;

class RefreshTask implements Runnable {
    final SbxDeviceManager sbxAppLogic;

    RefreshTask(SbxDeviceManager sbxAppLogic) {
        super();
        this.sbxAppLogic = sbxAppLogic;
    }

    @Override
    public void run() {
        synchronized (SbxDeviceManager.refreshPendingQueue) {
            // Only act once no further refresh is pending
            if (SbxDeviceManager.refreshPendingQueue.isEmpty()) {
                if (SbxDeviceManager.deviceCallback != null) {
                    SbxDeviceManager.deviceCallback.onUpdateHwButton(0);
                }
                sbxAppLogic.onRefreshQueueEmpty();
            }
        }
    }
}
