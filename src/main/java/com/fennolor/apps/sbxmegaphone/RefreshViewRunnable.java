/*
 * Forces a full reload of card data and synced state, then broadcasts a refresh-view action
 * limited to this app's package, so receivers redraw only after both reloads finish.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Intent;

class RefreshViewRunnable implements Runnable
{
    final SbxApplication app;

    RefreshViewRunnable(final SbxApplication object)
    {
        this.app = object;
    }

    @Override
    public void run()
    {
        CardsManager.setNeedsLoad(true);
        CardsManager.loadAllCardsInfo(this.app.getApplicationContext());
        StateSync.reload(this.app.getApplicationContext());
        final Intent intent = new Intent();
        intent.setPackage(this.app.getPackageName());
        intent.setAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
        this.app.sendBroadcast(intent);
    }
}
