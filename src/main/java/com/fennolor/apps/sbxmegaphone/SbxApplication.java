/*
 * Holds app-wide analytics trackers and the Drive app-data preference sync. syncAppDataWithDialog
 * checks the sync setting and network, picks a Google account, and rebuilds the AppDataPreferences
 * setup with an OAuth2 credential only when the account or preferences changed. It then adds
 * listeners and starts ApplyEffectsTask through forceSync. authGoogleAccount builds the same setup
 * after a token request succeeds, keyed on its own authAccount field. getTracker creates each
 * tracker kind once and caches it.
 */
package com.fennolor.apps.sbxmegaphone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.fennolor.apps.sbxmegaphone.appdatapreferences.AppDataPreferences;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableNotifiedException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Android Application class.
 */
public class SbxApplication extends Application {
    public static int syncCount = 0;
    public static int refreshCount = 0;
    public static boolean enabledFlag = false;

    /**
     * Set in onCreate and null before it; passed to AppServices there.
     */
    private static Context appContext = null;

    HashMap<TestTrackerName, Tracker> testTrackers = new HashMap<TestTrackerName, Tracker>();
    // Analytics trackers by kind
    HashMap<TrackerKind, Tracker> trackers = new HashMap<TrackerKind, Tracker>();

    /**
     * Shared by both sync paths, and whichever path rebuilds it last replaces the other's
     * instance.
     */
    AppDataPreferences appDataPreferences = null;
    private SharedPreferences syncPreferences = null;
    /**
     * Key for authGoogleAccount's rebuild check; syncAppDataWithDialog uses selectedAccountName
     * instead, so the two paths track their accounts independently.
     */
    private Account authAccount = null;
    private String selectedAccountName = null;
    boolean syncInProgress = false;

    /**
     * Created when the Application object is constructed, so runnables posted by refresh run on
     * that thread's looper.
     */
    public final Handler handler = new Handler();

