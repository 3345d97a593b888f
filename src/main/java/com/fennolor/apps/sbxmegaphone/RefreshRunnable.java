package com.fennolor.apps.sbxmegaphone;

/**
 * Refreshes status before views. owner.activity must be set when this runs.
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
        owner.activity.updateStatus();
        owner.activity.updateViews();
    }
}
