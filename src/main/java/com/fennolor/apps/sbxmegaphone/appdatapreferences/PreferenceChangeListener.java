/*
 * Called on the main thread with the preferences just rewritten, after the new values were
 * committed.
 */
package com.fennolor.apps.sbxmegaphone.appdatapreferences;

import android.content.SharedPreferences;

/** Told when preferences pulled from the cloud have replaced the local ones. */
public interface PreferenceChangeListener
{
	void onChange(SharedPreferences preferences);
}
