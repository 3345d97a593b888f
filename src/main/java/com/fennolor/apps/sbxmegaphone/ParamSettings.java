/*
 * A mutable holder for an enabled flag, attack and release, and two switches.
 */
package com.fennolor.apps.sbxmegaphone;

public class ParamSettings 
{
    public boolean enabled = false;
    public int attack = 6;
    public int release = 30;
    public boolean muted = true;
    public boolean bypassed = true;
}
