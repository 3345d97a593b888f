package com.fennolor.apps.sbxmegaphone;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.apps.sbxmegaphone.widget.BackgroundLayout;
import com.fennolor.apps.sbxmegaphone.widget.FragmentLayout;
import com.fennolor.apps.sbxmegaphone.widget.FragmentLinearLayout;
import com.fennolor.apps.sbxmegaphone.widget.PagerSlidingTabStrip;
import com.fennolor.logic.sbxapplogic.DeviceState;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

/**
 * onLayoutChanged below is the LayoutListener callback. Most helper listeners, tasks and adapters
 * are constructed with StageActivity.this, so the package-private fields here are visible to those
 * classes as well as to the methods below.
 */
public class StageActivity extends ActionBarActivity 
        implements LayoutListener {

    // Set when a refresh error should be replayed on the next resume.
    public static boolean refreshErrorPending = false;
    
    // Window width and height.
    public int screenWidth = 0;
    /**
     * screenWidth and screenHeight are written only by updateOrientation, in pixels, on create and
     * on every configuration change. On Honeycomb MR2 and later they come from the configuration's
     * dp size rather than from DisplayMetrics whenever that size is positive.
     */
    public int screenHeight = 0;
    
    /*
     * Use these flags to determine which layouts to use based on the user's
     * device, screen size, and orientation.
     */
    
    // Set flag only if the user's device is in landscape orientation of a tablet.
    private boolean isTabletLandscape = false;
    
    // Set flag only if the user's device is in portrait orientation of a tablet.
    private boolean isTabletPortrait = false;

    // Set flag only if the user's device is a screen less than 600dp, typically a phone.
    private boolean isPhoneLayout = true;
    
    /*
     * General members.
     */
    
    // General application context.
    public Context context = null;
    
    // General application logic.
    SbxDeviceManager appLogic = null;
    
    /**
     * The state object comes from appLogic in onCreate and is fetched again on every resume. Most
     * readers call StateSync.sync on it first so its fields reflect the latest device.
     */
    DeviceState deviceState = null;

    // Set once the layout has been built for the current device.
    boolean dataReady = false;
    
    // Whether a selection pane is visible in the layout.
    private boolean selectionVisible = true;
    
    // Keep track of the registered broadcast receivers.
    private boolean receiversRegistered = false;
    
    // Keep track of the current content fragment.
    private Fragment currentFragment = null;
    
    // Set while reconnecting.
    private boolean reconnecting = false;
    
    // Animate the selection panel on first entry.
    private boolean animateEntrance = true;
    
    // Set when the activity is recreated from saved state.
    private boolean restoredState = false;
    private int savedTabIndex = 0;

    // Retry counter and delay for device refresh.
    int retryCount = 0;
    /**
     * refreshDevice resets retryCount and retryDelayMs together each time it schedules message 8.
     * The usual values are 0 and 25000 ms; they become 0 and 10000 ms when an unconnected type-2
     * device is seen with Bluetooth offline.
     */
    int retryDelayMs = 25000;
    
    // Member states on device orientation.
    private int orientation = -1;
    
    /**
     * Holds the custom action bar view that onCreate inflates from R.layout.actionbar_tabs. onStop
     * removes DISPLAY_SHOW_CUSTOM from the bar and onStart puts this same view back, so onStart
     * does nothing when onCreate set no custom view.
     */
    private View actionBarView = null;
    
    private Menu optionsMenu = null;
    /**
     * The voice preview item found in onCreateOptionsMenu. onPrepareOptionsMenu and the preview
     * click handler both set its icon and enabled state from deviceState.effectId: a value above 0
     * shows the "on" icon, 0 shows the "off" icon, and a negative value disables the item.
     */
    private MenuItem voicePreviewItem = null;
    /**
     * When false, onPrepareOptionsMenu hides both action items, just as it does while the drawer
     * is open. Only setOptionsMenuEnabled writes it, and updateNavigation passes its enabled
     * argument straight through, which it forces to false whenever the drawer is open.
     */
    private boolean optionsMenuEnabled = true;
    /**
     * infoItemVisible and voicePreviewVisible are the visibility wishes that onPrepareOptionsMenu
     * applies to the two action items. Every layout change sets both to false and calls
     * invalidateOptionsMenu. Only code that finds or creates a
     * SelectionMegaphoneVoiceEffectFragment turns voicePreviewVisible back on.
     */
    private boolean infoItemVisible = false;
    private boolean voicePreviewVisible = false;

    private ProgressBar progressBar = null;

    /**
     * The drawer views are null when the content layout lacks them, and most callers test
     * drawerLayout, often with drawerFrame, before use. Every setDrawerLockMode call in this file
     * uses LOCK_MODE_UNLOCKED, and each is followed by drawerToggle.syncState so the home icon
     * matches the drawer.
     */
    DrawerLayout drawerLayout = null;
    /**
     * A StageDrawerToggle that onCreate builds and installs as the drawer listener.
     * updateNavigation turns its drawer indicator off while a selection panel is open, so the home
     * button shows as up. onOptionsItemSelected offers the home click to it before collapsing a
     * panel.
     */
    ActionBarDrawerToggle drawerToggle = null;
    LinearLayout drawerFrame = null;
    ListView drawerList = null;
    
    private LinearLayout deviceNameLayout = null;
    private TextView deviceNameText = null;
    /**
     * Adapter behind drawerList. updateTabTitles calls notifyDataSetChanged on it and then selects
     * and checks the row that its indexOf reports for "console".
     */
    StageDrawerAdapter drawerAdapter = null;
    
    /**
     * The four indicator buttons are enabled only when deviceState.deviceType is 2 and appLogic
     * reports a connection. updateIndicatorButtons then mirrors speakerMuted, micMuted, roarOn and
     * voiceFocusOn into their selected state. Their clicks go to the ToggleOne to ToggleFour click
     * listeners set in onCreate.
     */
    private ImageButton speakerMuteButton = null;
    private ImageButton micMuteButton = null;
    private ImageButton axxButton = null;
    private ImageButton vxxButton = null;

    /**
     * Starts from PreferencesUtils.isSyncEnabled and is unchecked by showFirstSyncDialog after
     * that method turns sync off, so the box tracks the stored preference. Its change listener is
     * an AccountSyncCheckedListener.
     */
    CheckBox syncCheckBox = null;
    
    private CompoundButton bottomSwitch = null;
    private CompoundButton secondarySwitch = null;
    private ImageButton indicatorButton = null;
    private ImageButton secondaryIndicatorButton = null;
    
    /**
     * Starts true, so on the first updateSyncState call only a false answer from
     * appLogic.isSyncAvailable counts as a change and triggers CardsManager.commitAllEffects and
     * message 4.
     */
    private boolean syncAvailable = true;

    /**
     * refreshDevice writes deviceTitle and refreshes the action bar titles only inside its null
     * check on this view. While it is null, deviceTitle keeps its last value, which is the app
     * name set in onCreate or the restored "title1".
     */
    TextView titleText = null;
    
    /**
     * Both name arrays have two entries, so updateTabTitles and onCreate set this to 2 whichever
     * branch they take.
     */
    int tabCount = StageActivity.defaultTabNames.length;

    /**
     * connectedTabNames applies to a connected type-2 device and defaultTabNames to every other
     * case. Both hold the same two names in the same order.
     */
    static final String[] connectedTabNames = 
            new String[] { "console", "about" };
    
    static final String[] defaultTabNames = 
            new String[] { "console", "about" };

    // Footer to inform the user on offline browsing or unable to connect situations.
    View pagerContainer = null;
    /**
     * The footer container. updateBottomBarVisibility fades it in with the bottombar_show animator
     * or hides it with GONE. refreshDevice, initDataSource and resetLayout also hide it when the
     * device comes back online or the layout is rebuilt. Its text and click target come from
     * updateBottomBar.
     */
    View bottomBar = null;
    private ImageView bottomBarBackground = null;
    private TextView bottomBarText = null;
    /**
     * Code of the footer message last chosen by updateBottomBar: 0 communicating, 1 Bluetooth off,
     * 2 paired devices but no speaker, 3 device in use, 4 nothing paired with NFC on, 5 nothing
     * paired, 6 megaphone off. The code is saved as "bottombarstate" and replayed in onCreate. A
     * saved 1, 2, 4 or 5 falls into the Bluetooth branch, which recomputes the code from live
     * adapter state, so a restored 5 becomes 1 if Bluetooth was turned off in between.
     */
    private int bottomBarState = 2;
    
    View emptyView = null;
    private ImageView emptyIcon = null;
    TextView emptyTitle = null;
    TextView emptyText = null;
    Button emptyButton = null;
    
    // Placeholder pages with their own buttons.
    private View pagerView1Off = null;
    /**
     * onCreate looks up all three "off" pages and wires their buttons in order: page 1 to a
     * ShowOnClickListener, page 2 to a HideOnClickListener, page 3 to a
     * BluetoothSettingsClickListener.
     */
    private View pagerView2Off = null;
    private View pagerView3Off = null;

    private ImageView bgImage = null;
    private BackgroundLayout backgroundLayout = null;
    private ImageView bgImageFront = null;
    private ImageView bgImageBack = null;
    
    // ViewPager member variables.
    private PagerSlidingTabStrip tabStrip = null;
    
    /**
     * Null when the layout has no R.id.pager. In that case collapseSelectionPanel routes to
     * applyPagerlessLayout instead of applyPanelLayout, and initDataSource skips the adapter and
     * tab strip setup.
     */
    ViewPager viewPager = null;
    
    /**
     * Each successful initDataSource creates a new StagePagerAdapter. resetLayout and onDestroy
     * detach it from viewPager.
     */
    private StagePagerAdapter pagerAdapter = null;
    private StagePageChangeListener pageChangeListener = null;
    
    /**
     * Three parallel view sets, one per pager page, each with a holder, a main container and two
     * selection containers. applyPanelLayout hides sets 1 and 2, removes their fragments and shows
     * set 3, which holds MainMegaphoneFragment and the selection fragment. On phone layouts the
     * Single containers take the place of the normal selection containers.
     */
    private FrameLayout pagerView1 = null;
    private FragmentLinearLayout fragmentHolder1 = null;
    private FragmentLayout mainFragment1 = null;
    private FragmentLayout selectionFragment1 = null;
    private FragmentLayout selectionFragment1Single = null;
    
    private FrameLayout pagerView2 = null;
    private FragmentLinearLayout fragmentHolder2 = null;
    private FragmentLayout mainFragment2 = null;
    private FragmentLayout selectionFragment2 = null;
    private FragmentLayout selectionFragment2Single = null;
    
    FrameLayout pagerView3 = null;
    private FragmentLinearLayout fragmentHolder3 = null;
    private FragmentLayout mainFragment3 = null;
    private FragmentLayout selectionFragment3 = null;
    private FragmentLayout selectionFragment3Single = null;

    // Keep reference to animated objects.
    private AnimatorSet cardFadeOut = null;
    /**
     * Each animator reference is ended before it is replaced, so the old animation jumps to its
     * end values and runs its end listeners before the new one touches the same views. On Ice
     * Cream Sandwich and later the code checks isStarted, which is also true during a start delay;
     * before that it checks isRunning, because isStarted does not exist there.
     */
    private AnimatorSet cardFadeIn = null;
    private AnimatorSet mainFadeIn = null;
    AnimatorSet selectionSlideUp = null;
    AnimatorSet panelSlideRight = null;
    AnimatorSet panelDimAnim = null;
    AnimatorSet backgroundSlide = null;
    AnimatorSet backgroundFadeOut = null;
    AnimatorSet backgroundFadeIn = null;
    AnimatorSet bottomBarShow = null;
    AnimatorSet bottomBarBlink = null;

    /**
     * In this file currentTab is written only by applyPanelLayout's non-animated path, which
     * copies the old value into previousTab, sets 0 and stores 0 through PreferencesUtils.setTab.
     * onTabSelected, notifyTabChanged, collapseSelectionPanel and applyPanelLayout's guard all
     * compare against it.
     */
    int currentTab = 0;
    private int previousTab = 0;
    /**
     * applyPanelLayout sets this to 2 for all three screen classes. It is saved and restored as
     * "layoutindex".
     */
    private int layoutIndex = -1;
    /**
     * Stays -1 until onCreate sets it to 0. A value of 0 means no selection panel is open and any
     * positive value means one is. onLayoutChanged sets 1 when it opens a panel. resetLayout and
     * refreshDevice force 1 before calling collapseSelectionPanel so the collapse actually runs,
     * then set 0.
     */
    int panelState = -1;

    private int pendingTab = -1;

    // Default to a single page until content is available.
    int pageCount = 1;

    // The currently displayed device title.
    String deviceTitle = null;
    
    // The currently displayed selection panel title.
    private String deviceSubtitle = null;
    
    // Media ringtone object.
    private Ringtone alertRingtone = null;
    /**
     * One receiver serves all thirteen actions registered in onResume, and the single
     * unregisterReceiver in onPause removes every filter it was registered with. processStartState
     * also calls its onReceive directly with a synthetic REFRESH_ERROR intent.
     */
    private BroadcastReceiver stateReceiver = new StageActivityReceiver(this);   

    // Use this message handler for managing the various state changes.
    public final Handler uiHandler = new StageActivityHandler(this);

    /**
     * Cache of the last device seen: its type, its address, and whether the screen is in offline
     * browsing or Bluetooth-offline mode. refreshDevice compares the fresh deviceState against
     * these to detect a device switch. onSaveInstanceState saves them unless a full reset is
     * pending. onResume can overwrite type and address from intent extras, or clear them when
     * resetDeviceOnResume is set.
     */
    int deviceType = -1;
    String deviceAddress = null;
    boolean offlineBrowsing = false;
    boolean bluetoothOffline = false;
    
    /**
     * Bounce animation on the action bar title. refreshDevice starts it when it schedules a fresh
     * layout without a forced refresh and no reset is pending.
     */
    AnimatorSet drawerBounce = null;

    // Set once a full device refresh has been scheduled.
    boolean resetDeviceOnResume = false; 

    // Keep reference to pending runnables.
    private Runnable pendingRunnable = null;

    // Cross fade background images from one page to the next.
    void crossfadeBackground(int index, boolean animate) {
        // Finish both fades first, so their listeners settle each image's visibility before the
        // checks below read it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (backgroundFadeOut != null && backgroundFadeOut.isStarted()) {
                backgroundFadeOut.end();
            }
            
            if (backgroundFadeIn != null && backgroundFadeIn.isStarted()) {
                backgroundFadeIn.end();
            }
        }
        else {
            if (backgroundFadeOut != null && backgroundFadeOut.isRunning()) {
                backgroundFadeOut.end();
            }
            
            if (backgroundFadeIn != null && backgroundFadeIn.isRunning()) {
                backgroundFadeIn.end();
            }
        }
        
        ImageView imgFront = bgImageFront;
        ImageView imgBack = bgImageBack;
        
        // Nothing happens unless both image views exist. index 1 shows the back image, 0 shows the
        // front image, and any other value hides both. With animate, only an image whose
        // visibility must change gets a fade, and each fade carries a FadeOutImageListener or
        // FadeInImageListener for its image; without animate, visibility and alpha are set at
        // once. Example: index 1 with the front visible and the back invisible fades the front out
        // and the back in, and a second call with the same index then starts nothing.
        if (imgFront != null && imgBack != null) {
            if (index == 1) { // Show the second image.
                if (animate) {
                    if (imgFront.getVisibility() == View.VISIBLE) {
                        backgroundFadeOut = (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.background_fadeout);
                        backgroundFadeOut.setStartDelay(0);
                        backgroundFadeOut.setTarget(imgFront);
                        backgroundFadeOut.addListener(new FadeOutImageListener(
                                StageActivity.this, imgFront));
                            
                        backgroundFadeOut.start();
                    }
                    
                    if (imgBack.getVisibility() != View.VISIBLE) {
                        backgroundFadeIn = (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.background_fadein);
                        backgroundFadeIn.setStartDelay(0);
                        backgroundFadeIn.setTarget(imgBack);
                        backgroundFadeIn.addListener(new FadeInImageListener(
                                StageActivity.this, imgBack));
                            
                        backgroundFadeIn.start();
                    }
                }
                else {
                    imgFront.setVisibility(View.INVISIBLE);
                    imgFront.setAlpha(0.0f);
                    imgBack.setVisibility(View.VISIBLE);
                    imgBack.setAlpha(1.0f);
                }
            }
            else if (index == 0) { // Show the first image.
                if (animate) {
                    if (imgBack.getVisibility() == View.VISIBLE) {
                        backgroundFadeOut = (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.background_fadeout);
                        backgroundFadeOut.setStartDelay(0);
                        backgroundFadeOut.setTarget(imgBack);
                        backgroundFadeOut.addListener(new FadeOutImageListener(
                                StageActivity.this, imgBack));
                            
                        backgroundFadeOut.start();
                    }
                    
                    if (imgFront.getVisibility() != View.VISIBLE) {
                        backgroundFadeIn = (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.background_fadein);
                        backgroundFadeIn.setStartDelay(0);
                        backgroundFadeIn.setTarget(imgFront);
                        backgroundFadeIn.addListener(new FadeInImageListener(
                                StageActivity.this, imgFront));
                            
                        backgroundFadeIn.start();
                    }
                }
                else {
                    imgBack.setVisibility(View.INVISIBLE);
                    imgBack.setAlpha(0.0f);
                    imgFront.setVisibility(View.VISIBLE);
                    imgFront.setAlpha(1.0f);
                }
            }
            else {
                if (animate) {
                    if (imgFront.getVisibility() == View.VISIBLE) {
                        backgroundFadeOut = (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.background_fadeout);
                        backgroundFadeOut.setStartDelay(0);
                        backgroundFadeOut.setTarget(imgFront);
                        backgroundFadeOut.addListener(new FadeOutImageListener(
                                StageActivity.this, imgFront));
                            
                        backgroundFadeOut.start();
                    }
                    
                    if (imgBack.getVisibility() == View.VISIBLE) {
                        backgroundFadeOut = (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.background_fadeout);
                        backgroundFadeOut.setStartDelay(0);
                        backgroundFadeOut.setTarget(imgBack);
                        backgroundFadeOut.addListener(new FadeOutImageListener(
                                StageActivity.this, imgBack));
                        
                        backgroundFadeOut.start();
                    }
                }
                else {
                    imgFront.setVisibility(View.INVISIBLE);
                    imgFront.setAlpha(0.0f);
                    imgBack.setVisibility(View.INVISIBLE);
                    imgBack.setAlpha(0.0f);
                }
            }
        }
    }
    
    // Pans the background image when landing on the first page or paging to the
    // second one.
    private void slideBackground(int index, boolean animate) {
        // End a running pan so the new one starts from settled values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (backgroundSlide != null && backgroundSlide.isStarted()) {
                backgroundSlide.end();
            }
        }
        else {
            if (backgroundSlide != null && backgroundSlide.isRunning()) {
                backgroundSlide.end();
            }
        }
        
        BackgroundLayout layout = backgroundLayout;
        
        // A positive index pans to 0.20 through setPercentageX and 0 or a negative index pans back
        // to 0.0. The animated forms use background_slideleft or background_slideright with a
        // BackgroundShowListener. The panel code passes panelState, so an open panel (1) pans
        // right and a closed one (0) pans left.
        if (layout != null) {
            if (index > 0) { // Pan to the right-most area.
                if (animate) {
                    backgroundSlide = (AnimatorSet)AnimatorInflater.loadAnimator(
                            context, R.animator.background_slideleft);
                    backgroundSlide.setStartDelay(0);
                    backgroundSlide.setTarget(layout);
                    backgroundSlide.addListener(new BackgroundShowListener(
                            StageActivity.this, layout));
                        
                    backgroundSlide.start();
                }
                else {
                    layout.setPercentageX(0.20f);
                }
            }
            else { // Pan to the left-most area.
                if (animate) {
                    backgroundSlide = (AnimatorSet)AnimatorInflater.loadAnimator(
                            context, R.animator.background_slideright);
                    backgroundSlide.setStartDelay(0);
                    backgroundSlide.setTarget(layout);
                    backgroundSlide.addListener(new BackgroundShowListener(
                            StageActivity.this, layout));
                        
                    backgroundSlide.start();
                }
                else {
                    layout.setPercentageX(0.0f);
                }
            }
        }
    }
    
    /**
     * Shows the bottom bar for a screen: 0 communicating, 3 speaker in use, 6 megaphone off, and
     * any other value the Bluetooth state.
     */
    final void showScreen(int state) {
        // updateBottomBar runs first, so the footer already has its text and click listener when
        // updateBottomBarVisibility decides whether to fade it in.
        updateBottomBar(state);
        updateBottomBarVisibility();
    }

    // Set default strings in the bottom bar depending on the state the device.
    private void updateBottomBar(int state) {
        // Each branch records its code in bottomBarState and, when the text view exists, swaps
        // text, background, enabled state and click listener together. The communicating and
        // megaphone-off messages are disabled and get a do-nothing listener; all other messages
        // are tappable.
        if (state == 0) { // Communicating.
            bottomBarState = 0;
            
            if (bottomBarText != null) {
                // Padding is read before setBackgroundResource and restored after it, because
                // setting a background drawable that has its own padding replaces the view's
                // padding.
                int l = bottomBarText.getPaddingLeft();
                int r = bottomBarText.getPaddingRight();
                int t = bottomBarText.getPaddingTop();
                int b = bottomBarText.getPaddingBottom();
                
                bottomBarText.setText(R.string.communicating);
                bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
                bottomBarText.setPadding(l, t, r, b);
                bottomBarText.setEnabled(false);
                bottomBarText.setOnClickListener(new NoOpClickListener(StageActivity.this));
            }
        }
        else if (state == 3) { // Device in use.
            bottomBarState = 3;
            
            if (bottomBarText != null) {
                int l = bottomBarText.getPaddingLeft();
                int r = bottomBarText.getPaddingRight();
                int t = bottomBarText.getPaddingTop();
                int b = bottomBarText.getPaddingBottom();
                
                bottomBarText.setText(R.string.offline_in_use);
                bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
                bottomBarText.setPadding(l, t, r, b);
                bottomBarText.setEnabled(true);
                // In-use is the only message whose tap asks for a refresh instead of opening
                // Bluetooth settings.
                bottomBarText.setOnClickListener(new RefreshClickListener(StageActivity.this));
            }
            
            // Report the offline state.
            try {
                // Each usage report runs in its own try block that catches Throwable, so a tracker
                // failure, even an Error, cannot stop the footer update. The codes passed are 1
                // for in use, 3 for megaphone off and 2 for every Bluetooth case.
                AppUsageTracker.reportLaunchError((SbxApplication)getApplication(), 1);
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        else if (state == 6) { // Megaphone is off.
            bottomBarState = 6;
            
            if (bottomBarText != null) {
                int l = bottomBarText.getPaddingLeft();
                int r = bottomBarText.getPaddingRight();
                int t = bottomBarText.getPaddingTop();
                int b = bottomBarText.getPaddingBottom();
                
                bottomBarText.setText(R.string.megaphone_off_description);
                bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
                bottomBarText.setPadding(l, t, r, b);
                bottomBarText.setEnabled(false);
                bottomBarText.setOnClickListener(new NoOpClickListener(StageActivity.this));
            }
            
            // Report the offline state.
            try {
                AppUsageTracker.reportLaunchError((SbxApplication)getApplication(), 3);
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        else { // Bluetooth specific status.
            // The Bluetooth branch recomputes the code from live state. Adapter off gives 1.
            // Adapter on with no paired devices gives 4 when NFC is enabled and 5 otherwise. Any
            // paired device gives 2. Example: Bluetooth on, nothing paired and NFC off shows
            // offline_no_pair with code 5. All four messages open Bluetooth settings when tapped.
            if (!BluetoothManager.isBluetoothEnabled()) {
                bottomBarState = 1;
                
                if (bottomBarText != null) {
                    int l = bottomBarText.getPaddingLeft();
                    int r = bottomBarText.getPaddingRight();
                    int t = bottomBarText.getPaddingTop();
                    int b = bottomBarText.getPaddingBottom();
                    
                    bottomBarText.setText(R.string.offline_no_bluetooth);
                    bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
                    bottomBarText.setPadding(l, t, r, b);
                    bottomBarText.setEnabled(true);
                    bottomBarText.setOnClickListener(new BluetoothSettingsClickListener(StageActivity.this));
                }
            }
            else {
                if (BluetoothManager.getPairedSbxDevices().isEmpty()) {
                    if (BluetoothManager.isNfcEnabled(context)) {
                        bottomBarState = 4;
                        
                        if (bottomBarText != null) {
                            int l = bottomBarText.getPaddingLeft();
                            int r = bottomBarText.getPaddingRight();
                            int t = bottomBarText.getPaddingTop();
                            int b = bottomBarText.getPaddingBottom();
                            
                            bottomBarText.setText(R.string.offline_no_pair_nfc);
                            bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
                            bottomBarText.setPadding(l, t, r, b);
                            bottomBarText.setEnabled(true);
                            bottomBarText.setOnClickListener(new BluetoothSettingsClickListener(StageActivity.this));
                        }
                    }
                    else {
                        bottomBarState = 5;
                        
                        if (bottomBarText != null) {
                            int l = bottomBarText.getPaddingLeft();
                            int r = bottomBarText.getPaddingRight();
                            int t = bottomBarText.getPaddingTop();
                            int b = bottomBarText.getPaddingBottom();
                            
                            bottomBarText.setText(R.string.offline_no_pair);
                            bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
                            bottomBarText.setPadding(l, t, r, b);
                            bottomBarText.setEnabled(true);
                            bottomBarText.setOnClickListener(new BluetoothSettingsClickListener(StageActivity.this));
                        }
                    }
                }
                else {
                    // No speaker found among the paired devices.
                    bottomBarState = 2;
                    
                    if (bottomBarText != null) {
                        int l = bottomBarText.getPaddingLeft();
                        int r = bottomBarText.getPaddingRight();
                        int t = bottomBarText.getPaddingTop();
                        int b = bottomBarText.getPaddingBottom();
                        
                        bottomBarText.setText(R.string.offline_no_speaker);
                        bottomBarText.setBackgroundResource(R.drawable.item_selector_holo);
                        bottomBarText.setPadding(l, t, r, b);
                        bottomBarText.setEnabled(true);
                        bottomBarText.setOnClickListener(new BluetoothSettingsClickListener(StageActivity.this));
                    }
                }
            }
            
            // Report the offline state.
            try {
                AppUsageTracker.reportLaunchError((SbxApplication)getApplication(), 2);
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Re-reads the device and decides how the screen should react. It returns false only for a
     * non-forced call that finds the same listed device with no reset pending; every other case
     * returns true. Callers such as initDataSource stop on true because this method has then
     * scheduled or done the rebuild itself.
     */
    boolean refreshDevice(boolean force) {
        boolean result = true;
        boolean changed = false;
        // Snapshot of the cached device before the refresh, compared further down to detect a
        // switch.
        int oldType = deviceType;
        String oldAddress = deviceAddress;
        boolean oldOffline = offlineBrowsing;
        
        AppLog.logInfo("SbxMegaphone.StageActivity", "[refreshDevice]");

        // refresh has to come before sync so that deviceState describes the re-read device when
        // the checks below run.
        appLogic.refresh();
        
        StateSync.sync(appLogic, deviceState);
        
        // Offline browsing starts when a device is present with type 0. It ends when the type is
        // neither 0 nor 2, or is 2 and connected; an unconnected type 2 leaves the mode as it was.
        // Either flip clears dataReady so the layout is rebuilt later.
        if (appLogic.hasDevice()) {
            // Check for browsing mode.
            if (deviceState.deviceType == 0) {
                if (!offlineBrowsing) {
                    offlineBrowsing = true;
                    dataReady = false;
                }
            }
            else if (deviceState.deviceType != 2 
                    || appLogic.isConnected()) {
                
                if (offlineBrowsing) {
                    // Back online.
                    offlineBrowsing = false;
                    dataReady = false;
                    
                    if (bottomBar != null) {
                        bottomBar.setVisibility(View.GONE);
                    }
                }
            }
        }
        
        // Copied on every call, so bluetoothOffline matches appLogic's flag after any refresh.
        bluetoothOffline = appLogic.bluetoothOffline;
        
        // Check if we switched devices.
        if (deviceState.deviceType != oldType ||
                (deviceState.deviceAddress != null && 
                    !deviceState.deviceAddress.equalsIgnoreCase(oldAddress))
                || offlineBrowsing != oldOffline) {

            // A switch is a different type, a different non-null address compared ignoring case,
            // or a flip of offline browsing; a null new address never counts on its own. Example:
            // cached type 2 at one address and refreshed type 2 at another sets changed and caches
            // the new values. The same address in different letter case is not a switch.
            changed = true;
            deviceType = deviceState.deviceType;
            deviceAddress = deviceState.deviceAddress;
            
            // Return to the first tab.
            try {
                // A new device starts on tab 0, with the first key of CardCatalog.cardKeys as the
                // megaphone card. Failures here are printed and otherwise ignored.
                PreferencesUtils.setTab(StageActivity.this, 0);
                CardCatalog.setMegaphone(StageActivity.this, CardCatalog.cardKeys.get(0));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
            try {
                // Report the connected device.
                String name = deviceState.deviceName;
                
                // The device name is reported only while online and only when it is non-empty.
                if (name != null && !name.isEmpty() && !offlineBrowsing) {
                    AppUsageTracker.reportDeviceName((SbxApplication)getApplication(), name);
                }
            }
            catch(Throwable ex) {
                ex.printStackTrace();
            }
        }

        // listed stays true except for a type-2 device that is not connected. In that case the
        // cache is updated at once, so the next call does not treat the same unconnected device as
        // a switch.
        boolean listed = true;
        
        // The device needs to be ready to proceed if this is a Bluetooth speaker.
        if (deviceState.deviceType == 2
                && !appLogic.isConnected()) {
            
            listed = false;
            deviceType = deviceState.deviceType;
            deviceAddress = deviceState.deviceAddress;
        }
        
        if (deviceNameText != null) {
            deviceNameText.setText(deviceState.deviceName);
        }
        
        // A null or empty device name falls back to the app name, and that value becomes
        // deviceTitle for updateActionBarTitles.
        if (titleText != null) {
            String name = deviceState.deviceName;
            if (name == null || name.isEmpty()) {
                name = getResources().getString(R.string.app_name);
            }
            
            titleText.setText(name);
            deviceTitle = name;

            // Update the title of the app to reflect the current status.
            updateActionBarTitles();
        }
        
        // Both helpers sync deviceState again; updateIndicatorButtons may also send message 15 and
        // always sends a REFRESH_VIEW broadcast.
        updateTabTitles();
        updateIndicatorButtons();
        
        // Type 0 without offline browsing is only possible when appLogic.hasDevice() was false,
        // since the check above would otherwise have set offlineBrowsing. The code unlocks the
        // drawer, drops any pending 9, 10 and 11, and sends 10. result stays true here, so
        // initDataSource stops after this call.
        if (deviceState.deviceType == 0
                && !offlineBrowsing) {
            
            if (drawerLayout != null) {
                if (changed) { 
                    drawerLayout.closeDrawer(drawerFrame);
                }
                
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                    drawerFrame);
                
                if (drawerToggle != null) {
                    drawerToggle.syncState();
                }
            }

            if (uiHandler != null) {
                uiHandler.removeMessages(9);
                uiHandler.removeMessages(10);
                uiHandler.removeMessages(11);
                uiHandler.sendEmptyMessage(10);
            }
        }
        else {
            // The call is not forced, the device has not switched and no reset is pending, so the
            // code reacts to the listed state without a forced rebuild.
            if (!force && !changed && !resetDeviceOnResume) {
                if (!listed) {
                    // Offline browsing with a built layout keeps that layout. The code sends 9,
                    // resets the retry values and schedules message 8 after 50 ms.
                    if (offlineBrowsing && dataReady) {
                        if (uiHandler != null) {
                            uiHandler.removeMessages(9);
                            uiHandler.removeMessages(10);
                            uiHandler.removeMessages(11);
                            uiHandler.sendEmptyMessage(9);
                        }
                        
                        retryCount = 0;
                        retryDelayMs = 25000;
                        
                        if (uiHandler != null) {
                            uiHandler.removeMessages(8);
                            uiHandler.sendEmptyMessageDelayed(8, 50);
                        }
                    }
                    else {
                        // Otherwise the layout is torn down. panelState is forced to 1 so
                        // collapseSelectionPanel really collapses, the layout is reset, and
                        // dataReady is cleared. Message 9 is sent here only while reconnecting.
                        if (panelState > 0) {
                            panelState = 1;
                            collapseSelectionPanel();
                        }
                        
                        panelState = 0;
                        resetLayout();

                        dataReady = false;
                        
                        if (reconnecting) {
                            if (uiHandler != null) {
                                uiHandler.removeMessages(9);
                                uiHandler.removeMessages(10);
                                uiHandler.removeMessages(11);
                                uiHandler.sendEmptyMessage(9);
                            }
                        }
                        
                        if (drawerLayout != null) {
                            if (changed) { 
                                drawerLayout.closeDrawer(drawerFrame);
                            }
                            
                            drawerLayout.setDrawerLockMode(
                                    DrawerLayout.LOCK_MODE_UNLOCKED,
                                    drawerFrame);
                            
                            if (drawerToggle != null) {
                                drawerToggle.syncState();
                            }
                        }
                        
                        // Set interval to retry the device connection.
                        retryCount = 0;
                        retryDelayMs = 25000;
                        
                        // listed is false on every path to this point, which means a type-2 device
                        // without a connection, so the final else applies. With bluetoothOffline
                        // the first message 8 comes after 1200 ms and retryDelayMs becomes 10000;
                        // otherwise it comes after 1000 ms and the delay stays 25000.
                        if (uiHandler != null) {
                            uiHandler.removeMessages(8);
                            
                            if (deviceState.deviceType != 2 
                                    && deviceState.deviceType != 1
                                    && !offlineBrowsing) {
                                
                                uiHandler.sendEmptyMessageDelayed(8, 500);
                            }
                            else {
                                if (listed) {
                                    uiHandler.sendEmptyMessageDelayed(8, 200);
                                }
                                else {
                                    if (bluetoothOffline) {
                                        retryDelayMs = 10000;
                                        uiHandler.sendEmptyMessageDelayed(8, 1200);
                                    }
                                    else {
                                        uiHandler.sendEmptyMessageDelayed(8, 1000);
                                    }
                                }
                            }
                        }
                    }
                }
                else { // Listed and ready.
                    // changed is false on this path, so the drawer keeps its open or closed state.
                    // Only the lock mode and the toggle icon are refreshed.
                    if (drawerLayout != null) {
                        if (changed) { 
                            drawerLayout.closeDrawer(drawerFrame);
                        }
                        
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                                drawerFrame);
                        
                        if (drawerToggle != null) {
                            drawerToggle.syncState();
                        }
                    }
                }
            }
            else { // Draw fresh layout.
                // Fresh layout: collapse any open panel, reset the layout, clear dataReady, then
                // schedule message 7 after 200 ms and set resetDeviceOnResume. Removing 7 before
                // sending keeps a single pending 7 when this runs several times in a row.
                if (panelState > 0) {
                    panelState = 1;
                    collapseSelectionPanel();
                }
                
                panelState = 0;
                resetLayout();
                
                dataReady = false;
                
                // A forced call schedules 7 only when no reset is pending. An unforced call skips
                // the title bounce while a reset is pending, but still reschedules 7, which pushes
                // it another 200 ms later.
                if (force && !resetDeviceOnResume) {
                    if (uiHandler != null) {
                        uiHandler.removeMessages(7);
                        uiHandler.sendEmptyMessageDelayed(7, 200);
                        resetDeviceOnResume = true;
                    }
                }
                else {
                    if (!resetDeviceOnResume) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            if (drawerBounce != null && drawerBounce.isStarted()) {
                                drawerBounce.end();
                            }
                        }
                        else {
                            if (drawerBounce != null && drawerBounce.isRunning()) {
                                drawerBounce.end();
                            }
                        }
                        
                        // Bounce the title in.
                        ActionBar bar = getSupportActionBar();
                        if (bar != null) {
                            // The bounce targets the actionbar_title view inside the custom action
                            // bar view and starts after 200 ms.
                            View view = bar.getCustomView().findViewById(R.id.actionbar_title);
                            if (view != null) {
                                drawerBounce = (AnimatorSet)AnimatorInflater.loadAnimator(
                                        StageActivity.this, R.animator.drawer_slidedown_bounce);
                                
                                drawerBounce.setStartDelay(200);
                                drawerBounce.setTarget(view);
                                drawerBounce.addListener(new BarFadeInAnimatorListener(
                                        StageActivity.this, view));
                                
                                drawerBounce.start();
                            }
                        }
                    }
                        
                    if (uiHandler != null) {
                        uiHandler.removeMessages(7);
                        uiHandler.sendEmptyMessageDelayed(7, 200);
                        resetDeviceOnResume = true;
                    }
                }
            }
            
            // Example: an unforced call on an unchanged, unconnected type-2 speaker returns true
            // through !listed. The same speaker once connected, with no reset pending, returns
            // false.
            result = force || changed || !listed || resetDeviceOnResume;
        }
        
        return result;
    }
    
    /**
     * Does nothing once dataReady is true. Otherwise refreshDevice gets the first say, and this
     * method stops whenever that returns true. Unconnected devices are routed to messages 10 or
     * 11. Only after all that does it install a new pager adapter and tab strip and run the sync
     * checks.
     */
    final void initDataSource(boolean force) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[initDataSource]");

        if (!dataReady) {
            // Keep track of the latest device state.
            StateSync.sync(appLogic, deviceState);
            
            if (force) {
                // refreshDevice(true) returns true on every path, so a forced call ends here.
                if (refreshDevice(true)) {
                    return;
                }
            }
            else {
                // While browsing offline, a connected type-2 device ends offline mode at this
                // point. Otherwise a restored activity refreshes, and a newly created one keeps
                // browsing.
                if (offlineBrowsing) {
                    if (deviceState.deviceType == 2
                            && appLogic.isConnected()) {
                        
                        // Back online.
                        offlineBrowsing = false;
                        dataReady = false;
                        
                        if (bottomBar != null) {
                            bottomBar.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (restoredState && refreshDevice(false)) {
                            return;
                        }
                    }
                }
                
                // Online with Bluetooth available: if the refresh returns true, it has already
                // dealt with the device.
                if (!offlineBrowsing && !bluetoothOffline) {
                    if (refreshDevice(false)) {
                        return;
                    }
                }
            }
            
            // Close and unlock the drawer before content or an error message appears.
            if (drawerLayout != null) {
                drawerLayout.closeDrawer(drawerFrame);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                        drawerFrame);
                
                if (drawerToggle != null) {
                    drawerToggle.syncState();
                }
            }
            
            // While online, only a connected type-2 device reaches the pager setup. An unconnected
            // type-2 device sends 10 when Bluetooth is offline and 11 otherwise, and any other
            // type sends 10. Each of these first drops pending 9, 10 and 11. Offline browsing
            // skips this block and goes straight on.
            if (!offlineBrowsing) {
                if (deviceState.deviceType == 2) {                    
                    if (!appLogic.isConnected()) {
                        if (uiHandler != null) {
                            uiHandler.removeMessages(9);
                            uiHandler.removeMessages(10);
                            uiHandler.removeMessages(11);
                            
                            if (bluetoothOffline) {
                                uiHandler.sendEmptyMessage(10);
                            }
                            else {
                                uiHandler.sendEmptyMessage(11);
                            }
                        }
                        return;
                    }
                }
                else if (!offlineBrowsing) {
                    if (uiHandler != null) {
                        uiHandler.removeMessages(9);
                        uiHandler.removeMessages(10);
                        uiHandler.removeMessages(11);
                        uiHandler.sendEmptyMessage(10);
                    }
                    return;
                }
            }
            
            // When sync is unavailable, only message 12 is sent and the pager is not built.
            updateSyncState();
            
            if (!syncAvailable) {
                if (uiHandler != null) {
                    uiHandler.removeMessages(12);
                    uiHandler.sendEmptyMessage(12);
                }
            }
            else {
                // Hide the footer and the empty view, then bring the pager container to the front
                // so it sits above the empty view.
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                }
                
                if (emptyText != null) {
                    emptyText.setText("");
                }
                    
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                    emptyView.bringToFront();
                }
                
                if (pagerContainer != null) {
                    pagerContainer.setVisibility(View.VISIBLE);
                    pagerContainer.bringToFront();
                }

                // Only the first tab is valid.
                int tab = PreferencesUtils.getTab(StageActivity.this);
                // Example: a stored tab of 1 is out of range and becomes 0, and so does any
                // negative value.
                if (tab < 0 || tab >= 1) {
                    tab = 0;
                }
                
                panelState = 0;
                
                if (viewPager != null) {
                    // pageCount is set to 1 right here, so the single-page branch below runs: the
                    // tab strip is hidden and its reference dropped, and the pager gets no top
                    // margin.
                    pageCount = 1;
                
                    // Set the pager content.
                    pagerAdapter = new StagePagerAdapter(StageActivity.this);
                    viewPager.setAdapter(pagerAdapter);
                    // An offscreen page limit of 3 keeps up to three pages on each side of the
                    // current one attached.
                    viewPager.setOffscreenPageLimit(3);
                    
                    try {
                        // The tab strip lives either in the content layout as R.id.tab or inside
                        // the action bar's custom view. The try block catches a missing custom
                        // view or a view of the wrong type, so pager setup still completes.
                        if (findViewById(R.id.tab) != null) {
                            tabStrip = (PagerSlidingTabStrip)findViewById(R.id.tab);
                            if (tabStrip != null) {
                                pageChangeListener = new StagePageChangeListener(StageActivity.this);
                                tabStrip.setOnPageChangeListener(pageChangeListener);
                                tabStrip.setViewPager(viewPager);
                            }
                        }
                        else {
                            ActionBar bar = getSupportActionBar();
                            if (bar != null) {
                                tabStrip = (PagerSlidingTabStrip)
                                        bar.getCustomView().findViewById(R.id.actionbar_tab);
                                
                                if (tabStrip != null) {
                                    pageChangeListener = new StagePageChangeListener(StageActivity.this);
                                    tabStrip.setOnPageChangeListener(pageChangeListener);
                                    tabStrip.setViewPager(viewPager);
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Show the tab strip only for more than one page.
                    if (pageCount > 1) {
                        if (tabStrip != null) {
                            tabStrip.setVisibility(View.VISIBLE);
                        }
                        
                        View tabPad = findViewById(R.id.tab_bg);
                        if (tabPad != null) {
                            tabPad.setVisibility(View.VISIBLE);
                        }
                        
                        FrameLayout.LayoutParams params = 
                                new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            
                        if (params != null) {
                            if (Utils.displayMetrics == null) {
                                Utils.displayMetrics =  
                                        getResources().getDisplayMetrics();
                            }
                                
                            params.topMargin = 
                                    (int)Utils
                                            .dipToPx(48.0f);
                                    
                            viewPager.setLayoutParams(params);
                        }
                    }
                    else {
                        // A single page does not need a tab strip.
                        if (tabStrip != null) {
                            tabStrip.setVisibility(View.GONE);
                            tabStrip = null;
                        }
                        
                        View tabPad = findViewById(R.id.tab_bg);
                        if (tabPad != null) {
                            tabPad.setVisibility(View.GONE);
                        }
                        
                        FrameLayout.LayoutParams params = 
                                new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT);
                            
                            if (params != null) {
                                params.topMargin = 0;
                                viewPager.setLayoutParams(params);
                            }
                    }
                }

                // dataReady is still false here, so notifyTabChanged(0) reaches onTabSelected.
                // With panelState just set to 0, that moves the pager to page 0 without smooth
                // scrolling, or sends message 3 when there is no pager.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                        && getSupportActionBar() != null) {
                    notifyTabChanged(tab);
                }

                updateTabTitles();
                updateIndicatorButtons();
                
                // Check if sync is enabled, but there is no network connection.
                if (PreferencesUtils.isSyncEnabled(context) 
                        && !Utils.isNetworkConnected(
                                getApplicationContext())) {
                    
                    showSyncOfflineDialog();
                }
            }
        }
    }

    final void applyPagerlessLayout(boolean animate) {
    }
    
    // Lays out the panels for the current screen configuration.
    final void applyPanelLayout( 
            boolean animate) {
        // Runs only when the current tab is not 0, the layout is not ready, or an animated call is
        // made. A non-animated call on a ready tab-0 layout does nothing. collapseSelectionPanel
        // always passes true here, because it calls only when panelState is positive.
        if (currentTab != 0 
                || !dataReady
                || animate) {
            
            // Cancel any pending runnable.
            if (uiHandler != null && pendingRunnable != null) {
                // Drop any pending runnable so it cannot act on views this method is about to
                // replace.
                uiHandler.removeCallbacks(pendingRunnable);
                pendingRunnable = null;
            }
            
            // End every card and panel animation first, so their end listeners run now instead of
            // after the new layout is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (cardFadeOut != null && cardFadeOut.isStarted()) {
                    cardFadeOut.end();
                }
                
                if (cardFadeIn != null && cardFadeIn.isStarted()) {
                    cardFadeIn.end();
                }
                
                if (mainFadeIn != null && mainFadeIn.isStarted()) {
                    mainFadeIn.end();
                }
    
                if (selectionSlideUp != null && selectionSlideUp.isStarted()) {
                    selectionSlideUp.end();
                }
                
                if (panelSlideRight != null && panelSlideRight.isStarted()) {
                    panelSlideRight.end();
                }
                
                if (panelDimAnim != null && panelDimAnim.isStarted()) {
                    panelDimAnim.end();
                }
            }
            else {
                if (cardFadeOut != null && cardFadeOut.isRunning()) {
                    cardFadeOut.end();
                }
                
                if (cardFadeIn != null && cardFadeIn.isRunning()) {
                    cardFadeIn.end();
                }
                
                if (mainFadeIn != null && mainFadeIn.isRunning()) {
                    mainFadeIn.end();
                }
    
                if (selectionSlideUp != null && selectionSlideUp.isRunning()) {
                    selectionSlideUp.end();
                }
                
                if (panelSlideRight != null && panelSlideRight.isRunning()) {
                    panelSlideRight.end();
                }
                
                if (panelDimAnim != null && panelDimAnim.isRunning()) {
                    panelDimAnim.end();
                }
            }
            
            // A non-animated build resets to tab 0, stores it, sends 13 after 10 ms and 15 at
            // once. CardsManager.setAnimating receives offlineBrowsing; if CardsManager then
            // reports animating, deviceState.reset() runs instead of the footer update.
            if (!animate) {
                previousTab = currentTab;
                currentTab = 0;
                PreferencesUtils.setTab(StageActivity.this, currentTab);
                
                if (uiHandler != null) {
                    uiHandler.removeMessages(13);
                    uiHandler.sendEmptyMessageDelayed(13, 10);
                }
                
                if (uiHandler != null) {
                    uiHandler.removeMessages(15);
                    uiHandler.sendEmptyMessage(15);
                }

                CardsManager.setAnimating(offlineBrowsing);
                if (!CardsManager.isAnimating()) {
                    updateBottomBarVisibility();
                }
                else {
                    deviceState.reset();
                }
            }
            
            // All three screen classes set layoutIndex 2 and a closed panel. cM and cS list the
            // container ids of page slots 1 and 2 and match the mains and selections arrays by
            // index.
            if (isTabletLandscape) {
                layoutIndex = 2;
                panelState = 0;
                int[] cM = new int[] { R.id.main_fragment1, R.id.main_fragment2 };
                int[] cS = new int[] { R.id.selection_fragment1, R.id.selection_fragment2 };
                
                // With the drawer open, updateNavigation is asked to hide and disable the bar
                // content, which it also forces by itself while the drawer is open.
                if (drawerLayout != null && drawerFrame != null
                        && drawerLayout.isDrawerOpen(drawerFrame)) {
                    updateNavigation(false, false);
                }
                else {
                    updateNavigation(true, true);
                }
                
                infoItemVisible = false;
                voicePreviewVisible = false;
                invalidateOptionsMenu();
                
                // If slot 3 is missing its main or its selection fragment, saved state cannot be
                // reused, so restoredState is cleared and the entrance is animated.
                if (!animate) {
                    // Reset entrance animation for the views.
                    if (getFragmentManager()
                            .findFragmentById(R.id.main_fragment3) == null 
                            || getFragmentManager()
                                    .findFragmentById(R.id.selection_fragment3) == null) {
                       
                        animateEntrance = true;
                        restoredState = false;
                    }

                    // A new MainMegaphoneFragment replaces slot 3's main content and becomes
                    // currentFragment, which onLayoutChanged hands to each new selection fragment.
                    if (!restoredState) {
                        // The center content.
                        MainMegaphoneFragment mainFragment = new MainMegaphoneFragment();
                        currentFragment = mainFragment;
                        
                        FragmentTransaction tx = 
                            getFragmentManager().beginTransaction();
                        
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.replace(R.id.main_fragment3, mainFragment);
                        tx.commit();
                    }
                    else {
                        // Set a reference to the restored content.
                        currentFragment = 
                            getFragmentManager().findFragmentById(R.id.main_fragment3);
                        
                        // Reconnect the restored picker to the content.
                        Fragment picker = getFragmentManager().findFragmentById(
                            R.id.selection_fragment3);
                        
                        // On restore, the picker in slot 3 is linked again to the restored main
                        // fragment, and the preview item is shown because a voice-effect picker is
                        // present.
                        if (picker != null) {
                            try {
                                if (picker instanceof SelectionMegaphoneVoiceEffectFragment) {
                                    ((SelectionMegaphoneVoiceEffectFragment)picker)
                                            .setPickerFragment(currentFragment);
                                    
                                    voicePreviewVisible = true;
                                    invalidateOptionsMenu();
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                
                FragmentLayout main3 = mainFragment3;
                FragmentLayout selection3 = selectionFragment3;
                FragmentLayout[] mains = new FragmentLayout[] { mainFragment1, mainFragment2 };
                FragmentLayout[] selections =
                        new FragmentLayout[] { selectionFragment1, selectionFragment2 };
                FragmentLinearLayout holder3 = fragmentHolder3;
                FragmentLinearLayout[] holders = new FragmentLinearLayout[] { fragmentHolder1,
                        fragmentHolder2 };
                
                // On a fresh build, slot 3's selection starts fully transparent so the slide-up
                // can fade it in.
                if (!restoredState && selection3 != null) {
                    selection3.setAlpha(0.0f);
                }
                
                // Hide slots 1 and 2 and remove any fragment left in them, one commit per fragment
                // and without a transition.
                for (int i = 0; i < mains.length; i++) {
                    if (mains[i] != null) {
                        mains[i].setVisibility(View.INVISIBLE);
                    
                        cardFadeOut = null;
                        
                        // Clear existing fragments.
                        Fragment fragment = 
                                getFragmentManager()
                                    .findFragmentById(cM[i]);
                        
                        if (fragment != null) {
                                FragmentTransaction tx = 
                                        getFragmentManager()
                                                .beginTransaction();
                            
                                tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                                tx.remove(fragment);
                                tx.commit();
                        }
                    }
                }
                
                for (int i = 0; i < selections.length; i++) {
                    if (selections[i] != null) {
                        selections[i].setVisibility(View.INVISIBLE);
                    
                        cardFadeIn = null;
                        
                        // Clear existing fragments.
                        Fragment fragment = 
                                getFragmentManager()
                                    .findFragmentById(cS[i]);
                        
                        if (fragment != null) {
                                FragmentTransaction tx = 
                                        getFragmentManager()
                                                .beginTransaction();
                                tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                                tx.remove(fragment);
                                tx.commit();
                        }
                    }
                }

                if (main3 != null) {
                    main3.setVisibility(View.VISIBLE);
                    mainFadeIn = null;
                }
                
                // On a landscape tablet, the selection slides up after 280 ms on an animated
                // entrance and on every non-restored build. Only a restored build without an
                // entrance animation shows it at once.
                if (selection3 != null) {
                    // Slide the selection up with an animation.
                    if (animateEntrance) {
                        selectionSlideUp = 
                            (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.layout_slideup_fadein);
                            
                            selectionSlideUp.setStartDelay(280);
                            selectionSlideUp.setTarget(selection3);
                            selectionSlideUp.addListener(new FragmentShowListener(
                                    StageActivity.this, selection3));
                            
                            selectionSlideUp.start();
                    }
                    else {
                        if (restoredState) {
                            selection3.setVisibility(View.VISIBLE);
                            selectionSlideUp = null;
                        }
                        else {
                            selectionSlideUp = 
                                (AnimatorSet)AnimatorInflater.loadAnimator(
                                    context, R.animator.layout_slideup_fadein);
                            
                            selectionSlideUp.setStartDelay(280);
                            selectionSlideUp.setTarget(selection3);
                            selectionSlideUp.addListener(new FragmentShowListener(
                                    StageActivity.this, selection3));
                            
                            selectionSlideUp.start();
                        }
                    }
                }
                
                if (holder3 != null) {
                    holder3.setVisibility(View.VISIBLE);
                }
                
                for (int i = 0; i < holders.length; i++) {
                    if (holders[i] != null) {
                        holders[i].setVisibility(View.VISIBLE);
                    }
                }
            }
            else if (isTabletPortrait) {
                layoutIndex = 2;
                panelState = 0;
                int[] cM = new int[] { R.id.main_fragment1, R.id.main_fragment2 };
                int[] cS = new int[] { R.id.selection_fragment1, R.id.selection_fragment2 };
                
                if (drawerLayout != null && drawerFrame != null
                        && drawerLayout.isDrawerOpen(drawerFrame)) {
                    updateNavigation(false, false);
                }
                else {
                    updateNavigation(true, true);
                }
                
                infoItemVisible = false;
                voicePreviewVisible = false;
                invalidateOptionsMenu();
                
                if (tabStrip != null) {
                    tabStrip.setVisibility(View.VISIBLE);
                }
                
                // Touch handling: the left panels take input, the selection panels don't.
                FragmentLayout leftPanel1 = (FragmentLayout)findViewById(R.id.leftpanel_view1);
                if (leftPanel1 != null) {
                    leftPanel1.setTouchEnabled(true);
                }
                
                FragmentLayout leftPanel2 = (FragmentLayout)findViewById(R.id.leftpanel_view2);
                if (leftPanel2 != null) {
                    leftPanel2.setTouchEnabled(true);
                }
                
                FragmentLayout leftPanel3 = (FragmentLayout)findViewById(R.id.leftpanel_view3);
                if (leftPanel3 != null) {
                    leftPanel3.setTouchEnabled(true);
                }
                
                FragmentLayout selectionPanel1 = (FragmentLayout)findViewById(R.id.selectionview1);
                if (selectionPanel1 != null) {
                    selectionPanel1.setTouchEnabled(false);
                    selectionPanel1.setParentInterceptTouchEnabled(true);
                }
                
                FragmentLayout selectionPanel2 = (FragmentLayout)findViewById(R.id.selectionview2);
                if (selectionPanel2 != null) {
                    selectionPanel2.setTouchEnabled(false);
                    selectionPanel2.setParentInterceptTouchEnabled(true);
                }
                
                FragmentLayout selectionPanel3 = (FragmentLayout)findViewById(R.id.selectionview3);
                if (selectionPanel3 != null) {
                    selectionPanel3.setTouchEnabled(false);
                    selectionPanel3.setParentInterceptTouchEnabled(true);
                }
                
                // panelState is 0 here, so the background pans back to its left-most position,
                // animated only when this layout change is animated.
                if (!animate) {
                    slideBackground(panelState, false);
                }
                else {
                    slideBackground(panelState, true);
                }

                if (!animate) {
                    // Reset entrance animation for the views.
                    if (getFragmentManager()
                            .findFragmentById(R.id.main_fragment3) == null 
                            || getFragmentManager()
                                    .findFragmentById(R.id.selection_fragment3) == null) {
                       
                        animateEntrance = true;
                        restoredState = false;
                    }
                    
                    if (!restoredState) {
                        // The center content.
                        MainMegaphoneFragment mainFragment = new MainMegaphoneFragment();
                        currentFragment = mainFragment;

                        FragmentTransaction tx = 
                                getFragmentManager().beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.replace(R.id.main_fragment3, mainFragment);
                        tx.commit();
                    }
                    else {
                        currentFragment = 
                                getFragmentManager().findFragmentById(R.id.main_fragment3);
                        
                        Fragment picker = getFragmentManager().findFragmentById(
                            R.id.selection_fragment3);
                        
                        if (picker != null) {
                            try {
                                if (picker instanceof SelectionMegaphoneVoiceEffectFragment) {
                                    ((SelectionMegaphoneVoiceEffectFragment)picker)
                                            .setPickerFragment(currentFragment);
                                                
                                    if (panelState == 1) {
                                        voicePreviewVisible = true;
                                        invalidateOptionsMenu();
                                    }
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                
                // Group all relevant fragments.
                FragmentLayout main3 = mainFragment3;
                FragmentLayout selection3 = selectionFragment3;
                FragmentLayout[] mains = new FragmentLayout[] { mainFragment1, mainFragment2 };
                FragmentLayout[] selections =
                        new FragmentLayout[] { selectionFragment1, selectionFragment2 };
                
                // Set views.
                View selectionView1 = findViewById(R.id.selectionview1);
                View selectionView2 = findViewById(R.id.selectionview2);
                View selectionView3 = findViewById(R.id.selectionview3);
                
                findViewById(R.id.pagerframe_with_tab_bar);
                findViewById(R.id.leftpanel_view1);
                findViewById(R.id.leftpanel_view2);
                View leftPanelView3 = findViewById(R.id.leftpanel_view3);
                
                View[] views = new View[] { selectionView1, selectionView2 };
                
                FragmentLayout leftPanelSlide = (FragmentLayout) leftPanelView3;
                FragmentLayout selectionPanelSlide = (FragmentLayout) selectionView3;
                
                // Only selection view 3 stays visible; selection views 1 and 2 are hidden.
                if (selectionView3 != null) {
                    selectionView3.setVisibility(View.VISIBLE);
                }
                
                for (int i = 0; i < views.length; i++) {
                    if (views[i] != null) {
                        views[i].setVisibility(View.INVISIBLE);
                    }
                }
                
                for (int i = 0; i < mains.length; i++) {
                    if (mains[i] != null) {
                        mains[i].setVisibility(View.INVISIBLE);
                    
                        cardFadeOut = null;
                        
                        // Clear existing fragments.
                        Fragment fragment = 
                            getFragmentManager().findFragmentById(cM[i]);
                        
                        if (fragment != null) {
                                FragmentTransaction tx = 
                                        getFragmentManager()
                                                .beginTransaction();
                            
                                tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                                tx.remove(fragment);
                                tx.commit();
                        }
                    }
                }
                
                for (int i = 0; i < selections.length; i++) {
                    if (selections[i] != null) {
                        selections[i].setVisibility(View.INVISIBLE);
                    
                        cardFadeIn = null;
                        
                        // Clear existing fragments.
                        Fragment fragment = 
                            getFragmentManager().findFragmentById(cS[i]);
                        
                        if (fragment != null) {
                                FragmentTransaction tx = 
                                        getFragmentManager()
                                                .beginTransaction();
                            
                                tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                                tx.remove(fragment);
                                tx.commit();
                        }
                    }
                }

                if (main3 != null) {
                    main3.setVisibility(View.VISIBLE);
                    mainFadeIn = null;
                }
                
                if (selection3 != null) {
                    selection3.setVisibility(View.VISIBLE);
                    selectionSlideUp = null;
                }
                
                // The left panel returns to position 0 at once, or through panel_slideright_in
                // after 80 ms, or after 0 ms when restoring.
                if (leftPanelSlide != null) {
                    // Bring the left panel back in.
                    if (!animate) {
                        leftPanelSlide.setVisibility(View.VISIBLE);
                        leftPanelSlide.setPercentageX(0.0f);
                        panelSlideRight = null;
                    }
                    else {
                        panelSlideRight =
                            (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.panel_slideright_in);
                            panelSlideRight.setStartDelay(restoredState ? 0 : 80);
                            panelSlideRight.setTarget(leftPanelSlide);
                            panelSlideRight.addListener(new FragmentHideListener(
                                    StageActivity.this, leftPanelSlide));
                            
                            panelSlideRight.start();
                    }
                }
                
                // Without animation, a restored panel is placed directly at percentage 30 with
                // alpha 0.08, and a fresh one runs panel_dim_out after 280 ms. With animation,
                // panel_slideright_out runs after 80 ms. Both animated forms are kept in
                // panelDimAnim so the next layout call can end them.
                if (selectionPanelSlide != null) {
                    // Move the selection panel out, or dim it in place.
                    if (!animate) {
                        if (restoredState) {
                            selectionPanelSlide.setVisibility(View.VISIBLE);
                            selectionPanelSlide.setPercentageX((float)30.0);
                            selectionPanelSlide.setAlpha((float)0.08);
                            panelDimAnim = null;
                        }
                        else {
                            panelDimAnim =
                                (AnimatorSet)AnimatorInflater.loadAnimator(
                                    context, R.animator.panel_dim_out);
                                panelDimAnim.setStartDelay(restoredState ? 0 : 280);
                                panelDimAnim.setTarget(selectionPanelSlide);
                                panelDimAnim.addListener(new FragmentFadeInListener(
                                        StageActivity.this, selectionPanelSlide));
                            
                                panelDimAnim.start();
                        }
                    }
                    else {
                        panelDimAnim = 
                            (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.panel_slideright_out);
                            panelDimAnim.setStartDelay(restoredState ? 0 : 80);
                            panelDimAnim.setTarget(selectionPanelSlide);
                            panelDimAnim.addListener(new PanelShowListener(
                                    StageActivity.this, selectionPanelSlide));
                        
                            panelDimAnim.start();
                    }
                }
            }
            else { // This is a small screen.
                // Phone layouts use the single-pane selection containers and swap whole views
                // instead of sliding side panels.
                layoutIndex = 2;
                panelState = 0;
                int[] cM = new int[] { R.id.main_fragment1, R.id.main_fragment2 };
                int[] cS = new int[] { R.id.selection_fragment1_singlepane, R.id.selection_fragment2_singlepane };
                
                if (drawerLayout != null && drawerFrame != null
                        && drawerLayout.isDrawerOpen(drawerFrame)) {
                    updateNavigation(false, false);
                }
                else {
                    updateNavigation(true, true);
                }
                
                infoItemVisible = false;
                voicePreviewVisible = false;
                invalidateOptionsMenu();

                // Touch handling: the pager takes input, the selection panels don't.
                FragmentLayout pagerFrame = (FragmentLayout)findViewById(R.id.pagerframe_with_tab_bar);
                if (pagerFrame != null) {
                    pagerFrame.setTouchEnabled(true);
                }
                
                FragmentLayout selectionPanel1 = (FragmentLayout)findViewById(R.id.selectionview1);
                if (selectionPanel1 != null) {
                    selectionPanel1.setTouchEnabled(false);
                    selectionPanel1.setParentInterceptTouchEnabled(true);
                }
                
                FragmentLayout selectionPanel2 = (FragmentLayout)findViewById(R.id.selectionview2);
                if (selectionPanel2 != null) {
                    selectionPanel2.setTouchEnabled(false);
                    selectionPanel2.setParentInterceptTouchEnabled(true);
                }
                
                FragmentLayout selectionPanel3 = (FragmentLayout)findViewById(R.id.selectionview3);
                if (selectionPanel3 != null) {
                    selectionPanel3.setTouchEnabled(false);
                    selectionPanel3.setParentInterceptTouchEnabled(true);
                }
                
                if (!animate) {
                    slideBackground(panelState, false);
                }
                else {
                    slideBackground(panelState, true);
                }
                
                if (!animate) { 
                    // Reset entrance animation for the views.
                    if (getFragmentManager()
                            .findFragmentById(R.id.main_fragment3) == null 
                            || getFragmentManager()
                                    .findFragmentById(R.id.selection_fragment3_singlepane) == null) {
                       
                        animateEntrance = true;
                        restoredState = false;
                    }

                    if (!restoredState) {
                        // The center content.
                        MainMegaphoneFragment mainFragment = new MainMegaphoneFragment();
                        currentFragment = mainFragment;

                        FragmentTransaction tx = 
                                getFragmentManager().beginTransaction();
                        
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.replace(R.id.main_fragment3, mainFragment);
                        tx.commit();
                    }
                    else {
                        currentFragment = 
                                getFragmentManager().findFragmentById(R.id.main_fragment3);
                        
                        Fragment picker = getFragmentManager().findFragmentById(
                            R.id.selection_fragment3_singlepane);
                        
                        if (picker != null) {
                            try {
                                if (picker instanceof SelectionMegaphoneVoiceEffectFragment) {
                                    ((SelectionMegaphoneVoiceEffectFragment)picker)
                                            .setPickerFragment(currentFragment);
                                                
                                    if (panelState == 1) {
                                        voicePreviewVisible = true;
                                        invalidateOptionsMenu();
                                    }
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                
                // Group all relevant fragments.
                FragmentLayout main3 = mainFragment3;
                FragmentLayout selection3 = selectionFragment3Single;
                FragmentLayout[] mains = new FragmentLayout[] { mainFragment1, mainFragment2 };
                FragmentLayout[] selections =
                        new FragmentLayout[] { selectionFragment1Single, selectionFragment2Single };
                
                // Set views.
                View selectionView1 = findViewById(R.id.selectionview1);
                View selectionView2 = findViewById(R.id.selectionview2);
                View selectionView3 = findViewById(R.id.selectionview3);
                
                View mainPanel1 = findViewById(R.id.pagerframe_with_tab_bar);
                
                View[] views = new View[] { selectionView1, selectionView2 };
                
                // panelState was set to 0 above, so empty is the pager frame and other is
                // selection view 3. The pager is shown, and the selection view is hidden or slid
                // out to the right.
                View empty = (panelState >= 1) 
                        ? selectionView3 : mainPanel1;
                        
                View other = (panelState < 1) 
                        ? selectionView3 : mainPanel1;
                
                if (selectionView3 != null) {
                    selectionView3.setVisibility(View.INVISIBLE);
                }
                
                for (int i = 0; i < views.length; i++) {
                    if (views[i] != null) {
                        views[i].setVisibility(View.INVISIBLE);
                    }
                }
                
                for (int i = 0; i < mains.length; i++) {
                    if (mains[i] != null) {
                        mains[i].setVisibility(View.INVISIBLE);
                    
                        cardFadeOut = null;
                        
                        // Clear existing fragments.
                        Fragment fragment = 
                            getFragmentManager().findFragmentById(cM[i]);
                        
                        if (fragment != null) {
                                FragmentTransaction tx = 
                                        getFragmentManager()
                                                .beginTransaction();
                            
                                tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                                tx.remove(fragment);
                                tx.commit();
                        }
                    }
                }
                
                for (int i = 0; i < selections.length; i++) {
                    if (selections[i] != null) {
                        selections[i].setVisibility(View.INVISIBLE);
                    
                        cardFadeIn = null;
                        
                        // Clear existing fragments.
                        Fragment fragment = 
                            getFragmentManager().findFragmentById(cS[i]);
                        
                        if (fragment != null) {
                                FragmentTransaction tx = 
                                        getFragmentManager()
                                                .beginTransaction();
                                tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                                tx.remove(fragment);
                                tx.commit();
                        }
                    }
                }
                
                if (main3 != null) {
                    main3.setVisibility(View.VISIBLE);
                    mainFadeIn = null;
                }
                
                if (selection3 != null) {
                    selection3.setVisibility(View.VISIBLE);
                    selectionSlideUp = null;
                }
                
                if (other != null) {
                    // Slide the outgoing view to the right.
                    if (!animate) {
                        other.setVisibility(View.INVISIBLE);
                        other.setTranslationX((float)0.0);
                        
                        panelSlideRight = null;
                    }
                    else {
                        panelSlideRight =
                            (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.layout_slideright_out);
                        
                            panelSlideRight.setStartDelay(0);
                            panelSlideRight.setTarget(other);
                            panelSlideRight.addListener(new ViewHideListener(
                                    StageActivity.this, other));
                            
                            panelSlideRight.start();
                    }
                }
                
                if (empty != null) {
                    // Slide the incoming view in from the left.
                    if (!animate) {
                        empty.setTranslationX((float)0.0);
                        empty.setVisibility(View.VISIBLE);
                        
                        panelDimAnim = null;
                    }
                    else {
                        panelDimAnim = 
                            (AnimatorSet)AnimatorInflater.loadAnimator(
                                context, R.animator.layout_slideright_in);
                        
                            panelDimAnim.setStartDelay(0);
                            panelDimAnim.setTarget(empty);
                            panelDimAnim.addListener(new ViewShowListener(
                                    StageActivity.this, empty));
                        
                            panelDimAnim.start();
                    }
                }
                
                // Of the three branches, only the phone branch marks the layout ready by itself.
                dataReady = true;
            }
            
            updateIndicatorButtons();
            
            // The tablet branches become ready only here, and only when restoredState survived the
            // check for existing slot-3 fragments.
            if (restoredState) {
                dataReady = true;
            }
            
            // Clear the states for managing pending actions.
            animateEntrance = false;
            restoredState = false;
            pendingTab = -1;
        }
    }

    /*
     * Use this method check the restored state of this instance, including
     * all of the saved variables.
     */
    private void processStartState() {
        // Chooses how to load on each resume. When not ready, a restored activity loads through
        // initDataSource(false); a new one that onCreate marked "first_start" runs
        // refreshDevice(true); any other runs initDataSource(true). The extra is not removed, so a
        // later resume that is still not ready takes the same path. When ready, a reconnect
        // refreshes, a pending refresh error is replayed, and anything else rebuilds through a
        // forced initDataSource.
        if (!dataReady) {
            if (restoredState) {
                initDataSource(false);
            }
            else {
                // Defer the refresh if the activity was started fresh.
                Intent intent = getIntent();
                
                if (intent != null 
                        && intent.getBooleanExtra("first_start", false)) {
                    
                    refreshDevice(true);
                }
                else {
                    initDataSource(true);
                }
            }
        }
        else {
            if (reconnecting) {
                refreshDevice(false);
            }
            else if (refreshErrorPending && stateReceiver != null) {
                resetLayout();
            
                dataReady = false;
                
                // Replay the refresh error through the receiver.
                Intent iErr = new Intent("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR")
                    .putExtra("com.fennolor.logic.sbxapplogic.extra.ERROR", 0);
                
                // The replay goes straight into stateReceiver.onReceive with error extra 0, after
                // the layout reset and with dataReady already false.
                stateReceiver.onReceive(StageActivity.this, iErr);
            }
            else {
                dataReady = false;
                initDataSource(true);
            }
        }
        
        // Cleared at the end of every start, so a pending error is replayed at most once.
        refreshErrorPending = false;
    }

    /**
     * Turns sync off and optionally asks whether to export or import settings.
     */
    final void showFirstSyncDialog(boolean exportValue) {
        // Sync is turned off and the checkbox unchecked in every case, and the dialog appears only
        // when exportValue is true. Export goes to StageOptionClickListener, import to
        // StageEnableClickListener, cancel to StageNegativeClickListener, and a back-press cancel
        // to StageCancelListener.
        PreferencesUtils.setSyncEnabled(context, false);
        if (syncCheckBox != null) {
            syncCheckBox.setChecked(false);
        }
        
        if (exportValue) {
            // Dialog theme depends on the platform: device-default light on Lollipop and later,
            // holo light from Honeycomb, and the plain builder before that. The three dialogs
            // further down use the same choice.
            AlertDialog.Builder builder = 
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
                    ? new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    ? new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                    : new AlertDialog.Builder(context));
            
            builder.setTitle(getResources().getString(R.string.sync_title))
                    .setMessage(R.string.first_sync)
                    .setCancelable(true)
                    .setPositiveButton(
                            getResources().getString(R.string.export_button),
                            new StageOptionClickListener(
                                    StageActivity.this))
                                    .setNeutralButton(
                                            getResources()
                                                    .getString(R.string.import_button),
                                            new StageEnableClickListener(
                                                    StageActivity.this))
                    .setNegativeButton(
                            getResources().getString(android.R.string.cancel),
                            new StageNegativeClickListener(
                                    StageActivity.this))
                    .setOnCancelListener(
                            new StageCancelListener(
                                    StageActivity.this));
        
            builder.show();
        }
    }
    
    /*
     * Records the current orientation and the window size.
     */
    private void updateOrientation() {
        Configuration config = getResources().getConfiguration();
        
        // The orientation is recorded below whether or not it changed; the equal case only adds a
        // debug line.
        if (orientation == config.orientation) {
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[updateOrientation] unchanged.");
        }
        
        // Recompute the screen size.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels; 
        
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape layout.
            AppLog.logInfo("SbxMegaphone.StageActivity",
                    "[updateOrientation] LANDSCAPE.");
            
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            screenWidth = width;
            screenHeight = height;
        }
        else {
            AppLog.logInfo("SbxMegaphone.StageActivity",
                    "[updateOrientation] PORTRAIT.");
            
            // Portrait layout.
            orientation = Configuration.ORIENTATION_PORTRAIT;
            screenWidth = width;
            screenHeight = height;
        }

        // Use the configuration's dp size converted to pixels where available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 
                && config.screenWidthDp > 0
                && config.screenHeightDp > 0) {
            
            // Dp are converted to pixels with rounding. Example: 411 dp at density 2.625 gives
            // 1078.875, plus 0.5 is 1079.375, and the cast keeps 1079.
            screenWidth = (int)(TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            config.screenWidthDp, dm) + 0.5f);
            
            screenHeight = (int)(TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            config.screenHeightDp, dm) + 0.5f);
            
            AppLog.logDebug("SbxMegaphone.StageActivity",
                    "[updateOrientation] sw" + config.smallestScreenWidthDp + " "
                    + config.screenWidthDp + "x" + config.screenHeightDp);
        }
    }
    
    /*
     * Use this method to check if the current panel is closed, and collapse it
     * correctly if it is open.
     */
    final boolean collapseSelectionPanel() {
        // Returns true when a panel was open, which is how onBackPressed decides to consume the
        // back key. The layout is redone, animated, only on tab 0; on another tab the result is
        // still true but nothing moves. applyPanelLayout is what sets panelState back to 0.
        boolean result = (panelState > 0);
        
        if (result) {
            if (viewPager != null) {
                if (currentTab == 0) {
                    applyPanelLayout(panelState > 0);
                }
            }
            else {
                if (currentTab == 0) {
                    applyPagerlessLayout(panelState > 0);
                }
            }
        }
        
        return result;
    }
        
    /**
     * Leaves an empty but ready screen: animations ended, panel collapsed, bar content hidden,
     * menu items off, adapter detached, every fragment removed, and footer and empty view hidden.
     * dataReady ends true, so callers that want a reload, such as refreshDevice and
     * processStartState, set it to false right after.
     */
    final void resetLayout() {
        // Cancel any pending runnable.
        if (uiHandler != null && pendingRunnable != null) {
            uiHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (cardFadeOut != null && cardFadeOut.isStarted()) {
                cardFadeOut.end();
            }
            
            if (cardFadeIn != null && cardFadeIn.isStarted()) {
                cardFadeIn.end();
            }
            
            if (mainFadeIn != null && mainFadeIn.isStarted()) {
                mainFadeIn.end();
            }

            if (selectionSlideUp != null && selectionSlideUp.isStarted()) {
                selectionSlideUp.end();
            }
            
            if (panelSlideRight != null && panelSlideRight.isStarted()) {
                panelSlideRight.end();
            }
            
            if (panelDimAnim != null && panelDimAnim.isStarted()) {
                panelDimAnim.end();
            }
        }
        else {
            if (cardFadeOut != null && cardFadeOut.isRunning()) {
                cardFadeOut.end();
            }
            
            if (cardFadeIn != null && cardFadeIn.isRunning()) {
                cardFadeIn.end();
            }
            
            if (mainFadeIn != null && mainFadeIn.isRunning()) {
                mainFadeIn.end();
            }

            if (selectionSlideUp != null && selectionSlideUp.isRunning()) {
                selectionSlideUp.end();
            }
            
            if (panelSlideRight != null && panelSlideRight.isRunning()) {
                panelSlideRight.end();
            }
            
            if (panelDimAnim != null && panelDimAnim.isRunning()) {
                panelDimAnim.end();
            }
        }

        
        // Setting 1 first makes collapseSelectionPanel see an open panel for any positive state.
        if (panelState > 0) {
            panelState = 1;
            collapseSelectionPanel();
        }
        
        panelState = 0;

        // show false keeps the tab strip hidden; enabled true keeps the menu usable unless the
        // drawer is open.
        updateNavigation(false, true);

        infoItemVisible = false;
        voicePreviewVisible = false;
        invalidateOptionsMenu();

        updateTabTitles();
        updateIndicatorButtons();
        
        // The pager has no adapter from here until initDataSource installs a new one.
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }

        removeAllFragments();

        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        
        if (emptyText != null) {
            emptyText.setText("");
        }
        
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            emptyView.bringToFront();
        }
        
        // Bringing the empty view forward and then the pager container leaves the pager on top.
        if (pagerContainer != null) {
            pagerContainer.setVisibility(View.VISIBLE);
            pagerContainer.bringToFront();
        }
        
        dataReady = true;
        
        // Clear the states for managing pending actions.
        animateEntrance = false;
        restoredState = false;
        pendingTab = -1;
    }
    
    /*
     * Removes all main and selection fragments of the current layout.
     */
    private void removeAllFragments() {
        // Removes main fragments 1 to 3 and selection fragments 1 to 3 for the current screen
        // class, each found by id and removed in its own commit; an id with no fragment is
        // skipped. The two tablet branches use identical ids, and the phone branch differs only in
        // using the single-pane selection ids. Commits run later on the main thread, so the
        // fragments can still be found until then.
        if (isTabletLandscape) {
            Fragment fragment1 = 
                getFragmentManager().findFragmentById(R.id.main_fragment1);
            
            if (fragment1 != null) {
                    FragmentTransaction tx = 
                            getFragmentManager()
                                    .beginTransaction();
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                    tx.remove(fragment1);
                    tx.commit();
            }
            
            Fragment fragment2 = 
                getFragmentManager().findFragmentById(R.id.main_fragment2);
            
            if (fragment2 != null) {
                    FragmentTransaction tx = 
                            getFragmentManager()
                                    .beginTransaction();
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                    tx.remove(fragment2);
                    tx.commit();
            }
            
            Fragment fragment3 = 
                getFragmentManager().findFragmentById(R.id.main_fragment3);
            
            if (fragment3 != null) {
                    FragmentTransaction tx = 
                            getFragmentManager()
                                    .beginTransaction();
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                    tx.remove(fragment3);
                    tx.commit();
            }
            
            // Selection fragments must be removed as well.
            fragment1 = 
                getFragmentManager().findFragmentById(R.id.selection_fragment1);
            
            if (fragment1 != null) {
                    FragmentTransaction tx = 
                            getFragmentManager()
                                    .beginTransaction();
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                    tx.remove(fragment1);
                    tx.commit();
            }
            
            fragment2 = 
                getFragmentManager().findFragmentById(R.id.selection_fragment2);
            
            if (fragment2 != null) {
                    FragmentTransaction tx = 
                            getFragmentManager()
                                    .beginTransaction();
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                    tx.remove(fragment2);
                    tx.commit();
            }
            
            fragment3 = 
                getFragmentManager().findFragmentById(R.id.selection_fragment3);
            
            if (fragment3 != null) {
                    FragmentTransaction tx = 
                            getFragmentManager()
                                    .beginTransaction();
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                    tx.remove(fragment3);
                    tx.commit();
            }
        }
        else {
            if (isTabletPortrait) {
                Fragment fragment1 = 
                    getFragmentManager().findFragmentById(R.id.main_fragment1);
                
                if (fragment1 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment1);
                        tx.commit();
                }
                
                Fragment fragment2 = 
                    getFragmentManager().findFragmentById(R.id.main_fragment2);
                
                if (fragment2 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment2);
                        tx.commit();
                }
                
                Fragment fragment3 = 
                    getFragmentManager().findFragmentById(R.id.main_fragment3);
                
                if (fragment3 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment3);
                        tx.commit();
                }
                
                // Selection fragments must be removed as well.
                fragment1 = 
                    getFragmentManager().findFragmentById(R.id.selection_fragment1);
                
                if (fragment1 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment1);
                        tx.commit();
                }
                
                fragment2 = 
                    getFragmentManager().findFragmentById(R.id.selection_fragment2);
                
                if (fragment2 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment2);
                        tx.commit();
                }
                
                fragment3 = 
                    getFragmentManager().findFragmentById(R.id.selection_fragment3);
                
                if (fragment3 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment3);
                        tx.commit();
                }
            }
            else {
                Fragment fragment1 = 
                    getFragmentManager().findFragmentById(R.id.main_fragment1);
                
                if (fragment1 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment1);
                        tx.commit();
                }
                
                Fragment fragment2 = 
                    getFragmentManager().findFragmentById(R.id.main_fragment2);
                
                if (fragment2 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment2);
                        tx.commit();
                }
                
                Fragment fragment3 = 
                    getFragmentManager().findFragmentById(R.id.main_fragment3);
                
                if (fragment3 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment3);
                        tx.commit();
                }
                
                // Selection fragments must be removed as well.
                fragment1 = 
                    getFragmentManager().findFragmentById(R.id.selection_fragment1_singlepane);
                
                if (fragment1 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment1);
                        tx.commit();
                }
                
                fragment2 = 
                    getFragmentManager().findFragmentById(R.id.selection_fragment2_singlepane);
                
                if (fragment2 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment2);
                        tx.commit();
                }
                
                fragment3 = 
                    getFragmentManager().findFragmentById(R.id.selection_fragment3_singlepane);
                
                if (fragment3 != null) {
                        FragmentTransaction tx = 
                                getFragmentManager()
                                        .beginTransaction();
                        tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                        tx.remove(fragment3);
                        tx.commit();
                }
            }
        }
    }
    
    /**
     * Syncs deviceState and recomputes tabCount, then refreshes the drawer list and checks its
     * "console" row.
     */
    final void updateTabTitles() {
        StateSync.sync(appLogic, deviceState);
        
        if (deviceState.deviceType == 2
                && appLogic.isConnected()) {
            tabCount = StageActivity.connectedTabNames.length;
        }
        else {
            tabCount = StageActivity.defaultTabNames.length;
        }
        
        if (drawerAdapter != null) {
            drawerAdapter.notifyDataSetChanged();
            int which = drawerAdapter.indexOf("console");
            drawerList.setSelection(which);
            drawerList.setItemChecked(which, true);
        }
    }
    
    // Update the indicator buttons from the device state.
    final void updateIndicatorButtons() {
        // With a connected type-2 device, the buttons are enabled and mirror the device flags, the
        // footer text switches to megaphone off when the device is not sending, and a ready layout
        // gets message 15. In every other case the buttons are only disabled and keep their last
        // selected state.
        StateSync.sync(appLogic, deviceState);
        
        if (deviceState.deviceType == 2
                && appLogic.isConnected()) {
            
            if (speakerMuteButton != null) {
                speakerMuteButton.setEnabled(true);
                speakerMuteButton.setSelected(deviceState.speakerMuted);
            }
            
            if (micMuteButton != null) {
                micMuteButton.setEnabled(true);
                micMuteButton.setSelected(deviceState.micMuted);
            }
            
            if (axxButton != null) {
                axxButton.setEnabled(true);
                axxButton.setSelected(deviceState.roarOn);
            }
            
            if (vxxButton != null) {
                vxxButton.setEnabled(true);
                vxxButton.setSelected(deviceState.voiceFocusOn);
            }
            
            if (!deviceState.sending) {
                // updateBottomBar(6) changes only the footer text and code; showing the footer is
                // left to updateBottomBarVisibility.
                updateBottomBar(6);
            }
                
            if (dataReady && uiHandler != null) {
                uiHandler.removeMessages(15);
                uiHandler.sendEmptyMessage(15);
            }
        }
        else {
            if (speakerMuteButton != null) {
                speakerMuteButton.setEnabled(false);
            }

            if (micMuteButton != null) {
                micMuteButton.setEnabled(false);
            }
            
            if (axxButton != null) {
                axxButton.setEnabled(false);
            }
            
            if (vxxButton != null) {
                vxxButton.setEnabled(false);
            }
        }
        
        // The drawer indicator view is hidden on every call.
        View drw = findViewById(R.id.drawer_indicator);
        if (drw != null) {
            drw.setVisibility(View.GONE);
        }
     
        invalidateOptionsMenu();

        if (tabStrip != null) {
            tabStrip.notifyPageTabsChanged();
        }
        
        // Send a broadcast to let other active fragments know to update their views.
        Intent intent = new Intent();
        // setPackage limits the broadcast to this app. Its action is the app-package REFRESH_VIEW,
        // not the device-logic REFRESH_VIEW registered in onResume, so stateReceiver does not
        // receive it.
        intent.setPackage(getPackageName());
        intent.setAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
        sendBroadcast(intent);
    }
    
    // Show the footer in offline browsing mode or when the device is not sending.
    final void updateBottomBarVisibility() {
        // Three cases. Offline browsing shows the footer with a StageFooterListener. Online but
        // not sending shows it with a DeviceStateFooterListener. Sending ends any show animation
        // and hides the footer. A footer that is already visible is left alone, so repeated calls
        // do not restart its animation.
        if (offlineBrowsing) {
            if (bottomBar != null 
                    && bottomBar.getVisibility() != View.VISIBLE) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (bottomBarShow != null && bottomBarShow.isStarted()) {
                        bottomBarShow.end();
                    }
                }
                else {
                    if (bottomBarShow != null && bottomBarShow.isRunning()) {
                        bottomBarShow.end();
                    }
                }
                
                // Create an animator to show the footer.
                bottomBarShow = 
                    (AnimatorSet)AnimatorInflater.loadAnimator(
                        context, R.animator.bottombar_show);
                    
                    bottomBarShow.setStartDelay(0);
                    bottomBarShow.setTarget(bottomBar);
                    bottomBarShow.addListener(new StageFooterListener(
                            StageActivity.this));
                
                    bottomBarShow.start();
            }
        }
        else if (!deviceState.sending){
            if (bottomBar != null 
                    && bottomBar.getVisibility() != View.VISIBLE) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (bottomBarShow != null && bottomBarShow.isStarted()) {
                        bottomBarShow.end();
                    }
                }
                else {
                    if (bottomBarShow != null && bottomBarShow.isRunning()) {
                        bottomBarShow.end();
                    }
                }
                
                // Create an animator to show the footer.
                bottomBarShow = 
                    (AnimatorSet)AnimatorInflater.loadAnimator(
                        context, R.animator.bottombar_show);
                    
                    bottomBarShow.setStartDelay(0);
                    bottomBarShow.setTarget(bottomBar);
                    bottomBarShow.addListener(new DeviceStateFooterListener(
                            StageActivity.this));
                
                    bottomBarShow.start();
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (bottomBarShow != null && bottomBarShow.isStarted()) {
                    bottomBarShow.end();
                }
            }
            else {
                if (bottomBarShow != null && bottomBarShow.isRunning()) {
                    bottomBarShow.end();
                }
            }

            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
        }
    }
    
    // Blink the bottom bar and play the notification sound.
    final void blinkBottomBar() {
        // Requires the footer background; without it there is neither a blink nor a sound. The
        // notification ringtone is looked up once and cached, and a tone that is still playing is
        // stopped so each call starts it from the beginning.
        if (bottomBarBackground != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (bottomBarBlink != null && bottomBarBlink.isStarted()) {
                    bottomBarBlink.end();
                }
            }
            else {
                if (bottomBarBlink != null && bottomBarBlink.isRunning()) {
                    bottomBarBlink.end();
                }
            }
            
            bottomBarBlink = 
                (AnimatorSet)AnimatorInflater.loadAnimator(
                    context, R.animator.bottombar_blink);
                
                bottomBarBlink.setStartDelay(0);
                bottomBarBlink.setTarget(bottomBarBackground);
                bottomBarBlink.addListener(new ClearPendingListener(
                        StageActivity.this));
                
                bottomBarBlink.start();
            
            try {
                if (alertRingtone == null) {
                    Uri alertUri = 
                        RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_NOTIFICATION);
                        
                        alertRingtone = RingtoneManager.getRingtone(
                            context, alertUri);
                }
                
                if (alertRingtone != null) {
                    if (alertRingtone.isPlaying()) {
                        alertRingtone.stop();
                    }
                    
                    alertRingtone.play();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Fills the two title lines of the custom action bar. While the drawer is open it shows only
     * the app name. While a panel is open it shows the panel subtitle over the device title.
     * Otherwise it shows the device title, with a "Not connected" second line when appLogic
     * reports Bluetooth offline. Any exception, such as from a missing custom view, is printed and
     * the titles are left as they were.
     */
    public void updateActionBarTitles() {
        try {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                View parent = 
                    bar.getCustomView()
                        .findViewById(R.id.actionbar_title);
            
                TextView title1 = 
                        (TextView)bar.getCustomView()
                            .findViewById(R.id.apptitle1);
                
                TextView title2 = 
                        (TextView)bar.getCustomView()
                            .findViewById(R.id.apptitle2);

                if (drawerLayout != null && drawerFrame != null
                        && drawerLayout.isDrawerOpen(drawerFrame)) {
                
                    if (title1 != null) {
                        title1.setText(getResources()
                                .getString(R.string.app_name));
                        
                        title1.setVisibility(View.VISIBLE);
                        title1.setSelected(true);
                    }
                    
                    if (title2 != null) {
                        title2.setVisibility(View.GONE);
                    }
                }
                else {
                    // A selection panel is open: show its title over the device title.
                    if (panelState > 0) {
                        if (title1 != null) {
                            title1.setText(deviceSubtitle);
                            title1.setVisibility(View.VISIBLE);
                            title1.setSelected(true);
                        }
                        
                        if (title2 != null) {
                            title2.setText(deviceTitle);
                            title2.setVisibility(View.VISIBLE);
                        }
                    }
                    else { 
                        if (title1 != null) {
                            title1.setText(deviceTitle);
                            title1.setVisibility(View.VISIBLE);
                            title1.setSelected(true);
                        }
                        
                        if (title2 != null) {
                            title2.setVisibility(View.GONE);
                        }
                        
                        if (appLogic.bluetoothOffline && title2 != null) {
                            String err = "Not connected";
                            title2.setText(err);
                            title2.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (title1 != null) {
                    if (Utils.displayMetrics == null) {
                        Utils.displayMetrics =  
                                getResources().getDisplayMetrics();
                    }
                    
                    // Subtract a small 5dp additional offset.
                    int maxWidth = title1.getWidth() -
                            (int)Utils.dipToPx(5.0f);
                    
                    // maxWidth is the laid-out width minus 5 dp. Before the first layout the width
                    // is 0, so maxWidth is not positive and the text size stays as it was.
                    if (maxWidth > 0) {
                        int defaultSize = 18;
                        String text = (String)title1.getText();
                        
                        if (text != null) {
                            TextPaint p = new TextPaint();
                            p.density = Utils
                                    .displayMetrics.density; 
                            
                            p.setTextSize(
                                (int)Utils.spToPx(18)
                            );
                            
                            // Shrink the text until it fits, down to 12sp.
                            while (Utils.fitsWithin(
                                           text, maxWidth, p)
                                    && defaultSize > 12) {
                                
                                // The loop lowers the size by 1 sp for as long as Utils.fitsWithin
                                // returns true and the size is above 12, and the result is then
                                // applied. Example: true at 18 and 17, then false at 16, gives 16
                                // sp; true at every step stops at 12.
                                defaultSize--;
                                p.setTextSize(
                                 (int)Utils.spToPx(defaultSize)
                                );
                            }
                        }

                        title1.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultSize);
                    }
                }
            
                if (title1 != null) {
                    title1.requestLayout();
                    title1.invalidate();
                }

                if (title2 != null) {
                    title2.requestLayout();
                    title2.invalidate();
                }
                
                if (parent != null) {
                    parent.requestLayout();
                    parent.invalidate();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Ignored while a panel is open and for any index other than 0. Tab 0 moves the pager to page
     * 0 without smooth scrolling, or sends message 3 when there is no pager, unless the layout is
     * already ready on tab 0.
     */
    public void onTabSelected(int index) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onTabSelected]");
        
        if (panelState > 0) {
            return;
        }
        
        if (index == 0) {
            try {
                if (currentTab != 0
                        || !dataReady) {
                        
                    if (viewPager != null) viewPager.setCurrentItem(0, false);
                    else {
                        if (uiHandler != null) {
                            uiHandler.removeMessages(3);
                            uiHandler.sendEmptyMessage(3);
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }      
    
    /**
     * position selects the card to show; prevPosition is only compared with it. deviceSubtitle is
     * updated before any branch, so the title follows position even when a branch returns early.
     */
    @Override
    public void onLayoutChanged(int position, int prevPosition, boolean force) {
        // Runs before the screen-class branches. An out-of-range position throws here, outside any
        // try block.
        deviceSubtitle = CardCatalog.titles.get(position);
    
        if (isTabletLandscape) {
            // On a landscape tablet, a forced pick of the card already shown is ignored and its
            // fragment stays.
            if (force && position == prevPosition) {
                return;
            }
            
            try {
                infoItemVisible = false;
                voicePreviewVisible = false;
                panelState = 0;
                updateNavigation(true, true);
                invalidateOptionsMenu();
                
                Fragment fragment = null;
                
                // Only the voice-effect and voice-profile keys create a fragment. The effect
                // picker receives currentFragment as its picker fragment and turns the preview
                // item on; the profile picker receives it as its host.
                if (CardCatalog.cardKeys.get(position).equalsIgnoreCase("card_MegaphoneVoiceEffectCards")) {
                    fragment = new SelectionMegaphoneVoiceEffectFragment();
                    ((SelectionMegaphoneVoiceEffectFragment)fragment)
                            .setPickerFragment(currentFragment);
                    
                    voicePreviewVisible = true;
                    panelState = 0;
                    updateNavigation(true, true);
                    invalidateOptionsMenu();
                }
                else if (CardCatalog.cardKeys.get(position).equalsIgnoreCase("card_MegaphoneVoiceProfileCards")) {
                    fragment = new SelectionMegaphoneVoiceProfileFragment();
                    ((SelectionMegaphoneVoiceProfileFragment)fragment)
                        .setHostFragment(currentFragment);
                }
                
                // Animated only for a forced change between two different cards on a ready layout,
                // with the direction following their order. For example, position 2 with prevPosition 0
                // slides up, and the reverse slides down.
                FragmentTransaction tx = 
                    getFragmentManager().beginTransaction();
                
                // Animate only when switching between cards.
                if (!dataReady) {
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                }
                else if (!force) {
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                }
                else if (position > prevPosition) {
                    // From Honeycomb MR2, the four-argument form also sets the reverse animations
                    // used when the transaction is popped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        tx.setCustomAnimations(R.animator.fragment_slideup_fadein,
                                R.animator.fragment_slideup_fadeout, 
                                R.animator.fragment_slidedown_fadein,
                                R.animator.fragment_slidedown_fadeout);
                    }
                    else {
                        tx.setCustomAnimations(R.animator.fragment_slideup_fadein,
                                R.animator.fragment_slideup_fadeout);
                    }
                }
                else if (position < prevPosition) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        tx.setCustomAnimations(R.animator.fragment_slidedown_fadein,
                                R.animator.fragment_slidedown_fadeout, 
                                R.animator.fragment_slideup_fadein,
                                R.animator.fragment_slideup_fadeout);
                    }
                    else {
                        tx.setCustomAnimations(R.animator.fragment_slidedown_fadein,
                                R.animator.fragment_slidedown_fadeout);
                    }
                }
                else {
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                }
                
                tx.replace(R.id.selection_fragment3, fragment);
                tx.commit();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (isTabletPortrait) {
            // On a portrait tablet, a forced pick of the current card opens the panel without
            // replacing the fragment. It sets panelState 1, hides the tab strip, hands touches to
            // the selection panels, pans the background right, slides the left panel out and
            // slides the selection panel in, each after 80 ms unless restoring.
            if (force && position == prevPosition) {
                panelState = 1;
                
                // Set views.
                findViewById(R.id.selectionview1);
                findViewById(R.id.selectionview2);
                View selectionPanel3 = findViewById(R.id.selectionview3);
                
                findViewById(R.id.pagerframe_with_tab_bar);
                findViewById(R.id.leftpanel_view1);
                findViewById(R.id.leftpanel_view2);
                FragmentLayout leftPanelSlide = (FragmentLayout)findViewById(R.id.leftpanel_view3);
                FragmentLayout selectionPanelSlide = (FragmentLayout) selectionPanel3;
                
                updateNavigation(false, true);
                
                if (panelState > 0) {
                    infoItemVisible = false;
                    voicePreviewVisible = false;
                    
                    invalidateOptionsMenu();
                    
                    getFragmentManager().findFragmentById(R.id.main_fragment3);
                    
                    Fragment fragment = 
                            getFragmentManager().findFragmentById(R.id.selection_fragment3);
                    
                    if (fragment != null) {
                        try {
                            if (fragment instanceof SelectionMegaphoneVoiceEffectFragment) {
                                voicePreviewVisible = true;
                                invalidateOptionsMenu();
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                
                if (tabStrip != null) {
                    tabStrip.setVisibility(View.INVISIBLE);
                }
                
                // Touch handling: the selection panels take input now.
                FragmentLayout leftPanel_1 = (FragmentLayout)findViewById(R.id.leftpanel_view1);
                if (leftPanel_1 != null) {
                    leftPanel_1.setTouchEnabled(false);
                }
                
                FragmentLayout leftPanel_2 = (FragmentLayout)findViewById(R.id.leftpanel_view2);
                if (leftPanel_2 != null) {
                    leftPanel_2.setTouchEnabled(false);
                }
                
                FragmentLayout leftPanel_3 = (FragmentLayout)findViewById(R.id.leftpanel_view3);
                if (leftPanel_3 != null) {
                    leftPanel_3.setTouchEnabled(false);
                }
                
                FragmentLayout selection_panel1 = (FragmentLayout)findViewById(R.id.selectionview1);
                if (selection_panel1 != null) {
                    selection_panel1.setTouchEnabled(true);
                    selection_panel1.setParentInterceptTouchEnabled(false);
                }
                
                FragmentLayout selection_panel2 = (FragmentLayout)findViewById(R.id.selectionview2);
                if (selection_panel2 != null) {
                    selection_panel2.setTouchEnabled(true);
                    selection_panel2.setParentInterceptTouchEnabled(false);
                }
                
                FragmentLayout selection_panel3 = (FragmentLayout)findViewById(R.id.selectionview3);
                if (selection_panel3 != null) {
                    selection_panel3.setTouchEnabled(true);
                    selection_panel3.setParentInterceptTouchEnabled(false);
                }
                
                // Use parallax scrolling for the background.
                slideBackground(panelState, true);

                // Finish running panel animations before starting new ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (panelSlideRight != null && panelSlideRight.isStarted()) {
                        panelSlideRight.end();
                    }
                    
                    if (panelDimAnim != null && panelDimAnim.isStarted()) {
                        panelDimAnim.end();
                    }
                }
                else {
                    if (panelSlideRight != null && panelSlideRight.isRunning()) {
                        panelSlideRight.end();
                    }
                    
                    if (panelDimAnim != null && panelDimAnim.isRunning()) {
                        panelDimAnim.end();
                    }
                }
                
                if (leftPanelSlide != null) {
                    // Slide the left panel out.
                    panelSlideRight =
                        (AnimatorSet)AnimatorInflater.loadAnimator(
                            context, R.animator.panel_slideleft_out);
                        panelSlideRight.setStartDelay(restoredState ? 0 : 80);
                        panelSlideRight.setTarget(leftPanelSlide);
                        panelSlideRight.addListener(new FragmentLayoutHideListener(
                                StageActivity.this, leftPanelSlide));
                        
                        panelSlideRight.start();
                }
                
                if (selectionPanelSlide != null) {
                    // Slide the selection panel in.
                    panelDimAnim =
                        (AnimatorSet)AnimatorInflater.loadAnimator(
                            context, R.animator.panel_slideleft_in);
                        panelDimAnim.setStartDelay(restoredState ? 0 : 80);
                        panelDimAnim.setTarget(selectionPanelSlide);
                        panelDimAnim.addListener(new PanelShowListener(
                                StageActivity.this, selectionPanelSlide));
                        
                        panelDimAnim.start();
                }
                
                return;
            }
            
            try {
                infoItemVisible = false;
                voicePreviewVisible = false;
                invalidateOptionsMenu();
            
                Fragment fragment = null;
                
                if (CardCatalog.cardKeys.get(position).equalsIgnoreCase("card_MegaphoneVoiceEffectCards")) {
                    fragment = new SelectionMegaphoneVoiceEffectFragment();
                    ((SelectionMegaphoneVoiceEffectFragment)fragment)
                            .setPickerFragment(currentFragment);
                    
                    // The preview item appears only when the pick was forced or a panel is already
                    // open.
                    if (force || panelState > 0) {
                        voicePreviewVisible = true;
                        invalidateOptionsMenu();
                    }
                }
                else if (CardCatalog.cardKeys.get(position).equalsIgnoreCase("card_MegaphoneVoiceProfileCards")) {
                    fragment = new SelectionMegaphoneVoiceProfileFragment();
                    ((SelectionMegaphoneVoiceProfileFragment)fragment)
                        .setHostFragment(currentFragment);
                }
                
                FragmentTransaction tx = 
                    getFragmentManager().beginTransaction();
                
                // Fade only when switching between cards.
                if (!dataReady) {
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                }
                else if (!force) {
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                }
                else if (position > prevPosition) {
                    // Portrait cross-fades in either direction; an unforced pick or an equal
                    // position gets no transition.
                    tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                }
                else if (position < prevPosition) {
                    tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                }
                else {
                    tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                }
                
                tx.replace(R.id.selection_fragment3, fragment);
                tx.commit();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // A forced pick then opens the panel the same way as the branch above.
            if (force) {
                panelState = 1;
                
                // Set views.
                findViewById(R.id.selectionview1);
                findViewById(R.id.selectionview2);
                View selectionPanel3 = findViewById(R.id.selectionview3);
                
                findViewById(R.id.pagerframe_with_tab_bar);
                findViewById(R.id.leftpanel_view1);
                findViewById(R.id.leftpanel_view2);
                FragmentLayout leftPanelSlide = (FragmentLayout)findViewById(R.id.leftpanel_view3);
                FragmentLayout selectionPanelSlide = (FragmentLayout) selectionPanel3;
                
                updateNavigation(false, true);
                
                if (tabStrip != null) {
                    tabStrip.setVisibility(View.INVISIBLE);
                }
                
                // Touch handling: the selection panels take input now.
                FragmentLayout selection_panel_1 = (FragmentLayout)findViewById(R.id.leftpanel_view1);
                if (selection_panel_1 != null) {
                    selection_panel_1.setTouchEnabled(false);
                }
                
                FragmentLayout selection_panel_2 = (FragmentLayout)findViewById(R.id.leftpanel_view2);
                if (selection_panel_2 != null) {
                    selection_panel_2.setTouchEnabled(false);
                }
                
                FragmentLayout selection_panel_3 = (FragmentLayout)findViewById(R.id.leftpanel_view3);
                if (selection_panel_3 != null) {
                    selection_panel_3.setTouchEnabled(false);
                }
                
                FragmentLayout selection_panel1 = (FragmentLayout)findViewById(R.id.selectionview1);
                if (selection_panel1 != null) {
                    selection_panel1.setTouchEnabled(true);
                    selection_panel1.setParentInterceptTouchEnabled(false);
                }
                
                FragmentLayout selection_panel2 = (FragmentLayout)findViewById(R.id.selectionview2);
                if (selection_panel2 != null) {
                    selection_panel2.setTouchEnabled(true);
                    selection_panel2.setParentInterceptTouchEnabled(false);
                }
                
                FragmentLayout selection_panel3 = (FragmentLayout)findViewById(R.id.selectionview3);
                if (selection_panel3 != null) {
                    selection_panel3.setTouchEnabled(true);
                    selection_panel3.setParentInterceptTouchEnabled(false);
                }
                
                // Use parallax scrolling for the background.
                slideBackground(panelState, true);

                // Finish running panel animations before starting new ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (panelSlideRight != null && panelSlideRight.isStarted()) {
                        panelSlideRight.end();
                    }
                    
                    if (panelDimAnim != null && panelDimAnim.isStarted()) {
                        panelDimAnim.end();
                    }
                }
                else {
                    if (panelSlideRight != null && panelSlideRight.isRunning()) {
                        panelSlideRight.end();
                    }
                    
                    if (panelDimAnim != null && panelDimAnim.isRunning()) {
                        panelDimAnim.end();
                    }
                }
                
                if (leftPanelSlide != null) {
                    // Slide the left panel out.
                    panelSlideRight =
                        (AnimatorSet)AnimatorInflater.loadAnimator(
                            context, R.animator.panel_slideleft_out);
                        panelSlideRight.setStartDelay(restoredState ? 0 : 80);
                        panelSlideRight.setTarget(leftPanelSlide);
                        panelSlideRight.addListener(new FragmentLayoutHideListener(
                                StageActivity.this, leftPanelSlide));
                        
                        panelSlideRight.start();
                }
                
                if (selectionPanelSlide != null) {
                    // Slide the selection panel in.
                    panelDimAnim =
                        (AnimatorSet)AnimatorInflater.loadAnimator(
                            context, R.animator.panel_slideleft_in);
                        panelDimAnim.setStartDelay(restoredState ? 0 : 80);
                        panelDimAnim.setTarget(selectionPanelSlide);
                        panelDimAnim.addListener(new PanelShowListener(
                                StageActivity.this, selectionPanelSlide));
                        
                        panelDimAnim.start();
                }
            }
        }
        else {
            // On a phone, a forced pick of the current card while its panel is open is ignored.
            // Otherwise the single-pane selection container is replaced without a transition.
            if (force && position == prevPosition 
                    && panelState == 1) {
                return;
            }

            try {
                infoItemVisible = false;
                voicePreviewVisible = false;
                invalidateOptionsMenu();
                
                Fragment fragment = null;
                
                if (CardCatalog.cardKeys.get(position).equalsIgnoreCase("card_MegaphoneVoiceEffectCards")) {
                    fragment = new SelectionMegaphoneVoiceEffectFragment();
                    ((SelectionMegaphoneVoiceEffectFragment)fragment)
                            .setPickerFragment(currentFragment);
                    
                    voicePreviewVisible = true;
                    invalidateOptionsMenu();
                }
                else if (CardCatalog.cardKeys.get(position).equalsIgnoreCase("card_MegaphoneVoiceProfileCards")) {
                    fragment = new SelectionMegaphoneVoiceProfileFragment();
                    ((SelectionMegaphoneVoiceProfileFragment)fragment)
                        .setHostFragment(currentFragment);
                }
                
                FragmentTransaction tx = 
                    getFragmentManager().beginTransaction();
                
                tx.setTransition(FragmentTransaction.TRANSIT_NONE);
                tx.replace(R.id.selection_fragment3_singlepane, fragment);
                tx.commit();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            if (force) {
                panelState = 1;
                
                // Set views.
                findViewById(R.id.selectionview1);
                findViewById(R.id.selectionview2);
                View selectionPanel3 = findViewById(R.id.selectionview3);
                
                View mainPanel = findViewById(R.id.pagerframe_with_tab_bar);
                
                // With panelState just set to 1, empty is selection view 3 and other is the pager
                // frame, so the pager slides out to the left and the selection slides in.
                View empty = (panelState >= 1) ? selectionPanel3 : mainPanel;
                View other = (panelState >= 1) ? mainPanel : selectionPanel3;
            
                updateNavigation(false, true);
                
                // Touch handling: the selection panels take input now.
                FragmentLayout selection_panel_2 = (FragmentLayout)findViewById(R.id.pagerframe_with_tab_bar);
                if (selection_panel_2 != null) {
                    selection_panel_2.setTouchEnabled(false);
                }
                
                FragmentLayout selection_panel1 = (FragmentLayout)findViewById(R.id.selectionview1);
                if (selection_panel1 != null) {
                    selection_panel1.setTouchEnabled(true);
                    selection_panel1.setParentInterceptTouchEnabled(false);
                }
                
                FragmentLayout selection_panel2 = (FragmentLayout)findViewById(R.id.selectionview2);
                if (selection_panel2 != null) {
                    selection_panel2.setTouchEnabled(true);
                    selection_panel2.setParentInterceptTouchEnabled(false);
                }
                
                FragmentLayout selection_panel3 = (FragmentLayout)findViewById(R.id.selectionview3);
                if (selection_panel3 != null) {
                    selection_panel3.setTouchEnabled(true);
                    selection_panel3.setParentInterceptTouchEnabled(false);
                }
                
                // Use parallax scrolling for the background.
                slideBackground(panelState, true);

                // Finish running panel animations before starting new ones.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (panelSlideRight != null && panelSlideRight.isStarted()) {
                        panelSlideRight.end();
                    }
                    
                    if (panelDimAnim != null && panelDimAnim.isStarted()) {
                        panelDimAnim.end();
                    }
                }
                else {
                    if (panelSlideRight != null && panelSlideRight.isRunning()) {
                        panelSlideRight.end();
                    }
                    
                    if (panelDimAnim != null && panelDimAnim.isRunning()) {
                        panelDimAnim.end();
                    }
                }
                
                if (other != null) {
                    // Slide the outgoing view to the left.
                    panelSlideRight =
                        (AnimatorSet)AnimatorInflater.loadAnimator(
                            context, R.animator.layout_slideleft_out);
                        panelSlideRight.setStartDelay(0);
                        panelSlideRight.setTarget(other);
                        panelSlideRight.addListener(new ViewHideAnimatorListener(
                                StageActivity.this, other));
                    
                        panelSlideRight.start();
                }

                if (empty != null) {
                    // Slide the selection view in.
                    panelDimAnim =
                        (AnimatorSet)AnimatorInflater.loadAnimator(
                            context, R.animator.layout_slideleft_in);
                        panelDimAnim.setStartDelay(0);
                        panelDimAnim.setTarget(empty);
                        panelDimAnim.addListener(new ViewFadeAnimatorListener(
                                StageActivity.this, empty));
                    
                        panelDimAnim.start();
                }
            }
        }

        // Every path that did not return early leaves the layout marked ready.
        dataReady = true;
    }

    /**
     * Sets the checked state through the button's own class and redraws it; an exception, such as
     * from a null button, is printed. The drawer list rows are redrawn afterwards in every case.
     */
    public void setSwitchChecked(CompoundButton button, boolean checked) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (button instanceof Switch) {
                    ((Switch)button).setChecked(checked);
                }
                else if (button instanceof ToggleButton) {
                    ((ToggleButton)button).setChecked(checked);
                }
                else {
                    button.setChecked(checked);
                }
            }
            else {
                if (button instanceof ToggleButton) {
                    ((ToggleButton)button).setChecked(checked);
                }
                else {
                    button.setChecked(checked);
                }
            }
           
            button.invalidate();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if (drawerList != null) {
            drawerList.invalidateViews();
        }
    }
    
    /**
     * Acts only when the strip lives in the action bar, that is when the content layout has no
     * R.id.tab.
     */
    public void setTabStripVisible(boolean visible) {
        try {
            if (findViewById(R.id.tab) == null) {
                if (tabStrip != null) {
                    tabStrip.setVisibility((visible) ? View.VISIBLE : View.GONE);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Decides whether the action bar shows its tab strip. show is forced false while the drawer is
     * open, a panel is open or the empty view is visible, and enabled is forced false only by the
     * drawer. Both outcomes set the home button the same way: an up arrow without the drawer
     * indicator while a panel is open, otherwise the drawer indicator when a toggle exists.
     * Example: panelState 1 with the drawer closed gives an up arrow, a hidden strip and a menu
     * that follows enabled.
     */
    public void updateNavigation(boolean show, boolean enabled) {
        boolean visible = 
            (drawerLayout != null && drawerFrame != null)
                ? drawerLayout.isDrawerOpen(drawerFrame) : false;

        if (visible) {
            // Hide the action bar content once the navigation drawer opens.
            show = false;
            enabled = false;
        }
        else {
            // Hide the action bar content if we're already focused on a selection panel.
            if (panelState > 0) {
                show = false;
            }
            // Do not update the action bar if an error view is visible.
            else if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
                show = false;
            }
        }
        
        if (show) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar bar = getSupportActionBar();
    
                if (bar != null) {
                    if (panelState > 0) {
                        if (drawerToggle != null) {
                            drawerToggle.setDrawerIndicatorEnabled(false);
                        }
                        
                        bar.setDisplayHomeAsUpEnabled(true);
                    }
                    else {
                        if (drawerToggle != null) {
                            if (drawerToggle != null) {
                                drawerToggle.setDrawerIndicatorEnabled(true);
                            }
                            
                            bar.setDisplayHomeAsUpEnabled(true);
                        }
                        else {
                            bar.setDisplayHomeAsUpEnabled(false);
                        }
                    }

                    setActionBarTitleVisible(true);
                    updateActionBarTitles();
                    
                    // Only the visible case refreshes the strip's tabs for the current tab.
                    setTabStripVisible(true);
                    refreshTabStrip(currentTab);
                    
                    setOptionsMenuEnabled(enabled);
                }
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    if (panelState > 0) {
                        if (drawerToggle != null) {
                            drawerToggle.setDrawerIndicatorEnabled(false);
                        }
                        
                        bar.setDisplayHomeAsUpEnabled(true);
                    }
                    else {
                        if (drawerToggle != null) {
                            if (drawerToggle != null) {
                                drawerToggle.setDrawerIndicatorEnabled(true);
                            }
                            
                            bar.setDisplayHomeAsUpEnabled(true);
                        }
                        else {
                            bar.setDisplayHomeAsUpEnabled(false);
                        }
                    }
                    
                    setActionBarTitleVisible(true);
                    updateActionBarTitles();
                    
                    setTabStripVisible(false);
                    
                    setOptionsMenuEnabled(enabled);
                }
            }
        }
    }
    
    /**
     * The bottom switch, when present, is enabled in both cases and checked to match availability.
     * Effects are committed and message 4 is sent only when availability changed since the last
     * call.
     */
    public void updateSyncState() {
        boolean previous = syncAvailable;
        
        syncAvailable = appLogic.isSyncAvailable(StageActivity.this);

        if (!syncAvailable) {
            if (bottomSwitch != null) {
                bottomSwitch.setEnabled(true);
                setSwitchChecked(bottomSwitch, false);
            }
        }
        else {
            if (bottomSwitch != null) {
                bottomSwitch.setEnabled(true);
                setSwitchChecked(bottomSwitch, true);
            }
        }
        
        if (syncAvailable != previous) {
            CardsManager.commitAllEffects(this.context);
            
            if (uiHandler != null) {
                uiHandler.removeMessages(4);
                uiHandler.sendEmptyMessage(4);
            }
        }
    }
    
    /**
     * Skips the work when a ready tab 0 is already showing. Anything else goes to onTabSelected,
     * and any exception there is printed.
     */
    public void notifyTabChanged(int index) {
        if (index == 0 && currentTab == 0 && dataReady) {
            return;
        }
        else {
            try {
                onTabSelected(index);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Acts only when the tab strip is in the action bar. A missing custom view or title view
     * throws, and the exception is printed.
     */
    public void setActionBarTitleVisible(boolean visible) {
        try {
            if (findViewById(R.id.tab) == null) {
                ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.getCustomView()
                        .findViewById(R.id.actionbar_title).setVisibility((visible) ? View.VISIBLE : View.GONE);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Uses the same theme choice as showFirstSyncDialog. Settings goes to
     * WifiSettingsDialogListener and cancel to DismissDialogListener.
     */
    public void showNoNetworkDialog() {
        AlertDialog.Builder builder = null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(StageActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        else {
            builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
                ? new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                : new AlertDialog.Builder(this);
        }
        
        builder.setTitle(R.string.no_network)
            .setMessage(R.string.please_turn_on_wifi).setCancelable(true);
        
        builder.setPositiveButton(R.string.settings,
                new WifiSettingsDialogListener(StageActivity.this));
            builder.setNegativeButton(android.R.string.cancel,
                new DismissDialogListener(StageActivity.this));
        
        builder.show();
    }
    
    /**
     * Refreshes the strip's tabs, and does nothing once initDataSource's single-page branch has
     * dropped the strip reference.
     */
    public void refreshTabStrip(int index) {
        if (tabStrip != null) {
            tabStrip.notifyPageTabsChanged();
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu apply the new flag.
     */
    public void setOptionsMenuEnabled(boolean enabled) {
        this.optionsMenuEnabled = enabled;
        invalidateOptionsMenu();
    }
    
    /*
     * Shows the sync error for a missing account.
     */
   public void showNoAccountDialog() {
       // Account settings goes to AddAccountSettingsDialogListener and cancel to
       // CancelDialogListener.
       AlertDialog.Builder builder = null;
       
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
           builder = new AlertDialog.Builder(StageActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
       }
       else {
           builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
               ? new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
               : new AlertDialog.Builder(this);
       }
       
       builder.setTitle(R.string.sync_title)
           .setMessage(R.string.sync_no_account_error).setCancelable(true);
       
       builder.setPositiveButton(R.string.account_settings,
               new AddAccountSettingsDialogListener(StageActivity.this));
           builder.setNegativeButton(android.R.string.cancel,
               new CancelDialogListener(StageActivity.this));
       
       builder.show();
   }
    
    /*
     * Warns that sync is on but there is no network connection.
     */
    public void showSyncOfflineDialog() {
        AlertDialog.Builder builder = null;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(StageActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }
        else {
            builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
                ? new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                : new AlertDialog.Builder(this);
        }
        
        builder.setTitle(R.string.sync_offline_title)
            .setMessage(R.string.sync_no_wifi_error).setCancelable(true);
        
        builder.setPositiveButton(R.string.settings,
                new WifiSettingsDialogListener(StageActivity.this));
            // The neutral button turns sync off through DisableDialogListener.
            builder.setNeutralButton(R.string.turn_off_sync,
                new DisableDialogListener(StageActivity.this));
            builder.setNegativeButton(android.R.string.cancel,
                new DismissDialogListener(StageActivity.this));
        
        builder.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 1001, any result other than RESULT_OK turns sync off through
        // showFirstSyncDialog(false), which shows no dialog.
        switch (requestCode) {
        case 1001:
            if (resultCode != RESULT_OK) {
                showFirstSyncDialog(false);
            }
            
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then an open selection panel, and only then leaves the
        // activity.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerFrame)) {
            drawerLayout.closeDrawer(drawerFrame);
            return;
        }
        
        if (collapseSelectionPanel()) return;

        super.onBackPressed();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onConfigurationChanged]");
        
        // updateOrientation recomputes the size. The screen-class flags isTabletLandscape,
        // isTabletPortrait and isPhoneLayout are set only in onCreate, so they keep their values
        // here.
        super.onConfigurationChanged(newConfig);
        updateOrientation();
        
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
            
        // The drawer is closed and unlocked on every configuration change.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerFrame);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,
                    drawerFrame);
            
            if (drawerToggle != null) {
                drawerToggle.syncState();
            }
        }
        
        // Keep the drawer layout below the action bar.
        if (drawerLayout != null) {
            DrawerLayout frame = drawerLayout;
            
            if (frame != null) {
                FrameLayout.LayoutParams params = 
                        new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
            
                if (params != null) {
                    // The drawer gets a top margin equal to the theme's actionBarSize in pixels.
                    // If the attribute does not resolve, the margin stays 0.
                    TypedValue typedValue = new TypedValue();
                    
                    if (getTheme()
                        .resolveAttribute(
                                android.R.attr.actionBarSize, typedValue, true)) {
                         
                        params.topMargin = 
                            TypedValue.complexToDimensionPixelSize(typedValue.data, 
                                    getResources().getDisplayMetrics());
                    }

                    frame.setLayoutParams(params);
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onContextItemSelected]");

        if (item != null) {
            item.getItemId();
        }

        // Returning false leaves the item to other handlers.
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onCreate]");

        super.onCreate(savedInstanceState);
        
        // dataReady starts false so the first processStartState loads data. context points at this
        // activity until onDestroy clears it.
        dataReady = false;
        context = this;
        
        // Get a reference to the user's device.
        appLogic = AppServices.getInstance().getDeviceManager();
        deviceState = appLogic.getDeviceState();
        
        appLogic.attach(getClass().getName(), false);
        BluetoothManager.init(this);
        
        CardsManager.loadAllCardsInfo(this);
        
        // Get screen dimensions.
        updateOrientation();
        AppLog.logDebug("SbxMegaphone.StageActivity", "[onCreate] "
                + "Window screensize " + screenWidth + "x" + screenHeight);
        
        Intent intent = null;
        
        // Manage initialization states.
        if (savedInstanceState == null) {
            intent = getIntent();
            
            if (intent != null) {
                // Unless the "no_splash" extra is true, the launch intent is marked "first_start",
                // and processStartState then runs refreshDevice(true) instead of initDataSource.
                if (intent.getBooleanExtra("no_splash", false) == false) {
                    // Mark the first start so the initial refresh is deferred.
                    intent.putExtra("first_start", true);
                }
            }
        }

        // The content view has to be set before any findViewById below. The toolbar becomes the
        // support action bar that later code customizes.
        setContentView(R.layout.stage_pager_activity);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        
        /*
         * Handle multiple screen sizes.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The screen class needs smallestScreenWidthDp, which Honeycomb MR2 added; older
            // platforms keep the phone defaults. Example: a smallest width of 720 dp in landscape
            // gives tablet landscape, 600 dp in portrait gives tablet portrait, and 411 dp gives
            // phone.
            isTabletLandscape = false; 
            isTabletPortrait = false; 
            isPhoneLayout = false;
            
            Configuration config = getResources().getConfiguration();
        
            if (config.smallestScreenWidthDp >= 600) {
                if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    isTabletPortrait = true;
                }
                else {
                    isTabletLandscape = true;
                }
            }
            else {
                isPhoneLayout = true;
            }
        }

        View selection1 = findViewById(R.id.selection_fragment1);
        View selection2 = findViewById(R.id.selection_fragment2);
        // selectionVisible ends true when selection container 1 or 2 is visible in the inflated
        // layout.
        selectionVisible = false;
        
        // Check whether the layout shows a selection pane.
        if ((selection1 != null && selection1.getVisibility() == View.VISIBLE)
                || (selection2 != null && selection2.getVisibility() == View.VISIBLE)) {
            
            selectionVisible = true;
        }
        
        if (isPhoneLayout && !reconnecting) {
            // Lock phones to portrait.
            setRequestedOrientation(1);
        }

        // Check to see if we have state to restore or an initial set of selections.
        int loadedTab = 0;
        
        // The restored keys match those written in onSaveInstanceState. The device keys may be
        // missing when a reset was pending at save time, which leaves the field defaults. A
        // restored activity skips the entrance animation and sets restoredState, which
        // processStartState and applyPanelLayout read.
        if (savedInstanceState != null) {
            animateEntrance = false;
            restoredState = true;
            loadedTab = savedInstanceState.getInt("tab", 0);
            layoutIndex = savedInstanceState.getInt("layoutindex", 0);
            deviceTitle = savedInstanceState.getString("title1", deviceTitle);
            deviceSubtitle = savedInstanceState.getString("title2", deviceSubtitle);
            bottomBarState = savedInstanceState.getInt("bottombarstate", bottomBarState);

            // Restore the cached state at this point.
            deviceType = savedInstanceState.getInt("device_type", deviceType);
            deviceAddress = savedInstanceState.getString("device_address", deviceAddress);
            offlineBrowsing = savedInstanceState.getBoolean("offline_browsing_mode", offlineBrowsing);
            bluetoothOffline = savedInstanceState.getBoolean("bluetooth_offline_mode", bluetoothOffline);
        }
        else {
            animateEntrance = true;
            restoredState = false;
            loadedTab = PreferencesUtils.getTab(this);
        }

        // Set references to layout views.
        if (isTabletLandscape) {
            // Tablet landscape shows and hides the pager itself; the other classes use the pager
            // frame that includes the tab bar.
            pagerContainer = findViewById(R.id.pager);
        }
        else if (isTabletPortrait) {
            pagerContainer = findViewById(R.id.pagerframe_with_tab_bar);
        }
        else {
            pagerContainer = findViewById(R.id.pagerframe_with_tab_bar);
        }
        
        // Capture clicks on the bottom bar.
        bottomBar = findViewById(R.id.bottombar);
        if (bottomBar != null) {
            // With a click listener set, the footer is clickable and consumes taps, so touches on
            // it do not reach views beneath it.
            bottomBar.setOnClickListener(new NoOpClickListener(StageActivity.this));
        }
        
        bottomBarBackground = (ImageView)findViewById(R.id.bottombar_bg);
        bottomBarText = (TextView)findViewById(R.id.bottombar_text);
        // Applies the default or restored footer code before the footer is ever shown.
        updateBottomBar(bottomBarState);
        
        // Get references to empty views.
        emptyView = findViewById(R.id.empty_view);
        emptyIcon = (ImageView)findViewById(R.id.empty_icon);
        emptyTitle = (TextView)findViewById(R.id.empty_title);
        emptyText = (TextView)findViewById(R.id.empty_text);
        emptyButton = (Button)findViewById(R.id.empty_button);
        
        // Get references to "off" pages.
        pagerView1Off = findViewById(R.id.pagerview1_off);
        if (pagerView1Off != null) {
            Button offButton = (Button)findViewById(R.id.pagerview1_off_button);
            if (offButton != null) {
                offButton.setOnClickListener(new ShowOnClickListener(StageActivity.this));
            }
        }
        
        pagerView2Off = findViewById(R.id.pagerview2_off);
        if (pagerView2Off != null) {
            Button offButton = (Button)findViewById(R.id.pagerview2_off_button);
            if (offButton != null) {
                offButton.setOnClickListener(new HideOnClickListener(StageActivity.this));
            }
        }
        
        pagerView3Off = findViewById(R.id.pagerview3_off);
        if (pagerView3Off != null) {
            Button offButton = (Button)findViewById(R.id.pagerview3_off_button);
            if (offButton != null) {
                offButton.setOnClickListener(new BluetoothSettingsClickListener(StageActivity.this));
            }
        }
        
        pagerView1 = (FrameLayout)findViewById(R.id.pagerview1);
        fragmentHolder1 = (FragmentLinearLayout)findViewById(R.id.fragment1);
        mainFragment1 = (FragmentLayout)findViewById(R.id.main_fragment1);
        selectionFragment1 = (FragmentLayout)findViewById(R.id.selection_fragment1);
        selectionFragment1Single = (FragmentLayout)findViewById(R.id.selection_fragment1_singlepane);

        pagerView2 = (FrameLayout)findViewById(R.id.pagerview2);
        fragmentHolder2 = (FragmentLinearLayout)findViewById(R.id.fragment2);
        mainFragment2 = (FragmentLayout)findViewById(R.id.main_fragment2);
        selectionFragment2 = (FragmentLayout)findViewById(R.id.selection_fragment2);
        selectionFragment2Single = (FragmentLayout)findViewById(R.id.selection_fragment2_singlepane);
        
        pagerView3 = (FrameLayout)findViewById(R.id.pagerview3);
        fragmentHolder3 = (FragmentLinearLayout)findViewById(R.id.fragment3);
        mainFragment3 = (FragmentLayout)findViewById(R.id.main_fragment3);
        selectionFragment3 = (FragmentLayout)findViewById(R.id.selection_fragment3);
        selectionFragment3Single = (FragmentLayout)findViewById(R.id.selection_fragment3_singlepane);
        
        bgImage = (ImageView)findViewById(R.id.bgimage);
        
        backgroundLayout = (BackgroundLayout)findViewById(R.id.bgframe);
        if (backgroundLayout != null) {
            // Only portrait tablets and phones get a dynamic background.
            if (isTabletPortrait || isPhoneLayout) {
                backgroundLayout.setDynamicBackground(true);
            }
        }

        bgImageFront = (ImageView)findViewById(R.id.bgimage1);
        bgImageBack = (ImageView)findViewById(R.id.bgimage2);

        // Render the background images on a hardware layer.
        if (bgImageFront != null) {
            // Hardware layers let crossfadeBackground's alpha fades draw from a cached layer.
            bgImageFront.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        
        if (bgImageBack != null) {
            bgImageBack.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
            
        // The background layout is not used.
        if (backgroundLayout != null) {
            backgroundLayout.setVisibility(View.GONE);
            backgroundLayout = null;
            bgImageFront = null;
            bgImageBack = null;
        }
        
        // The pages and the pager container stay invisible until a layout method shows them.
        if (pagerView1 != null) {
            pagerView1.setVisibility(View.INVISIBLE);
        }
        
        if (pagerView2 != null) {
            pagerView2.setVisibility(View.INVISIBLE);
        }

        if (pagerView3 != null) {
            pagerView3.setVisibility(View.INVISIBLE);
        }
        
        if (pagerContainer != null) {
            pagerContainer.setVisibility(View.INVISIBLE);
        }
        
        // Set up the drawer toggle for navigation.
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // 8388611 is the start gravity.
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_holo_light, 8388611);
            
            // A scrim color of 0 leaves the content undimmed while the drawer is open.
            drawerLayout.setScrimColor(0);
            drawerToggle = 
                    new StageDrawerToggle(this, StageActivity.this, drawerLayout,
                        R.string.drawer_open, R.string.drawer_close);
            
            drawerLayout.setDrawerListener(drawerToggle);
        }

        drawerFrame = (LinearLayout)findViewById(R.id.drawer_frame);
        drawerList = (ListView)findViewById(R.id.drawer_list);
        if (drawerList != null) {
            StateSync.sync(appLogic, deviceState);
            
            if (deviceState.deviceType == 2
                    && appLogic.isConnected()) {
                tabCount = StageActivity.connectedTabNames.length;
            }
            else {
                tabCount = StageActivity.defaultTabNames.length;
            }
            
            drawerList.setAdapter(drawerAdapter = new StageDrawerAdapter(
                    StageActivity.this));
            
            drawerList.setOnItemClickListener(new DrawerItemClickListener(
                    StageActivity.this));
        }
        
        deviceNameLayout = (LinearLayout)findViewById(R.id.drawer_devicename);
        deviceNameText = (TextView)findViewById(R.id.drawer_devicename_text);
        if (deviceNameLayout != null) {
            // The name row is hidden and its reference dropped; deviceNameText is kept for
            // refreshDevice.
            deviceNameLayout.setVisibility(View.GONE);
            deviceNameLayout = null;
        }

        // Set up the indicator buttons.
        speakerMuteButton = (ImageButton)findViewById(R.id.indicator_speaker_mute);
        if (speakerMuteButton != null) {
            speakerMuteButton.setOnClickListener(new ToggleOneClickListener(
                    StageActivity.this));
        }
        
        micMuteButton = (ImageButton)findViewById(R.id.indicator_mic_mute);
        if (micMuteButton != null) {
            micMuteButton.setOnClickListener(new ToggleTwoClickListener(
                    StageActivity.this));
        }

        axxButton = (ImageButton)findViewById(R.id.indicator_axx);
        if (axxButton != null) {
            axxButton.setOnClickListener(new ToggleThreeClickListener(
                    StageActivity.this));
        }
        
        vxxButton = (ImageButton)findViewById(R.id.indicator_vxx);
        if (vxxButton != null) {
            vxxButton.setOnClickListener(new ToggleFourClickListener(
                    StageActivity.this));
        }

        syncCheckBox = (CheckBox)findViewById(R.id.sync_checkbox);
        if (syncCheckBox != null) {
            syncCheckBox.setChecked(PreferencesUtils.isSyncEnabled(context));
            
            syncCheckBox
                .setOnCheckedChangeListener(new AccountSyncCheckedListener(
                    StageActivity.this));
        }
        
        // Set up the ViewPager content view.
        viewPager = (ViewPager)findViewById(R.id.pager);
        if (viewPager != null) {
            // The page transformer is set once here and stays in place across adapter changes.
            viewPager.setPageTransformer(true, new StagePageTransformer(
                    StageActivity.this));
        }

        // Reset the panel state on activity change.
        panelState = 0;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Use a custom action bar view.
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                bar.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.zii_sbxc_action_bar_a_m)
                );
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    bar.setHomeButtonEnabled(true);
                }
                
                bar.setDisplayShowTitleEnabled(false);
                // The standard title is turned off and the custom view on. The second argument of
                // setDisplayOptions is a mask, so only DISPLAY_SHOW_CUSTOM changes.
                bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                        ActionBar.DISPLAY_SHOW_CUSTOM);
                
                bar.setCustomView(R.layout.actionbar_tabs);
                actionBarView = bar.getCustomView();
                
                View parent = 
                        bar.getCustomView()
                            .findViewById(R.id.actionbar_title);
                
                // The title area is made clickable, and a long press on it goes to
                // BluetoothSettingsLongClickListener.
                if (parent != null) {
                    parent.setClickable(true);
                    parent.setOnLongClickListener(
                            new BluetoothSettingsLongClickListener(StageActivity.this));
                }
            }
        }
        
        // Use app name for now until we get the device name.
        deviceTitle = getResources().getString(R.string.app_name);

        // StageStartTask is posted rather than run, so it executes after the current main-thread
        // work, which includes this onCreate.
        uiHandler.post(new StageStartTask(
                StageActivity.this));

        // Hide the tab background until pages are set up.
        if (viewPager != null) {
            // The tab background starts hidden and the pager margin at 0, matching the single-page
            // setup in initDataSource.
            View tabPad = findViewById(R.id.tab_bg);
            if (tabPad != null) {
                tabPad.setVisibility(View.GONE);
            }
            
            FrameLayout.LayoutParams params = 
                    new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                
                if (params != null) {
                    params.topMargin = 0;
                    viewPager.setLayoutParams(params);
                }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onCreateContextMenu]");

        AdapterView.AdapterContextMenuInfo info;
        
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } 
        catch (ClassCastException e) {
            AppLog.logError("SbxMegaphone.StageActivity", "bad menuInfo", e);
            return;
        }

        if (v == null) {
            AppLog.logNotice("SbxMegaphone.StageActivity", 
                    "[onCreateContextMenu] invalid item.");
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.sbxeffectsmenu, menu);
        
        // Icon and enabled state come from effectId. Above 0 gives preview on; 0 gives preview off
        // but enabled; below 0 disables the item. onPrepareOptionsMenu is then called directly so
        // the visibility rules apply to the new menu at once.
        voicePreviewItem = menu.findItem(R.id.actionbar_voicepreview);
        if (voicePreviewItem != null) {
            StateSync.sync(appLogic, deviceState);
            
            boolean previewOn = deviceState.effectId > 0;

            if (previewOn) {
                voicePreviewItem.setIcon(
                        R.drawable.btn_zii_sbxc_preview_on);
            }
            else {
                voicePreviewItem.setIcon(
                        R.drawable.btn_zii_sbxc_preview_off);
            }
            
            // Disable the button if there is no effect to preview.
            voicePreviewItem.setEnabled((deviceState.effectId >= 0));
        }
        
        this.optionsMenu = menu;
        if (this.optionsMenu != null) {
            onPrepareOptionsMenu(this.optionsMenu);
        }

        return true;
    }
    
    @Override
    protected void onDestroy() {
        // Messages 0 to 18 are removed, which covers every what value this activity sends: 3, 4, 7
        // to 13 and 15.
        if (uiHandler != null) {
            for (int i = 0; i < 19; i++) {
                uiHandler.removeMessages(i);
            }
        }
        
        // Remove the custom action bar view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getSupportActionBar();
            if (bar != null) {
                // Clearing DISPLAY_SHOW_CUSTOM detaches the custom bar view.
                bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
            }
        }

        // Clear references to the view.
        bottomSwitch = null;
        indicatorButton = null;
        progressBar = null;
        
        try {
            if (alertRingtone != null) {
                alertRingtone.stop();
                alertRingtone = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Release the background images.
        if (bgImage != null) {
            // The image drawables are released so these views no longer hold them.
            bgImage.setImageDrawable(null);
        }

        if (bgImageFront != null) {
            bgImageFront.setImageDrawable(null);
        }
        
        if (bgImageBack != null) {
            bgImageBack.setImageDrawable(null);
        }
        
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }

        pagerAdapter = null;
        context = null;
        
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onDestroy]");
        super.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onNewIntent]");
        
        // The new intent replaces the old one, so onResume reads its device extras.
        setIntent(intent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        // Handle events on the ActionBar.
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home goes to the drawer toggle first. When the toggle does not handle it, as when
            // its indicator is off while a panel is open, the open panel is collapsed.
            if (drawerToggle != null) {
                if (drawerToggle.onOptionsItemSelected(item)) {
                    break;
                }
            }
            
            collapseSelectionPanel();
            break;
            
        case R.id.actionbar_info:

            break;
            
        case R.id.actionbar_voicepreview:
            // Toggling the preview needs a sending device. Offline browsing or a device that is
            // not sending calls CardsManager.animateBottomBar instead.
            if (offlineBrowsing) {
                CardsManager.animateBottomBar(context);
            }
            else {
                // Toggle the preview only while the device is sending.
                if (deviceState.sending) {
                    StateSync.sync(appLogic, deviceState);
                    boolean effectEnabled = (deviceState.effectId > 0);
                    
                    // The effect is flipped from the state synced just before.
                    appLogic.setEffectEnabled(!effectEnabled);
                    
                    effectEnabled = (deviceState.effectId > 0);
                    if (voicePreviewItem != null) {
                        if (effectEnabled) {
                            voicePreviewItem.setIcon(
                                    R.drawable.btn_zii_sbxc_preview_on);
                        }
                        else {
                            voicePreviewItem.setIcon(
                                    R.drawable.btn_zii_sbxc_preview_off);
                        }
                        
                        // Disable the button if there is no effect to preview.
                        voicePreviewItem.setEnabled((deviceState.effectId >= 0));
                    }
                }
                else {
                    CardsManager.animateBottomBar(context);
                }
            }
            
            break;
        
        default: 
            // Every other item goes to the default handling, and its result is returned.
            result = super.onOptionsItemSelected(item);
            break;
        }
        
        return result;
    }
    
    @Override
    protected void onPause() {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onPause]");
        
        super.onPause();
        
        // We are no longer the active activity.
        appLogic.active = false;

        // receiversRegistered guards against unregistering twice, which would throw. The single
        // call removes all thirteen filters.
        if (receiversRegistered) {
            unregisterReceiver(stateReceiver);
            receiversRegistered = false;
        }
        
        if (uiHandler != null) {
            for (int i = 0; i < 19; i++) {
                uiHandler.removeMessages(i);
            }
        }
        
        try {
            // The two reports run in separate try blocks, so one failure skips neither the other
            // report nor the detach below.
            AppUsageTracker.reportPresetSelections((SbxApplication)getApplication());
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        
        try {
            AppUsageTracker.reportAppExit((SbxApplication)getApplication());
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        
        setProgressBarIndeterminateVisibility(false);
        
        // We are no longer the active activity.
        appLogic.active = false;
        
        // Detach and release come last. onResume fetches the manager again from AppServices.
        appLogic.detach(getClass().getName());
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
        boolean visible = 
                (drawerLayout != null && drawerFrame != null)
                    ? drawerLayout.isDrawerOpen(drawerFrame) : false;
        
        StateSync.sync(appLogic, deviceState);
        
        // The items are visible only while the drawer is closed and the menu is enabled. In that
        // case info and preview follow their flags, and the preview icon and enabled state are
        // refreshed from effectId as in onCreateOptionsMenu.
        if (!visible && optionsMenuEnabled) {
            MenuItem updateItem = menu.findItem(R.id.actionbar_info);
            if (updateItem != null) {
                updateItem.setVisible(infoItemVisible);
            }
            
            updateItem = menu.findItem(R.id.actionbar_voicepreview);
            if (updateItem != null) {
                if (currentTab == 0 && !deviceState.sending) {
                }
                
                updateItem.setVisible(voicePreviewVisible);
                
                StateSync.sync(appLogic, deviceState);
                boolean previewOn = deviceState.effectId > 0;

                if (previewOn) {
                    voicePreviewItem.setIcon(
                            R.drawable.btn_zii_sbxc_preview_on);
                }
                else {
                    voicePreviewItem.setIcon(
                            R.drawable.btn_zii_sbxc_preview_off);
                }
                
                // Disable the button if there is no effect to preview.
                voicePreviewItem.setEnabled((deviceState.effectId >= 0));
            }
        }
        else {
            // Hide the action items while the navigation drawer is open.
            MenuItem updateItem = menu.findItem(R.id.actionbar_info);
            if (updateItem != null) {
                updateItem.setVisible(false);
            }
            
            updateItem = menu.findItem(R.id.actionbar_voicepreview);
            if (updateItem != null) {
                updateItem.setVisible(false);
            }
        }
        
        super.onPrepareOptionsMenu(menu);
        return true;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onRestoreInstanceState]");
        
        // Always call the superclass so it can restore the view hierarchy.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onResume]");
        
        super.onResume();
        context = this;
        
        // Set active flag.
        appLogic.active = true;
        SbxApplication.syncCount = 0;
        
        // Binding happens only when the activity was not recreated from saved state.
        if (!restoredState) {
            SbxDeviceManager.bind(this);
        }

        // The manager is fetched and attached again because onPause detached it and released
        // AppServices.
        appLogic = AppServices.getInstance().getDeviceManager();
        deviceState = appLogic.getDeviceState();
        appLogic.attach(getClass().getName(), false);
        appLogic.active = true;
        
        // Register receivers.
        if (!receiversRegistered) {
            // Application-specific notifications.
            IntentFilter filter = new IntentFilter();
            // Thirteen actions, four from the app package and nine from the device logic, are
            // registered to the same receiver one filter at a time. receiversRegistered prevents a
            // second registration on a repeated resume.
            filter.addAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_DEVICE");
            registerReceiver(stateReceiver, filter);

            filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_NOTIFICATION");
            registerReceiver(stateReceiver, filter);
            
            filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxmegaphone.action.ANIMATE_BOTTOMBAR");
            registerReceiver(stateReceiver, filter);
            
            filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxmegaphone.action.CLOSE_APP");
            registerReceiver(stateReceiver, filter);
            
            // Device logic notifications.
            filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE");
            registerReceiver(stateReceiver, filter);
            
            filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_VIEW");
            registerReceiver(stateReceiver, filter);
            
            filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_EFFECT_DATA");
            registerReceiver(stateReceiver, filter);
            
            filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            registerReceiver(stateReceiver, filter);

            filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON_ENABLE");
            registerReceiver(stateReceiver, filter);
            
            filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO");
            registerReceiver(stateReceiver, filter);
            
            filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_SETTINGS");
            registerReceiver(stateReceiver, filter);
            
            filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_PROGRESS");
            registerReceiver(stateReceiver, filter);
            
            filter = new IntentFilter();
            filter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_ERROR");
            registerReceiver(stateReceiver, filter);
            
            receiversRegistered = true;
        }
        
        // Take the device passed in the intent, if any.
        Intent intent = getIntent();
        if (intent != null) {
            // Intent extras can name the device: a type other than -1 and a non-empty address
            // replace the cached values.
            int type = intent.getIntExtra("device_type", -1);
            String address = intent.getStringExtra("device_address");

            if (type != -1) {
                deviceType = type;
            }
            
            if (address != null && !address.isEmpty()) {
                deviceAddress = address;
            }
            
            // Clear the passed device so it is only used once.
            intent.putExtra("device_type", -1);
            intent.putExtra("device_address", (String)null);
        }
        
        // A pending reset clears the cache, so the next refreshDevice sees a different type and
        // counts a switch. Example: a cached -1 against a fresh type 2 sets changed to true.
        if (resetDeviceOnResume) {
            deviceType = -1;
            deviceAddress = null;
        }
        
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerFrame);
        }
        
        // Process visibility states as required.
        processStartState();

        try {
            AppUsageTracker.reportAppLaunch((SbxApplication)getApplication(),
                "iRoar Megaphone");
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save references to the current layout mode states.
        outState.putInt("tab", currentTab);
        outState.putInt("layoutindex", layoutIndex);
        outState.putString("title1", deviceTitle);
        outState.putString("title2", deviceSubtitle);
        outState.putInt("bottombarstate", bottomBarState);
        
        // The device cache is left out while a reset is pending, so a recreated activity starts
        // from the field defaults and refreshes.
        if (!resetDeviceOnResume) {
            outState.putInt("device_type", deviceType);
            outState.putString("device_address", deviceAddress);
            outState.putBoolean("offline_browsing_mode", offlineBrowsing);
            outState.putBoolean("bluetooth_offline_mode", bluetoothOffline);
        }

        AppLog.logInfo("SbxMegaphone.StageActivity", "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onStart() {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onStart]");

        super.onStart();

        context = this;
            
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getSupportActionBar();
            // Puts back the custom view that onStop removed. Nothing happens when onCreate stored
            // no custom view.
            if (bar != null && actionBarView != null) {
                bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                        ActionBar.DISPLAY_SHOW_CUSTOM);
                
                bar.setCustomView(actionBarView);
            }
        }
    }
    
    @Override
    public void onStop() {
        AppLog.logInfo("SbxMegaphone.StageActivity", "[onStop]");

        super.onStop();
        
        // Remove all pending messages.
        if (uiHandler != null) {
            // Messages 0 to 18 are dropped again, in case any were sent after onPause.
            for (int i = 0; i < 19; i++) {
                uiHandler.removeMessages(i);
            }
        }
        
        setProgressBarIndeterminateVisibility(false);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActionBar bar = getSupportActionBar();
            if (bar != null && actionBarView != null) {
                // The custom bar view stays detached until onStart reattaches actionBarView.
                bar.setDisplayOptions(0,
                        ActionBar.DISPLAY_SHOW_CUSTOM);
            }
        }
    }
}
