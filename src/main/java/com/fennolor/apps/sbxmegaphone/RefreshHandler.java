package com.fennolor.apps.sbxmegaphone;

import android.os.Handler;
import android.os.Message;

/**
 * Handles the periodic refresh messages of the fragment.
 */
class RefreshHandler extends Handler {
    /**
     * fragment instance
     */
    final SelectionMegaphoneVoiceEffectFragment fragment;

    /**
     * Class constructor
     *
     * @param fragment fragment instance
     */
    RefreshHandler(SelectionMegaphoneVoiceEffectFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message message) {
        // Only what == 1 is handled. Other message codes are ignored.
        switch (message.what) {
            case 1: // refresh message
                AppLog.logDebug("SbxMegaphone.SelectionMegaphoneVoiceEffectFragment", "[MSG_REFRESH]");
                fragment.restoreSelection();
                // cancel any outstanding refreshes and reschedule while a refresh is pending
                if (fragment.handler != null) {
                    // Queued copies are removed first, so at most one refresh is ever waiting. The
                    // loop re-arms every 1600 ms only while pendingRefresh stays true.
                    fragment.handler.removeMessages(1);
                    if (fragment.pendingRefresh) {
                        fragment.handler.sendEmptyMessageDelayed(1, 1600L);
                    }
                }
                break;
        }
    }
}
