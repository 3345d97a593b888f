/*
 * Ends an edit-mode drag in the effect grid and saves the new effect order. The adapter's items
 * are copied into indexList, or both are reset to identity order when the drop lands on the
 * section header after a drag that DragListener flagged through isHidden. The order is then saved
 * and reloaded, the current effect is selected again, and pendingPosition is bumped so the adapter
 * rebuilds its cached views.
 */
package com.fennolor.apps.sbxmegaphone;

import com.fennolor.apps.sbxmegaphone.widget.dynamicgrid.DynamicGridView;

import java.util.ArrayList;

/**
 * Defines a class that an item is dropped.
 */
class DropListener implements DynamicGridView.OnDropListener {
    /**
     * fragment instance
     */
    final SelectionMegaphoneVoiceEffectFragment fragment;

    /**
     * Class constructor
     *
     * @param fragment fragment instance
     */
    DropListener(SelectionMegaphoneVoiceEffectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onActionDrop(int x, int y) {
        try {
            // Only a drop that ends edit mode is handled; a drop outside edit mode changes
            // nothing.
            if (fragment.gridView != null && fragment.gridView.isEditMode()) {
                fragment.gridView.stopEditMode();
                if (fragment.gridAdapter != null) {
                    ArrayList<Object> entities = (ArrayList<Object>) fragment.gridAdapter.getItems();
                    ArrayList<Integer> list = MegaphoneFxList.indexList;
                    int itemCount = (entities == null) ? 0 : entities.size();
                    // The adapter items and indexList are walked with the same index, so they must
                    // be the same length; on a mismatch nothing is saved.
                    if (entities != null && list != null && itemCount == list.size()) {
                        int position = fragment.gridView.pointToPosition(x, y);
                        if (position == fragment.sectionStart && fragment.isHidden) {
                            // dropped on the section header: reset to the default order
                            fragment.isHidden = false;
                            // Resets both lists to identity order, so with three effects both
                            // become 0, 1, 2.
                            for (int index = 0; index < list.size(); index++) {
                                list.set(index, index);
                                entities.set(index, index);
                            }
                        } else {
                            // keep the order from the adapter
                            for (int index = 0; index < list.size(); index++) {
                                list.set(index, ((Integer) entities.get(index)));
                            }
                        }

                        // After saving, MegaphoneFxList is reloaded and the current effect is
                        // looked up again, because reordering can move the selected effect to
                        // another index.
                        PreferencesUtils.saveEffectOrder(fragment.getHostContext(), list);
                        MegaphoneFxList.loadFull(fragment.getHostContext());
                        fragment.selectedPosition = MegaphoneFxList.findCurrentIndex(fragment.getHostContext(), 0);
                        if (fragment.gridView != null) {
                            fragment.gridView.setItemChecked(fragment.toAdjustedPosition(fragment.selectedPosition), true);
                        }
                        if (fragment.gridAdapter != null) {
                            // Incrementing pendingPosition makes every holder's refreshCount
                            // stale, so getView inflates fresh views instead of reusing ones bound
                            // to the old order.
                            fragment.pendingPosition++;
                            fragment.gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
