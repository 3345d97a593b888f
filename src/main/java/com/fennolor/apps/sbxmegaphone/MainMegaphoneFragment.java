/*
 * Fragment that shows the card list, tracks which voice card is selected and tells the host's
 * LayoutListener when the selection changes. It runs either as a normal Fragment or standalone
 * with standaloneContext and a container view, as chosen by useFragmentBase. That flag gates the
 * super lifecycle calls and decides where the context and the ListView come from. onCreate fetches
 * the device manager and measures the window. onActivityCreated classifies the screen, builds the
 * adapter and restores or picks the initial position. onResume registers a receiver whose refresh
 * broadcasts call refreshListView, and onPause unregisters it.
 */
package com.fennolor.apps.sbxmegaphone;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ListView;
import com.fennolor.logic.sbxapplogic.DeviceState;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class MainMegaphoneFragment extends Fragment implements AdapterView.OnItemClickListener
    {
    public static final String []
            sampleTitles = { "Titles 1",
        		"Titles 2",
        		"Titles 3",
        		"Titles 4",
        		"Titles 5",
        		"Titles 6",
        		"Titles 7",
        		"Titles 8",
        		};
    
    /**
     * Window size in pixels, set by updateOrientation from the display metrics, or from the
     * configuration's dp size converted to pixels when that is reported.
     */
    public int windowWidth;
    public int windowHeight;
    
    
    /**
     * The three layout flags are set in onActivityCreated, and by each branch there at most one of
     * them ends up true.
     */
    boolean isTabletLandscape = false;
    private boolean isTabletPortrait = false;
    private boolean isSmallScreen = true;
    /**
     * Context used when useFragmentBase is false; onResume casts it to a Service in that mode.
     */
    public Context standaloneContext = null;
    
    private SbxDeviceManager deviceManager = null;
    private DeviceState deviceInfo = null;
    
    private boolean isInitialized = false;
    /**
     * True when either selection fragment view exists in the host activity and is visible.
     */
    private boolean hasSidePanel = true; 	
    /**
     * When false, the super lifecycle calls are skipped and resolveContext returns
     * standaloneContext instead of the activity.
     */
    boolean useFragmentBase = true;
    private View containerView = null;
    
    
    /**
     * Set before each adapter refresh: listMode holds the card count in the configured branch and
     * 1 in the other branch, while adapterRevision increases on every refresh.
     */
    int listMode = 0;
    int adapterRevision = 0;
    /**
     * Index of the checked card; it is restored from the "position" key and written back in
     * onSaveInstanceState.
     */
    private int selectedPosition = 0;
    
    /**
     * The online state from the previous refresh; refreshListView compares the old and new values
     * to decide whether to rebuild the list.
     */
    boolean isConfigured = true;
    private boolean isReceiverRegistered = false;    
    private boolean isMultiWindow = false;
    
    private boolean isFirstLaunch = true;
    /**
     * True only inside onActivityCreated when a saved state exists; while set, it suppresses
     * layout animations and the listener callback.
     */
    private boolean isRestoring = false;
        
    /**
     * -1 until updateOrientation first records a Configuration orientation.
     */
    private int orientation = -1;
    private Menu optionsMenu = null;
    
    ListView listView = null;
    MainListAdapter listAdapter = null;
    /**
     * The ListView's own layout animation, captured once so it can be put back after being cleared
     * during a restore.
     */
    private LayoutAnimationController layoutAnimation = null;
    private android.animation.AnimatorSet animatorSet = null;
    
    private int pendingPosition = -1;
    
    private LayoutListener listener = null;
    
    private BroadcastReceiver refreshReceiver = new RefreshBroadcastReceiver(this);
    
    /**
     * refreshHandler has its message codes 0 to 3 removed in onStop and onDestroy.
     */
    public final Handler refreshHandler = new MainListRefreshHandler(this);
    
    /**
     * In fragment mode this is getActivity(), which is null while the fragment is not attached.
     */
    final Context resolveContext(){
    	return useFragmentBase ? getActivity() : standaloneContext;
    }
    
    private void updateOrientation(){
        Configuration config = resolveContext().getResources().getConfiguration();

        // The unchanged case only logs; the size is still recomputed below.
        if (orientation == config.orientation){
            AppLog.logDebug("SbxMegaphone.MainMegaphoneFragment", "[updateOrientation] unchanged.");
        }

        DisplayMetrics metrics = resolveContext().getResources().getDisplayMetrics();
        int screenW = metrics.widthPixels;
        int screenH = metrics.heightPixels;
        
        // Both branches store the raw display metrics, so only the recorded orientation differs
        // between them.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE){
            AppLog.logInfo("SbxMegaphone.MainMegaphoneFragment", "[updateOrientation] LANDSCAPE.");
            orientation = Configuration.ORIENTATION_LANDSCAPE;
            windowWidth = screenW;
            windowHeight = screenH;
        }else{
        	AppLog.logInfo("SbxMegaphone.MainMegaphoneFragment", "[updateOrientation] PORTRAIT.");
        	orientation = Configuration.ORIENTATION_PORTRAIT;
            windowWidth = screenW;
            windowHeight = screenH;
        }
        
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
		    if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				// Converts dp to pixels and rounds to the nearest pixel: 411 dp at density 2.625
				// gives 1078.875, plus 0.5 is 1079.375, which truncates to 1079.
				int w = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
						, config.screenWidthDp, metrics) + 0.5f);
				int h = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
						, config.screenHeightDp, metrics) + 0.5f);
				windowWidth = w;
				windowHeight = h;
		    	AppLog.logDebug("SbxMegaphone.MainMegaphoneFragment", "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
		    }
		}
    }
    
    /**
     * Syncs the device state into deviceInfo and rebuilds or re-animates the list only when the
     * configured flag differs from its previous value.
     */
    final void refreshListView(){
    	final boolean wasOnline = isConfigured;
        StateSync.sync(deviceManager, deviceInfo);

        // Once syncCount reaches 28, the device state is marked as sending.
        if (SbxApplication.syncCount >= 28){
        	deviceInfo.sending = true;
        }
        
        isConfigured = deviceInfo.sending;
        isConfigured = true;

        final boolean onlineChanged = isConfigured != wasOnline;
        if (onlineChanged){
    		if (isConfigured){
    	        if (listView != null){
    	            // Configured branch: one row per catalog card.
    	            listMode = CardCatalog.getCount();
    	            ++adapterRevision;
    	            if (listAdapter != null){
    	                listAdapter.notifyDataSetChanged();
    	            }else{
    	                // The adapter is created here only if onActivityCreated did not create
    	                // one.
    	                listAdapter = new MainListAdapter (this);
    	                listView.setAdapter (listAdapter);
    	            }
    		    	if (layoutAnimation != null){
    	            	listView.setLayoutAnimation(layoutAnimation);
    	            	if (useFragmentBase){
    	            		// During a restore the animation is removed, so restored rows appear
    	            		// without animating in.
    	            		if (isRestoring){
    	            			listView.setLayoutAnimation(null);
    	            		}else{
    	                    	listView.startLayoutAnimation();
    	            		}
    	            	}else{
                        	listView.startLayoutAnimation();
    	            	}
    	            }
                    // Scrolls to the top first; on tablets it then scrolls to and checks the
                    // selected card, while phones stay at the top.
                    listView.setSelection(0);
                    
                    int pos = selectedPosition;
                    if (isTabletLandscape){
                        if (pos > 0){
                            listView.setSelection(pos);
                        }
                        listView.setItemChecked(pos, true);
                    }else if (isTabletPortrait){
                        if (pos > 0){
                        	listView.setSelection(pos);
                        }
                        listView.setItemChecked(pos, true);
                    }
    	        }
    		}else{
    	        if (listView != null){
                    // The other branch sets listMode to 1 instead of the card count before
                    // refreshing.
                    listMode = 1;
                    ++adapterRevision;
                    if (listAdapter != null){
                        listAdapter.notifyDataSetChanged();
                    }else{
                        listAdapter = new MainListAdapter (this);
                        listView.setAdapter (listAdapter);
                    }
                    if (layoutAnimation != null){
                    	listView.setLayoutAnimation(layoutAnimation);
                    	if (useFragmentBase){
	                    	if (isRestoring){
	                			listView.setLayoutAnimation(null);
	                		}else{
	                			listView.startLayoutAnimation();
	                		}
                    	}else{
                			listView.startLayoutAnimation();
                    	}
                    }
                    listView.setSelection(0);
    	        }
    		}
        }
    }



    /**
     * Must run after onCreate, which fetches deviceManager and deviceInfo; the final
     * refreshListView here reads them.
     */
    @Override
    public void onActivityCreated (Bundle savedInstanceState)
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onActivityCreated]");
        
        if (useFragmentBase){
        	super.onActivityCreated (savedInstanceState);
        }

    	// State sync and card info are prepared before any of the CardCatalog lookups below.
    	StateSync.initialize(this.resolveContext());
    	CardsManager.loadAllCardsInfo(resolveContext());

    	if (useFragmentBase){
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
	    		isTabletLandscape = false;
	    		isTabletPortrait = false;
	    		isSmallScreen = false;
	        	Configuration config = resolveContext().getResources().getConfiguration();
	        	
	    		// 600 dp smallest width is the tablet threshold: a 360 dp device gets
	    		// isSmallScreen, while an 800 dp device held in portrait gets isTabletPortrait.
	    		if (config.smallestScreenWidthDp >= 600){
		        	if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
		    			isTabletPortrait = true;
		        	}else{
		    			isTabletLandscape = true;
		        	}
	    		}else{
	    			isSmallScreen = true;
	    		}
	    	}
	    	
            View frag1 = getActivity().findViewById (R.id.selection_fragment1);
            View frag2 = getActivity().findViewById (R.id.selection_fragment2);
            hasSidePanel = (frag1 != null && frag1.getVisibility() == View.VISIBLE) || (frag2 != null && frag2.getVisibility() == View.VISIBLE);
    	}else{
    		isTabletLandscape = false;
    		isTabletPortrait = false;
    		isSmallScreen = true;
    		hasSidePanel = false;
    	}
    	
        int pos = 0;
        int savedListTop = 0;
        int savedListItemTop = 0;
        // A saved bundle means the fragment is being recreated, so the position and scroll offset
        // are restored from it; otherwise the starting card comes from CardCatalog.
        if (savedInstanceState != null){
            isFirstLaunch = false;
            isRestoring = true;
            pos = savedInstanceState.getInt("position", 0);
        	savedListTop = savedInstanceState.getInt("top", 0);
        	savedListItemTop = savedInstanceState.getInt("itemtop", 0);
        }else{
        	isFirstLaunch = true;
        	isRestoring = false;
        	pos = CardCatalog.findCardIndex(resolveContext(), 0);
        }
        
    	if (useFragmentBase){
    		// The list is looked up in the fragment's own view, or in standalone mode in the
    		// container kept by onCreateView.
    		listView = (ListView)getView().findViewById(R.id.mainlist);
    	}else{
    		listView = (ListView)containerView.findViewById(R.id.mainlist);
    	}    	
    	if (listView != null){
    		listView.setFadingEdgeLength(0);
    	}

        if (Utils.displayMetrics == null){
        	Utils.displayMetrics = resolveContext().getResources().getDisplayMetrics();
        }

        if (listView != null){
        	listView.setOnItemClickListener(this);
            listMode = CardCatalog.getCount();
            listAdapter = new MainListAdapter (this);
            listView.setAdapter( listAdapter);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
        		// Lower friction and a reduced fling velocity change how far a fling scrolls the
        		// list.
        		listView.setFriction(0.01f);
        		listView.setVelocityScale(0.3f);
            }
            layoutAnimation = listView.getLayoutAnimation();
        	if (useFragmentBase){
	        	if (isRestoring){
	    			listView.setLayoutAnimation(null);
	    		}else{
	    			listView.startLayoutAnimation();
	    		}
        	}else{
    			listView.startLayoutAnimation();
        	}
        }
        

        // step back if the stored position is not a voice card
        if (!CardCatalog.isVoiceCardAt( pos)){
            // Steps back only one row, so position 0 becomes -1; the onItemClick calls below run
            // before isInitialized is set, so they fall back to row 0 for such a position.
            --pos;
        }
        

        selectedPosition = pos;
        if (listView != null)
            {
            if (isTabletLandscape){
                if (pos > 0){
                    listView.setSelection( pos);
                }
                listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
                // Passing a null view makes the listener report the selection as not coming from a
                // real click, and the listener is skipped entirely while restoring.
                onItemClick( listView, null, pos, 0);
            }else if (isTabletPortrait){
            	if (pos > 0){
            		listView.setSelection( pos);
            	}
            	listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
                onItemClick( listView, null, pos, 0);
            }else if (isRestoring){
            	// Phones that are restoring jump back to the saved first visible row and its pixel
            	// offset.
            	listView.setSelectionFromTop( savedListTop, savedListItemTop);
            }

        }
        // The refresh runs while isRestoring is still true, so any rebuild skips the layout
        // animation; the flags are cleared afterwards.
        refreshListView();
        isInitialized = true;
        isFirstLaunch = false;
        isRestoring = false;
    }


    @Override
    public void onAttach (Activity activity)
    	{
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onAttach]");
        super.onAttach (activity);
    
        try {
            // The host activity must implement LayoutListener; otherwise attaching fails with a
            // ClassCastException.
            listener = (LayoutListener) activity;
    	    }
        catch (ClassCastException e) {
            throw new ClassCastException( activity.toString() + " must implement MainMegaphoneFragmentListener");
    	    }
    	}


    @Override  
    public void onConfigurationChanged (Configuration newConfig)
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onConfigurationChanged]");
        super.onConfigurationChanged (newConfig);
        updateOrientation();
        }


    @Override
    public boolean onContextItemSelected (MenuItem aItem)
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onContextItemSelected]");
        if (aItem != null)
            {
            @SuppressWarnings("unused")
			int itemId = aItem.getItemId();
            }
    	return false;
    	}


    @Override
    public void onCreate (Bundle savedInstanceState)
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onCreate]");
        
        if (useFragmentBase){
        	super.onCreate (savedInstanceState);
        }
        
        isInitialized = false;

        deviceManager = AppServices.getInstance().getDeviceManager();
        deviceInfo = deviceManager.getDeviceState();

        isMultiWindow = false;

        DisplayMetrics metrics = resolveContext().getResources().getDisplayMetrics();
        int screenW = metrics.widthPixels;
        int screenH = metrics.heightPixels;
        AppLog.logDebug ("SbxMegaphone.MainMegaphoneFragment", "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);
    	Configuration config = resolveContext().getResources().getConfiguration();
    	int windowW = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, resolveContext().getResources().getDisplayMetrics()) + 0.5f);
    	int windowH = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, resolveContext().getResources().getDisplayMetrics()) + 0.5f);
    	AppLog.logDebug ("SbxMegaphone.MainMegaphoneFragment", "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
        
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
	    	if (config.screenWidthDp == 480 && config.screenHeightDp == 640 && windowW < screenW && windowH < screenH){
	    		AppLog.logDebug ("SbxMegaphone.MainMegaphoneFragment", "[onCreate] ### MULTIWINDOW_APP ###");
			    isMultiWindow = true;
	    	}
    	}

        updateOrientation();
        AppLog.logDebug ("SbxMegaphone.MainMegaphoneFragment", "[onCreate] Window screensize " + windowWidth + "x" + windowHeight);
        }



    @Override
    public void onCreateContextMenu (ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo)
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onCreateContextMenu]");
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
            // Any non-null view returns without adding menu items, so the notice below is logged
            // only for a null view.
            if (aView != null)
            {
                return;
            }
        }
        catch (ClassCastException e)
        {
            AppLog.logError ("SbxMegaphone.MainMegaphoneFragment", "bad menuInfo", e);
            return;
        }
        AppLog.logNotice ("SbxMegaphone.MainMegaphoneFragment", "[onCreateContextMenu] invalid item.");
        }
    
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    	{
    	super.onCreateOptionsMenu (menu, null);
        inflater.inflate (R.menu.sbxeffectsmenu, menu);
        optionsMenu = menu;
        if (optionsMenu != null){
        	// The menu is prepared immediately after it is inflated.
        	onPrepareOptionsMenu (optionsMenu);
        }
    	}
    	    

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onCreateView]");
        if (useFragmentBase){
        	// The container is kept only in standalone mode, where onActivityCreated finds the
        	// list through it.
        	containerView = null;
        }else{
        	containerView = container;
        }
        // attachToRoot is false because the caller adds the returned view to the container.
        return inflater.inflate (R.layout.main_speaker_fragment, container, false);
    	}


    @Override
    public void onDestroy()
        {
        if (refreshHandler != null){
            // Only message codes 0 to 3 are removed; any other codes posted to refreshHandler stay
            // queued.
            for (int i = 0; i < 4; ++i){
                refreshHandler.removeMessages(i);
            }
        }

        if (listView != null){
            // Clears the list's adapter and the references this fragment holds before the
            // superclass teardown.
            listView.setAdapter( null);
        }
        listAdapter = null;
        listener = null;
        containerView = null;
        standaloneContext = null;
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onDestroy]");
        if (useFragmentBase){
        	super.onDestroy();
        }
        }

    @Override
    public void onDestroyView ()
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onDestroyView]");
        super.onDestroyView ();
        }

    @Override
    public void onDetach()
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onDetach]");
        super.onDetach();
        }


    /**
     * Validates the clicked row, checks and stores it, saves the card choice once initialized, and
     * notifies the listener.
     */
    @Override
    public void onItemClick (AdapterView<?> l, View v, int position, long id){
        // Ignores clicks coming from any adapter view other than this fragment's list.
        if (listView == null || l != listView){
        	return;
        }
        // Clicking the current row again in tablet landscape does nothing once setup is done.
        if (isTabletLandscape && position == selectedPosition && isInitialized){
            return;
        }

        int count = 0;
        try{
        	// Any failure here, including a missing adapter, is treated as an empty list.
        	count = listView.getAdapter().getCount();
        }catch(Exception e){
            e.printStackTrace();
            count = 0;
        }
        // After setup, an invalid position restores the previous check and stops; during setup it
        // falls back to row 0. For example, with 8 rows, position 8 becomes row 0 before
        // initialization.
        if (position < 0 || position >= count){
            if (isInitialized){
                listView.setItemChecked(selectedPosition, true);
                return;
            }else{
                position = 0;
            }
        }

        if (!CardCatalog.isVoiceCardAt (position)){
            if (isInitialized){
                listView.setItemChecked(selectedPosition, true);
                return;
            }else{
                position = 0;
            }
        }

        int prevPosition = selectedPosition;
        selectedPosition = position;
        listView.setItemChecked(position, true);
        // The card is saved only after setup; the first call from onActivityCreated just checks
        // the row.
        if (isInitialized){
	        try {
                String cardkey = CardCatalog.cardKeys.get (position);
                CardCatalog.setMegaphone(resolveContext(), cardkey);
	        }catch (Exception e){
	        	e.printStackTrace();
	        }
        }

        if (!isRestoring){
            if (listener != null){
		    	// The third argument is true only for real clicks, where a row view is passed in.
		    	listener.onLayoutChanged (position, prevPosition, v != null);
            }
        }
        // The first call, made from onActivityCreated, marks the fragment as initialized.
        isInitialized = true;
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem aItem)
        {
        boolean consumed = false;
        int itemId = aItem.getItemId();
        switch (itemId)
            {
            default:
                {
                consumed = super.onOptionsItemSelected( aItem);
                }
            }
        return consumed;
    	}


    @Override
    public void onPause()
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onPause]");
        if (useFragmentBase){
        	super.onPause();
        }
        // Paired with the registration in onResume; the flag prevents unregistering twice, which
        // throws IllegalArgumentException.
        if (isReceiverRegistered){
            resolveContext().unregisterReceiver( refreshReceiver);
            isReceiverRegistered = false;
        }
        }


    @Override
    public void onPrepareOptionsMenu( Menu menu)
        {
        super.onPrepareOptionsMenu( menu);
        }


    @Override
    public void onResume()
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onResume]");
        if (useFragmentBase){
        	super.onResume();
        }
        
        // Fetched again on each resume, so a manager recreated after AppServices.release is picked
        // up.
        deviceManager = AppServices.getInstance().getDeviceManager();
        deviceInfo = deviceManager.getDeviceState();

        if (!isReceiverRegistered){
            IntentFilter filter = new IntentFilter();
            filter.addAction( "com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
            resolveContext().registerReceiver( refreshReceiver, filter);
            isReceiverRegistered = true;
        }

        
        try{
			if (useFragmentBase){
				SbxApplication sbxapp = (SbxApplication)getActivity().getApplication();
		        AppUsageTracker.reportScreen(sbxapp, "Megaphone View");
			}else{
				// Standalone mode casts standaloneContext to a Service; a failed cast is caught
				// below and only printed.
				SbxApplication sbxapp = (SbxApplication)((android.app.Service)standaloneContext).getApplication();
			    AppUsageTracker.reportScreen(sbxapp, "Megaphone View");
			}
        }catch(Throwable e){
        	e.printStackTrace();
        }

        }
       
    @Override
    public void onSaveInstanceState (Bundle outState)
    	{
        // These keys are read back in onActivityCreated; "itemtop" is written only when a first
        // child view exists, otherwise the restore reads 0.
        outState.putInt("position", selectedPosition);
        if (listView != null){
            outState.putInt("top", listView.getFirstVisiblePosition());
            View firstView = listView.getChildAt(0);
            if (firstView != null){
            	outState.putInt("itemtop", firstView.getTop());
            }
        }
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onSaveInstanceState]");
        super.onSaveInstanceState (outState);
    	}
    

    @Override
    public void onStart()
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onStart]");
        if (useFragmentBase){
        	super.onStart();
        }
        
        
    	}
    

    @Override
    public void onStop()
        {
        AppLog.logInfo ("SbxMegaphone.MainMegaphoneFragment", "[onStop]");
        if (useFragmentBase){
        	super.onStop();
        }
        if (refreshHandler != null){
            for (int i = 0; i < 4; ++i){
                refreshHandler.removeMessages( i);
            }
        }
        }
    
    
    }
