/*
 * Shows the megaphone voice profile presets as a grid, a list or both, keeps one preset checked,
 * and applies the chosen preset through MegaphonePresetList once setup is done. The same code runs
 * either as a hosted fragment or, with isFragmentMode false, inside a container view whose Context
 * is held in fallbackContext, and resolveContext picks between the two. onCreate reads the device
 * state and window size, and onActivityCreated classifies the screen, sizes the grid cells, builds
 * the adapters and checks the stored preset. onResume and onPause register and release the refresh
 * receiver. Grid indexes skip two separator cells, so positions pass through toGridPosition and
 * fromGridPosition.
 */
package com.fennolor.apps.sbxmegaphone;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.logic.sbxapplogic.SbxDeviceManager;
import com.fennolor.logic.sbxapplogic.DeviceState;

public class SelectionMegaphoneVoiceProfileFragment extends android.app.Fragment implements AdapterView.OnItemClickListener
{
    //-----------------------------------------------------
    // Constant
    //-----------------------------------------------------
    private static final String TAG = "SbxMegaphone.SelectionMegaphoneVoiceProfileFragment";

    /**
     * onResume posts message 1 to this handler, and onStop and onDestroy remove message codes 0
     * through 3 from it.
     */
    public final Handler refreshHandler = new ProfileRefreshHandler(this);

    //-----------------------------------------------------
    // Member variable
    //-----------------------------------------------------
    public  int             windowWidth    = 0;
    /**
     * Window size in pixels, both written by updateOrientation; windowWidth is the fallback grid
     * width in onActivityCreated when no view has a width yet.
     */
    public  int             windowHeight   = 0;
    /**
     * Number of grid columns: 3 on tablets in either orientation and 2 otherwise.
     * alignToColumnCount and the cell width maths divide by it, so it must stay above zero.
     */
    private int             columnCount    = 2;
    /**
     * Width in pixels of one grid cell, recomputed in onActivityCreated from the available width
     * and then clamped between 138 and 188 dp.
     */
    int                     itemWidth      = 158;
    /**
     * Grid index of the first of the two separator cells; list indexes at or above it shift by two
     * in the grid. alignToColumnCount sets it to a multiple of columnCount.
     */
    int                     separatorPosition = 4;
    private boolean         isLandscapeTablet = false;
    private boolean         isPortraitTablet  = false;
    private boolean         isPhone           = true;
    /**
     * Context used in place of getActivity() when isFragmentMode is false; onItemClick casts it to
     * a Service to reach the application, and onDestroy clears it.
     */
    public  Context         fallbackContext = null;
    SbxDeviceManager        device          = null;
    DeviceState          DeviceState = null;
    /**
     * False from onCreate until the first onItemClick finishes. While it is false, onItemClick
     * applies no preset and replaces an invalid position with 0 instead of rejecting it.
     */
    private boolean         initialized     = false;
    private boolean         isTwoPane       = true;
    /**
     * When false, the super calls in onCreate, onActivityCreated, onStart, onResume, onPause,
     * onStop and onDestroy are skipped, views are found in containerView, and the context comes
     * from fallbackContext.
     */
    boolean                 isFragmentMode  = true;
    /**
     * Set by onCreateView only outside fragment mode, so that onActivityCreated can find the grid
     * and the list in it; onDestroy clears it.
     */
    private View            containerView   = null;
    
    /**
     * Preset count copied from MegaphonePresetList just before each adapter is built; package
     * visibility lets other classes in the package read it.
     */
    int                     itemCount       = 0;
    
    int pendingPosition  = 0;
    /**
     * Checked preset as a list index, not a grid index; it indexes MegaphonePresetList.keys and
     * names directly and is saved under "position".
     */
    int selectedPosition = 0;
    /**
     * Last applied enabled state; updateEnabledState changes view alpha and the off overlay only
     * when the new value differs from this one.
     */
    private boolean         effectsEnabled  = true;
    /**
     * True from the moment onResume registers refreshReceiver until onPause unregisters it, so
     * neither step runs twice in a row.
     */
    private boolean         receiversRegistered  = false;
    private Fragment        hostFragment    = null;
    /**
     * Set in onCreate when the configuration reports 480 by 640 dp and those sizes convert to
     * fewer pixels than the display in both directions; onActivityCreated then sizes the cells
     * from the parent width.
     */
    private boolean         isMultiWindow   = false;
    private boolean         isInitialLoad   = true;
    private boolean         isRestored      = false;
    boolean					hasPendingState	= false;
    /**
     * Holds -1 until updateOrientation first stores a Configuration orientation constant.
     */
    private int             currentOrientation = -1;
    private Menu            optionsMenu = null;
    /**
     * The off overlay and the blocked-feature text may both be missing from the layout, so every
     * use null-checks them.
     */
    private View            offView          = null;
    private TextView        blockedText      = null;
    
