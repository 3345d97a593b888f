/*
 * A Handler bound to the main fragment, through which row redraws are queued. Messages are handled
 * on the looper the handler was created on.
 */
package com.fennolor.apps.sbxmegaphone;

import android.os.Handler;
import android.os.Message;

/**
 * Only message 1 does anything: it redraws the rows when both the list and the adapter exist. The
 * fragment clears codes 0 to 3 on stop and destroy.
 */
class MainListRefreshHandler extends Handler
    {
	
	final MainMegaphoneFragment fragment;
	
	MainListRefreshHandler(MainMegaphoneFragment fragment)
	    {
        this.fragment = fragment;
	    }

	
    @Override
    public void handleMessage (Message msg)
        {
        switch (msg.what)
            {
            case 1:
                {
                // A message that arrives while either field is null is dropped, not deferred.
                if (fragment.listView != null && fragment.listAdapter != null)
                    {
                    fragment.listAdapter.notifyDataSetChanged();
                    }
                break;
                }
            }
        }
    }
