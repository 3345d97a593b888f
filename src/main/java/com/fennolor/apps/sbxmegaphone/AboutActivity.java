/*
 * Runs the About screen: it shows the connected speaker's name, a navigation drawer and four
 * indicator buttons that mirror mute and effect flags from the shared device manager. onCreate
 * builds the views and the drawer. onResume fetches the device manager again, attaches to it,
 * registers one broadcast receiver for twelve refresh actions and runs a refresh; onPause undoes
 * the attach, the registration and the pending handler messages. refreshState, updateDrawerItems
 * and refreshIndicators all read deviceStatus after StateSync.sync and share the muted, lastMode
 * and lastDeviceName fields. Back, Up and a change seen by a non-delayed refresh all leave by
 * starting StageActivity with CLEAR_TOP and finishing this activity.
 */
package com.fennolor.apps.sbxmegaphone;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.regex.Pattern;

public class AboutActivity extends ActionBarActivity {
    /**
     * Usable window size in pixels, set by updateOrientation; on API 13+ it comes from the
     * configuration's dp size rather than the raw display metrics.
     */
    public int screenWidth, screenHeight;
    /**
     * Layout class chosen in onCreate from smallestScreenWidthDp; below API 13 phoneLayout keeps
     * its true default, which locks such devices to portrait.
     */
    private boolean landscapeTablet = false;
    private boolean portraitTablet = false;
    private boolean phoneLayout = true;
    /**
     * Set in onCreate, onStart and onResume and cleared in onDestroy; onBackPressed falls back to
     * the default back action when it is null.
     */
    public Context context = null;
    com.fennolor.logic.sbxapplogic.SbxDeviceManager sbxDevice = null;
    com.fennolor.logic.sbxapplogic.DeviceState deviceStatus = null;
    boolean created = false;
    private boolean firstLaunch = true;
    /**
     * Makes registration happen once per onResume and unregistration once in onPause;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiversRegistered = false;
    private Fragment currentFragment = null;
    /**
     * True only when onCreate sees a 480x640 dp window smaller than the display; it stops the
     * portrait lock for phones.
     */
    private boolean multiWindow = false;
    private int savedOrientation = 0;
    /**
     * Stays -1 until updateOrientation first runs; after that it holds ORIENTATION_LANDSCAPE, and
     * any other configuration value is stored as ORIENTATION_PORTRAIT.
     */
    private int orientation = -1;
    private Menu optionsMenu = null;

    DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    LinearLayout drawerFrame = null;
    ListView drawerList = null;
    private LinearLayout deviceNameLayout = null;
    private TextView deviceNameText = null;
    AboutDrawerAdapter drawerAdapter = null;
    private ImageButton speakerMuteButton = null;
    private ImageButton micMuteButton = null;
    private ImageButton axxButton = null;
    private ImageButton vxxButton = null;
    private CompoundButton firstSwitch = null;
    private CompoundButton secondSwitch = null;
    private ImageButton unusedImageButton = null;

    TextView deviceTitleText = null;
    /**
     * Number of drawer entries: the length of consoleMenu for a connected type-2 device, otherwise
     * the length of defaultMenu.
     */
    int drawerItemCount = defaultMenu.length;
    TextView appVersionText = null;
    TextView appBuildText = null;
    View speakerView = null;
    TextView speakerTitleText = null;
    TextView speakerDescriptionText = null;
    /**
     * Last seen value of deviceStatus.sending; when that value changes, refreshIndicators may call
     * resendState and posts handler message 3.
     */
    boolean muted = false;

    private ProgressDialog progressDialog = null;
    private int pendingAction = -1;

    /**
     * Drawer entry keys; updateDrawerItems finds the "about" entry by this name to select it.
     */
    final static String[] consoleMenu = {"console", "about"};
    final static String[] defaultMenu = {"console", "about"};


    /**
     * One receiver instance serves all twelve filters registered in onResume, so the single
     * unregisterReceiver call in onPause removes every one of them.
     */
    private BroadcastReceiver refreshReceiver = new AboutBroadcastReceiver(this);

    /**
     * Queued messages with what codes 0 to 6 are removed in onPause, onStop and onDestroy.
     */
    public final Handler handler = new AboutActivityHandler(this);

    /**
     * -1 is the starting value, so unless deviceType is itself -1 the first refreshState after
     * creation counts as a change and records the current type and alias.
     */
    private int lastMode = -1;
    private String lastDeviceName = null;

