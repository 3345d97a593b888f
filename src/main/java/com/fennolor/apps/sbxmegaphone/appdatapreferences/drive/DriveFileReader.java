/*
 * Returns the preferences JSON text stored in the app-data folder, creating the file with an empty
 * object first when none exists.
 */
package com.fennolor.apps.sbxmegaphone.appdatapreferences.drive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

public class DriveFileReader extends DriveFileStore
{
	public DriveFileReader(Drive drive)
	{
		super(drive);
	}

	public String readPreferences() throws IOException
	{
		String preferences = null;

		File file = this.findPreferencesFile();
		String downloadUrl = file.getDownloadUrl();
		// A file with no download URL leaves the result null instead of being read.
		if (downloadUrl != null)
		{
			preferences = this.readFileContent(file);
		}

		return preferences;
	}
}
