package com.fennolor.apps.sbxmegaphone;

import android.view.View;
import android.widget.AdapterView;

/**
 * Defines a class that the grid item gets long-pressed.
 */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    /**
     * fragment instance
     */
    final SelectionMegaphoneVoiceEffectFragment fragment;

    /**
     * Class constructor
     *
     * @param fragment fragment instance
     */
    ItemLongClickListener(SelectionMegaphoneVoiceEffectFragment fragment) {
        this.fragment = fragment;

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Clears the pressed highlight so the item does not stay drawn as pressed once the grid
        // switches to edit mode.
        if (view != null)
            view.setPressed(false);
        if (fragment.gridView != null) {
            fragment.gridView.startEditMode(position);
        }

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
