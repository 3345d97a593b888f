/*
 * Holds mutable settings as public fields with fixed defaults; the empty constructor leaves every
 * default in place, so callers change fields directly.
 */
package com.fennolor.logic.sbxapplogic.settings;

public class AppSettings {
    public boolean enabled = false;
    public int dry = 4;
    public int wet = 30;
    public int room = 25;
    public int rt60 = 4382;
    /** The Megaphone Morph effect chosen last. */
    public int selectedEffect = 0;
    
    public AppSettings() {
    }
}
