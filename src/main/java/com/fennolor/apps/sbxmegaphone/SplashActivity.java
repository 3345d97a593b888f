/*
 * Splash screen that measures the window and chooses orientation handling from the smallest screen
 * width. On the first resume in the process it loads a sound and schedules handler messages 2, 3
 * and 4 at 1.5, 3.5 and 5 seconds; later resumes send 3 at once and 4 after 1 second. The
 * close-app receiver is registered in onResume and removed in onPause. Messages 0 to 6 are cleared
 * in onPause, onStop and onDestroy so no stage fires after the screen is left. The SoundPool is
 * released in onPause.
 */
package com.fennolor.apps.sbxmegaphone;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Splash screen activity.
 */

public class SplashActivity extends Activity {
	/**
	 * Window size in pixels, written by updateOrientation.
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * Set in onCreate on API 13 and above from the smallest width; only phoneLayout drives the
	 * portrait request.
	 */
	private boolean landscapeLocked = false;
	private boolean portraitLocked = false;
    private boolean phoneLayout = true;
	public Context currentInstance = null;
	private boolean orientationChanged = false;

	private boolean logoVisible = true;
	//true if the receiver is registered
	private boolean receiverRegistered = false;
	private Fragment fragment = null;
	private boolean multiWindow = false;

	/**
	 * Cleared to null, false and 0 in onPause after the pool is released.
	 */
	SoundPool soundPool = null;
	boolean soundLoaded = false;
	int soundId = 0;
	/**
	 * -1 until updateOrientation first runs; after that it holds the last recorded orientation.
	 */
	private int orientation = -1;

	/** Hold Menu reference. */
    private Menu optionsMenu = null;
    private FrameLayout splashFrame = null;
    ImageView logoView = null;
    ImageView splashImageView = null;
    /**
     * Listens for CLOSE_APP only between onResume and onPause.
     */
    private BroadcastReceiver closeReceiver = new CloseAppReceiver(this);
    /**
     * Receives the splash stage messages; this class only removes codes 0 to 6.
     */
    public final Handler handler = new SplashHandler(this);

