/*
 * Holds an active flag and a mode number, starting false and zero.
 */
package com.fennolor.logic.sbxapplogic.settings;

public class StatusFlags {
    public boolean active = false;
    public int mode = 0;
    
    public StatusFlags() {}
}
