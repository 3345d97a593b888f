/*
 * Listens for preference changes, logs each one and makes the owning application refresh; the
 * preferences object it receives is not read.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.SharedPreferences;

class SbxPreferenceListener implements com.fennolor.apps.sbxmegaphone.appdatapreferences.PreferenceChangeListener
{
    final SbxApplication app;

    SbxPreferenceListener(final SbxApplication object)
    {
        this.app = object;
    }

    @Override
    public void onChange(final SharedPreferences sharedPreferences)
    {
        AppLog.logInfo("SbxMegaphone.SbxApplication", "[onChange]");
        this.app.refresh();
    }
}
