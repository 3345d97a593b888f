/*
 * Drives the cloud-sync checkbox in Stage's drawer from end to end. Each test adds Google accounts
 * to the shadow AccountManager, some with a token, launches Stage, ticks the checkbox and answers
 * whichever AlertDialog appears. setUp points the app at a local DriveServer through the
 * drive_root_url preference and clears AppDataPreferences' static instance; tearDown stops the
 * server. Results are read from PreferencesUtils, the server's stored file, the SbxMegaphone_SYNC
 * preferences and the activities Stage starts.
 */
package com.fennolor.apps.sbxmegaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.fennolor.stubs.drive.DriveServer;
import com.fennolor.testing.Screens;
import com.fennolor.testing.SpeakerRig;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Cloud sync turned on and used from Stage's drawer, with the drive and sign-in stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpeakerRig.SpeakerDevice.class, qualifiers = "w411dp-h891dp")
public class SyncFromStageTest {
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private Context context;
    private DriveServer server;
    private SharedPreferences synced;
    private SpeakerRig rig;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new DriveServer();
        // Written before anything launches, so the sync code finds this server's URL the first
        // time it reads the setting.
        context.getSharedPreferences("SbxMegaphone", 0).edit().putString("drive_root_url", server.rootUrl()).commit();
        synced = context.getSharedPreferences("SbxMegaphone_SYNC", 0);
        // Cleared through reflection so a static instance built in an earlier test is not reused
        // in this one.
        ReflectionHelpers.setStaticField(com.fennolor.apps.sbxmegaphone.appdatapreferences.AppDataPreferences.class, "instance", null);
        rig = new SpeakerRig("iRoar");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds an account of type com.google. When granted is true, it also stores "token-" plus the
     * name under the token type GoogleAccountCredential derives for SCOPE, so a request for that
     * scope finds a token. Without one, Stage asks for consent (see
     * aRefusedTokenAsksTheUserAndARefusalTurnsSyncOff).
     */
    private Account account(String name, boolean granted) {
        Account account = new Account(name, "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        if (granted) {
            String tokenType = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPE)).getScope();
            AccountManager.get(context).setAuthToken(account, tokenType, "token-" + name);
        }
        return account;
    }

    /** Ticks the drawer's sync checkbox and returns the dialog that follows. */
    private AlertDialog tickSync(StageActivity stage) throws Exception {
        stage.drawerLayout.openDrawer(stage.drawerFrame, false);
        Screens.tap(stage.findViewById(R.id.sync_checkbox));
        // Runs for 0.5 so the checkbox's handler has shown its dialog before the latest dialog is
        // fetched.
        SpeakerRig.run(0.5);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) throws Exception {
        Screens.tap(dialog.getButton(button));
        // The bitwise | evaluates both sides: i < 2 forces at least two rounds even before
        // syncInProgress turns true. After that the loop continues while a sync is in progress, up
        // to 50 rounds. Each round sleeps 20 ms so background threads get wall-clock time.
        for (int i = 0; i < 50 && ((SbxApplication) context).syncInProgress | i < 2; i++) {
            SpeakerRig.run(0.25);
            Thread.sleep(20);
        }
    }

    @Test
    public void exportSendsThisDevicesPreferencesAndImportBringsTheCloudsBack() throws Exception {
        account("user@example.com", true);
        synced.edit().putInt("custom0_volume", 42).commit();
        StageActivity stage = SpeakerRig.launch(8);
        // The positive button on the first sync dialog exports, so the local value 42 must appear
        // in the server's file.
        press(tickSync(stage), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferencesUtils.isSyncEnabled(context));
        assertNotNull(server.content("sbxmegaphone.preferences.json"));
        assertTrue(server.content("sbxmegaphone.preferences.json").contains("custom0_volume"));

        // Sets the local value to 7 and unticks the box. Ticking again and choosing the neutral
        // button imports, so the cloud's 42 replaces the 7.
        synced.edit().putInt("custom0_volume", 7).commit();
        Screens.tap(stage.findViewById(R.id.sync_checkbox));
        // Listening starts before the import, so the REFRESH_VIEW that the import sends is
        // recorded.
        rig.listen("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
        press(tickSync(stage), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(42, synced.getInt("custom0_volume", 0));
        assertTrue(rig.broadcasts.contains("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW"));
    }

    @Test
    public void withNoAccountTheDialogOpensTheAccountSettings() throws Exception {
        StageActivity stage = SpeakerRig.launch(8);
        AlertDialog dialog = tickSync(stage);
        assertEquals(context.getString(R.string.sync_no_account_error), shadowOf(dialog).getMessage());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // With no account, the positive button opens the system's add-account settings and leaves
        // sync off.
        assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", shadowOf(stage).getNextStartedActivity().getAction());
        assertFalse(PreferencesUtils.isSyncEnabled(context));
    }

    @Test
    public void withSeveralAccountsTheChosenOneIsUsed() throws Exception {
        account("first@example.com", true);
        account("second@example.com", true);
        StageActivity stage = SpeakerRig.launch(8);
        // Item 1 is the second account in the chooser. Choosing it stores that account for sync
        // and brings up the first-sync dialog.
        shadowOf(tickSync(stage)).clickOnItem(1);
        SpeakerRig.run(0.5);
        assertEquals("second@example.com", PreferencesUtils.getSyncAccount(context));
        assertEquals(context.getString(R.string.first_sync), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void offlineSyncOffersWifiAndCanBeTurnedOff() throws Exception {
        account("user@example.com", true);
        // A null active network makes the device appear offline, so ticking the box brings the
        // turn-on-Wi-Fi dialog.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StageActivity stage = SpeakerRig.launch(8);
        AlertDialog dialog = tickSync(stage);
        assertEquals(context.getString(R.string.please_turn_on_wifi), shadowOf(dialog).getMessage());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(stage).getNextStartedActivity().getAction());

        // Sync is switched on directly so that the offline dialog's neutral button has something
        // to turn off.
        PreferencesUtils.setSyncEnabled(context, true);
        stage.showSyncOfflineDialog();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(PreferencesUtils.isSyncEnabled(context));
    }

    @Test
    public void aRefusedTokenAsksTheUserAndARefusalTurnsSyncOff() throws Exception {
        // No token is stored, so Stage starts the GRANT activity for a result with request code
        // 1001.
        account("user@example.com", false);
        StageActivity stage = SpeakerRig.launch(8);
        press(tickSync(stage), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(stage).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals("com.google.android.gms.auth.GRANT", request.intent.getAction());

        // Returns RESULT_CANCELED for that request as the user's refusal; sync must end up off.
        shadowOf(stage).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(PreferencesUtils.isSyncEnabled(context));
    }
}
