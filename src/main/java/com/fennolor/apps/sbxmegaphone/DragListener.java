/*
 * Records, when a drag begins in the reorderable effect grid, whether the dragged item's effect
 * type is 0, storing the answer in the fragment's isHidden flag for DropListener to read on drop;
 * position changes during the drag are only logged.
 */
package com.fennolor.apps.sbxmegaphone;

import com.fennolor.apps.sbxmegaphone.widget.dynamicgrid.DynamicGridView;

/**
 * Defines a class that an item is dragged.
 */
class DragListener implements DynamicGridView.OnDragListener {
    /**
     * fragment instance
     */
    final SelectionMegaphoneVoiceEffectFragment fragment;

    /**
     * Class constructor
     *
     * @param fragment fragment instance
     */
    DragListener(SelectionMegaphoneVoiceEffectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDragStarted(int position, int x, int y) {
        AppLog.logDebug("SbxMegaphone.SelectionMegaphoneVoiceEffectFragment", "drag started at position " + position);
        try {
            // The grid position is used directly as an index into effectTypeList; an index outside
            // the list throws, is caught below and leaves isHidden unchanged.
            fragment.isHidden = MegaphoneFxList.effectTypeList.get(position) == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDragPositionsChanged(int oldPosition, int newPosition, int x, int y) {
        AppLog.logDebug("SbxMegaphone.SelectionMegaphoneVoiceEffectFragment",
                String.format("drag item position changed from %d to %d", oldPosition, newPosition));
    }
}