    /**
     * Syncs the device state and refreshes the views.
     * Returns true when the device changed or a console device is no longer connected.
     */
    final boolean refreshState(boolean delayed) {
        // Keep the previous type and name before the branches below overwrite them.
        int oldMode = lastMode;
        String oldName = lastDeviceName;
        boolean changed;
        boolean connected;

        // Only a non-delayed call asks the manager to refresh; a delayed call skips the refresh
        // and only syncs.
        if (!delayed) sbxDevice.refresh();
        StateSync.sync(sbxDevice, deviceStatus);
        // A change is a different device type, or a non-null alias that differs ignoring case;
        // e.g. lastMode -1 with deviceType 2 is a change, while an alias going from "Spk" to "SPK"
        // is not, and neither is one going to null.
        if (deviceStatus.deviceType == oldMode &&
                (deviceStatus.deviceAlias == null || deviceStatus.deviceAlias.equalsIgnoreCase(oldName))) {
            changed = false;
        }
        else {
            lastMode = deviceStatus.deviceType;
            lastDeviceName = deviceStatus.deviceAlias;
            changed = true;
        }

        // A type-2 device that has lost its connection also records the current type and alias and
        // is marked disconnected, which forces a true result below.
        if (deviceStatus.deviceType == 2
                && !sbxDevice.isConnected()) {
            lastMode = deviceStatus.deviceType;
            lastDeviceName = deviceStatus.deviceAlias;
            connected = false;
        }
        else {
            connected = true;
        }

        // Both views show the speaker's name; the title falls back to app_name for a null or empty
        // name.
        if (deviceNameText != null) {
            deviceNameText.setText(deviceStatus.deviceAlias);
        }
        if (deviceTitleText != null) {
            String deviceName = deviceStatus.deviceAlias;
            if (deviceName == null || deviceName.isEmpty()) {
                deviceName = getResources().getString(R.string.app_name);
            }
            deviceTitleText.setText(deviceName);
        }
        // Drawer entries and indicator buttons are recomputed on every call, whether or not
        // anything changed.
        updateDrawerItems(); 
        refreshIndicators();
        
        // Only a non-delayed call that saw a change leaves for StageActivity, and that also
        // finishes this activity.
        if (!delayed && changed) {
            openStage();
        }
        
        // True when a non-delayed call saw a change or the device is disconnected; e.g.
        // delayed=true with a change and a live connection gives false, and so does delayed=false
        // with no change and a live connection.
        return !((delayed || !changed) && connected);
    }

