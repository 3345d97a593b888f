/*
 * Supplies the rows of the stage screen's navigation drawer. getCount reads the activity's
 * tabCount. nameAt takes keys from StageActivity.connectedTabNames when that count equals its
 * length, and from defaultTabNames otherwise; indexOf searches those keys. getView builds or
 * reuses a row with a DrawerItemHolder tag and sets its title according to the key. The "console"
 * row also becomes the activity's titleText, shows the device name and pushes that name to the
 * action bar. Rows are enabled only once the activity's dataReady flag is true.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

class StageDrawerAdapter extends BaseAdapter {

    final StageActivity activity;
    private LayoutInflater inflater;

    StageDrawerAdapter(StageActivity parentActivity) {
        this.activity = parentActivity;
        this.inflater = this.activity.getLayoutInflater();
    }

    /**
     * Linear scan over every position, returning the first index whose key equals type, or -1 if
     * none matches. With keys console, speaker_settings, about, the type "speaker_settings" gives
     * 1.
     */
    public int indexOf(String type) {
        int tabIdx = -1;
        try {
            for (int i = 0; i < this.getCount(); i++) {
                if (this.nameAt(i).equals(type)) {
                    tabIdx = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            tabIdx = -1;
        }
        return tabIdx;
    }

    /**
     * If i lies outside the chosen array, the caught exception makes this return
     * connectedTabNames[0], even when defaultTabNames was the array in use.
     */
    public String nameAt(int i) {
        String name = "";
        try {
            // A tabCount equal to connectedTabNames.length selects the connected set. Any other
            // count, including zero, reads from defaultTabNames.
            if (this.getCount() == StageActivity.connectedTabNames.length) {
                name = StageActivity.connectedTabNames[i];
            } else {
                name = StageActivity.defaultTabNames[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
            name = StageActivity.connectedTabNames[0];
        }
        return name;
    }

    @Override
    public int getCount() {
        return this.activity.tabCount;
    }

    @Override
    public Object getItem(int i) {
        return this.nameAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup parent) {
        // Positions outside 0 to getCount()-1 get back the passed view unchanged, and that view
        // may be null.
        if (i < 0 || i >= getCount()) {
            return v;
        }
        try {
            DrawerItemHolder holder = null;
            // A recycled view is reused only when its holder records this same position. Otherwise
            // the row is inflated again, so a view is never rebound to a different index.
            if (v == null || v.getTag() == null || ((DrawerItemHolder) v.getTag()).position != i) {
                v = inflater.inflate(R.layout.drawer_list_item, parent, false);
                holder = new DrawerItemHolder(this);
                holder.position = i;
                holder.titleView = (TextView) v.findViewById(R.id.drawerlist_item_text);
                holder.countView = (TextView) v.findViewById(R.id.drawerlist_item_number);
                holder.switchView = (CompoundButton) v.findViewById(R.id.drawerlist_item_switch);
                v.setTag(holder);
            } else {
                holder = (DrawerItemHolder) v.getTag();
            }
            if (holder != null) {
                if (this.nameAt(i).equals("console")) {
                    if (holder.titleView != null) {
                        holder.titleView.setText(R.string.app_name);
                    }
                    // Each time the console row is bound, its title view becomes the activity's
                    // titleText. The device name from deviceState, or app_name when that name is
                    // null or empty, is written to the row and to deviceTitle.
                    // updateActionBarTitles then carries the name to the action bar.
                    this.activity.titleText = holder.titleView;
                    if (this.activity.titleText != null) {
                        String title = this.activity.deviceState.deviceName;
                        if (title == null || title.isEmpty()) {
                            title = this.activity.getResources().getString(R.string.app_name);
                        }
                        this.activity.titleText.setText(title);
                        this.activity.deviceTitle = title;
                        this.activity.updateActionBarTitles();
                    }
                } else if (this.nameAt(i).equals("bluetooth_settings")) {
                    if (holder.titleView != null) {
                        holder.titleView.setText(R.string.bluetooth_settings);
                    }
                } else if (this.nameAt(i).equals("speaker_settings")) {
                    if (holder.titleView != null) {
                        holder.titleView.setText(R.string.speaker_settings);
                    }
                    if (holder.countView != null) {
                        // The count text is always set, but the view is visible only when the
                        // count is above zero. Otherwise it is GONE and takes no layout space.
                        int count = this.activity.deviceState.speakerCount;
                        holder.countView.setText(String.valueOf(count));
                        if (count > 0) {
                            holder.countView.setVisibility(View.VISIBLE);
                        } else {
                            holder.countView.setVisibility(View.GONE);
                        }
                    }
                } else if (this.nameAt(i).equals("about")) {
                    if (holder.titleView != null) {
                        holder.titleView.setText(R.string.about);
                    }
                } else if (this.nameAt(i).equals("more_apps")) {
                    if (holder.titleView != null) {
                        holder.titleView.setText(R.string.more_apps);
                    }
                }
            }
        } catch (Exception e) {
            // Binding failures are logged under the stage tag and printed, and the partly bound
            // view is still returned.
            AppLog.logNotice("SbxMegaphone.StageActivity", "[getView] Exception - " + e);
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public boolean isEnabled(int i) {
        // Every row's enabled state follows dataReady, so taps are ignored until the activity sets
        // that flag.
        return this.activity.dataReady;
    }
}