	/**
	 * Either view may be null, depending on the inflated layout. Most methods handle the grid and
	 * the list separately, and the grid branch runs first.
	 */
	private GridView 		gridView         = null;
	private ListView 		listView         = null;
	private GridAdapter 			gridAdapter      = null;
	private SelectionListAdapter	listAdapter      = null;
	
	/**
	 * Copy of DeviceState.sending taken in onResume; updateFirmwareBlock blocks the feature only
	 * while this is true.
	 */
	boolean isDeviceReady    = false;
	// Set when the connected Tiger firmware is older than 1.05.1
	private boolean isFirmwareBlocked = false;
	private Dialog dialog = null;

    //------------------------------
    // For return context safely
    //------------------------------
    final Context resolveContext() {
        // In fragment mode this is getActivity(), which is null while the fragment is detached, so
        // callers must run while it is attached.
        if (isFragmentMode) {
            return getActivity();
        }
        else {
            return fallbackContext;
        }
    }
    
    //------------------------------------------------
    // Convert list position to grid position
    // (grid has two separator cells at separatorPosition)
    //------------------------------------------------
    private int toGridPosition(int pos)
    {
    	// Example with separatorPosition 4: list index 3 stays 3, list index 4 becomes grid index
    	// 6 and 5 becomes 7, skipping the separator cells at 4 and 5. Without a grid the index
    	// comes back unchanged.
    	int newPos = pos;
    	if (gridView != null) {
    		if (pos >= separatorPosition) {
    			newPos += 2;
    		}
    	}
    	return newPos;
    }
    
    //------------------------------------------------
    // Convert grid position back to list position
    //------------------------------------------------
    private int fromGridPosition(int pos)
    {
    	// Inverse of toGridPosition. With separatorPosition 4, grid 7 maps to list 5, and a
    	// separator cell (4 or 5) maps back to selectedPosition. An index below the separator that
    	// is negative, or not below MegaphonePresetList.getCount(), also falls back to
    	// selectedPosition.
    	if (gridView != null) {
    		if (pos >= separatorPosition + 2) {
    			pos -= 2;
    		}
    		else if (pos >= separatorPosition && pos <= separatorPosition + 1) {
    			pos = selectedPosition;
    		}
    		else if (pos < 0 || pos >= MegaphonePresetList.getCount()) {
    			pos = selectedPosition;
    		}
    	}
    	return pos;
    }
    
    //------------------------------------------------
    // Update Orientation
    //------------------------------------------------
    private void updateOrientation()
    {
    	// The unchanged check only logs; the window size is recomputed on every call.
    	Configuration config = this.resolveContext().getResources().getConfiguration();
        
        if (this.currentOrientation == config.orientation) {
            AppLog.logDebug(TAG, "[updateOrientation] unchanged.");
        }
        
        DisplayMetrics metrics = this.resolveContext().getResources().getDisplayMetrics();
        int mw = metrics.widthPixels;
        int mh = metrics.heightPixels;
        
        // Both branches store the raw display pixel size; only the stored orientation differs.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLog.logInfo(TAG, "[updateOrientation] LANDSCAPE.");
            
            this.currentOrientation = Configuration.ORIENTATION_LANDSCAPE;
            this.windowWidth        = mw;
            this.windowHeight       = mh;
        }
        else {
            AppLog.logInfo(TAG, "[updateOrientation] PORTRAIT.");
            
            this.currentOrientation = Configuration.ORIENTATION_PORTRAIT;
            this.windowWidth        = mw;
            this.windowHeight       = mh;
        }
        