    /**
     * Force sync.
     */
    private void forceSync(int syncSide) {
        AppLog.logInfo("SbxMegaphone.SbxApplication", "[forceSync]");
        // Any exception thrown while starting the task is printed and swallowed, so callers
        // continue as if the sync had been started.
        try {
            new ApplyEffectsTask(this).execute(syncSide);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Find the Google account matching the given name, else the first Google account.
     */
    private String findMatchingAccountName( String name ) {
        // Matches Google-type accounts by name, ignoring case, and returns the account's own
        // spelling. A null name or no match falls back to the first Google account, and the result
        // is null when the device has no Google account.
        final AccountManager accountManager = AccountManager.get(getApplicationContext() );
        final Account[] accounts = accountManager.getAccounts();
        String accountName = null;
        for (final Account account : accounts) {
            if (account.type.equals(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                if (name != null
                        && account.name != null
                        && account.name.equalsIgnoreCase(name)) {
                    accountName = account.name;
                    break;
                }
            }
        }
        if (accountName == null) {
            accountName=findFirstGoogleAccountName();
        }
        return accountName;
    }

    /**
     * Posts a refresh on the main handler.
     */
    final void refresh() {
        AppLog.logInfo("SbxMegaphone.SbxApplication", "[refresh]");
        handler.post(new RefreshViewRunnable(this));
    }

    /**
     * Find the first Google account.
     */
    private String findFirstGoogleAccountName() {
        // Picks the first Google account in the order getAccounts returns them.
        String accountName = null;
        final AccountManager accountManager = AccountManager.get(getApplicationContext() );
        final Account[] accounts = accountManager.getAccounts();
        for (final Account account : accounts) {
            if (account.type.equals(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                accountName = account.name;
                break;
            }
        }
        return accountName;
    }

    /**
     * Synchronized so two threads asking for the same kind cannot each create and store a tracker.
     * APP_TRACKER is configured from XML and every other kind from a property ID string; the app
     * name is set only when a tracker is first created.
     */
    public synchronized Tracker getTracker(TrackerKind trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            if (trackerId == TrackerKind.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t = analytics.newTracker("UA-00000000-0");
            }
            trackers.put(trackerId, t);
            t.setAppName("iRoar Megaphone");
        }
        return trackers.get(trackerId);
    }

    public void dispatchLocalHits2() {
        // Asks Google Analytics to send queued hits now instead of waiting for its own dispatch.
        GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();
    }

    /**
     * Runs the sync only when it is enabled in preferences and a network is connected; the
     * activity is used only to build the auth-recovery handler.
     */
    public void syncAppDataWithDialog(int defaultOption, Activity act) {
        if ( !PreferencesUtils.isSyncEnabled(getApplicationContext())) {
            AppLog.logDebug("SbxMegaphone.SbxApplication", "[gdSyncAppDataWithDialog] sync disabled.");
        } else if (!Utils.isNetworkConnected(getApplicationContext())) {
            AppLog.logDebug("SbxMegaphone.SbxApplication", "[gdSyncAppDataWithDialog] no network.");
        } else {
            // This check only adds a log line; the method goes on to start another sync either
            // way.
            if (syncInProgress) {
                AppLog.logDebug("SbxMegaphone.SbxApplication", "[gdSyncAppDataWithDialog] app data sync still in progress...");
            }
            // Prefers the account saved in preferences and otherwise takes the first Google
            // account.
            String googleAccountName =findMatchingAccountName(PreferencesUtils.getSyncAccount(getApplicationContext()));
            if ( googleAccountName == null ) {
                AppLog.logNotice("SbxMegaphone.SbxApplication", "[gdSyncAppDataWithDialog] no account.");
            } else {
                // Rebuilds the credential and preferences only on first use, after an account
                // change, or when either object is missing; otherwise the existing setup is
                // reused.
                if (selectedAccountName == null
                        || !selectedAccountName.equals(googleAccountName)
                        || appDataPreferences == null
                        || syncPreferences == null) {
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                            getApplicationContext(),
                            Arrays.asList("https://www.googleapis.com/auth/drive.appdata"));
                    credential.setSelectedAccountName(googleAccountName);
                    appDataPreferences = AppDataPreferences.getInstance(getApplicationContext());
                    syncPreferences = getSharedPreferences("SbxMegaphone_SYNC", Context.MODE_PRIVATE);
                    appDataPreferences.init(credential, syncPreferences);
                    selectedAccountName = googleAccountName;
                }
                // Listeners are added on every call, including calls that reuse the existing
                // setup.
                appDataPreferences.addPreferenceListener(new SbxPreferenceListener(this));
                appDataPreferences.addRecoverableAuthListener(new ActivityAuthRecoveryHandler(this, act));
                // defaultOption is passed straight through as the sync side for ApplyEffectsTask.
                forceSync(defaultOption);
            }
        }
    }

    public void trackScreen(String screenName) {
        Tracker t = getTracker(TrackerKind.APP_TRACKER);
        // Set screen name.
        t.setScreenName(screenName);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

        // Set the screen name to null.
        t.setScreenName(null);
    }

    public void trackEvent(String category, String action, String label, long value) {
        Tracker t = getTracker(TrackerKind.APP_TRACKER);
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * Returns false when the account is null, unnamed or not a Google account, or when the token
     * request fails. Returns true either when the setup already belongs to an equal account or
     * after it is rebuilt here.
     */
    public boolean authGoogleAccount( Account account ) {
        AppLog.logInfo("SbxMegaphone.SbxApplication", "[gdAuthGoogleAccount]");
        if ( account != null && account.name != null
                && account.type.equals(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE) ) {
        } else {
            AppLog.logNotice("SbxMegaphone.SbxApplication", "[gdAuthGoogleAccount] no account.");
            return false;
        }

        // Account equality compares name and type, so a new Account object for the same account
        // skips the token request.
        if ( authAccount == null || !authAccount.equals(account)
                || appDataPreferences == null
                || syncPreferences == null) {
            AppLog.logNotice("SbxMegaphone.SbxApplication", "[gdAuthGoogleAccount] auth account.");
            try {
                // The returned token is not kept; success only allows the credential setup below
                // to go ahead.
                GoogleAuthUtil.getTokenWithNotification(
                        getApplicationContext(),
                        account.name,
                        "oauth2:https://www.googleapis.com/auth/drive.appdata",
                        null,
                        "com.fennolor.apps.sbxmegaphone.appdatapreferences",
                        null);
            } catch (UserRecoverableNotifiedException e) {
                // Recoverable error; a notification asking the user to approve access has been shown.
                AppLog.logNotice("SbxMegaphone.SbxApplication",
                        "[gdSyncAppDataLogin] need authorization - notification shown.");
                return false;
            } catch (GoogleAuthException e) {
                // Unrecoverable auth error.
                AppLog.logNotice("SbxMegaphone.SbxApplication",
                        "[gdSyncAppDataLogin] unrecoverable error - no authorization.");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // State is changed only after the token request succeeds, so a failed attempt leaves
            // the previous account and setup in place.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    getApplicationContext(),
                    Arrays.asList("https://www.googleapis.com/auth/drive.appdata"));
            credential.setSelectedAccountName(account.name);
            appDataPreferences = AppDataPreferences.getInstance(getApplicationContext());
            syncPreferences = getSharedPreferences("SbxMegaphone_SYNC", Context.MODE_PRIVATE);
            appDataPreferences.init(credential, syncPreferences);
            authAccount = account;
            appDataPreferences.addPreferenceListener(new AppPreferenceListener(this));
            appDataPreferences.addRecoverableAuthListener(new AppAuthRecoveryHandler(this));
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is stored before AppServices starts so it is available from the first call.
        appContext = getApplicationContext();

        // Initiate all AppServices
        AppServices.getInstance().initialize(appContext, SupportedDeviceMatcher.getInstance());
    }
}
