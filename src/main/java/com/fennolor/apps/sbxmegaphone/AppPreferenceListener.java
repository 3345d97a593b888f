/*
 * Preference change callback that logs each change and asks the owning application to refresh; the
 * changed preferences object itself is ignored.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.SharedPreferences;

class AppPreferenceListener implements com.fennolor.apps.sbxmegaphone.appdatapreferences.PreferenceChangeListener
{
    final SbxApplication app;

    AppPreferenceListener(final SbxApplication object)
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
