package com.fennolor.apps.sbxmegaphone;

/**
 * Refreshes the indicators before the drawer. owner.mAboutActivity must be set when this runs.
 */
class RefreshRunnable implements Runnable
{
    final AboutBroadcastReceiver owner;

    RefreshRunnable(AboutBroadcastReceiver owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.mAboutActivity.refreshIndicators();
        owner.mAboutActivity.updateDrawerItems();
    }
}
