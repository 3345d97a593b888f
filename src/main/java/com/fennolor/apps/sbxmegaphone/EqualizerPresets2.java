/*
 * Keeps the app's equalizer presets as static objects shared across the app: six built-in presets,
 * a list of custom presets, the loaded preset and two saved slots. The static initializer creates
 * them all with constructor defaults, and initPresets then fills them in place. It writes fixed
 * values into the built-ins, rebuilds the custom list, and copies field by field whatever
 * PreferencesUtils returns for the loaded preset and saved slots 0 and 1. Each object is written
 * while its own monitor is held, so code that locks the same object reads a whole preset rather
 * than a half-written one.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;

import java.util.ArrayList;

public class EqualizerPresets2
{
    /**
     * Built-in preset that switches processing off; its values are set in initPresets, not here.
     */
    public static EqualizerPreset mOffPreset;
    public static EqualizerPreset mLiveConcertPreset;
    public static EqualizerPreset mAudiophilePreset;
    public static EqualizerPreset mGameOnPreset;
    public static EqualizerPreset mSonicBassPreset;
    public static EqualizerPreset mMoviePreset;
    /**
     * Custom presets; initPresets clears and refills this list, leaving one entry.
     */
    public static ArrayList<EqualizerPreset> mCustomPresets;
    /**
     * Holds the stored loaded preset after initPresets, or constructor defaults when nothing was
     * stored.
     */
    public static EqualizerPreset mLoadedPreset;
    /**
     * Saved slots 0 and 1 follow the same rule as mLoadedPreset, each read from its own
     * PreferencesUtils index.
     */
    public static EqualizerPreset mSavedPreset0;
    public static EqualizerPreset mSavedPreset1;

    static {
        // Every object must exist before initPresets runs, because it locks on each one and a null
        // lock would throw NullPointerException.
        EqualizerPresets2.mOffPreset = new EqualizerPreset();
        EqualizerPresets2.mLiveConcertPreset = new EqualizerPreset();
        EqualizerPresets2.mAudiophilePreset = new EqualizerPreset();
        EqualizerPresets2.mGameOnPreset = new EqualizerPreset();
        EqualizerPresets2.mSonicBassPreset = new EqualizerPreset();
        EqualizerPresets2.mMoviePreset = new EqualizerPreset();
        EqualizerPresets2.mCustomPresets = new ArrayList<EqualizerPreset>();
        EqualizerPresets2.mLoadedPreset = new EqualizerPreset();
        EqualizerPresets2.mSavedPreset0 = new EqualizerPreset();
        EqualizerPresets2.mSavedPreset1 = new EqualizerPreset();
    }

    /**
     * Can run again: built-ins are reset to the same values, the custom list is emptied before
     * refilling so it does not grow, and a stored preset that comes back null leaves its static
     * object as it was. The context is used only for the PreferencesUtils lookups.
     */
    public static void initPresets(final Context context) {
        // The lock is taken on the same object the block then mutates, so another thread must lock
        // that object to see a consistent preset.
        final EqualizerPreset mOffPreset = EqualizerPresets2.mOffPreset;
        synchronized (mOffPreset) {
            EqualizerPresets2.mOffPreset.name = "off";
            EqualizerPresets2.mOffPreset.enabled = false;
            EqualizerPresets2.mOffPreset.bassGain = 0.0f;
            EqualizerPresets2.mOffPreset.bassEnabled = false;
            EqualizerPresets2.mOffPreset.clarityGain = 0.0f;
            EqualizerPresets2.mOffPreset.dialogEnabled = false;
            EqualizerPresets2.mOffPreset.dialogGain = 0.0f;
            EqualizerPresets2.mOffPreset.smartVolumeEnabled = false;
            // The off preset zeroes smartVolumeMode, volumeLevel and outputMode, where every other
            // built-in sets them to 1, a nonzero level and 1.
            EqualizerPresets2.mOffPreset.smartVolumeMode = 0;
            EqualizerPresets2.mOffPreset.volumeLevel = 0;
            // maxVolume stays 150 in every preset built in this method, the same as the
            // constructor default.
            EqualizerPresets2.mOffPreset.maxVolume = 150;
            EqualizerPresets2.mOffPreset.outputMode = 0;
            // Shares the StateSync band-id array by reference instead of copying it.
            EqualizerPresets2.mOffPreset.eqBandIds = StateSync.defaultEqBandIds;
            // Ten gains, indexed 0 to 9; the percent fields below read indexes 1 and 8.
            EqualizerPresets2.mOffPreset.eqGains = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            EqualizerPresets2.mOffPreset.eqPresetName = "flat";
            // Percent is gain divided by 9 times 100, and it must follow the eqGains assignment
            // because it reads the new array; with all-zero gains both percents are 0.
            EqualizerPresets2.mOffPreset.lowBandPercent = EqualizerPresets2.mOffPreset.eqGains[1] / 9.0f * 100.0f;
            EqualizerPresets2.mOffPreset.highBandPercent = EqualizerPresets2.mOffPreset.eqGains[8] / 9.0f * 100.0f;
        }
        // Each built-in block below repeats one pattern: lock the preset, overwrite all seventeen
        // fields, then derive the two percents from eqGains.
        final EqualizerPreset mLiveConcertPreset = EqualizerPresets2.mLiveConcertPreset;
        synchronized (mLiveConcertPreset) {
            EqualizerPresets2.mLiveConcertPreset.name = "live_concert";
            EqualizerPresets2.mLiveConcertPreset.enabled = true;
            EqualizerPresets2.mLiveConcertPreset.bassGain = 0.66f;
            EqualizerPresets2.mLiveConcertPreset.bassEnabled = true;
            EqualizerPresets2.mLiveConcertPreset.clarityGain = 0.65f;
            EqualizerPresets2.mLiveConcertPreset.dialogEnabled = false;
            EqualizerPresets2.mLiveConcertPreset.dialogGain = 0.0f;
            EqualizerPresets2.mLiveConcertPreset.smartVolumeEnabled = true;
            EqualizerPresets2.mLiveConcertPreset.smartVolumeMode = 1;
            EqualizerPresets2.mLiveConcertPreset.volumeLevel = 30;
            EqualizerPresets2.mLiveConcertPreset.maxVolume = 150;
            EqualizerPresets2.mLiveConcertPreset.outputMode = 1;
            EqualizerPresets2.mLiveConcertPreset.eqBandIds = StateSync.defaultEqBandIds;
            // Gain at index 1 is 0 and at index 8 is 3, so the percents below come to 0 and about
            // 33.33.
            EqualizerPresets2.mLiveConcertPreset.eqGains = new float[] { -2.0f, 0.0f, 2.0f, 2.0f, 0.0f, -1.0f, -1.0f, 0.0f, 3.0f, 6.0f };
            EqualizerPresets2.mLiveConcertPreset.eqPresetName = "pop";
            EqualizerPresets2.mLiveConcertPreset.lowBandPercent = EqualizerPresets2.mLiveConcertPreset.eqGains[1] / 9.0f * 100.0f;
            EqualizerPresets2.mLiveConcertPreset.highBandPercent = EqualizerPresets2.mLiveConcertPreset.eqGains[8] / 9.0f * 100.0f;
        }
        final EqualizerPreset mAudiophilePreset = EqualizerPresets2.mAudiophilePreset;
        synchronized (mAudiophilePreset) {
            EqualizerPresets2.mAudiophilePreset.name = "audiophile";
            // Unlike live_concert, this preset has enabled false and bassGain 0 while bassEnabled
            // stays true; all ten gains are 0, so both percents are 0.
            EqualizerPresets2.mAudiophilePreset.enabled = false;
            EqualizerPresets2.mAudiophilePreset.bassGain = 0.0f;
            EqualizerPresets2.mAudiophilePreset.bassEnabled = true;
            EqualizerPresets2.mAudiophilePreset.clarityGain = 0.65f;
            EqualizerPresets2.mAudiophilePreset.dialogEnabled = false;
            EqualizerPresets2.mAudiophilePreset.dialogGain = 0.0f;
            EqualizerPresets2.mAudiophilePreset.smartVolumeEnabled = true;
            EqualizerPresets2.mAudiophilePreset.smartVolumeMode = 1;
            EqualizerPresets2.mAudiophilePreset.volumeLevel = 30;
            EqualizerPresets2.mAudiophilePreset.maxVolume = 150;
            EqualizerPresets2.mAudiophilePreset.outputMode = 1;
            EqualizerPresets2.mAudiophilePreset.eqBandIds = StateSync.defaultEqBandIds;
            EqualizerPresets2.mAudiophilePreset.eqGains = new float[] { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
            EqualizerPresets2.mAudiophilePreset.eqPresetName = "flat";
            EqualizerPresets2.mAudiophilePreset.lowBandPercent = EqualizerPresets2.mAudiophilePreset.eqGains[1] / 9.0f * 100.0f;
            EqualizerPresets2.mAudiophilePreset.highBandPercent = EqualizerPresets2.mAudiophilePreset.eqGains[8] / 9.0f * 100.0f;
        }
        final EqualizerPreset mGameOnPreset = EqualizerPresets2.mGameOnPreset;
        synchronized (mGameOnPreset) {
            EqualizerPresets2.mGameOnPreset.name = "game_on";
            EqualizerPresets2.mGameOnPreset.enabled = true;
            EqualizerPresets2.mGameOnPreset.bassGain = 1.2f;
            EqualizerPresets2.mGameOnPreset.bassEnabled = true;
            EqualizerPresets2.mGameOnPreset.clarityGain = 0.65f;
            EqualizerPresets2.mGameOnPreset.dialogEnabled = false;
            EqualizerPresets2.mGameOnPreset.dialogGain = 0.0f;
            EqualizerPresets2.mGameOnPreset.smartVolumeEnabled = true;
            EqualizerPresets2.mGameOnPreset.smartVolumeMode = 1;
            EqualizerPresets2.mGameOnPreset.volumeLevel = 50;
            EqualizerPresets2.mGameOnPreset.maxVolume = 150;
            EqualizerPresets2.mGameOnPreset.outputMode = 1;
            EqualizerPresets2.mGameOnPreset.eqBandIds = StateSync.defaultEqBandIds;
            // Index 8 is -2, so highBandPercent is negative: -2 / 9 * 100 is about -22.22, and
            // nothing clamps the result to a 0 to 100 range.
            EqualizerPresets2.mGameOnPreset.eqGains = new float[] { 0.0f, 0.0f, 2.0f, -1.0f, 1.0f, 1.0f, 0.0f, 1.0f, -2.0f, -2.0f };
            EqualizerPresets2.mGameOnPreset.eqPresetName = "custom_eq";
            EqualizerPresets2.mGameOnPreset.lowBandPercent = EqualizerPresets2.mGameOnPreset.eqGains[1] / 9.0f * 100.0f;
            EqualizerPresets2.mGameOnPreset.highBandPercent = EqualizerPresets2.mGameOnPreset.eqGains[8] / 9.0f * 100.0f;
        }
        final EqualizerPreset mSonicBassPreset = EqualizerPresets2.mSonicBassPreset;
        synchronized (mSonicBassPreset) {
            EqualizerPresets2.mSonicBassPreset.name = "sonic_bass";
            // sonic_bass sets enabled false and bassGain 0, so its distinct values sit in the
            // eqGains array below.
            EqualizerPresets2.mSonicBassPreset.enabled = false;
            EqualizerPresets2.mSonicBassPreset.bassGain = 0.0f;
            EqualizerPresets2.mSonicBassPreset.bassEnabled = true;
            EqualizerPresets2.mSonicBassPreset.clarityGain = 0.65f;
            EqualizerPresets2.mSonicBassPreset.dialogEnabled = false;
            EqualizerPresets2.mSonicBassPreset.dialogGain = 0.0f;
            EqualizerPresets2.mSonicBassPreset.smartVolumeEnabled = true;
            EqualizerPresets2.mSonicBassPreset.smartVolumeMode = 1;
            EqualizerPresets2.mSonicBassPreset.volumeLevel = 30;
            EqualizerPresets2.mSonicBassPreset.maxVolume = 150;
            EqualizerPresets2.mSonicBassPreset.outputMode = 1;
            EqualizerPresets2.mSonicBassPreset.eqBandIds = StateSync.defaultEqBandIds;
            // Index 1 is 6 and index 8 is 3, giving lowBandPercent about 66.67 and highBandPercent
            // about 33.33.
            EqualizerPresets2.mSonicBassPreset.eqGains = new float[] { 0.0f, 6.0f, 6.0f, 3.0f, 0.0f, 0.0f, 0.0f, 0.0f, 3.0f, 3.0f };
            EqualizerPresets2.mSonicBassPreset.eqPresetName = "classical";
            EqualizerPresets2.mSonicBassPreset.lowBandPercent = EqualizerPresets2.mSonicBassPreset.eqGains[1] / 9.0f * 100.0f;
            EqualizerPresets2.mSonicBassPreset.highBandPercent = EqualizerPresets2.mSonicBassPreset.eqGains[8] / 9.0f * 100.0f;
        }
        final EqualizerPreset mMoviePreset = EqualizerPresets2.mMoviePreset;
        synchronized (mMoviePreset) {
            // Only built-in preset with dialogEnabled true, paired with dialogGain 0.4.
            EqualizerPresets2.mMoviePreset.name = "movie_dialogplus";
            EqualizerPresets2.mMoviePreset.enabled = true;
            EqualizerPresets2.mMoviePreset.bassGain = 0.66f;
            EqualizerPresets2.mMoviePreset.bassEnabled = true;
            EqualizerPresets2.mMoviePreset.clarityGain = 0.4f;
            EqualizerPresets2.mMoviePreset.dialogEnabled = true;
            EqualizerPresets2.mMoviePreset.dialogGain = 0.4f;
            EqualizerPresets2.mMoviePreset.smartVolumeEnabled = true;
            EqualizerPresets2.mMoviePreset.smartVolumeMode = 1;
            EqualizerPresets2.mMoviePreset.volumeLevel = 35;
            EqualizerPresets2.mMoviePreset.maxVolume = 150;
            EqualizerPresets2.mMoviePreset.outputMode = 1;
            EqualizerPresets2.mMoviePreset.eqBandIds = StateSync.defaultEqBandIds;
            // Same as the game_on gains except at indexes 4 to 7, so its percents match: 0 low and
            // about -22.22 high.
            EqualizerPresets2.mMoviePreset.eqGains = new float[] { 0.0f, 0.0f, 2.0f, -1.0f, 2.0f, 2.0f, 1.0f, 2.0f, -2.0f, -2.0f };
            EqualizerPresets2.mMoviePreset.eqPresetName = "custom_eq";
            EqualizerPresets2.mMoviePreset.lowBandPercent = EqualizerPresets2.mMoviePreset.eqGains[1] / 9.0f * 100.0f;
            EqualizerPresets2.mMoviePreset.highBandPercent = EqualizerPresets2.mMoviePreset.eqGains[8] / 9.0f * 100.0f;
        }
        final ArrayList<EqualizerPreset> mCustomPresets = EqualizerPresets2.mCustomPresets;
        synchronized (mCustomPresets) {
            // Clearing first keeps repeated calls from adding duplicate custom entries.
            EqualizerPresets2.mCustomPresets.clear();
            // The loop runs once, so the list ends with exactly one custom preset.
            for (int i = 0; i < 1; ++i) {
                // A fresh object rather than one of the shared statics, so editing the custom
                // entry leaves the built-ins alone.
                final EqualizerPreset e = new EqualizerPreset();
                e.name = "custom";
                e.enabled = true;
                e.bassGain = 0.33f;
                e.bassEnabled = true;
                e.clarityGain = 0.8f;
                e.dialogEnabled = false;
                e.dialogGain = 0.0f;
                e.smartVolumeEnabled = true;
                e.smartVolumeMode = 1;
                e.volumeLevel = 20;
                e.maxVolume = 150;
                e.outputMode = 1;
                e.eqBandIds = StateSync.defaultEqBandIds;
                // Custom gains run from 0 to 5; index 1 is 1 and index 8 is 3.
                e.eqGains = new float[] { 2.0f, 1.0f, 2.0f, 2.0f, 1.0f, 0.0f, 0.0f, 1.0f, 3.0f, 5.0f };
                e.eqPresetName = "custom_eq";
                // 1 / 9 * 100 and 3 / 9 * 100 give percents of about 11.11 and 33.33.
                e.lowBandPercent = e.eqGains[1] / 9.0f * 100.0f;
                e.highBandPercent = e.eqGains[8] / 9.0f * 100.0f;
                EqualizerPresets2.mCustomPresets.add(e);
            }
        }
        // Index 0 selects the first stored loaded preset; a null result leaves mLoadedPreset with
        // its previous contents, which on the first call are constructor defaults.
        final EqualizerPreset lastEqualizerPreset = PreferencesUtils.getLoadedPreset(context, 0);
        if (lastEqualizerPreset != null) {
            final EqualizerPreset mLoadedPreset = EqualizerPresets2.mLoadedPreset;
            synchronized (mLoadedPreset) {
                // Fields are copied into the existing object instead of replacing the reference,
                // so code already holding mLoadedPreset sees the new values.
                EqualizerPresets2.mLoadedPreset.name = lastEqualizerPreset.name;
                EqualizerPresets2.mLoadedPreset.enabled = lastEqualizerPreset.enabled;
                EqualizerPresets2.mLoadedPreset.bassGain = lastEqualizerPreset.bassGain;
                EqualizerPresets2.mLoadedPreset.bassEnabled = lastEqualizerPreset.bassEnabled;
                EqualizerPresets2.mLoadedPreset.clarityGain = lastEqualizerPreset.clarityGain;
                EqualizerPresets2.mLoadedPreset.dialogEnabled = lastEqualizerPreset.dialogEnabled;
                EqualizerPresets2.mLoadedPreset.dialogGain = lastEqualizerPreset.dialogGain;
                EqualizerPresets2.mLoadedPreset.smartVolumeEnabled = lastEqualizerPreset.smartVolumeEnabled;
                EqualizerPresets2.mLoadedPreset.smartVolumeMode = lastEqualizerPreset.smartVolumeMode;
                EqualizerPresets2.mLoadedPreset.volumeLevel = lastEqualizerPreset.volumeLevel;
                EqualizerPresets2.mLoadedPreset.maxVolume = lastEqualizerPreset.maxVolume;
                EqualizerPresets2.mLoadedPreset.outputMode = lastEqualizerPreset.outputMode;
                // The array is cloned so later changes to the returned object's array do not reach
                // mLoadedPreset. It also stops sharing the StateSync band-id array, and a null
                // array in the stored preset would throw NullPointerException here.
                EqualizerPresets2.mLoadedPreset.eqBandIds = lastEqualizerPreset.eqBandIds.clone();
                // Gains are cloned too, so after the copy the ten values belong to mLoadedPreset
                // alone.
                EqualizerPresets2.mLoadedPreset.eqGains = lastEqualizerPreset.eqGains.clone();
                EqualizerPresets2.mLoadedPreset.eqPresetName = lastEqualizerPreset.eqPresetName;
                // Percents are copied as stored, not recomputed from the cloned gains, so they
                // match the gains only if the stored preset kept them in step.
                EqualizerPresets2.mLoadedPreset.lowBandPercent = lastEqualizerPreset.lowBandPercent;
                EqualizerPresets2.mLoadedPreset.highBandPercent = lastEqualizerPreset.highBandPercent;
            }
        }
        // Saved slot 0 goes through the same null check, copy and clone steps as the loaded
        // preset.
        final EqualizerPreset lastEqualizerPreset2 = PreferencesUtils.getSavedPreset(context, 0);
        if (lastEqualizerPreset2 != null) {
            final EqualizerPreset mSavedPreset0 = EqualizerPresets2.mSavedPreset0;
            synchronized (mSavedPreset0) {
                EqualizerPresets2.mSavedPreset0.name = lastEqualizerPreset2.name;
                EqualizerPresets2.mSavedPreset0.enabled = lastEqualizerPreset2.enabled;
                EqualizerPresets2.mSavedPreset0.bassGain = lastEqualizerPreset2.bassGain;
                EqualizerPresets2.mSavedPreset0.bassEnabled = lastEqualizerPreset2.bassEnabled;
                EqualizerPresets2.mSavedPreset0.clarityGain = lastEqualizerPreset2.clarityGain;
                EqualizerPresets2.mSavedPreset0.dialogEnabled = lastEqualizerPreset2.dialogEnabled;
                EqualizerPresets2.mSavedPreset0.dialogGain = lastEqualizerPreset2.dialogGain;
                EqualizerPresets2.mSavedPreset0.smartVolumeEnabled = lastEqualizerPreset2.smartVolumeEnabled;
                EqualizerPresets2.mSavedPreset0.smartVolumeMode = lastEqualizerPreset2.smartVolumeMode;
                EqualizerPresets2.mSavedPreset0.volumeLevel = lastEqualizerPreset2.volumeLevel;
                EqualizerPresets2.mSavedPreset0.maxVolume = lastEqualizerPreset2.maxVolume;
                EqualizerPresets2.mSavedPreset0.outputMode = lastEqualizerPreset2.outputMode;
                // Cloned for the same reason as in the loaded-preset copy.
                EqualizerPresets2.mSavedPreset0.eqBandIds = lastEqualizerPreset2.eqBandIds.clone();
                EqualizerPresets2.mSavedPreset0.eqGains = lastEqualizerPreset2.eqGains.clone();
                EqualizerPresets2.mSavedPreset0.eqPresetName = lastEqualizerPreset2.eqPresetName;
                EqualizerPresets2.mSavedPreset0.lowBandPercent = lastEqualizerPreset2.lowBandPercent;
                EqualizerPresets2.mSavedPreset0.highBandPercent = lastEqualizerPreset2.highBandPercent;
            }
        }
        // Saved slot 1 is read with index 1 and copied the same way into mSavedPreset1.
        final EqualizerPreset lastEqualizerPreset3 = PreferencesUtils.getSavedPreset(context, 1);
        if (lastEqualizerPreset3 != null) {
            final EqualizerPreset mSavedPreset1 = EqualizerPresets2.mSavedPreset1;
            synchronized (mSavedPreset1) {
                EqualizerPresets2.mSavedPreset1.name = lastEqualizerPreset3.name;
                EqualizerPresets2.mSavedPreset1.enabled = lastEqualizerPreset3.enabled;
                EqualizerPresets2.mSavedPreset1.bassGain = lastEqualizerPreset3.bassGain;
                EqualizerPresets2.mSavedPreset1.bassEnabled = lastEqualizerPreset3.bassEnabled;
                EqualizerPresets2.mSavedPreset1.clarityGain = lastEqualizerPreset3.clarityGain;
                EqualizerPresets2.mSavedPreset1.dialogEnabled = lastEqualizerPreset3.dialogEnabled;
                EqualizerPresets2.mSavedPreset1.dialogGain = lastEqualizerPreset3.dialogGain;
                EqualizerPresets2.mSavedPreset1.smartVolumeEnabled = lastEqualizerPreset3.smartVolumeEnabled;
                EqualizerPresets2.mSavedPreset1.smartVolumeMode = lastEqualizerPreset3.smartVolumeMode;
                EqualizerPresets2.mSavedPreset1.volumeLevel = lastEqualizerPreset3.volumeLevel;
                EqualizerPresets2.mSavedPreset1.maxVolume = lastEqualizerPreset3.maxVolume;
                EqualizerPresets2.mSavedPreset1.outputMode = lastEqualizerPreset3.outputMode;
                EqualizerPresets2.mSavedPreset1.eqBandIds = lastEqualizerPreset3.eqBandIds.clone();
                EqualizerPresets2.mSavedPreset1.eqGains = lastEqualizerPreset3.eqGains.clone();
                EqualizerPresets2.mSavedPreset1.eqPresetName = lastEqualizerPreset3.eqPresetName;
                EqualizerPresets2.mSavedPreset1.lowBandPercent = lastEqualizerPreset3.lowBandPercent;
                EqualizerPresets2.mSavedPreset1.highBandPercent = lastEqualizerPreset3.highBandPercent;
            }
        }
    }
}
