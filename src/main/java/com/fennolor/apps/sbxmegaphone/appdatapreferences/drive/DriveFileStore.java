/*
 * Finds, creates, updates and downloads one preferences JSON file kept in the Drive app-data
 * folder, using the Drive client given by a subclass. Lookup falls back to creating the file, so
 * callers get a file back rather than nothing. Writes replace the whole body with the given text,
 * and reads fetch it through the file's download URL.
 */
package com.fennolor.apps.sbxmegaphone.appdatapreferences.drive;

import com.fennolor.apps.sbxmegaphone.appdatapreferences.StreamUtils;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.Arrays;

public abstract class DriveFileStore
{
	private Drive drive = null;

	public DriveFileStore(Drive drive)
	{
		this.drive = drive;
	}

	public File findPreferencesFile() throws IOException
	{
		// The query matches the exact title inside the app-data folder; if several files match,
		// only the first one listed is used.
		FileList fileList = drive.files().list().setQ("title = 'sbxmegaphone.preferences.json' and 'appdata' in parents").execute();
		if (fileList != null && fileList.getItems().size() > 0)
		{
			return fileList.getItems().get(0);
		}
		else
		{
			// Seeds the new file with an empty JSON object, so the first lookup also creates the
			// file.
			return createFile("{}");
		}
	}

	public File updateFileContent(File file, String content) throws IOException
	{
		ByteArrayContent mediaContent = ByteArrayContent.fromString("application/json", content);
		// Sends the passed metadata together with the new JSON body in a single update call.
		return drive.files().update(file.getId(), file, mediaContent).execute();
	}

	public File createFile(String content) throws IOException
	{
		File body = new File();
		body.setTitle("sbxmegaphone.preferences.json");
		body.setDescription("sbxmegaphone.preferences.json");
		body.setParents(Arrays.asList(new ParentReference().setId("appdata")));
		ByteArrayContent mediaContent = ByteArrayContent.fromString("application/json", content);

		return drive.files().insert(body, mediaContent).execute();
	}

	public String readFileContent(File file) throws IOException
	{
		// Issues a plain GET on the file's download URL through the Drive client's request
		// factory, then turns the response stream into a string.
		HttpResponse resp = drive.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
		return StreamUtils.convertStreamToString(resp.getContent());
	}
}
