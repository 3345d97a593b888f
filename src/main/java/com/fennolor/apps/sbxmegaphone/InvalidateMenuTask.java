/*
 * Runnable posted by `StageActivityReceiver` onto the UI handler, so the options menu is
 * invalidated on that handler's thread.
 */
package com.fennolor.apps.sbxmegaphone;

class InvalidateMenuTask implements Runnable {

    final StageActivityReceiver receiver;

    InvalidateMenuTask(StageActivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.activity.invalidateOptionsMenu();
    }
}
