package com.fennolor.apps.sbxmegaphone.appdatapreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.fennolor.stubs.drive.DriveServer;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        ReflectionHelpers.setStaticField(AppDataPreferences.class, "instance", null);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPE));
        credential.setSelectedAccountName(account.name);
        AppDataPreferences preferences = AppDataPreferences.getInstance(context);
        preferences.init(credential, synced);
        return preferences;
    }

    private void storeLocally() {
        synced.edit().putInt("custom0_volume", 42).putFloat("custom0_bass", 0.5f).putBoolean("custom0_enabled", true)
                .putLong("custom0_id", 1L << 40).putString("custom0_Name", "Stage").commit();
    }

    @Test
    public void pushCreatesTheFileWithTheLocalPreferences() throws Exception {
        storeLocally();
        device().push();
        String content = server.content("sbxmegaphone.preferences.json");
        assertNotNull(content);
        assertTrue(content.contains("\"custom0_Name\"") && content.contains("Stage"));
        assertEquals(1, server.files.size());
    }

    @Test
    public void anotherDevicesPullBringsThemBackWithTheirTypes() throws Exception {
        storeLocally();
        device().push();
        synced.edit().clear().commit();

        device().pull();
        assertEquals(42, synced.getInt("custom0_volume", 0));
        assertEquals(0.5f, synced.getFloat("custom0_bass", 0), 0);
        assertTrue(synced.getBoolean("custom0_enabled", false));
        assertEquals(1L << 40, synced.getLong("custom0_id", 0));
        assertEquals("Stage", synced.getString("custom0_Name", null));
    }

    @Test
    public void syncPullsANewerCloudCopyAndPushesANewerLocalOne() throws Exception {
        storeLocally();
        AppDataPreferences preferences = device();
        preferences.push();
        synced.edit().putInt("custom0_volume", 7).putString("sync_timestamp", "1").commit();
        preferences.sync();
        assertEquals(42, synced.getInt("custom0_volume", 0));

        synced.edit().putInt("custom0_volume", 9).putString("sync_timestamp", String.valueOf(Long.MAX_VALUE / 2)).commit();
        preferences.sync();
        assertTrue(server.content("sbxmegaphone.preferences.json").contains("\"value\":9"));
    }

    @Test
    public void aPulledChangeReachesTheListeners() throws Exception {
        storeLocally();
        AppDataPreferences preferences = device();
        preferences.push();
        List<SharedPreferences> changes = new ArrayList<SharedPreferences>();
        preferences.addPreferenceListener(changes::add);
        preferences.pull();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(synced), changes);
    }

    @Test
    public void aRefusedTokenReachesTheRecoveryListener() throws Exception {
        AccountManager.get(context).invalidateAuthToken("com.google", "token-1");
        AppDataPreferences preferences = device();
        List<UserRecoverableAuthIOException> refused = new ArrayList<UserRecoverableAuthIOException>();
        preferences.addRecoverableAuthListener(refused::add);
        preferences.sync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refused.size());
        assertEquals("com.google.android.gms.auth.GRANT", refused.get(0).getIntent().getAction());
        assertTrue(server.files.isEmpty());
    }
}
