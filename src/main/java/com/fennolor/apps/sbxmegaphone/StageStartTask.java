/*
 * Runnable that refreshes the activity's action bar titles when run, so the update can be posted
 * to a handler.
 */
package com.fennolor.apps.sbxmegaphone;

class StageStartTask implements Runnable {
    final StageActivity activity;

    StageStartTask(StageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateActionBarTitles();
    }
}
