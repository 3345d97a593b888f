/*
 * A mutable holder for an enabled flag, a gain and a balance.
 */
package com.fennolor.apps.sbxmegaphone;

public class GainSettings 
{
    public boolean enabled = false;
    public float gain = 0.0f;
    public float balance = 0.0f;
}