    /**
     * Switches to StageActivity with a fade, clearing any activities above an existing instance;
     * finish runs even when the start throws, so this screen closes either way.
     */
    private void openStage() {
        try {
            Intent intent = new Intent(context, StageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    private void onDeviceRefresh() {
        // Delayed, so this never refreshes the manager or opens StageActivity.
        refreshState(true);
        // refreshState already set muted through refreshIndicators; resetting it to false makes
        // the check below fire whenever the device is sending, so a connected type-2 device that
        // is sending gets resendState on each call.
        muted = false;
        StateSync.sync(sbxDevice, deviceStatus);
        if (muted != deviceStatus.sending) {
            muted = deviceStatus.sending;
            if (deviceStatus.deviceType == 2) {
                if (sbxDevice.isConnected()) {
                    if (muted) {
                        sbxDevice.resendState();
                    }
                }
            }
        }
        // Message 3 is posted whether or not anything changed.
        if (handler != null) handler.sendEmptyMessage(3);
    }

    /**
     * Stores the current orientation and recomputes screenWidth and screenHeight; an unchanged
     * orientation is only logged, and the recomputation still runs.
     */
    private void updateOrientation() {
        Configuration configuration = getResources().getConfiguration();
        if (orientation == configuration.orientation) {
            AppLog.logDebug("SbxMegaphone.AboutActivity", "[updateOrientation] unchanged.");
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLog.logInfo("SbxMegaphone.AboutActivity", "[updateOrientation] LANDSCAPE.");
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            screenWidth = width;
            screenHeight = height;
        }
        else {
            AppLog.logInfo("SbxMegaphone.AboutActivity", "[updateOrientation] PORTRAIT.");
            orientation = Configuration.ORIENTATION_PORTRAIT;
            screenWidth = width;
            screenHeight = height;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // A dp size of 0 means undefined, and in that case the pixel values from the display
            // metrics are kept.
            if (configuration.screenWidthDp > 0 && configuration.screenHeightDp > 0) {
                // dp is converted to pixels and rounded half up: 411 dp at density 1.5 gives 616.5
                // + 0.5, which casts to 617.
                screenWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, dm) + 0.5f);
                screenHeight = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp, dm) + 0.5f);
                AppLog.logDebug("SbxMegaphone.AboutActivity", "[updateOrientation] sw"+configuration.smallestScreenWidthDp+" "+configuration.screenWidthDp+"x"+configuration.screenHeightDp);
            }
        }
    }

    /**
     * Chooses the drawer size from the connection state and selects the "about" entry again, so
     * the drawer keeps this screen highlighted after the data change.
     */
    final void updateDrawerItems() {
        StateSync.sync(sbxDevice, deviceStatus);

        if (deviceStatus.deviceType == 2 &&
                sbxDevice.isConnected()) {
            drawerItemCount = consoleMenu.length;
        }
        else {
            drawerItemCount = defaultMenu.length;
        }
        // The adapter exists only when onCreate found drawer_list, so drawerList is non-null here
        // as well.
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
            int index = drawerAdapter.indexOf("about");
            drawerList.setSelection(index);
            drawerList.setItemChecked(index, true);
        }
    }

    /**
     * Mirrors the device state into the four indicator buttons, then asks the framework and the
     * rest of the app to refresh.
     */
    final void refreshIndicators() {
        StateSync.sync(sbxDevice, deviceStatus);

        // Work happens here only when sending has changed: a connected type-2 device that has
        // started sending gets resendState, and message 3 is posted on a change in either
        // direction.
        if (muted != deviceStatus.sending) {
            muted = deviceStatus.sending;
            if (deviceStatus.deviceType == 2) {
                if (sbxDevice.isConnected()) {
                    if (muted) {
                        sbxDevice.resendState();
                    }
                }
            }
            if (handler != null) handler.sendEmptyMessage(3);
        }
        
        // Buttons are enabled only for a connected type-2 device, where their selection shows
        // speaker mute, mic mute, roar and voice focus; otherwise they are disabled and keep their
        // last selection.
        if (deviceStatus.deviceType == 2 &&
                sbxDevice.isConnected()) {
            if (speakerMuteButton != null) { speakerMuteButton.setEnabled(true); speakerMuteButton.setSelected(deviceStatus.speakerMuted); }
            if (micMuteButton != null) { micMuteButton.setEnabled(true); micMuteButton.setSelected(deviceStatus.micMuted); }
            if (axxButton != null) { axxButton.setEnabled(true); axxButton.setSelected(deviceStatus.roarOn); }
            if (vxxButton != null) { vxxButton.setEnabled(true); vxxButton.setSelected(deviceStatus.voiceFocusOn); }
        }
        else {
            if (speakerMuteButton != null) { speakerMuteButton.setEnabled(false); }
            if (micMuteButton != null) { micMuteButton.setEnabled(false); }
            if (axxButton != null) { axxButton.setEnabled(false); }
            if (vxxButton != null) { vxxButton.setEnabled(false); }
        }

        // The drawer indicator view is hidden on every refresh when the layout has one.
        View drawerIndicator = findViewById(R.id.drawer_indicator);
        if (drawerIndicator != null) {
            drawerIndicator.setVisibility(View.GONE);
        }
        // Makes the framework rebuild the options menu through onCreateOptionsMenu and
        // onPrepareOptionsMenu.
        invalidateOptionsMenu();

        // setPackage limits the REFRESH_VIEW broadcast to receivers in this app's package.
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
        sendBroadcast(intent);
    }

    /**
     * Shows app_name while the drawer is open and the about string otherwise; any exception, such
     * as a missing resource, is printed and ignored.
     */
    public void updateTitle() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                if (drawerLayout != null && drawerFrame != null &&
                        drawerLayout.isDrawerOpen(drawerFrame)) {
                    actionBar.setTitle(getResources().getString(R.string.app_name));
                }
                else {
                    actionBar.setTitle(getResources().getString(R.string.about));
                }
            }
        }
        catch(Exception e){e.printStackTrace();}
    }

    /**
     * Turns each match of regex in text into a link, with scheme put in front of the URL; the
     * pattern is compiled on every call, and matches and URLs pass through filters bound to this
     * activity.
     */
    public void linkifyText(TextView text, String regex, String scheme) {
        Linkify.addLinks(text, Pattern.compile(regex), scheme, new AboutLinkifyFilter(this), new AboutLinkTransformFilter(this));
    }

    public void refreshTitle() {
        updateTitle();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise, while context is set, it returns to
        // StageActivity and finishes even if the start throws; once context is null, as after
        // onDestroy, the default back handling runs.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
        }
        else if (context != null) {
            try {
                Intent intent = new Intent(context, StageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
            }
            catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onConfigurationChanged]");
        super.onConfigurationChanged(configuration);
        
        // Orientation and window size are recomputed here because the activity stays alive through
        // this change instead of being recreated.
        updateOrientation();
        
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(configuration);
        }
        
        // On every configuration change an open drawer is closed and unlocked, and the toggle icon
        // is synced to match.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerFrame);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerFrame);
            if (drawerToggle != null) {
                drawerToggle.syncState();
            }
        }
        
        if (drawerLayout != null && drawerLayout != null) {
            // The drawer layout is reset to fill its parent, with a top margin equal to the
            // theme's action bar height in pixels; if the theme does not resolve actionBarSize,
            // the margin stays 0.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (params != null) {
                TypedValue typedValue = new TypedValue();
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                    params.topMargin = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
                }
                drawerLayout.setLayoutParams(params);

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onContextItemSelected]");
        if (menuItem != null) {
            menuItem.getItemId();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onCreate]");

        super.onCreate(savedInstanceState);
        // created stays false until the whole setup at the end of onCreate has run.
        created = false;
        
        context = this;
        // The device manager is fetched and attached under this class's name before Bluetooth and
        // card info are set up.
        sbxDevice = AppServices.getInstance().getDeviceManager();
        deviceStatus = sbxDevice.getDeviceState();
        sbxDevice.attach(AboutActivity.this.getClass().getName(), true);
        BluetoothManager.init(this);
        CardsManager.loadAllCardsInfo(this);

        // multiwindow detection
        multiWindow = false;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidthPixels = dm.widthPixels;
        int screenHeightPixels = dm.heightPixels;

        AppLog.logDebug("SbxMegaphone.AboutActivity", "[onCreate] metrics "+dm.widthPixels+"x"+dm.heightPixels);

        Configuration configuration = getResources().getConfiguration();
        int availableWidthPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp, getResources().getDisplayMetrics()) + 0.5f);
        int availableHeightPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp, getResources().getDisplayMetrics()) + 0.5f);

        AppLog.logDebug("SbxMegaphone.AboutActivity", "[onCreate] sw"+configuration.smallestScreenWidthDp+" "+configuration.screenWidthDp+"x"+configuration.screenHeightDp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The window counts as multi-window only when the configuration reports exactly
            // 480x640 dp and both converted sizes are below the display metrics; e.g. at density
            // 2.0 that is 960x1280 px, which sets multiWindow on a 1080x1920 display.
            if (configuration.screenWidthDp == 480 && configuration.screenHeightDp == 640) {
                if (availableWidthPixels < screenWidthPixels && availableHeightPixels < screenHeightPixels) {
                    AppLog.logDebug("SbxMegaphone.AboutActivity", "[onCreate] ### MULTIWINDOW_APP ###");
                    multiWindow = true;
                }
            }
        }
        // Sets screenWidth and screenHeight before the layout is inflated.
        updateOrientation();
        AppLog.logDebug("SbxMegaphone.AboutActivity", "[onCreate] Window screensize "+screenWidth+"x"+screenHeight);

        setContentView(R.layout.about_activity);

        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));

        // On API 13+, devices whose smallest width is 600 dp or more count as tablets, split by
        // current orientation; anything narrower uses the phone layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            landscapeTablet = false;
            portraitTablet = false;
            phoneLayout = false;

            if (configuration.smallestScreenWidthDp >= 600) {
                if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    portraitTablet = true;
                } else {
                    landscapeTablet = true;
                }
            } else {
                phoneLayout = true;
            }
        }

        // Phones are locked to portrait unless a multi-window was detected.
        if (phoneLayout && !multiWindow) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        appVersionText = (TextView)findViewById(R.id.app_version);
        appBuildText = (TextView)findViewById(R.id.app_build);
        speakerView = (View)findViewById(R.id.about_speaker);
        speakerTitleText = (TextView)findViewById(R.id.about_speaker_title);
        speakerDescriptionText = (TextView)findViewById(R.id.about_speaker_description);

        // Drawer
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // A transparent scrim leaves the content undimmed while the drawer is open.
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_holo_light, Gravity.LEFT);
            drawerLayout.setScrimColor(Color.TRANSPARENT);
            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            drawerToggle = new AboutDrawerToggle(
                    this,                /* host Activity */
                    this,
                    drawerLayout,        /* DrawerLayout object */
                    R.string.drawer_open,      /* "open drawer" description for accessibility */
                    R.string.drawer_close      /* "close drawer" description for accessibility */
                    );

            // Registering the toggle as the drawer listener lets it follow drawer open and close
            // events.
            drawerLayout.setDrawerListener(drawerToggle);
        }
        drawerFrame = (LinearLayout)findViewById(R.id.drawer_frame);
        drawerList = (ListView)findViewById(R.id.drawer_list);
        // The first drawer size uses the same rule as updateDrawerItems, applied before the
        // adapter is attached.
        if (drawerList != null) {
            StateSync.sync(sbxDevice, deviceStatus);
            if (deviceStatus.deviceType == 2 &&
                    sbxDevice.isConnected()) {
                drawerItemCount = consoleMenu.length;
            }
            else {
                drawerItemCount = defaultMenu.length;
            }

            drawerAdapter = new AboutDrawerAdapter(this);
            drawerList.setAdapter(drawerAdapter);
            drawerList.setOnItemClickListener(new AboutItemClickListener(this));
        }

        deviceNameLayout = (LinearLayout)findViewById(R.id.drawer_devicename);
        deviceNameText = (TextView)findViewById(R.id.drawer_devicename_text);
        // The device-name row is hidden and its reference dropped, but deviceNameText is still
        // looked up and refreshState still sets its text.
        if (deviceNameLayout != null) {
            deviceNameLayout.setVisibility(View.GONE);
            deviceNameLayout = null;
        }
        // Each indicator button gets its own listener class; a button missing from the layout is
        // skipped, and refreshIndicators also checks each one for null.
        speakerMuteButton = (ImageButton)findViewById(R.id.indicator_speaker_mute);
        if (speakerMuteButton != null) {
            speakerMuteButton.setOnClickListener(new AboutToggleFirstListener(this));
        }
        micMuteButton = (ImageButton)findViewById(R.id.indicator_mic_mute);
        if (micMuteButton != null) {
            micMuteButton.setOnClickListener(new AboutToggleSecondListener(this));
        }
        axxButton = (ImageButton)findViewById(R.id.indicator_axx);
        if (axxButton != null) {
            axxButton.setOnClickListener(new AboutToggleThirdListener(this));
        }
        vxxButton = (ImageButton)findViewById(R.id.indicator_vxx);
        if (vxxButton != null) {
            vxxButton.setOnClickListener(new AboutClickListener(this));
        }
        
        
        // Action bar styling runs on API 11+; the home button is enabled on API 14+, and the
        // drawer indicator replaces the Up arrow when a toggle exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.zii_sbxc_action_bar_a_m));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    actionBar.setHomeButtonEnabled(true);
                }
                if (drawerToggle != null) {
                    drawerToggle.setDrawerIndicatorEnabled(true);
                }
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        
        created = true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onCreateContextMenu]");
        AdapterView.AdapterContextMenuInfo info;
        // Returns early when menuInfo is not an AdapterContextMenuInfo or the target view is null;
        // no menu items are added in any case.
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            AppLog.logError("SbxMegaphone.AboutActivity", "bad menuInfo", e);
            return;
        }
        View targetView = v;
        if (targetView == null) {
            AppLog.logNotice("SbxMegaphone.AboutActivity", "[onCreateContextMenu] invalid item.");
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated; returning true still lets the menu be shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Drops queued handler messages with what codes 0 to 6, and clearing context makes a
            // later onBackPressed use the default handling.
            for (int what = 0; what < 7; what++) {
                handler.removeMessages(what);
            }
        }
        context = null;
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onDestroy]");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onNewIntent]");
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case android.R.id.home:
            // Respond to the action bar's Up/Home button
            if (drawerToggle == null || !drawerToggle.onOptionsItemSelected(menuItem)) {
                // When the toggle does not consume Home, the drawer is closed and unlocked, and
                // the screen returns to StageActivity, finishing even if the start throws.
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(drawerFrame);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerFrame);
                    if (drawerToggle != null) {
                        drawerToggle.syncState();
                    }
                }
                
                try {
                    Intent intent = new Intent(context, StageActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
            break;
        default:
            return super.onOptionsItemSelected(menuItem);
        }
        // Home counts as handled in both branches; other items go to the superclass.
        return true;
    }

    @Override
    protected void onPause() {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onPause]");
        super.onPause();

        // Marks the manager inactive and undoes what onResume set up: receiver registration,
        // pending handler messages 0 to 6, the attach under this class's name, and a release call
        // on AppServices.
        sbxDevice.active = false;
        
        if (receiversRegistered) {
            unregisterReceiver(refreshReceiver);
            receiversRegistered = false;
        }
        
        if (handler != null) {
            for (int what = 0; what < 7; what++) {
                handler.removeMessages(what);
            }
        }

        setProgressBarIndeterminateVisibility(false);

        sbxDevice.active = false;
        sbxDevice.detach(AboutActivity.this.getClass().getName());
        AppServices.getInstance().release();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onRestoreInstanceState]");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onResume]");
        super.onResume();

        // The manager and its state are fetched again after onPause detached and released them;
        // attach and active = true mirror that teardown.
        context = this;
        sbxDevice = AppServices.getInstance().getDeviceManager();
        deviceStatus = sbxDevice.getDeviceState();

        sbxDevice.attach(AboutActivity.this.getClass().getName(), true);

        sbxDevice.active = true;
        
        // The one receiver gets twelve filters of one action each: this app's device refresh,
        // notification and close actions, plus the logic layer's device, view, effect data,
        // hardware button, button enable, device info, settings, progress and error refreshes.
        if (!receiversRegistered) {
            IntentFilter refreshDeviceFilter = new IntentFilter();
            refreshDeviceFilter.addAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_DEVICE");
            registerReceiver(refreshReceiver, refreshDeviceFilter);

            IntentFilter refreshNotificationFilter = new IntentFilter();
            refreshNotificationFilter.addAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_NOTIFICATION");
            registerReceiver(refreshReceiver, refreshNotificationFilter);

            IntentFilter closeAppFilter = new IntentFilter();
            closeAppFilter.addAction("com.fennolor.apps.sbxmegaphone.action.CLOSE_APP");
            registerReceiver(refreshReceiver, closeAppFilter);

            IntentFilter sbxRefreshDeviceFilter = new IntentFilter();
            sbxRefreshDeviceFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            registerReceiver(refreshReceiver, sbxRefreshDeviceFilter);

            IntentFilter refreshViewFilter = new IntentFilter();
            refreshViewFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            registerReceiver(refreshReceiver, refreshViewFilter);

            IntentFilter refreshEffectDataFilter = new IntentFilter();
            refreshEffectDataFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA");
            registerReceiver(refreshReceiver, refreshEffectDataFilter);

            IntentFilter refreshHwButtonFilter = new IntentFilter();
            refreshHwButtonFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            registerReceiver(refreshReceiver, refreshHwButtonFilter);

            IntentFilter refreshHwButtonEnableFilter = new IntentFilter();
            refreshHwButtonEnableFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
            registerReceiver(refreshReceiver, refreshHwButtonEnableFilter);
            
            IntentFilter refreshDeviceInfoFilter = new IntentFilter();
            refreshDeviceInfoFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO");
            registerReceiver(refreshReceiver, refreshDeviceInfoFilter);
            
            IntentFilter refreshSettingsFilter = new IntentFilter();
            refreshSettingsFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SETTINGS");
            registerReceiver(refreshReceiver, refreshSettingsFilter);
            
            IntentFilter refreshProgressFilter = new IntentFilter();
            refreshProgressFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_PROGRESS");
            registerReceiver(refreshReceiver, refreshProgressFilter);
            
            IntentFilter refreshErrorFilter = new IntentFilter();
            refreshErrorFilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
            registerReceiver(refreshReceiver, refreshErrorFilter);
            
            receiversRegistered = true;
        }
        
        // Runs a delayed refresh, which never starts StageActivity, and then posts handler message
        // 3.
        onDeviceRefresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onSaveInstanceState]");
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStart ()
    {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onStart]");
        super.onStart();
        context = this;
    }

    @Override
    public void onStop ()
    {
        AppLog.logInfo("SbxMegaphone.AboutActivity", "[onStop]");
        super.onStop();
        
        // Once the screen is stopped, pending messages 0 to 6 are dropped and any progress dialog
        // is cancelled and its reference cleared.
        if (handler != null) {
            for (int what = 0; what < 7; what++) {
                handler.removeMessages(what);
            }
        }
        
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        setProgressBarIndeterminateVisibility(false);
    }
}
