/*
 * Plain mutable record of one equalizer and sound setting; every field is public and the
 * constructor fills each one with a default value.
 */
package com.fennolor.apps.sbxmegaphone;

public class EqualizerPreset
{
    public String name;
    public boolean enabled;
    public float bassGain;
    public boolean bassEnabled;
    public float clarityGain;
    public boolean dialogEnabled;
    public float dialogGain;
    public boolean smartVolumeEnabled;
    public int smartVolumeMode;
    public int volumeLevel;
    public int maxVolume;
    public int outputMode;
    public int[] eqBandIds;
    public float[] eqGains;
    public String eqPresetName;
    public float lowBandPercent;
    public float highBandPercent;
    
    public EqualizerPreset() {
        this.name = "";
        this.enabled = true;
        this.bassGain = 0.67f;
        this.bassEnabled = true;
        this.clarityGain = 0.65f;
        this.dialogEnabled = false;
        this.dialogGain = 0.0f;
        this.smartVolumeEnabled = true;
        this.smartVolumeMode = 1;
        this.volumeLevel = 50;
        this.maxVolume = 150;
        this.outputMode = 1;
        // Assigns the shared StateSync array itself, so every preset built here refers to one
        // band-id array and a change to its elements shows in all of them.
        this.eqBandIds = StateSync.defaultEqBandIds;
        // Ten zero gains, one fresh array per preset.
        this.eqGains = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
        this.eqPresetName = "custom_eq";
        this.lowBandPercent = 0.0f;
        this.highBandPercent = 0.0f;
    }
}
