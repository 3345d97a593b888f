/*
 * A single helper that drains an InputStream into memory and decodes it as text.
 */
package com.fennolor.apps.sbxmegaphone.appdatapreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils
{
	/** Reads the stream to its end as UTF-8 text, and closes it. */
	public static String convertStreamToString(InputStream stream) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads 4096-byte chunks until read returns -1; the whole content is held in memory.
			for (int n; (n = stream.read(buffer)) != -1; )
			{
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		}
		finally
		{
			// Closing in finally means the stream is closed even when reading or decoding throws.
			stream.close();
		}
	}
}
