/*
 * A singleton that links the app's SharedPreferences to a JSON copy reached through the Drive
 * client. init must run first, because push, pull and sync use the preferences and service it
 * sets. push serialises every local entry with its type; pull clears the local store and rewrites
 * it from a non-empty remote copy; sync compares sync timestamps to pick a direction. Auth
 * failures the user can resolve are not thrown but handed to the registered listeners.
 */
package com.fennolor.apps.sbxmegaphone.appdatapreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.apps.sbxmegaphone.AppLog;
import com.fennolor.apps.sbxmegaphone.PreferencesUtils;
import com.fennolor.apps.sbxmegaphone.appdatapreferences.drive.DriveFileReader;
import com.fennolor.apps.sbxmegaphone.appdatapreferences.drive.DriveFileWriter;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a preferences file in step with a JSON file in the cloud drive's app-data folder. Each
 * value travels with its type: {"key": {"type": "Integer", "value": 3}}. push, pull and sync
 * block, and run off the main thread; listeners are told on the main thread.
 */
public class AppDataPreferences
{
	private static final String TAG = "SbxMegaphone.AppDataPreferences";
	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static AppDataPreferences instance = null;

	private final Context context;
	/**
	 * Bound to the main looper, so listener calls posted here run on the UI thread, whatever
	 * thread push, pull or sync ran on.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<PreferenceChangeListener> preferenceListeners = new ArrayList<PreferenceChangeListener>();
	private final ArrayList<RecoverableAuthListener> authListeners = new ArrayList<RecoverableAuthListener>();
	private SharedPreferences preferences = null;
	private Drive drive = null;

	private AppDataPreferences(Context context)
	{
		// The application context is kept, so the singleton holds on to no activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized AppDataPreferences getInstance(Context context)
	{
		// The context passed on later calls is ignored once the instance exists.
		if (instance == null)
		{
			instance = new AppDataPreferences(context);
		}
		return instance;
	}

	/**
	 * The drive is reached at the library's own address unless the setting drive_root_url
	 * (preferences "SbxMegaphone") names another.
	 */
	public synchronized void init(GoogleAccountCredential credential, SharedPreferences preferences)
	{
		this.preferences = preferences;
		// Read from the file named SbxMegaphone, whichever preferences object was passed in.
		String rootUrl = context.getSharedPreferences("SbxMegaphone", Context.MODE_PRIVATE)
				.getString("drive_root_url", Drive.DEFAULT_ROOT_URL);
		// Built anew on every init, so a later init with another credential replaces the service
		// for all later calls.
		drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), AndroidJsonFactory.getDefaultInstance(), credential)
				.setRootUrl(rootUrl).setApplicationName("SbxMegaphone").build();
	}

	/** A listener replaces the one of its own class, so repeated syncs keep one of each. */
	public synchronized void addPreferenceListener(PreferenceChangeListener listener)
	{
		removeSameClass(preferenceListeners, listener);
		preferenceListeners.add(listener);
	}

	public synchronized void addRecoverableAuthListener(RecoverableAuthListener listener)
	{
		removeSameClass(authListeners, listener);
		authListeners.add(listener);
	}

	/**
	 * Compares exact runtime classes, so a subclass instance and its parent both stay registered.
	 * Removing through the iterator avoids a ConcurrentModificationException during the scan.
	 */
	private static <T> void removeSameClass(ArrayList<T> listeners, T listener)
	{
		for (Iterator<T> it = listeners.iterator(); it.hasNext(); )
		{
			if (it.next().getClass() == listener.getClass())
			{
				it.remove();
			}
		}
	}

	/** Writes the local preferences to the cloud, stamped with the time of this sync. */
	public void push() throws IOException, JSONException
	{
		try
		{
			// The stamp is stored before the snapshot is taken, so if it is kept in the synced
			// preferences it travels with the upload as the sync_timestamp entry that sync
			// compares.
			PreferencesUtils.setSyncTimestamp(context, String.valueOf(System.currentTimeMillis()));
			new DriveFileWriter(drive).writePreferences(toJson(preferences.getAll()).toString());
		}
		catch (UserRecoverableAuthIOException e)
		{
			// Only this exception is caught. push then returns normally and the listeners are told
			// later; other IOExceptions and all JSON errors reach the caller.
			notifyAuth(e);
		}
	}

	/** Replaces the local preferences with the cloud's, when the cloud holds any. */
	public void pull() throws IOException, JSONException
	{
		try
		{
			JSONObject remote = readRemote();
			// A missing file or an empty object leaves the local preferences untouched, because
			// apply clears them all before writing.
			if (remote != null && remote.length() > 0)
			{
				apply(remote);
			}
		}
		catch (UserRecoverableAuthIOException e)
		{
			notifyAuth(e);
		}
	}

	/** Pulls when the cloud's copy was synced later than the local one, and pushes otherwise. */
	public void sync() throws IOException, JSONException
	{
		try
		{
			JSONObject remote = readRemote();
			// The local stamp must parse as a decimal long; otherwise NumberFormatException is
			// thrown here, before anything is written, and it is not caught.
			long local = Long.parseLong(PreferencesUtils.getSyncTimestamp(context));
			// Example: a remote stamp of 2000 against a local 1500 pulls. Equal stamps, or no
			// remote file, push instead, and push also sets the local stamp to now.
			if (remote != null && timestamp(remote) > local)
			{
				apply(remote);
			}
			else
			{
				// push catches its own auth failure, so the catch below only sees those thrown by
				// readRemote.
				push();
			}
		}
		catch (UserRecoverableAuthIOException e)
		{
			notifyAuth(e);
		}
	}

	private JSONObject readRemote() throws IOException, JSONException
	{
		String json = new DriveFileReader(drive).readPreferences();
		// A null from the reader means there is no remote copy, and it is passed on as null rather
		// than parsed.
		return json == null ? null : new JSONObject(json);
	}

	private static long timestamp(JSONObject remote) throws JSONException
	{
		JSONObject entry = remote.optJSONObject("sync_timestamp");
		// A remote copy without this entry counts as 0, so sync pushes over it whenever the local
		// stamp is 0 or more.
		return entry == null ? 0 : Long.parseLong(entry.getString("value"));
	}

	private void apply(JSONObject remote) throws JSONException
	{
		AppLog.logInfo(TAG, "[apply] " + remote.length() + " preferences from the cloud");
		// clear() makes the remote set replace the local one: keys missing from the cloud are
		// removed, not kept.
		SharedPreferences.Editor editor = preferences.edit().clear();
		for (Iterator<String> keys = remote.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			JSONObject entry = remote.getJSONObject(key);
			String type = entry.getString("type");
			// These type names are the ones toJson writes; for example, an int preference is
			// tagged Integer.
			if (type.equals("Boolean"))
			{
				editor.putBoolean(key, entry.getBoolean("value"));
			}
			else if (type.equals("Integer"))
			{
				editor.putInt(key, entry.getInt("value"));
			}
			else if (type.equals("Long"))
			{
				editor.putLong(key, entry.getLong("value"));
			}
			else if (type.equals("Float"))
			{
				// The value is read back as a double and narrowed to float.
				editor.putFloat(key, (float) entry.getDouble("value"));
			}
			else if (type.equals("Set"))
			{
				Set<String> values = new HashSet<String>();
				JSONArray array = entry.getJSONArray("value");
				for (int i = 0; i < array.length(); i++)
				{
					values.add(array.getString(i));
				}
				editor.putStringSet(key, values);
			}
			else
			{
				// Any other type name, String included, is stored as a string.
				editor.putString(key, entry.getString("value"));
			}
		}
		// commit writes synchronously, so the values are stored before the listeners are posted.
		editor.commit();
		final ArrayList<PreferenceChangeListener> listeners;
		synchronized (this)
		{
			// Copied under the lock, so a listener added while the posted loop runs cannot disturb
			// it.
			listeners = new ArrayList<PreferenceChangeListener>(preferenceListeners);
		}
		mainHandler.post(() -> {
			for (PreferenceChangeListener listener : listeners)
			{
				listener.onChange(preferences);
			}
		});
	}

	private static JSONObject toJson(Map<String, ?> values) throws JSONException
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, ?> value : values.entrySet())
		{
			Object v = value.getValue();
			JSONObject entry = new JSONObject();
			// getSimpleName gives Boolean, Integer, Long, Float or String for the scalar kinds
			// SharedPreferences holds. A string set is tagged Set, because its concrete class name
			// would not match any branch in apply.
			entry.put("type", v instanceof Set ? "Set" : v.getClass().getSimpleName());
			// A set becomes a JSON array and other values go in as they are, so an int preference
			// of 3 becomes {"type":"Integer","value":3}.
			entry.put("value", v instanceof Set ? new JSONArray((Set<?>) v) : v);
			json.put(value.getKey(), entry);
		}
		return json;
	}

	private void notifyAuth(final UserRecoverableAuthIOException e)
	{
		final ArrayList<RecoverableAuthListener> listeners;
		synchronized (this)
		{
			listeners = new ArrayList<RecoverableAuthListener>(authListeners);
		}
		// Posting lets the caller's thread carry on; each listener gets the same exception later,
		// on the main thread.
		mainHandler.post(() -> {
			for (RecoverableAuthListener listener : listeners)
			{
				listener.onUserRecoverableAuthException(e);
			}
		});
	}
}
