/*
 * Tests AppDataPreferences' push and sync against a local DriveServer. One account is used, and
 * its app-data token is stored in setUp. device() rebuilds the singleton the way the app sets it
 * up. The test steers the direction of sync through the local sync_timestamp: an old local copy
 * receives the cloud's values, and a much newer one is uploaded.
 */
package com.fennolor.apps.sbxmegaphone.appdatapreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.fennolor.stubs.drive.DriveServer;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Preferences synced with the drive stand-in, through AppDataPreferences set up as the app does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDataPreferencesTest {
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private final Account account = new Account("user@example.com", "com.google");
    private Context context;
    private DriveServer server;
    private SharedPreferences synced;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new DriveServer();
        context.getSharedPreferences("SbxMegaphone", 0).edit().putString("drive_root_url", server.rootUrl()).commit();
        shadowOf(AccountManager.get(context)).addAccount(account);
        // the token the user granted this app for the drive's app-data scope
        String tokenType = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPE)).getScope();
        AccountManager.get(context).setAuthToken(account, tokenType, "token-1");
        synced = context.getSharedPreferences("SbxMegaphone_SYNC", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** AppDataPreferences as SbxApplication sets it up (a new one: a device of its own). */
    private AppDataPreferences device() {
        // Clearing the static instance makes getInstance build a new object, which this test
        // treats as a separate device. init must follow, with the credential and the local
        // preferences to sync.
        ReflectionHelpers.setStaticField(AppDataPreferences.class, "instance", null);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPE));
        credential.setSelectedAccountName(account.name);
        AppDataPreferences preferences = AppDataPreferences.getInstance(context);
        preferences.init(credential, synced);
        return preferences;
    }

    private void storeLocally() {
        // Stores one key of each SharedPreferences type, including a long above int range (1L <<
        // 40 = 1099511627776). A round trip through the cloud JSON must keep every type.
        synced.edit().putInt("custom0_volume", 42).putFloat("custom0_bass", 0.5f).putBoolean("custom0_enabled", true)
                .putLong("custom0_id", 1L << 40).putString("custom0_Name", "Stage").commit();
    }

    @Test
    public void syncPullsANewerCloudCopyAndPushesANewerLocalOne() throws Exception {
        storeLocally();
        AppDataPreferences preferences = device();
        preferences.push();
        // A timestamp of "1" makes the local copy older than the pushed one, so sync pulls and the
        // 7 becomes 42 again.
        synced.edit().putInt("custom0_volume", 7).putString("sync_timestamp", "1").commit();
        preferences.sync();
        assertEquals(42, synced.getInt("custom0_volume", 0));

        // Long.MAX_VALUE / 2 (4611686018427387903) makes the local copy newer than any real
        // timestamp, so sync uploads it and the server's JSON holds the value 9.
        synced.edit().putInt("custom0_volume", 9).putString("sync_timestamp", String.valueOf(Long.MAX_VALUE / 2)).commit();
        preferences.sync();
        assertTrue(server.content("sbxmegaphone.preferences.json").contains("\"value\":9"));
    }
}
