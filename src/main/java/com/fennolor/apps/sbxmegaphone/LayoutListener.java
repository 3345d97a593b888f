package com.fennolor.apps.sbxmegaphone;

/**
 * Callback for layout changes. */
public interface LayoutListener {

    /**
     * Receives the card position just selected and the one selected before; force is true when a
     * click chose it.
     */
    void onLayoutChanged(int position, int prevPosition, boolean force);

}
