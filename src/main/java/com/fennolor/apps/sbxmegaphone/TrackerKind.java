/*
 * Enumeration holding exactly one constant, APP_TRACKER, and no other members.
 */
package com.fennolor.apps.sbxmegaphone;

public enum TrackerKind
{
    APP_TRACKER
}