	/**
	 * Records the orientation and window size. On API 13 and above with known dp sizes, the size
	 * is converted from dp with rounding; for example, 213 dp at density 1.5 gives 319.5 plus 0.5,
	 * truncated to 320 px.
	 */
	private void updateOrientation() {
		Configuration configuration = getResources().getConfiguration();
		// An unchanged orientation is only logged; the size is still measured again.
		if (orientation == configuration.orientation) {
			AppLog.logDebug("SbxMegaphone.SplashActivity",
					"[updateOrientation] unchanged.");
		}
		DisplayMetrics display = getResources().getDisplayMetrics();
		int w = display.widthPixels;
		int h = display.heightPixels;
		// Any orientation that is not landscape, including undefined, is recorded as portrait.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			AppLog.logInfo("SbxMegaphone.SplashActivity",
					"[updateOrientation] LANDSCAPE.");
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			screenWidth = w;
			screenHeight = h;
		} else {
			AppLog.logInfo("SbxMegaphone.SplashActivity",
					"[updateOrientation] PORTRAIT.");
			orientation = Configuration.ORIENTATION_PORTRAIT;
			screenWidth = w;
			screenHeight = h;
		}

		// screenWidthDp and screenHeightDp are 0 when undefined, and then the raw display pixels
		// are kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
				&& configuration.screenWidthDp > 0
				&& configuration.screenHeightDp > 0 ) {
			screenWidth = (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, configuration.screenWidthDp,
					display) + 0.5f);
			screenHeight = (int) (TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, configuration.screenHeightDp,
					display) + 0.5f);
			AppLog.logDebug("SbxMegaphone.SplashActivity", "[updateOrientation]"+
					" sw" + configuration.smallestScreenWidthDp +
					" " + configuration.screenWidthDp + "x" + configuration.screenHeightDp);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onConfigurationChanged]" );
		super.onConfigurationChanged(newConfig);
		updateOrientation();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onContextItemSelected]" );
		if (item != null) {
			item.getItemId();
		}
		// Returning false lets normal context menu handling continue.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onCreate]" );
		super.onCreate(savedInstanceState);
    	orientationChanged = false;
		currentInstance = this;
		// The managers and card info are set up before the layout is inflated.
		BluetoothManager.init(this);
		StateSync.initialize(this);
		CardsManager.loadAllCardsInfo(this);
		multiWindow = false;
		DisplayMetrics display = getResources().getDisplayMetrics();
		int w = display.widthPixels;
		int h = display.heightPixels;
		Configuration config = getResources().getConfiguration();
		// The configured dp size is converted to pixels so it can be compared with the display's
		// full pixel size.
		int sw = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				config.screenWidthDp, getResources().getDisplayMetrics()) + 0.5f);
		int sh = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				config.screenHeightDp, getResources().getDisplayMetrics()) + 0.5f);
		AppLog.logDebug("SbxMegaphone.SplashActivity", "[onCreate]"+
				" sw" + config.smallestScreenWidthDp +
				" " + config.screenWidthDp + "x" + config.screenHeightDp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
        	// A 480x640 dp window smaller than the display counts as multi-window. For example, at
        	// density 2.0 this gives 960x1280 px, which is below a 1080x1920 display.
        	if ( config.screenWidthDp == 480
        			&& config.screenHeightDp == 640
        			&& sw < w && sh < h ) {
				AppLog.logDebug("SbxMegaphone.SplashActivity", "[onCreate]"+
						" ### MULTIWINDOW_APP ###");
				multiWindow = true;
			}
		}
        updateOrientation();
		AppLog.logDebug("SbxMegaphone.SplashActivity", "[onCreate]"+
				" Window screensize " + screenWidth + "x" + screenHeight);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);

		// On API 13 and above, a smallest width of 600 dp or more is treated as a tablet and the
		// current orientation is recorded as locked; below that, phoneLayout is set. On older APIs
		// phoneLayout keeps its default of true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
			landscapeLocked = false;
			portraitLocked = false;
			phoneLayout = false;
					
			// Set orientation using configuration.smallestScreenWidthDp
			if ( config.smallestScreenWidthDp >= 600 ) {
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					portraitLocked = true;
				} else {
					landscapeLocked = true;
				}
			} else {
				phoneLayout = true;
			}
		}
		
		// Phone layouts are forced to portrait except in multi-window mode.
		if ( phoneLayout 
				&& !multiWindow ) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		splashFrame = (FrameLayout) findViewById(R.id.splash_frame);
		logoView = (ImageView) findViewById(R.id.splash_logo);
		splashImageView = (ImageView) findViewById(R.id.splash_image);
	}

	/** Called when context menu open. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onCreateContextMenu]" );
		AdapterView.AdapterContextMenuInfo info;
		try {
			// The cast only checks the menu info type; a null menuInfo casts without error, and a
			// wrong type is logged before returning.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			if (v == null) {
				AppLog.logNotice("SbxMegaphone.SplashActivity", "[onCreateContextMenu] invalid item.");
			}
		} catch (ClassCastException e) {
			AppLog.logError("SbxMegaphone.SplashActivity", "bad menuInfo", e);
			return;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true lets the options menu be shown.
		return true;
	}

	@Override
	protected void onDestroy() {
        if ( handler != null ) {
        	// Clears codes 0 to 6, which covers the stage messages 2 to 4 scheduled in onResume.
        	for ( int i = 0; i < 7; i++) {
        		handler.removeMessages(i);
        	}
        }
		currentInstance = null;
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onDestroy]" );
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onNewIntent]" );
		// Stored so a later getIntent returns the newest intent rather than the launching one.
		setIntent(intent);  // save the new intent
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	// =================================================
	// ============ onPause.onResume.onStop ============
	// =================================================

	@Override
	protected void onPause() {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onPause]" );
		super.onPause();
        // The flag pairs unregister with the register in onResume, because unregistering a
        // receiver that is not registered throws.
        if ( receiverRegistered ) {
            unregisterReceiver(closeReceiver);
            receiverRegistered = false;
        }
        if ( handler != null ) {
        	for ( int i = 0; i < 7; i++) {
        		handler.removeMessages(i);
        	}
        }
        // Releasing frees the loaded sound; the next onResume only creates a new pool if
        // StateSync.started is still false.
        if ( soundPool != null ) {
        	soundPool.release();
        	soundPool = null;
        	soundLoaded = false;
        	soundId = 0;
        }
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/** Calls after start. Recover states. */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onRestoreInstanceState]");
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Called when resumed, stand by. */
	@Override
	protected void onResume() {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onResume]" );
		super.onResume();
        currentInstance = this;
        if(!receiverRegistered) {
            IntentFilter receivingFilter = new IntentFilter();
            receivingFilter.addAction("com.fennolor.apps.sbxmegaphone.action.CLOSE_APP");
            registerReceiver(closeReceiver, receivingFilter);
            receiverRegistered = true;
        }

        // StateSync.started is static, so only the first resume in the process plays the full
        // timed sequence. It is set before scheduling, so a pause and resume during the splash
        // takes the shorter path.
        if ( !StateSync.started ) {
        	StateSync.started = true;
        	//Start splash sequence
            soundPool =	new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
            if ( soundPool != null ) {
            	soundPool.setOnLoadCompleteListener(new TuneLoadListener(this));
            	soundId = soundPool.load(this, R.raw.creative, 1);
            }
            //Stage 2 after 1.5 sec
            if(handler != null) {
            	// Each stage is removed before it is scheduled so repeated resumes never queue it
            	// twice.
            	handler.removeMessages(2);
            	handler.sendEmptyMessageDelayed(2, 1500L);
            }
            //Stage 3 after 3.5 sec
            if(handler != null) {
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3, 3500L);
            }
            //Stage 4 after 5 sec
            if(handler != null) {
                handler.removeMessages(4);
                handler.sendEmptyMessageDelayed(4, 5000L);
            }
        } else {
        	// On a resume after the first, stage 3 is sent immediately and stage 4 follows after 1
        	// second.
        	if(handler != null) {
                handler.removeMessages(3);
                handler.sendEmptyMessage(3);
            }
            if(handler != null) {
                handler.removeMessages(4);
                handler.sendEmptyMessageDelayed(4, 1000L);
            }
        }

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onSaveInstanceState]" );
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onStart]" );
		super.onStart();
        // Reset here and in onResume because onDestroy sets it to null.
        currentInstance = this;
	}

	@Override
	public void onStop() {
		AppLog.logInfo("SbxMegaphone.SplashActivity", "[onStop]" );
		super.onStop();
        // Clears the stage messages again here, so a stop that follows a pause also leaves none
        // pending.
        if ( handler != null ) {
        	for ( int i = 0; i < 7; i++) {
        		handler.removeMessages(i);
        	}
        }
		setProgressBarIndeterminateVisibility(false);
	}

}
