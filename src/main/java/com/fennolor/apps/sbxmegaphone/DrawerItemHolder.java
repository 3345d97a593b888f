/*
 * Caches one stage drawer row's switch, title and count views together with the position the row
 * was built for. Position starts at -1 until StageDrawerAdapter.getView assigns it.
 */
package com.fennolor.apps.sbxmegaphone;

import android.widget.CompoundButton;
import android.widget.TextView;

class DrawerItemHolder {
    final StageDrawerAdapter owner;
    int position;
    CompoundButton switchView;
    TextView titleView;
    TextView countView;

    DrawerItemHolder(StageDrawerAdapter parentOwner) {
        this.owner = parentOwner;
        this.position = -1;
        this.titleView = null;
        this.countView = null;
        this.switchView = null;
    }
}
