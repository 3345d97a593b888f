/*
 * Broadcast receiver that MainMegaphoneFragment registers while resumed. On the refresh-view
 * action it calls that fragment's refreshListView, and it ignores any other action. It holds the
 * fragment for as long as the receiver itself exists.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RefreshBroadcastReceiver extends BroadcastReceiver
    {
	
	final MainMegaphoneFragment fragment;
	
	RefreshBroadcastReceiver(MainMegaphoneFragment fragment)
	    {
        this.fragment = fragment;
	    }

	
    @Override
    public void onReceive (Context aContext, Intent aIntent)
        {
        String intentAction = aIntent.getAction();
        if (intentAction.equals("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW")){
            AppLog.logDebug ("SbxMegaphone.MainMegaphoneFragment", "[mBroadcastListener] MainMegaphoneFragment recv ACTION_REFRESH_VIEW.");
            fragment.refreshListView();
        }
        }
    }
