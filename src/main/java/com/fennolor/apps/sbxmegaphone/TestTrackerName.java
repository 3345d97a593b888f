/*
 * Its only constant, APP_TRACKER, names the single tracker kind.
 */
package com.fennolor.apps.sbxmegaphone;

/**
 * Kinds of test tracker, the keys of SbxApplication.testTrackers. A single constant.
 */
public enum TestTrackerName
{
    APP_TRACKER
}
