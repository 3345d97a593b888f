/*
 * A mutable holder for an enabled flag, an amount and two switches.
 */
package com.fennolor.apps.sbxmegaphone;

public class ModeSettings
{
    public boolean enabled = false;
    public int amount = 50;
    public boolean smoothing = true;
    public boolean bypassed = true;
}
