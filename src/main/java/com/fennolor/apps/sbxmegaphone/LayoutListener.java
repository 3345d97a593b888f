package com.fennolor.apps.sbxmegaphone;

/**
 * Callback for layout changes. */
public interface LayoutListener {

    /**
     * Receives the new width and height after a layout change, together with the sidePanel flag.
     */
    void onLayoutChanged(int width, int height, boolean sidePanel);

}
