/*
 * Shows the megaphone voice effects as a grid or a list, whichever the inflated layout contains,
 * and applies the chosen effect through MegaphoneFxList. It runs inside an Activity or, with
 * usesActivityHost false, from a Service given as fallbackContext; in that case lifecycle super
 * calls are skipped and views are found through the container passed to onCreateView. onCreate
 * measures the window, and onActivityCreated sizes the grid, builds the adapters and marks the
 * starting effect by calling onItemClick, which taps and restoreSelection also use. The grid holds
 * a two-cell gap at sectionStart, so grid and list positions are converted with toAdjustedPosition
 * and toListPosition. onResume and onPause register and unregister the refresh receiver as a pair.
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.apps.sbxmegaphone.widget.dynamicgrid.DynamicGridView;
import com.fennolor.logic.sbxapplogic.DeviceState;
import com.fennolor.logic.sbxapplogic.SbxDeviceManager;

public class SelectionMegaphoneVoiceEffectFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "SbxMegaphone.SelectionMegaphoneVoiceEffectFragment";
	private int columnCount = 2;
	/**
	 * Width of one grid cell in pixels; onActivityCreated recomputes it from the measured width
	 * and clamps it to 100-128 dp.
	 */
	int itemWidth = 158;
	/**
	 * First grid cell of the two-cell gap; list positions at or past it sit two cells later in the
	 * grid.
	 */
	int sectionStart = 4;
	private boolean isTabletLandscape = false;
	private boolean isTabletPortrait = false;
	private boolean isPhone = true;

	public int windowWidth;
	public int windowHeight;
	private boolean isMultiWindow = false;
	private int orientation = -1;

	public Context fallbackContext = null;
	SbxDeviceManager sessionManager = null;
	DeviceState voiceEffectState = null;

	private boolean isReady = false;
	boolean pendingRefresh = false;
	private boolean hasVisibleSelectionPane = true;
	/**
	 * False when the fragment is driven by a Service through fallbackContext rather than added to
	 * an Activity.
	 */
	boolean usesActivityHost = true;
	private boolean isFreshStart = true;
	private boolean isRestored = false;
	boolean isHidden = false;
	/**
	 * Holds the container passed to onCreateView when not hosted by an Activity, since
	 * onActivityCreated then looks up views here instead of through getView().
	 */
	private View rootView = null;
	int itemCount = 0;
	int pendingPosition = 0;
	int selectedPosition = 0;
	DynamicGridView gridView = null;
	EffectGridAdapter gridAdapter = null;
	private ListView listView = null;
	private EffectListAdapter listAdapter = null;
	private View offOverlay = null;
	private boolean gridEnabled = true;
	private Dialog popupDialog = null;
	private boolean receiverRegistered = false;
	private Fragment pickerFragment = null;
	private Menu optionsMenu = null;

	/**
	 * /* Converts effect list position to padded grid position.
	 * @param position
	 *            effect list position
	 * @return grid position adjusted for section gap
	 */
	int toAdjustedPosition(int position) {
		// Example: with sectionStart 4, list position 5 becomes grid position 7, while position 3
		// stays 3; without a grid the position is returned unchanged.
		if (gridView != null && position >= sectionStart) return position + 2;
		return position;
	}

	/**
	 * /* Converts grid position back to effect list position.
	 * @param position
	 *            grid position (may include section gap)
	 * @return matching effect list position
	 */
	private int toListPosition(int position) {
		if (gridView != null) {
			// Inverse of toAdjustedPosition: with sectionStart 4, grid 7 maps to list 5, and the
			// gap cells 4 and 5 map to the current selectedPosition so that tapping them keeps the
			// selection.
			if (position >= sectionStart + 2) {
				return position - 2;
			} else if (position >= sectionStart && position <= sectionStart + 1) {
				return selectedPosition;
			} else if (position >= 0 && position < MegaphoneFxList.getCount()) {
				return position;
			} else {
				// Negative positions, or positions past the effect count below the gap, also fall
				// back to the current selection.
				return selectedPosition;
			}
		}
		return position;
	}

	/**
	 * /* Returns the Context associated with this fragment.
	 * @return the Activity context when hosted, otherwise the fallback Context
	 */
	final Context getHostContext() {
		// Every resource, preference and receiver call in this class goes through this, so
		// fallbackContext must be set before onCreate when usesActivityHost is false.
		return usesActivityHost ? getActivity() : fallbackContext;
	}

	/**
	 * /* Updates screen orientation and measured dimensions of the device.
	 */
	private void updateOrientation() {
		Configuration config = getHostContext().getResources().getConfiguration();
		// The equality check only logs; the measurements below are refreshed either way.
		if (orientation == config.orientation) {
			AppLog.logDebug(TAG, "[updateOrientation] unchanged.");
		}
		DisplayMetrics displayMetrics = getHostContext().getResources().getDisplayMetrics();
		int w = displayMetrics.widthPixels;
		int h = displayMetrics.heightPixels;
		// Both branches take the same pixel size and differ only in the orientation they record.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			AppLog.logInfo(TAG, "[updateOrientation] LANDSCAPE.");
			orientation = Configuration.ORIENTATION_LANDSCAPE;
			windowWidth = w;
			windowHeight = h;
		} else {
			AppLog.logInfo(TAG, "[updateOrientation] PORTRAIT.");
			orientation = Configuration.ORIENTATION_PORTRAIT;
			windowWidth = w;
			windowHeight = h;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (config.screenWidthDp > 0 && config.screenHeightDp > 0) {
				// On API 13 and up, the dp size of the configuration replaces the pixel metrics,
				// rounded to the nearest pixel: 360 dp at density 3 gives 1080.5, stored as 1080.
				windowWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, displayMetrics) + 0.5f);
				windowHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, displayMetrics) + 0.5f);
				AppLog.logDebug(TAG, "[updateOrientation] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
			}
		}
	}

	/**
	 * /* Aligns the selection start index to a multiple of the column count.
	 * @param index
	 *            current item index
	 * @return aligned index plus one
	 */
	final int alignToColumns(int index) {
		// Rounds index up to the next multiple of columnCount and stores it as sectionStart, so
		// the gap starts a fresh row. Example with three columns: 4 becomes 6 and 7 is returned; 6
		// stays 6. columnCount is only ever 2, 3 or 5 here, so the modulo never divides by zero.
		if (index % columnCount == 0) {
			sectionStart = index;
		} else {
			sectionStart = index + (columnCount - (index % columnCount));
		}
		return sectionStart + 1;
	}

	/**
	 * /* Applies current enable state to the grid and list views.
	 */
	final void updateOverlay() {
		boolean wasEnabled = gridEnabled;
		StateSync.sync(sessionManager, voiceEffectState);
		if (SbxApplication.syncCount >= 28)
			voiceEffectState.sending = true;
		// The views are touched only when the flag differs from its previous value.
		gridEnabled = voiceEffectState.sending;
		gridEnabled = true;
		if (gridEnabled != wasEnabled) {
			if (gridEnabled) {
				// Enabled shows the views at full opacity and hides the off overlay; disabled dims
				// them to 0.1 and shows the overlay.
				if (gridView != null) gridView.setAlpha(1f);
				if (listView != null) listView.setAlpha(1f);
				if (offOverlay != null) offOverlay.setVisibility(View.GONE);
			} else {
				if (gridView != null) gridView.setAlpha(0.1f);
				if (listView != null) listView.setAlpha(0.1f);
				if (offOverlay != null) offOverlay.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * /* Restores the selected voice-effect item using current settings.
	 */
	final void restoreSelection() {
		int newPosition = MegaphoneFxList.findCurrentIndex(getHostContext(), 0);
		// Goes through onItemClick with a null view so that the busy and sending guards for taps
		// are bypassed, and with id -1 so that onItemClick records the effect but skips
		// applyPreset.
		if (newPosition != selectedPosition) {
			// The grid expects a grid position, so the gap offset is added; the list takes the
			// list position as it is.
			if (gridView != null) onItemClick(gridView, null, toAdjustedPosition(newPosition), -1);
			if (listView != null) onItemClick(listView, null, newPosition, -1);
		}
	}

	/**
	 * /* Dismisses the shortcut popup when it is shown.
	 */
	final void dismissPopup() {
		if (popupDialog != null) {
			popupDialog.dismiss();
			// Clearing the reference makes later calls a no-op until showShortcutPopup creates a
			// new dialog.
			popupDialog = null;
		}
	}

	/**
	 * Sets the picker fragment.
	 */
	public void setPickerFragment(Fragment fragment) {
		pickerFragment = fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.logInfo(TAG, "[onActivityCreated]");
		// Super is called only under an Activity; the same guard appears in every lifecycle method
		// that a Service host drives by hand.
		if (usesActivityHost) super.onActivityCreated(savedInstanceState);
		StateSync.initialize(getHostContext());
		CardsManager.commitAllEffects(getHostContext());
		if (usesActivityHost) {
			// Screens at least 600 dp on their smallest side are tablets, split by orientation;
			// below API 13 the field defaults (phone) stay in force.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				isTabletLandscape = false;
				isTabletPortrait = false;
				isPhone = false;
				Configuration config = getHostContext().getResources().getConfiguration();
				if (config.smallestScreenWidthDp >= 600) {
					if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
						isTabletPortrait = true;
					} else {
						isTabletLandscape = true;
					}
				} else {
					isPhone = true;
				}
			}
			View leftFragment = getActivity().findViewById(R.id.selection_fragment1);
			View rightFragment = getActivity().findViewById(R.id.selection_fragment2);
			// True when either selection pane in the Activity layout exists and is visible.
			hasVisibleSelectionPane = (leftFragment != null && leftFragment.getVisibility() == View.VISIBLE) || (rightFragment != null && rightFragment.getVisibility() == View.VISIBLE);
		} else {
			isTabletLandscape = false;
			isTabletPortrait = false;
			isPhone = true;
			hasVisibleSelectionPane = false;
		}
		int position = 0;
		// A saved state restores the selected position; with none, the effect currently stored in
		// the settings is used, with 0 as the default.
		if (savedInstanceState != null) {
			isFreshStart = false;
			isRestored = true;
			position = savedInstanceState.getInt("position", 0);
			savedInstanceState.getInt("top", 0);
			savedInstanceState.getInt("itemtop", 0);
		} else {
			isFreshStart = true;
			isRestored = false;
			position = MegaphoneFxList.findCurrentIndex(getHostContext(), 0);
		}
		if (usesActivityHost) {
			gridView = (DynamicGridView) getView().findViewById(R.id.selectiongrid);
			listView = (ListView) getView().findViewById(R.id.selectionlist);
			offOverlay = getView().findViewById(R.id.selection_off);
		} else {
			gridView = (DynamicGridView) rootView.findViewById(R.id.selectiongrid);
			listView = (ListView) rootView.findViewById(R.id.selectionlist);
			offOverlay = rootView.findViewById(R.id.selection_off);
		}
		if (gridView != null) gridView.setFadingEdgeLength(0);
		if (listView != null) listView.setFadingEdgeLength(0);

		// The shared metrics used by Utils.dipToPx are filled only once, from the first host
		// context that reaches here.
		if (Utils.displayMetrics == null) Utils.displayMetrics = getHostContext().getResources().getDisplayMetrics();

		if (gridView != null) {
			// Tablets get five columns and phones three.
			if (isTabletLandscape) {
				columnCount = 5;
			} else if (isTabletPortrait) {
				columnCount = 5;
			} else {
				columnCount = 3;
			}
			gridView.setNumColumns(columnCount);

			int listWidth = gridView.getWidth();
			// Before the first layout the grid reports width 0, so the nearest ancestor that
			// already has a width is used instead.
			if (listWidth <= 0) {
				// Use the width of the nearest ancestor that has been measured
				try {
					View parent = gridView;
					while (parent != null && parent.getParent() instanceof View) {
						parent = (View) parent.getParent();
						if (parent == null) break;
						int w = parent.getWidth();
						if (w > 0) {
							listWidth = w;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Final fallback: the window width, less the left panel on landscape tablets, or 360
			// dp when run from a Service.
			if (listWidth <= 0) {
				if (usesActivityHost) {
					if (isTabletLandscape) {
						listWidth = windowWidth - getHostContext().getResources().getDimensionPixelSize(R.dimen.tablet_landscape_leftpanel_width);
					} else if (isTabletPortrait) {
						listWidth = windowWidth;
					} else {
						listWidth = windowWidth;
					}
				} else {
					listWidth = (int) Utils.dipToPx(360.0f);
				}
			}
			// itemWidth is the available width less equal margins on both sides, divided by the
			// column count. Example: a 1080 px phone at density 3 with sw 360 loses 36 px per
			// side, giving (1080 - 72) / 3 = 336.
			if (!usesActivityHost) {
				itemWidth = (listWidth - (int) Utils.dipToPx(8) - (int) Utils.dipToPx(8)) / columnCount;
			} else if (isTabletLandscape) {
				Configuration config = getHostContext().getResources().getConfiguration();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					if (config.smallestScreenWidthDp >= 720) {
						itemWidth = (listWidth - (int) Utils.dipToPx(80) - (int) Utils.dipToPx(80)) / columnCount;
					} else {
						itemWidth = (listWidth - (int) Utils.dipToPx(50) - (int) Utils.dipToPx(50)) / columnCount;
					}
				} else {
					itemWidth = (listWidth - (int) Utils.dipToPx(50) - (int) Utils.dipToPx(50)) / columnCount;
				}
			} else if (isTabletPortrait) {
				Configuration config = getHostContext().getResources().getConfiguration();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					if (config.smallestScreenWidthDp >= 720) {
						itemWidth = (listWidth - (int) Utils.dipToPx(80) - (int) Utils.dipToPx(80)) / columnCount;
					} else {
						itemWidth = (listWidth - (int) Utils.dipToPx(50) - (int) Utils.dipToPx(50)) / columnCount;
					}
				} else {
					itemWidth = (listWidth - (int) Utils.dipToPx(50) - (int) Utils.dipToPx(50)) / columnCount;
				}
			} else {
				Configuration config = getHostContext().getResources().getConfiguration();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					if (config.smallestScreenWidthDp >= 360) {
						itemWidth = (listWidth - (int) Utils.dipToPx(12) - (int) Utils.dipToPx(12)) / columnCount;
					} else {
						itemWidth = (listWidth - (int) Utils.dipToPx(5) - (int) Utils.dipToPx(5)) / columnCount;
					}
				} else {
					itemWidth = (listWidth - (int) Utils.dipToPx(5) - (int) Utils.dipToPx(5)) / columnCount;
				}
			}
			// The leftover width is split to centre the cells: with the numbers above, (1080 - 3 *
			// 336) / 2 = 36 px of left padding.
			int padding = (listWidth - itemWidth * columnCount) / 2;

			gridView.setPadding(padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
			// Each column is a whole row wide and the negative spacing pulls columns back, so as
			// GridView spaces columns by width plus spacing, they start 3 * 336 - 2 * 336 = 336 px
			// apart.
			gridView.setHorizontalSpacing(((itemWidth * (columnCount - 1)) + 0) * -1);
			gridView.setColumnWidth(itemWidth * columnCount);

			// In multi-window mode the width is measured again from an ancestor and converted to
			// dp: at least 800 dp gives 150 dp cells, at least 400 dp gives 130 dp, and narrower
			// keeps the earlier width.
			if (isMultiWindow) {
				try {
					View child = gridView;
					while (child != null && child.getParent() instanceof View) {
						child = (View) child.getParent();
						if (child != null) {
							int w = child.getWidth();
							if (w > 0) {
								listWidth = w;
								break;
							}
						}
					}
					int width = (int) (listWidth / getHostContext().getResources().getDisplayMetrics().density);
					AppLog.logDebug(TAG, "[onActivityCreated] MULTIWINDOW_APP w " + width);
					if (width >= 800) {
						itemWidth = (int) Utils.dipToPx(150.0f);
					} else if (width >= 400) {
						itemWidth = (int) Utils.dipToPx(130.0f);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				padding = (listWidth - itemWidth * columnCount) / 2;
				gridView.setPadding(padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
				gridView.setHorizontalSpacing(((itemWidth * (columnCount - 1)) + 0) * -1);
				gridView.setColumnWidth(itemWidth * columnCount);
			}
			// The clamp runs after any multi-window sizing, so every path ends with cells between
			// 100 and 128 dp; padding, spacing and column width are set again from the clamped
			// value.
			if (itemWidth < (int) Utils.dipToPx(100.0f) || itemWidth > (int) Utils.dipToPx(128.0f)) {
				if (itemWidth < (int) Utils.dipToPx(100.0f)) itemWidth = (int) Utils.dipToPx(100.0f);
				else if (itemWidth > (int) Utils.dipToPx(128.0f)) itemWidth = (int) Utils.dipToPx(128.0f);
				padding = (listWidth - itemWidth * columnCount) / 2;
				gridView.setPadding(padding, gridView.getPaddingTop(), gridView.getPaddingRight(), gridView.getPaddingBottom());
				gridView.setHorizontalSpacing(((itemWidth * (columnCount - 1)) + 0) * -1);
				gridView.setColumnWidth(itemWidth * columnCount);
			}
			gridView.setOnItemClickListener(this);
			itemCount = MegaphoneFxList.getCount();
			// The grid adapter gets the index list and column count, and the long-click, drag and
			// drop listeners all get this fragment.
			gridAdapter = new EffectGridAdapter(this, getHostContext(), MegaphoneFxList.indexList, columnCount);
			gridView.setAdapter(gridAdapter);
			gridView.setOnItemLongClickListener(new ItemLongClickListener(this));
			gridView.setOnDragListener(new DragListener(this));
			gridView.setOnDropListener(new DropListener(this));
		}
		if (listView != null) {
			LayoutInflater inflater = (LayoutInflater) getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View quote = inflater.inflate(R.layout.selection_list_quotes, listView, false);
			if (quote != null) {
				TextView tvTitle = (TextView) quote.findViewById(R.id.quote_title);
				TextView tvDescription = (TextView) quote.findViewById(R.id.quote_description);
				if (tvTitle != null) tvTitle.setText(getHostContext().getResources().getString(R.string.megaphone_fx));
				if (tvDescription != null) tvDescription.setText(getHostContext().getResources().getString(R.string.megaphonefx_description));
				// The description footer is added as not selectable, so it never becomes the
				// checked row.
				listView.addFooterView(quote, null, false);
			}
			listView.setOnItemClickListener(this);
			itemCount = MegaphoneFxList.getCount();
			listAdapter = new EffectListAdapter(this);
			listView.setAdapter(listAdapter);
		}
		// Set before the initial clicks so that their guards restore this position instead of 0.
		selectedPosition = position;
		if (gridView != null) {
			// Scrolls so the selected row sits one row below the top; only positions past the
			// first row scroll.
			if (position > columnCount - 1) gridView.setSelection(toAdjustedPosition(position) - columnCount);
			gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			// The first call runs with isReady false, so it only checks the item and applies
			// nothing; onItemClick sets isReady true when it finishes.
			onItemClick(gridView, null, toAdjustedPosition(position), 0);
		}
		if (listView != null) {
			if (position > 0) listView.setSelection(position);
			listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			onItemClick(listView, null, position, 0);
		}
		updateOverlay();
		// From here on, clicks apply and report the chosen effect; isFreshStart and isRestored
		// describe only this setup pass.
		isReady = true;
		isFreshStart = false;
		isRestored = false;
	}

	@Override
	public void onAttach(Activity activity) {
		AppLog.logInfo(TAG, "[onAttach]");
		super.onAttach(activity);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AppLog.logInfo(TAG, "[onConfigurationChanged]");
		super.onConfigurationChanged(newConfig);
		// Only the stored orientation and window size change; the grid layout set in
		// onActivityCreated is not recomputed here.
		updateOrientation();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AppLog.logInfo(TAG, "[onContextItemSelected]");
		if (item != null) {
			switch (item.getItemId()) {
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.logInfo(TAG, "[onCreate]");
		if (usesActivityHost) super.onCreate(savedInstanceState);
		isReady = false;
		sessionManager = AppServices.getInstance().getDeviceManager();
		voiceEffectState = sessionManager.getDeviceState();
		isMultiWindow = false;
		DisplayMetrics displayMetrics = getHostContext().getResources().getDisplayMetrics();
		int w = displayMetrics.widthPixels;
		int h = displayMetrics.heightPixels;
		AppLog.logDebug(TAG, "[onCreate] metrics " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
		Configuration config = getHostContext().getResources().getConfiguration();
		int dpw = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp, getHostContext().getResources().getDisplayMetrics()) + 0.5f);
		int dph = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp, getHostContext().getResources().getDisplayMetrics()) + 0.5f);
		AppLog.logDebug(TAG, "[onCreate] sw" + config.smallestScreenWidthDp + " " + config.screenWidthDp + "x" + config.screenHeightDp);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Taken as multi-window when the configuration reports exactly 480 x 640 dp while that
			// size in pixels is smaller than the display metrics on both sides. Example: at
			// density 2, 960 x 1280 px against a 1080 x 1920 display.
			if (config.screenWidthDp == 480 && config.screenHeightDp == 640 && dpw < w && dph < h) {
				AppLog.logDebug(TAG, "[onCreate] ### MULTIWINDOW_APP ###");
				isMultiWindow = true;
			}
		}
		updateOrientation();
		AppLog.logDebug(TAG, "[onCreate] Window screensize " + windowWidth + "x" + windowHeight);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AppLog.logInfo(TAG, "[onCreateContextMenu]");
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// With a view present the menu is left empty; only a null view is logged as an invalid
			// item, and a menuInfo of another type is logged as an error.
			if (v != null) {
				return;
			}
		} catch (ClassCastException e) {
			AppLog.logError(TAG, "bad menuInfo", e);
			return;
		}
		AppLog.logNotice(TAG, "[onCreateContextMenu] invalid item.");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, null);
		inflater.inflate(R.menu.sbxeffectsmenu, menu);
		optionsMenu = menu;
		// The menu just inflated is passed on to onPrepareOptionsMenu at once.
		if (optionsMenu != null) onPrepareOptionsMenu(optionsMenu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.logInfo(TAG, "[onCreateView]");
		View view;
		if (usesActivityHost) {
			rootView = null;
			view = inflater.inflate(R.layout.selection_speaker_soundmode_fragment, container, false);
		} else {
			// The container is kept so that view lookups work without getView() when no Activity
			// hosts the fragment.
			rootView = container;
			view = inflater.inflate(R.layout.selection_speaker_soundmode_layout, container, false);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		// Drops pending handler messages with codes 0 to 3 so none reaches the fragment after
		// teardown.
		if (handler != null) for (int i = 0; i < 4; i++)
			handler.removeMessages(i);
		// Detaching the adapters releases the fragment they reference.
		if (gridView != null) gridView.setAdapter(null);
		gridAdapter = null;
		if (listView != null) listView.setAdapter(null);
		listAdapter = null;
		rootView = null;
		fallbackContext = null;
		AppLog.logInfo(TAG, "[onDestroy]");
		if (usesActivityHost) super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		AppLog.logInfo(TAG, "[onDestroyView]");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		AppLog.logInfo(TAG, "[onDetach]");
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int oldPosition = selectedPosition;
		if (gridView != null && parent == gridView) {
			// Real taps (view non-null) are refused while cards animate or while the device is not
			// sending: the old item is checked again and the bottom bar is animated. Calls from
			// code pass a null view and skip both checks.
			if (CardsManager.isAnimating()) {
				if (view != null) {
					gridView.setItemChecked(toAdjustedPosition(selectedPosition), true);
					CardsManager.animateBottomBar(getHostContext());
					return;
				}
			}
			if (!voiceEffectState.sending && view != null) {
				gridView.setItemChecked(toAdjustedPosition(selectedPosition), true);
				CardsManager.animateBottomBar(getHostContext());
				return;
			}
			int itemCount = 0;
			try {
				itemCount = gridView.getAdapter().getCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Before setup ends, a bad or gap position falls back to 0; after it, the tap is
			// refused and the old check kept.
			if (position < 0 || position >= itemCount) {
				if (isReady) {
					gridView.setItemChecked(toAdjustedPosition(selectedPosition), true);
					return;
				}
				position = 0;
			}
			if (position >= sectionStart && position <= sectionStart + 1) {
				if (isReady) {
					gridView.setItemChecked(toAdjustedPosition(selectedPosition), true);
					return;
				}
				position = 0;
			}
			// Example with sectionStart 4: tapping grid cell 7 selects effect 5, and cell 7 is
			// checked again.
			selectedPosition = toListPosition(position);
			gridView.setItemChecked(toAdjustedPosition(selectedPosition), true);
		} else if (listView != null && parent == listView) {
			if (CardsManager.isAnimating()) {
				if (view != null) {
					listView.setItemChecked(selectedPosition, true);
					CardsManager.animateBottomBar(getHostContext());
					return;
				}
			}
			// The list branch uses the same guards, but its positions need no gap conversion.
			if (!voiceEffectState.sending && view != null) {
				listView.setItemChecked(selectedPosition, true);
				CardsManager.animateBottomBar(getHostContext());
				return;
			}
			int itemCount = 0;
			try {
				itemCount = listView.getAdapter().getCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The bounds come from the list's adapter, which includes the footer row when one was
			// added.
			if (position < 0 || position >= itemCount) {
				if (isReady) {
					listView.setItemChecked(selectedPosition, true);
					return;
				}
				position = 0;
			}
			selectedPosition = position;
			listView.setItemChecked(selectedPosition, true);
		}
		// Only a ready fragment writes the choice: the effect type is always stored, while the
		// preset for key and type is applied only when id is not negative.
		if (isReady) {
			try {
				String key = MegaphoneFxList.keyList.get(selectedPosition);
				int effectType = MegaphoneFxList.effectTypeList.get(selectedPosition);
				MegaphoneFxList.setSelectedEffect(getHostContext(), effectType);
				if (id >= 0) {
					MegaphoneFxList.applyPreset(getHostContext(), key, effectType);
				}
				// A failure in usage reporting is caught on its own, so it cannot undo the
				// selection already stored.
				try {
					String name = MegaphoneFxList.nameList.get(selectedPosition);
					if (usesActivityHost) AppUsageTracker.reportMorphPreset((SbxApplication) getActivity().getApplication(), name);
					else AppUsageTracker.reportMorphPreset((SbxApplication) ((Service) fallbackContext).getApplication(), name);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isReady = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		AppLog.logInfo(TAG, "[onPause]");
		if (usesActivityHost) super.onPause();
		dismissPopup();
		// The flag keeps registration and unregistration paired, since unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		if (receiverRegistered) {
			getHostContext().unregisterReceiver(refreshReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		AppLog.logInfo(TAG, "[onResume]");
		if (usesActivityHost) super.onResume();
		// The manager and its state are fetched again on each resume, replacing the references
		// taken in onCreate.
		sessionManager = AppServices.getInstance().getDeviceManager();
		voiceEffectState = sessionManager.getDeviceState();
		if (!receiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.fennolor.apps.sbxmegaphone.action.REFRESH_VIEW");
			getHostContext().registerReceiver(refreshReceiver, intentFilter);
			receiverRegistered = true;
		}
		// Asks the refresh handler to process message 1 after each resume.
		if (handler != null) handler.sendEmptyMessage(0x01);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the selected list position, the first visible row and that row's top offset; when
		// both views exist, the list values overwrite the grid values.
		outState.putInt("position", selectedPosition);
		if (gridView != null) {
			outState.putInt("top", gridView.getFirstVisiblePosition());
			View view = gridView.getChildAt(0);
			if (view != null) outState.putInt("itemtop", view.getTop());
		}
		if (listView != null) {
			outState.putInt("top", listView.getFirstVisiblePosition());
			View view = listView.getChildAt(0);
			if (view != null) outState.putInt("itemtop", view.getTop());
		}
		AppLog.logInfo(TAG, "[onSaveInstanceState]");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		AppLog.logInfo(TAG, "[onStart]");
		if (usesActivityHost) super.onStart();
	}

	@Override
	public void onStop() {
		AppLog.logInfo(TAG, "[onStop]");
		if (usesActivityHost) super.onStop();
		// Pending handler messages 0 to 3 are dropped while stopped; onResume posts a new one.
		if (handler != null) for (int i = 0; i < 4; i++)
			handler.removeMessages(i);
	}

	/**
	 * Shows the shortcut popup for the given item.
	 */
	public void showShortcutPopup(int position, int thumbnailResourceId, String text) {
		// Uses the same guards as a tap, so no popup opens while cards animate or while the device
		// is not sending.
		if (CardsManager.isAnimating()) {
			CardsManager.animateBottomBar(getHostContext());
			return;
		}
		if (!voiceEffectState.sending) {
			CardsManager.animateBottomBar(getHostContext());
			return;
		}
		// Any dialog already open is closed first, so at most one shortcut popup exists.
		dismissPopup();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			popupDialog = new Dialog(getHostContext(), android.R.style.Theme_Holo_Dialog);
		} else {
			popupDialog = new Dialog(getHostContext());
		}
		popupDialog.setCancelable(true);
		// The back key closes the popup, but a touch outside it does not.
		popupDialog.setCanceledOnTouchOutside(false);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.shortcut_popup, null, false);
		if (customView != null) {
			popupDialog.setContentView(customView);
			ImageView itemIcon = (ImageView) customView.findViewById(R.id.item_icon);
			if (itemIcon != null) itemIcon.setImageResource(thumbnailResourceId);
			TextView itemText = (TextView) customView.findViewById(R.id.item_text);
			if (itemText != null) itemText.setText(text);
			Button button1 = (Button) customView.findViewById(R.id.button1);
			if (button1 != null) {
				// The first button gets the position this popup was opened for; the second gets
				// only the fragment.
				button1.setOnClickListener(new PositionClickListener(this, position));
			}
			Button button2 = (Button) customView.findViewById(R.id.button2);
			if (button2 != null) {
				button2.setOnClickListener(new ActionClickListener(this));
			}
			// A transparent window background lets the custom layout draw the dialog's shape; on
			// API 14 and up the screen behind is dimmed to 0.96.
			popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				popupDialog.getWindow().setDimAmount(0.96f);
			}
			// If the layout fails to inflate, the dialog is kept but never shown, and dismissPopup
			// will still close it.
			popupDialog.show();
		}
	}

	/**
	 * /* Receives broadcast signals for refresh.
	 */
	private BroadcastReceiver refreshReceiver = new RefreshViewReceiver(this);
	/**
	 * Public and final, so other code can post to it; onResume sends it message 1, and onStop and
	 * onDestroy clear its messages 0 to 3.
	 */
	public final Handler handler = new RefreshHandler(this);

}
