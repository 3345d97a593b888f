/*
 * Coordinates loading of card data behind a needsLoad flag that starts true. commitAllEffects
 * loads only while the flag is set, and loadAllCardsInfo reloads the catalog, effect list and
 * presets in that order and then clears it. setNeedsLoad forces the next commit to reload. It also
 * holds an animating flag and broadcasts a bottom-bar animation request; every method is
 * synchronized on the class.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;
import android.content.Intent;

public class CardsManager
{
    private static boolean needsLoad = false;
    private static boolean animating = false;

    static {
        CardsManager.needsLoad = true;
        CardsManager.animating = false;
    }

    public static synchronized void commitAllEffects(final Context context) {
        AppLog.logInfo("SbxMegaphone.SbxCardsManager", "[commitAllEffects]");
        if (CardsManager.needsLoad) {
            loadAllCardsInfo(context);
        }
    }

    public static synchronized boolean isAnimating() {
        return CardsManager.animating;
    }

    public static synchronized void setNeedsLoad(final boolean flag) {
        CardsManager.needsLoad = flag;
    }

    public static synchronized void setAnimating(final boolean flag) {
        CardsManager.animating = flag;
    }

    public static synchronized void loadAllCardsInfo(final Context context) {
        AppLog.logInfo("SbxMegaphone.SbxCardsManager", "[loadAllCardsInfo]");
        CardCatalog.reload(context);
        MegaphoneFxList.loadFull(context);
        MegaphonePresetList.loadAll(context);
        CardsManager.needsLoad = false;
    }

    public static synchronized void animateBottomBar(final Context context) {
        final Intent intent = new Intent();
        // setPackage limits delivery of the broadcast to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.setAction("com.fennolor.apps.sbxmegaphone.action.ANIMATE_BOTTOMBAR");
        context.sendBroadcast(intent);
    }
}
