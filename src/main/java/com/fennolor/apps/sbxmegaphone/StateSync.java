package com.fennolor.apps.sbxmegaphone;

/**
 * Keeps the screens' copy of the device state in step with the device manager.
 */
public class StateSync
{
    /** The ten equalizer bands, by centre frequency in Hz. */
    public static final int[] defaultEqBandIds = { 31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };
}
