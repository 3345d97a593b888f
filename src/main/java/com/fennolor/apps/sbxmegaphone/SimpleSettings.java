/*
 * A mutable holder for an enabled flag and an integer level.
 */
package com.fennolor.apps.sbxmegaphone;

public class SimpleSettings 
{
    public boolean enabled = false;
    public int level = 0;
}
