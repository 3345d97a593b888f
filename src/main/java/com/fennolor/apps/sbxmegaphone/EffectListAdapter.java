/*
 * Feeds a plain list of the effects, using each row position directly as the index into
 * MegaphoneFxList's parallel lists, with no header, placeholder or column padding. Rows are cached
 * through a ListItemHolder tag and reused only when its position and refreshCount match the
 * current position and the fragment's pendingPosition, so incrementing pendingPosition forces
 * every row to be inflated again.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter for the fragment's {@see ListView}
 */
class EffectListAdapter extends BaseAdapter {
    /**
     * fragment instance
     */
    final SelectionMegaphoneVoiceEffectFragment fragment;
    /**
     * Inflater
     */
    private LayoutInflater inflater;

    /**
     * Class constructor
     *
     * @param fragment fragment instance
     */
    EffectListAdapter(SelectionMegaphoneVoiceEffectFragment fragment) {
        super();
        this.fragment = fragment;
        // The inflater comes from the fragment's host context, so that context has to be available
        // when the adapter is built.
        inflater = (LayoutInflater) fragment.getHostContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The row count is fragment.itemCount, while rows are filled only for positions below
        // MegaphoneFxList.getCount().
        return fragment.itemCount;
    }

    @Override
    public Object getItem(int position) {
        // Items carry no data: both the item and its id are just the position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate the layout
        View view = convertView;

        // A row that is negative or at or past the effect count skips all binding and returns
        // convertView unchanged, which can be null.
        if ((position >= 0) && (position < MegaphoneFxList.getCount())) {
            try {
                ListItemHolder holder;
                // The grid adapter's reuse rule applies here too: a recycled row is kept only if
                // it was built for this position during the current refresh round.
                if (view != null && view.getTag() != null && ((ListItemHolder) view.getTag()).position == position
                        && ((ListItemHolder) view.getTag()).refreshCount == fragment.pendingPosition) {
                    // we can reuse the fetched view if possible, best case 3 lookups
                    holder = (ListItemHolder) view.getTag();
                } else {
                    view = inflater.inflate(R.layout.selection_list_item, parent, false);

                    holder = new ListItemHolder(this);
                    holder.position = position;
                    // Storing the current pendingPosition lets the check above accept this row on
                    // a later call.
                    holder.refreshCount = fragment.pendingPosition;
                    holder.iconView = (ImageView) view.findViewById(R.id.item_icon);
                    holder.titleView = (TextView) view.findViewById(R.id.item_title);
                    holder.textView = (TextView) view.findViewById(R.id.item_text);
                    holder.descriptionView = (TextView) view.findViewById(R.id.item_description);
                    holder.imageText1View = (TextView) view.findViewById(R.id.item_imagetext1);
                    holder.imageText2View = (TextView) view.findViewById(R.id.item_imagetext2);
                    view.setTag(holder);
                }

                if (holder != null) {
                    if (holder.iconView != null) {
                        // Every row gets the same icon background, with the effect's thumbnail
                        // drawn on top of it.
                        holder.iconView.setBackgroundResource(R.drawable.zii_sbx_voice_fx_bg);
                        holder.iconView.setImageResource(MegaphoneFxList.thumbIdList.get(position));
                    }

                    if (holder.titleView != null) {
                        // The title uses a fixed, fully opaque ARGB colour and shows the megaphone
                        // label in upper case.
                        holder.titleView.setTextColor(0xFF753FFE);
                        holder.titleView.setText(fragment.getHostContext().getResources().getString(R.string.megaphone_fx).toUpperCase());
                    }

                    if (holder.textView != null) {
                        holder.textView.setText(MegaphoneFxList.titleList.get(position));
                    }

                    if (holder.descriptionView != null) {
                        holder.descriptionView.setText(MegaphoneFxList.descriptionList.get(position));
                    }

                    if (holder.textView != null) {
                        // While cards animate, the selected state is left as it was; otherwise
                        // only the row at fragment.selectedPosition is marked selected.
                        if (!CardsManager.isAnimating()) {
                            // update the selection state unless cards are animating
                            if (position == fragment.selectedPosition) {
                                holder.textView.setSelected(true);
                            } else {
                                holder.textView.setSelected(false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceEffectFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        }
        // The returned view is either the bound row or, for an out-of-range position or a caught
        // exception, the view as it stood.
        return view;
    }
}