        // Use the configuration's dp size for the window size when available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.screenWidthDp > 0 && config.screenHeightDp > 0) {
            // Example: screenWidthDp 360 at a density of 3 gives 1080.0, and adding 0.5 before the
            // int cast rounds to the nearest pixel instead of rounding down.
            this.windowWidth  = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp,  metrics) + 0.5f);
            this.windowHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, metrics) + 0.5f);
            AppLog.logDebug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
        }
    }

    
    //------------------------------------------------
    // Determine position of position separator
    // And adjust input position
    //------------------------------------------------
    final int alignToColumnCount(int position)
    {
    	// Rounds position up to the next multiple of columnCount, stores it as separatorPosition,
    	// and returns the index one past it. With 2 columns, 5 gives 6 and returns 7, while 4
    	// stays 4 and returns 5. With 3 columns, 4 gives 6.
    	if (position % this.columnCount == 0) {
    		this.separatorPosition = position;
    	}
    	else {
    		this.separatorPosition = (position + (this.columnCount - (position % this.columnCount)));
    	}
    	return (this.separatorPosition + 1);
    }

    final void updateFirmwareBlock() {
        // Syncs DeviceState from the device, then compares lastMessage to 1.05.1 as plain text,
        // character by character and ignoring case. For example, "1.04.9" sorts below and blocks,
        // and "1.10.0" sorts above. A null or empty value, or a device that is not ready, clears
        // the block.
        boolean old = isFirmwareBlocked;
        StateSync.sync(this.device, this.DeviceState);
        String debugVersion = this.DeviceState.lastMessage;
        if (this.isDeviceReady && debugVersion != null && !debugVersion.isEmpty() 
        		&& (debugVersion.compareToIgnoreCase("1.05.1") < 0)) {
            this.isFirmwareBlocked = true;
            AppLog.logDebug(TAG, "[updateBlockFeature] block Tiger firmware below v1.05.1 - " + debugVersion);
        }
        else {
            this.isFirmwareBlocked = false;
        }
        // The text view changes only when the blocked state flips. Because isFirmwareBlocked
        // starts false, a first call that stays unblocked leaves the view as the layout set it.
        if (this.isFirmwareBlocked != old) {
            if (this.isFirmwareBlocked) {
                // set string text before show up
                if (this.blockedText != null) {
                    this.blockedText.setText(R.string.upgrade_tiger_for_rapidtalk);
                    this.blockedText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (this.blockedText != null) {
                    this.blockedText.setVisibility(View.GONE);
                }
            }
        }
    }
    
    final void updateEnabledState()
    {
    	// Syncs DeviceState and sets its shared sending flag to true once SbxApplication.syncCount
    	// reaches 28. onItemClick also reads that flag to decide whether real taps are accepted.
    	boolean old = this.effectsEnabled;
        StateSync.sync(this.device, DeviceState);
    	if (SbxApplication.syncCount >= 28) {
        	DeviceState.sending = true;
    	}
        this.effectsEnabled = DeviceState.sending;
        // no hardware button disable
        this.effectsEnabled = true;
        // Views change only on a transition: full opacity with the off overlay hidden when
        // enabled, and alpha 0.1 with the overlay shown otherwise.
        if (this.effectsEnabled != old) {
        	if (this.effectsEnabled) {
                if (gridView != null) gridView.setAlpha(1.0f);
                if (listView != null) listView.setAlpha(1.0f);
                if (offView != null) offView.setVisibility(View.GONE);
        	}
        	else {
                if (gridView != null) gridView.setAlpha(0.1f);
                if (listView != null) listView.setAlpha(0.1f);
                if (offView != null) offView.setVisibility(View.VISIBLE);
        	}
        }
    }
    
    final void reapplySelection()
    {
    	// If the stored preset index differs from selectedPosition, a click is replayed on each
    	// view that exists, with a null view and id -1. The null view passes the animating and
    	// not-sending guards in onItemClick, and id -1 skips applyByName.
    	int pos = MegaphonePresetList.findIndex(this.resolveContext(), 0);
    	if (pos != this.selectedPosition) {
            if (gridView != null) {
              	onItemClick(gridView, null, toGridPosition(pos), -1);
            }
            if (listView != null) {
            	onItemClick(listView, null, pos, -1);
            }
    	}
    }

    public void setHostFragment(Fragment host) {
        hostFragment = host;
    }
    
    //----------------------------------------------------------------
    // onActivityCreated
    //----------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	// Setup runs in this order: classify the screen, find the views, size the grid, build the
    	// adapters, then check the initial preset. The adapters must be set before the initial
    	// clicks, because onItemClick reads the adapter count to validate positions.
    	int pos;
        AppLog.logInfo(TAG, "[onActivityCreated]");

        if (isFragmentMode) {
        	super.onActivityCreated(savedInstanceState);
        }

        // StateSync and the card info are initialized before any view work; updateEnabledState at
        // the end depends on StateSync.sync.
        StateSync.initialize(this.resolveContext());
        
        CardsManager.loadAllCardsInfo(this.resolveContext());

        //-------------------------------------------------------------
        // skip all in activity mode
        //-------------------------------------------------------------
    	if (isFragmentMode) {
            // special handling for tablet
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // A smallest width of 600 dp or more counts as a tablet, split by the current
                // orientation. Below HONEYCOMB_MR2 the flags keep their earlier values.
                isLandscapeTablet = false;
                isPortraitTablet  = false;
                isPhone           = false;
                Configuration config = this.resolveContext().getResources().getConfiguration();
                if (config.smallestScreenWidthDp >= 600) {
                	if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                		isPortraitTablet = true;
                	}
                	else {
                		isLandscapeTablet = true;
                	}
                }
                else {
                    isPhone = true;
                }
            }
            
            // two panes if either selection pane is visible
            View v1 = getActivity().findViewById(R.id.selection_fragment1);
            View v2 = getActivity().findViewById(R.id.selection_fragment2);
            // Two panes means either selection pane in the activity is visible; outside fragment
            // mode it is always false.
            isTwoPane = (v1 != null && v1.getVisibility() == View.VISIBLE) || (v2 != null && v2.getVisibility() == View.VISIBLE);
    	}
    	else {
            isLandscapeTablet = false;
            isPortraitTablet  = false;
            isPhone           = true;
            isTwoPane         = false;
    	}
        
        // A saved state means a restore, so the checked position comes from the bundle and not
        // from the stored preset.
        if (savedInstanceState != null) {
            isInitialLoad = false;
            isRestored = true;
	        int top = 0;
	        int itop = 0;
	        pos  = savedInstanceState.getInt("position", 0);
	        top  = savedInstanceState.getInt("top", 0);
	        itop = savedInstanceState.getInt("itemtop", 0);
        }
        else {
            isInitialLoad = true;
            isRestored = false;
            // On a fresh start, the checked position is the index MegaphonePresetList finds for
            // this context.
            pos = MegaphonePresetList.findIndex(this.resolveContext(), 0);
        }
        
        if (isFragmentMode) {
        	// In fragment mode the views come from getView(); otherwise they come from the
        	// container remembered in onCreateView, which must have run first.
        	gridView = (GridView) getView().findViewById(R.id.selectiongrid);
            listView = (ListView) getView().findViewById(R.id.selectionlist);
            offView       = (View)     getView().findViewById(R.id.selection_off);
            blockedText   = (TextView) getView().findViewById(R.id.selection_block);
        }
        else {
        	gridView = (GridView) this.containerView.findViewById(R.id.selectiongrid);
            listView = (ListView) this.containerView.findViewById(R.id.selectionlist);
            offView       = (View)     this.containerView.findViewById(R.id.selection_off);
            blockedText   = (TextView) this.containerView.findViewById(R.id.selection_block);
        }

        if (gridView != null) gridView.setFadingEdgeLength(0);
        if (listView != null) listView.setFadingEdgeLength(0);

        // get suggested grid column width - start
        if (Utils.displayMetrics == null) {
            // Utils.displayMetrics is filled only while it is still unset, so a value set earlier
            // is kept.
            DisplayMetrics display = this.resolveContext().getResources().getDisplayMetrics();
            Utils.displayMetrics = display;
        }

        // Grid sizing: three columns on tablets in either orientation and two on phones, with the
        // column count set before any width maths divides by it.
        if (gridView != null) {
            if (isLandscapeTablet)  {
                this.columnCount = 3;
            }
            else if (isPortraitTablet) {
                this.columnCount = 3;
            }
            else {
                this.columnCount = 2;
            }
            gridView.setNumColumns(this.columnCount);
            
            // if not laid out yet, take the width of the first sized parent
            int w = gridView.getWidth();
            // Before layout the grid reports a width of 0, so the nearest ancestor with a positive
            // width is used. Any exception while walking the parents is printed and ignored.
            if (w <= 0) {
                try {
                	View v = gridView;
                	while (v != null && v.getParent() instanceof View) {
                		v = (View) v.getParent();
                		if (v != null) {
                    		int ww = v.getWidth();
                    		if (ww > 0) {
                    			w = ww;
                    			break;
                    		}
                    	}
                	}
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If no ancestor has a width either, w falls back to windowWidth, minus the left panel
            // width on landscape tablets. Outside fragment mode it falls back to a fixed 360 dp.
            if (w <= 0) {
                // magic number
                if (isFragmentMode) {
                    if (isLandscapeTablet) {
                        w = this.windowWidth - this.resolveContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width);
                    }
                    else if (isPortraitTablet) {
                    	w = this.windowWidth;
                    }
                    else {
                    	w = this.windowWidth;
                    }
                }
                else {
                    w = (int) Utils.dipToPx(360.0f);
                }
            }
    
            // Cell width is w minus an equal margin on each side, divided by the columns. The
            // margin is 80 dp on tablets of 720 dp or more, 50 dp on smaller tablets, 12 dp on
            // phones of 360 dp or more, 5 dp on smaller ones, and 8 dp outside fragment mode.
            // Example: w 1080 px, two columns and 12 dp as 36 px give (1080 - 72) / 2 = 504.
            if (isFragmentMode) {
                if (isLandscapeTablet) {
                	Configuration config = this.resolveContext().getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.smallestScreenWidthDp >= 720) {
                        this.itemWidth = (w
                                - (int)Utils.dipToPx(80.0f) 
                                - (int)Utils.dipToPx(80.0f)) / this.columnCount;
                    }
                    else {
                        this.itemWidth = (w
                                - (int)Utils.dipToPx(50.0f) 
                                - (int)Utils.dipToPx(50.0f)) / this.columnCount;
                    }
                }
                else if (isPortraitTablet) {
                	Configuration config = this.resolveContext().getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.smallestScreenWidthDp >= 720) {
                        this.itemWidth = (w
                                - (int)Utils.dipToPx(80.0f) 
                                - (int)Utils.dipToPx(80.0f)) / this.columnCount;
                    }
                    else {
                        this.itemWidth = (w
                                - (int)Utils.dipToPx(50.0f) 
                                - (int)Utils.dipToPx(50.0f)) / this.columnCount;
                    }
                }
                else {
                	Configuration config = this.resolveContext().getResources().getConfiguration();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && config.smallestScreenWidthDp >= 360) {
                        this.itemWidth = (w
                                - (int)Utils.dipToPx(12.0f) 
                                - (int)Utils.dipToPx(12.0f)) / this.columnCount;
                    }
                    else {
                        this.itemWidth = (w
                                - (int)Utils.dipToPx(5.0f) 
                                - (int)Utils.dipToPx(5.0f)) / this.columnCount;
                    }
                }
            }
            else {
                this.itemWidth = (w
                        - (int)Utils.dipToPx(8.0f) 
                        - (int)Utils.dipToPx(8.0f)) / this.columnCount;
            }
            // center the columns; negative spacing overlaps the wide columns
            int cc = this.columnCount;
            // Example: w 1080, cc 2 and cw 504 give gw 1008, left padding (1080 - 1008) / 2 = 36,
            // spacing -504 and a column width of 1008, so the two cells sit side by side and the
            // block is centred.
            int cw = this.itemWidth;
            int gw = (cc * cw);
            int lpad = (w - gw) / 2;
            gridView.setPadding(lpad, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
            int sx = (0 + (cc - 1) * cw) * (-1);
            gridView.setHorizontalSpacing(sx);
            gridView.setColumnWidth(cc * cw);
            
            // In multi-window mode the width is read again from the first sized ancestor and
            // converted to dp. The cell becomes 200 dp at 800 dp or more, 180 dp at 400 dp or
            // more, and otherwise keeps the earlier value. Padding, spacing and column width are
            // then set again with it.
            if (isMultiWindow) {
                try {
                	View v = gridView;
                	while (v != null && v.getParent() instanceof View) {
                		v = (View) v.getParent();
                		if (v != null) {
	                		int ww = v.getWidth();
	                		if (ww > 0) {
	                			w = ww;
	                			break;
	                		}
                		}
                	}
                	
                    DisplayMetrics displayMetrics = this.resolveContext().getResources().getDisplayMetrics();
                    float density = displayMetrics.density;
                    int sw = (int) (w / density);
                    AppLog.logDebug(TAG, "[onActivityCreated] MULTIWINDOW_APP w " + sw);
                    if (sw >= 800) {
                        cw = (int)Utils.dipToPx(200.0f);
                    }
                    else if (sw >= 400) {
                        cw = (int)Utils.dipToPx(180.0f);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                cc = this.columnCount;
                gw = (cc * cw);
                lpad = (w - gw) / 2;
                gridView.setPadding(lpad, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
                sx = (0 + (cc - 1) * cw) * (-1);
                gridView.setHorizontalSpacing(sx);
                gridView.setColumnWidth(cc * cw);
                this.itemWidth = cw;
            }

            // clamp item width
            if (cw < (int)Utils.dipToPx(138.0f) || cw > (int)Utils.dipToPx(188.0f)) {
                if (cw < (int)Utils.dipToPx(138.0f)) {
                    cw = (int)Utils.dipToPx(138.0f);
                }
                else if (cw > (int)Utils.dipToPx(188.0f)) {
                    cw = (int)Utils.dipToPx(188.0f);
                }
                cc = this.columnCount;
                gw = (cc * cw);
                lpad = (w - gw) / 2;
                gridView.setPadding(lpad, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
                sx = (0 + (cc - 1) * cw) * (-1);
                gridView.setHorizontalSpacing(sx);
                gridView.setColumnWidth(cc * cw);
                this.itemWidth = cw;
            }

            // Taps on grid cells come back to onItemClick in this class.
            gridView.setOnItemClickListener(this);
            this.itemCount = MegaphonePresetList.getCount();
            this.gridAdapter = new GridAdapter(this);
            gridView.setAdapter(this.gridAdapter);
        }

        if (listView != null) {
            LayoutInflater inflater = (LayoutInflater) this.resolveContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The footer is added before setAdapter and passed as not selectable; it shows the
            // profile title and description under the list.
            View endslate = inflater.inflate(R.layout.selection_list_quotes, listView, false);
            if (endslate != null) {
                TextView namev = (TextView) endslate.findViewById(R.id.quote_title);
                TextView descv = (TextView) endslate.findViewById(R.id.quote_description);
                if (namev != null) namev.setText(this.resolveContext().getResources().getString(R.string.megaphone_profile));
                if (descv != null) descv.setText(this.resolveContext().getResources().getString(R.string.megaphoneprofile_description));
                listView.addFooterView(endslate, null, false);
            }
            listView.setOnItemClickListener(this);
            this.itemCount = MegaphonePresetList.getCount();
            this.listAdapter = new SelectionListAdapter(this);
            listView.setAdapter(this.listAdapter);
        }
        // selectedPosition is set before the initial clicks so that their re-check fallbacks point
        // at the intended preset.
        this.selectedPosition = pos;

        if (gridView != null) {
            // The grid scrolls only when the preset lies beyond the first row (index above
            // columnCount - 1), and the list only when it lies beyond the first item.
            if (pos > this.columnCount-1) {
                gridView.setSelection(toGridPosition(pos));
            }
            gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            // Both initial clicks pass a null view and id 0. The first click after onCreate sees
            // initialized false, so it only checks the cell and then sets initialized. When both
            // views exist, the list click that follows therefore applies the preset.
            onItemClick(gridView, null, toGridPosition(pos), 0);
        }
        if (listView != null) {
            if (pos > 0) {
                listView.setSelection(pos);
            }
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            onItemClick(listView, null, pos, 0);
        }
        
        // The enabled state is refreshed last, and the load flags are cleared once setup is
        // complete.
        this.updateEnabledState();
        this.initialized = true;
        isInitialLoad = false;
        isRestored = false;
    }

    //----------------------------------------------------------------
    // onAttach
    //----------------------------------------------------------------
    @Override
    public void onAttach(Activity activity)
    {
        AppLog.logInfo(TAG, "[onAttach]");
        super.onAttach(activity);
    }

    //----------------------------------------------------------------
    // onConfigurationChanged
    //----------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        AppLog.logInfo(TAG, "[onConfigurationChanged]");

        super.onConfigurationChanged(newConfig);
        // Only the stored window size and orientation are refreshed here; the columns and cell
        // widths stay as onActivityCreated set them.
        updateOrientation();
	}
    
    //----------------------------------------------------------------
    // onContextItemSelected
    //----------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AppLog.logInfo(TAG, "[onContextItemSelected]");
        if (item != null) {
            // No item ids are handled, so returning false leaves the event to other handlers.
            switch (item.getItemId()) {
            default:
                break;
            }
        }
        return false;
    }

    //----------------------------------------------------------------
    // onCreate
    //----------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before any view exists. It resets initialized so the first click only checks a
        // cell, fetches the device manager and its state, and detects multi-window mode.
        AppLog.logInfo(TAG, "[onCreate]");

        if (isFragmentMode) {
        	super.onCreate(savedInstanceState);
        }
        
        initialized = false;
        
        device = AppServices.getInstance().getDeviceManager();
        DeviceState = device.getDeviceState();

        // detect multi-window mode from the reported screen size
        isMultiWindow = false;
        DisplayMetrics metrics = this.resolveContext().getResources().getDisplayMetrics();
        int mw = metrics.widthPixels;
        int mh = metrics.heightPixels;
        AppLog.logDebug(TAG, "[onCreate] metrics " + metrics.widthPixels + "x" + metrics.heightPixels);
        Configuration config = this.resolveContext().getResources().getConfiguration();
        // The configuration's dp size is converted to pixels, rounded by adding 0.5, for
        // comparison with the raw display metrics below.
        int w = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp,  this.resolveContext().getResources().getDisplayMetrics()) + 0.5f);
        int h = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, this.resolveContext().getResources().getDisplayMetrics()) + 0.5f);
        AppLog.logDebug(TAG, "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && 
            config.screenWidthDp == 480 && config.screenHeightDp == 640) {
            if (w < mw && h < mh) {
                AppLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
                isMultiWindow = true;
            }
        }
        
        // Fills windowWidth and windowHeight, which onActivityCreated later uses as the fallback
        // grid width.
        this.updateOrientation();
        AppLog.logDebug(TAG, "[onCreate] Window screensize " + this.windowWidth + "x" + this.windowHeight);
    }

    //----------------------------------------------------------------
    // onCreateContextMenu
    //----------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	AdapterView.AdapterContextMenuInfo info;
        AppLog.logInfo(TAG, "[onCreateContextMenu]");
        try {
            // No menu items are added. The method returns when a view is given or menuInfo is not
            // adapter info, and otherwise only logs.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (null != v) {
                return;
            }
        } catch (ClassCastException e) {
            AppLog.logError(TAG, "bad menuInfo", e);
            return;
        }
        AppLog.logNotice(TAG, "[onCreateContextMenu] invalid item.");
    }

    //----------------------------------------------------------------
    // onCreateOptionsMenu
    //----------------------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	// super receives a null inflater. The menu is then inflated from sbxeffectsmenu, kept in
    	// optionsMenu and prepared at once.
    	super.onCreateOptionsMenu(menu, null);
    	inflater.inflate(R.menu.sbxeffectsmenu, menu);
        optionsMenu = menu;

        if (optionsMenu != null) {
            onPrepareOptionsMenu(optionsMenu);
        }
    }
    
    //----------------------------------------------------------------
    // onCreateView
    //----------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	View v = null;
        AppLog.logInfo(TAG, "[onCreateView]");
        // Each mode inflates its own layout. Outside fragment mode the container is remembered
        // because onActivityCreated looks up the views there instead of through getView().
        if (isFragmentMode) {
        	this.containerView = null;
            v = inflater.inflate(R.layout.selection_speaker_soundmode_fragment, container, false);
        }
        else {
        	this.containerView = container;
            v = inflater.inflate(R.layout.selection_speaker_soundmode_layout, container, false);
        }
        return v;
    }

    //----------------------------------------------------------------
    // onDestroy
    //----------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // Removes message codes 0 to 3 and detaches both adapters before dropping the references.
        // super is called last, and only in fragment mode.
        if (refreshHandler != null) {
            for (int i = 0; i < 4; i++) {
                refreshHandler.removeMessages(i);
            }
        }
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        gridAdapter = null;
        if (listView != null) {
            listView.setAdapter(null);
        }
        listAdapter = null;
        containerView    = null;
        fallbackContext  = null;
        AppLog.logInfo(TAG, "[onDestroy]");
        if (isFragmentMode) {
        	super.onDestroy();
        }
    }

    //----------------------------------------------------------------
    // onDestroyView
    //----------------------------------------------------------------
    @Override
    public void onDestroyView()
    {
        AppLog.logInfo(TAG, "[onDestroyView]");
        super.onDestroyView();
    }

    //----------------------------------------------------------------
    // onDetach
    //----------------------------------------------------------------
    @Override
    public void onDetach()
    {
        AppLog.logInfo(TAG, "[onDetach]");
        super.onDetach();
    }

    //----------------------------------------------------------------
    // onItemClick
    //----------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // Serves both real taps (v not null) and programmatic checks from setup and
        // reapplySelection (v null). It settles on a valid position, stores it in selectedPosition
        // as a list index, checks it in the view, and applies the preset once initialized.
        int oldPreset = this.selectedPosition;

        if (gridView != null && parent == gridView) {
            // While cards animate, or while the device is not sending, a real tap is refused: the
            // previous cell is re-checked and the bottom bar animation runs. A null view passes
            // both guards.
            if (CardsManager.isAnimating() && v != null) {
            	gridView.setItemChecked(toGridPosition(this.selectedPosition), true);
                CardsManager.animateBottomBar(this.resolveContext());
                return;
            }
            if (!this.DeviceState.sending) {
                if (v != null) {
                	gridView.setItemChecked(toGridPosition(this.selectedPosition), true);
                    CardsManager.animateBottomBar(this.resolveContext());
                    return;
                }
            }
            // If reading the adapter count throws, count stays 0, so every position is then
            // treated as out of range.
            int count = 0;
            try {
            	count = gridView.getAdapter().getCount();
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
            // An out-of-range position, or either separator cell below, restores the previous
            // check once initialized; before that it is replaced by 0.
            if (position < 0 || position >= count) {
                if (this.initialized) {
                	gridView.setItemChecked(toGridPosition(this.selectedPosition), true);
                    return;
                }
                position = 0;
            }
            // separator cells are not selectable
            if (position >= this.separatorPosition && position <= this.separatorPosition+1) {
                if (this.initialized) {
                	gridView.setItemChecked(toGridPosition(this.selectedPosition), true);
                    return;
                }
                position = 0;
            }
            // Example with separatorPosition 4: grid position 7 stores list index 5 and then
            // re-checks grid cell 7.
            this.selectedPosition = fromGridPosition(position);
            gridView.setItemChecked(toGridPosition(this.selectedPosition), true);
        }
        else if (listView != null && parent == listView) {
            if (CardsManager.isAnimating() && v != null) {
            	listView.setItemChecked(toGridPosition(this.selectedPosition), true);
                CardsManager.animateBottomBar(this.resolveContext());
                return;
            }
            if (!this.DeviceState.sending) {
                if (v != null) {
                    listView.setItemChecked(toGridPosition(this.selectedPosition), true);
                    CardsManager.animateBottomBar(this.resolveContext());
                    return;
                }
            }
            int count = 0;
            try {
            	count = listView.getAdapter().getCount();
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
            // List positions equal list indexes, so after the range check the position is stored
            // unchanged.
            if (position < 0 || position >= count) {
                if (this.initialized) {
                	listView.setItemChecked(selectedPosition, true);
                    return;
                }
                position = 0;
            }
            this.selectedPosition = position;
            listView.setItemChecked(this.selectedPosition, true);
        }

        // The preset is applied only after initialization. selectedPosition indexes keys and
        // names directly; an index out of range throws and is caught below.
        if (this.initialized) {
            try {
            	// applyPreset runs on every initialized call; applyByName runs only for a
            	// non-negative id, so the id -1 from reapplySelection skips it.
            	String preset = MegaphonePresetList.keys.get(this.selectedPosition);
                MegaphonePresetList.applyPreset(this.resolveContext(), preset);
                if (id >= 0) {
                    MegaphonePresetList.applyByName(this.resolveContext(), preset);
                }
                try {
                    String name  = MegaphonePresetList.names.get(this.selectedPosition);
                    // The application comes from the activity in fragment mode, and otherwise from
                    // fallbackContext cast to a Service. Any throwable while reporting is printed
                    // and leaves the applied preset in place.
                    if (isFragmentMode) {
                    	AppUsageTracker.reportRapidTalkPreset( (SbxApplication)(this.getActivity().getApplication()), name);
                    }
                    else {
                    	AppUsageTracker.reportRapidTalkPreset( (SbxApplication)(((Service)(this.fallbackContext)).getApplication()), name);
                    }
                }
                catch(Throwable t) {
                	t.printStackTrace();
                }
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
        }
        // Reached on every path that did not return early, so only the first call after onCreate
        // skips applying a preset.
        this.initialized = true;
    }

    //----------------------------------------------------------------
    // onOptionsItemSelected
    //----------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        default:
        	return super.onOptionsItemSelected(item);
        }
    }
    
    //----------------------------------------------------------------
    // onPause
    //----------------------------------------------------------------
    @Override
    public void onPause()
    {
        AppLog.logInfo(TAG, "[onPause]");

        if (isFragmentMode) {
        	super.onPause();
        }
        
        // A single unregisterReceiver call removes refreshReceiver for all three filters
        // registered in onResume; clearing the flag keeps a second onPause from unregistering
        // again.
        if (receiversRegistered) {
            this.resolveContext().unregisterReceiver(refreshReceiver);
            receiversRegistered = false;
        }
    }

    //----------------------------------------------------------------
    // onPrepareOptionsMenu
    //----------------------------------------------------------------
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }
    
    //----------------------------------------------------------------
    // onResume
    //----------------------------------------------------------------
	@Override
	public void onResume()
	{
        AppLog.logInfo(TAG, "[onResume]");
        
        if (isFragmentMode) {
        	super.onResume();
        }

        // The device manager and its state are fetched again on each resume, before the receiver
        // and readiness checks below use them.
        device = AppServices.getInstance().getDeviceManager();
        DeviceState = device.getDeviceState();
        if (!receiversRegistered) {
            // The same refreshReceiver is registered three times, once per action: view refresh,
            // device info refresh and hardware button refresh.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
            resolveContext().registerReceiver(refreshReceiver, filter);
            IntentFilter deviceinfofilter = new IntentFilter();
            deviceinfofilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_DEVICE_INFO");
            this.resolveContext().registerReceiver(refreshReceiver, deviceinfofilter);
            IntentFilter hardwarekeyfilter = new IntentFilter();
            hardwarekeyfilter.addAction("com.fennolor.logic.sbxapplogic.action.REFRESH_HW_BUTTON");
            this.resolveContext().registerReceiver(refreshReceiver, hardwarekeyfilter);
            receiversRegistered = true;
        }
        
        // isDeviceReady is reset and then taken from DeviceState.sending after a sync. When it
        // turns true on a connected device whose deviceType is 2, device.refresh() is requested.
        this.isDeviceReady = false;
        StateSync.sync(this.device, this.DeviceState);
        if (this.isDeviceReady != this.DeviceState.sending) {
            this.isDeviceReady = this.DeviceState.sending;
            if (this.DeviceState.deviceType == 2
                && device.isConnected() && this.isDeviceReady){
                device.refresh();
            }
        }
        
        if (refreshHandler != null) {
        	// Message 1 is queued on every resume; onStop removes it if it has not run yet.
        	refreshHandler.sendEmptyMessage(1);
        }
	}

    //----------------------------------------------------------------
    // onSaveInstanceState
    //----------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the checked list index, the first visible row and that row's top offset. When both
        // views exist, the list's values overwrite the grid's under the same keys.
        outState.putInt("position", this.selectedPosition);
        if (gridView != null) {
            outState.putInt("top", gridView.getFirstVisiblePosition());
            View vv = gridView.getChildAt(0);
            if (vv != null) {
                outState.putInt("itemtop", vv.getTop());
            }
        }
        if (listView != null) {
            outState.putInt("top", listView.getFirstVisiblePosition());
            View vv = listView.getChildAt(0);
            if (vv != null) {
                outState.putInt("itemtop", vv.getTop());
            }
        }
        AppLog.logInfo(TAG, "[onSaveInstanceState]");
        super.onSaveInstanceState(outState);
    }

    //----------------------------------------------------------------
    // onStart
    //----------------------------------------------------------------
    @Override
    public void onStart()
    {
        AppLog.logInfo(TAG, "[onStart]");
        
        if (isFragmentMode) {
        	super.onStart();
        }
    }

    //----------------------------------------------------------------
    // onStop
    //----------------------------------------------------------------
    @Override
    public void onStop()
    {
        AppLog.logInfo(TAG, "[onStop]");
        
        if (isFragmentMode) {
        	super.onStop();
        }
        
        // Pending messages with codes 0 to 3 are dropped so that none run while the fragment is
        // stopped.
        if (refreshHandler != null) {
            for (int i = 0; i < 4; i++) {
                refreshHandler.removeMessages(i);
            }
        }
    }

    //------------------------------------------------------------------
    // refreshReceiver
    //------------------------------------------------------------------
    private BroadcastReceiver refreshReceiver = new RefreshReceiver(this);
}
// end class SelectionMegaphoneVoiceProfileFragment
