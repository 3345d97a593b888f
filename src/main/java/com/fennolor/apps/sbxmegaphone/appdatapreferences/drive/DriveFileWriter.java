/*
 * Overwrites the preferences file's content with the given JSON text, first creating the file if
 * the lookup finds none.
 */
package com.fennolor.apps.sbxmegaphone.appdatapreferences.drive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

public class DriveFileWriter extends DriveFileStore
{
	public DriveFileWriter(Drive drive)
	{
		super(drive);
	}

	public void writePreferences(String preferences) throws IOException
	{
		File file = this.findPreferencesFile();
		this.updateFileContent(file, preferences);
	}
}
