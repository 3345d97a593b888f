/*
 * Supplies the rows of the about screen's navigation drawer list. getCount reads the activity's
 * drawerItemCount. nameAt takes row keys from AboutActivity.consoleMenu when that count equals the
 * console menu's length, and from defaultMenu otherwise; indexOf searches those keys. getView
 * builds or reuses a row, keeps its subviews in a RowHolder tag and fills the title according to
 * the key. For the "console" row it also hands the title view to the activity as deviceTitleText.
 * Rows can be clicked only after the activity's created flag is true.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

class AboutDrawerAdapter extends BaseAdapter {

    final AboutActivity activity;
    private LayoutInflater inflater;

    AboutDrawerAdapter(AboutActivity parentActivity) {
        this.activity = parentActivity;
        this.inflater = this.activity.getLayoutInflater();
    }

    /**
     * Scans positions 0 to getCount()-1 and returns the first one whose key equals type, or -1
     * when none does. For example, with keys console, bluetooth_settings, about, indexOf("about")
     * returns 2.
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
     * When i falls outside the chosen array, the exception is caught and the first console key is
     * returned instead. This happens even when defaultMenu was the array in use.
     */
    public String nameAt(int i) {
        String name = "";
        try {
            // A count equal to consoleMenu.length selects the console menu. Any other count, zero
            // included, reads from defaultMenu.
            if (this.getCount() == AboutActivity.consoleMenu.length) {
                name = AboutActivity.consoleMenu[i];
            } else {
                name = AboutActivity.defaultMenu[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
            name = AboutActivity.consoleMenu[0];
        }
        return name;
    }

    @Override
    public int getCount() {
        return this.activity.drawerItemCount;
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
        // For a position outside 0 to getCount()-1, the passed view is returned untouched, and
        // that view may be null.
        if (i < 0 || i >= getCount()) {
            return v;
        }
        try {
            RowHolder holder = null;
            // A recycled view is reused only if its holder was built for this same position.
            // Otherwise a fresh row is inflated, so each row view stays tied to one index.
            if (v == null || v.getTag() == null || ((RowHolder) v.getTag()).position != i) {
                v = inflater.inflate(R.layout.drawer_list_item, parent, false);
                holder = new RowHolder(this);
                holder.position = i;
                holder.titleText = (TextView) v.findViewById(R.id.drawerlist_item_text);
                holder.subtitleText = (TextView) v.findViewById(R.id.drawerlist_item_number);
                holder.checkBox = (CompoundButton) v.findViewById(R.id.drawerlist_item_switch);
                v.setTag(holder);
            } else {
                holder = (RowHolder) v.getTag();
            }
            if (holder != null) {
                if (this.nameAt(i).equals("console")) {
                    if (holder.titleText != null) {
                        holder.titleText.setText(R.string.app_name);
                    }
                    // The console row's title view is stored on the activity as deviceTitleText.
                    // It then shows the device name from deviceStatus, or app_name when that name
                    // is null or empty.
                    this.activity.deviceTitleText = holder.titleText;
                    if (this.activity.deviceTitleText != null) {
                        String title = this.activity.deviceStatus.deviceName;
                        if (title == null || title.isEmpty()) {
                            title = this.activity.getResources().getString(R.string.app_name);
                        }
                        this.activity.deviceTitleText.setText(title);
                    }
                } else if (this.nameAt(i).equals("bluetooth_settings")) {
                    if (holder.titleText != null) {
                        holder.titleText.setText(R.string.bluetooth_settings);
                    }
                } else if (this.nameAt(i).equals("speaker_settings")) {
                    if (holder.titleText != null) {
                        holder.titleText.setText(R.string.speaker_settings);
                    }
                    if (holder.subtitleText != null) {
                        // The speaker count is always written into the view, but the view is shown
                        // only for a positive count. Zero or a negative count hides it with GONE,
                        // which frees its layout space.
                        int count = this.activity.deviceStatus.speakerCount;
                        holder.subtitleText.setText(String.valueOf(count));
                        if (count > 0) {
                            holder.subtitleText.setVisibility(View.VISIBLE);
                        } else {
                            holder.subtitleText.setVisibility(View.GONE);
                        }
                    }
                } else if (this.nameAt(i).equals("about")) {
                    if (holder.titleText != null) {
                        holder.titleText.setText(R.string.about);
                    }
                } else if (this.nameAt(i).equals("more_apps")) {
                    if (holder.titleText != null) {
                        holder.titleText.setText(R.string.more_apps);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during binding is logged and printed, and the view is returned in
            // whatever state it reached.
            AppLog.logNotice("SbxMegaphone.AboutActivity", "[getView] Exception - " + e);
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public boolean isEnabled(int i) {
        // Every row's enabled state follows the activity's created flag, so no row responds to
        // taps before that flag is true.
        return this.activity.created;
    }
}
