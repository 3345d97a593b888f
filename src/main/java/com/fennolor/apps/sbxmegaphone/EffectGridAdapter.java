/*
 * Feeds the draggable effect grid by mapping each grid position to an index in MegaphoneFxList's
 * parallel lists. The section header sits at sectionStart with an invisible placeholder right
 * after it, and invisible filler cells take the positions past the effects. Views are cached
 * through a GridItemHolder tag and reused only when the tag's position and refreshCount match the
 * current position and the fragment's pendingPosition, so bumping pendingPosition forces a
 * rebuild. Effect cells show the fragment's current and shortcut effects through their option and
 * shortcut buttons, and reorderItems copies the adapter's new order back into
 * MegaphoneFxList.indexList.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.apps.sbxmegaphone.widget.dynamicgrid.BaseDynamicGridAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the fragment's {@see GridView}
 */
class EffectGridAdapter extends BaseDynamicGridAdapter {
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
     * @param context context
     * @param items items to display
     * @param columnCount number of columns in the grid
     */
    public EffectGridAdapter(SelectionMegaphoneVoiceEffectFragment fragment, Context context, List<?> items, int columnCount) {
        // The items and column count are passed to the base grid adapter; the fragment is kept for
        // the layout, selection and refresh fields that getView reads.
        super(context, items, columnCount);
        this.fragment = fragment;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count is fragment.alignToColumns applied to itemCount rather than the number of
        // effects; any position whose shifted index falls outside MegaphoneFxList is drawn by the
        // final filler branch.
        return fragment.alignToColumns(fragment.itemCount);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Inflate the layout
        View view = convertView;
        // pos is the index into MegaphoneFxList, and positions after the header and its
        // placeholder are shifted back by two. With sectionStart 0, positions 0 and 1 are the
        // header and placeholder and position 2 shows effect 0. With sectionStart 4, positions 0
        // to 3 map straight to effects 0 to 3 and position 6 shows effect 4.
        int pos = position;
        if (position >= (fragment.sectionStart + 2)) {
            // shift the position by two to map the Effect item for adapting the data
            pos -= 2;
        }

        if (position == fragment.sectionStart) {
            // display the section header item
            try {
                GridItemHolder holder;
                // A recycled view is kept only if it was built for this exact position during the
                // current refresh round; once pendingPosition changes, every old holder fails this
                // test and the view is inflated again.
                if (view != null && view.getTag() != null && ((GridItemHolder) view.getTag()).position == position
                        && ((GridItemHolder) view.getTag()).refreshCount == fragment.pendingPosition) {
                    // we can reuse the fetched view if possible, best case 3 lookups
                    holder = (GridItemHolder) view.getTag();
                } else {
                    // The popup_ layouts are used when usesActivityHost is false and the plain
                    // ones when it is true; every branch below makes the same choice.
                    if (!fragment.usesActivityHost) {
                        view = inflater.inflate(
                                R.layout.popup_selection_grid_small_quotes, parent, false);
                    } else {
                        view = inflater.inflate(
                                R.layout.selection_grid_small_quotes, parent, false);
                    }
                    holder = new GridItemHolder(this);
                    holder.position = position;
                    // Stamping the holder with the current pendingPosition lets the reuse check
                    // above recognise this view on the next call.
                    holder.refreshCount = fragment.pendingPosition;
                    holder.titleView = (TextView) view.findViewById(R.id.quote_title);
                    holder.descriptionView = (TextView) view.findViewById(R.id.quote_description);
                    view.setTag(holder);
                }

                // The header's card container is made invisible, so it keeps its space in the
                // layout; a layout without it is skipped by the null check.
                View cardLayout = view.findViewById(R.id.card_layout);
                if (cardLayout != null) {
                    cardLayout.setVisibility(View.INVISIBLE);
                }
                if (!fragment.usesActivityHost) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.quote_open);
                    if (imageView != null) {
                        imageView.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
                    }
                }

                // The header view is focusable but disabled and not clickable, even though
                // isEnabled below still returns true for its position.
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                view.setClickable(false);
                view.setEnabled(false);

                if (holder.titleView != null) {
                    holder.titleView.setText(getContext().getResources().getString(R.string.megaphone_fx));
                    holder.titleView.setSelected(true);
                }
                if (holder.descriptionView != null) {
                    holder.descriptionView.setText(getContext().getResources().getString(R.string.megaphonefx_description));
                }
            } catch (Exception e) {
                AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceEffectFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        } else if (position == (fragment.sectionStart + 1)) {
            // display empty item
            try {
                // The placeholder after the header is rebuilt under the same position and
                // refreshCount test as the other cells, but a matching view is returned as is,
                // with no further setup.
                if (view == null || view.getTag() == null || ((GridItemHolder) view.getTag()).position != position
                        || ((GridItemHolder) view.getTag()).refreshCount != fragment.pendingPosition) {
                    if (!fragment.usesActivityHost) {
                        view = inflater.inflate(
                                R.layout.popup_selection_grid_vertical_small_item, parent, false);
                    } else {
                        view = inflater.inflate(
                                R.layout.selection_grid_vertical_small_item, parent, false);
                    }
                    if (view != null) {
                        View itemCard = view.findViewById(R.id.item_card);
                        if (itemCard != null) {
                            // The card width comes from fragment.itemWidth and replaces the
                            // layout's own width, so every cell's card gets the same width.
                            FrameLayout.LayoutParams itemCardLayoutParams = new FrameLayout.LayoutParams(
                                    fragment.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if (itemCardLayoutParams != null) {
                                // align item card to the top center
                                itemCardLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                                itemCard.setLayoutParams(itemCardLayoutParams);
                            }
                        }
                    }

                    GridItemHolder holder = new GridItemHolder(this);
                    holder.position = position;
                    holder.refreshCount = fragment.pendingPosition;
                    // hide the placeholder
                    view.setVisibility(View.INVISIBLE);
                    // The placeholder is inflated from the effect layout and tagged like an effect
                    // cell, so it fills a grid cell while staying invisible.
                    view.setTag(holder);
                }
            } catch (Exception e) {
                AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceEffectFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        } else if ((pos >= 0) && (pos < MegaphoneFxList.getCount())) {
            // display effect item
            try {
                GridItemHolder holder;
                if (view != null && view.getTag() != null && ((GridItemHolder) view.getTag()).position == position
                        && ((GridItemHolder) view.getTag()).refreshCount == fragment.pendingPosition) {
                    // we can reuse the fetched view if possible, best case 3 lookups
                    holder = (GridItemHolder) view.getTag();
                } else {
                    if (!fragment.usesActivityHost) {
                        view = inflater.inflate(
                                R.layout.popup_selection_grid_vertical_small_item, parent, false);
                    } else {
                        view = inflater.inflate(
                                R.layout.selection_grid_vertical_small_item, parent, false);
                    }
                    if (view != null) {
                        View itemCard = view.findViewById(R.id.item_card);
                        if (itemCard != null) {
                            FrameLayout.LayoutParams itemCardLayoutParams = new FrameLayout.LayoutParams(
                                    fragment.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if (itemCardLayoutParams != null) {
                                // align item card to the top center
                                itemCardLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                                itemCard.setLayoutParams(itemCardLayoutParams);
                            }
                        }
                    }

                    holder = new GridItemHolder(this);
                    holder.position = position;
                    holder.refreshCount = fragment.pendingPosition;
                    // Every child view is looked up once here and kept in the holder, so a reused
                    // view is rebound without more findViewById calls.
                    holder.titleView = (TextView) view.findViewById(R.id.item_title);
                    holder.iconView = (ImageView) view.findViewById(R.id.item_icon);
                    holder.textView = (TextView) view.findViewById(R.id.item_text);
                    holder.descriptionView = (TextView) view.findViewById(R.id.item_description);
                    holder.description2View = (TextView) view.findViewById(R.id.item_description2);
                    holder.imageText1View = (TextView) view.findViewById(R.id.item_imagetext1);
                    holder.imageText2View = (TextView) view.findViewById(R.id.item_imagetext2);
                    holder.optionsButton = (ImageView) view.findViewById(R.id.item_options_btn);
                    holder.shortcutButton = (ImageView) view.findViewById(R.id.item_shortcut_btn);
                    view.setTag(holder);
                }

                if (holder != null) {
                    if (holder.iconView != null) {
                        // thumbIdList, titleList, descriptionList and effectTypeList are all read
                        // at the same index pos, so entry pos of each list has to describe the
                        // same effect.
                        holder.iconView.setImageResource(MegaphoneFxList.thumbIdList.get(pos));
                    }

                    if (holder.titleView != null) {
                        holder.titleView.setText(getContext().getResources().getString(R.string.megaphone_fx).toUpperCase());
                    }

                    if (holder.textView != null) {
                        holder.textView.setText(MegaphoneFxList.titleList.get(pos));
                    }

                    if (holder.descriptionView != null) {
                        holder.descriptionView.setText(MegaphoneFxList.descriptionList.get(pos));
                    }

                    // This cell's effect type is compared with two fields of the fragment's
                    // voiceEffectState to decide which button the cell shows.
                    int effectId = MegaphoneFxList.effectTypeList.get(pos);
                    int currentEffectId = fragment.voiceEffectState.equalizerPreset;
                    int sharedEffectId = fragment.voiceEffectState.megaphoneShortcutIndex;

                    if (holder.optionsButton != null) {
                        int iconRes = MegaphoneFxList.thumbIdList.get(pos);
                        String effectName = MegaphoneFxList.titleList.get(pos);
                        // A new listener is attached on every bind, so a reused view opens the
                        // shortcut popup for the effect it currently shows.
                        holder.optionsButton.setOnClickListener(new EffectClickListener(this, effectId, iconRes, effectName));
                        // The options button appears only on the cell whose effect equals
                        // equalizerPreset and differs from megaphoneShortcutIndex. With
                        // equalizerPreset 3 and megaphoneShortcutIndex 5, only the cell of effect
                        // type 3 shows it; if both were 3, no cell would.
                        if (effectId == currentEffectId && effectId != sharedEffectId) {
                            holder.optionsButton.setVisibility(View.VISIBLE);
                        } else {
                            holder.optionsButton.setVisibility(View.GONE);
                        }
                    }

                    if (holder.shortcutButton != null) {
                        // The shortcut button marks the cell whose effect type equals
                        // megaphoneShortcutIndex; since the options button needs them to differ, a
                        // cell never shows both buttons.
                        if (effectId == sharedEffectId) {
                            holder.shortcutButton.setVisibility(View.VISIBLE);
                        } else {
                            holder.shortcutButton.setVisibility(View.GONE);
                        }
                    }

                    if (holder.textView != null) {
                        // While cards animate, the selected state is left as it was. Otherwise it
                        // follows fragment.selectedPosition, which is compared with the effect
                        // index pos, not the grid position.
                        if (!CardsManager.isAnimating()) {
                            // update the selection state unless cards are animating
                            if (pos == fragment.selectedPosition) {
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
        } else {
            // display empty item
            try {
                // Filler cells past the last effect go through the same inflate, size and hide
                // steps as the placeholder after the header.
                if (view == null || view.getTag() == null || ((GridItemHolder) view.getTag()).position != position
                        || ((GridItemHolder) view.getTag()).refreshCount != fragment.pendingPosition) {
                    if (!fragment.usesActivityHost) {
                        view = inflater.inflate(
                                R.layout.popup_selection_grid_vertical_small_item, parent, false);
                    } else {
                        view = inflater.inflate(
                                R.layout.selection_grid_vertical_small_item, parent, false);
                    }
                    if (view != null) {
                        View itemCard = view.findViewById(R.id.item_card);
                        if (itemCard != null) {
                            FrameLayout.LayoutParams itemCardLayoutParams = new FrameLayout.LayoutParams(
                                    fragment.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            if (itemCardLayoutParams != null) {
                                // align item card to the top center
                                itemCardLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                                itemCard.setLayoutParams(itemCardLayoutParams);
                            }
                        }
                    }

                    GridItemHolder holder = new GridItemHolder(this);
                    holder.position = position;
                    holder.refreshCount = fragment.pendingPosition;
                    // hide the placeholder
                    view.setVisibility(View.INVISIBLE);
                    view.setTag(holder);
                }
            } catch (Exception e) {
                AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceEffectFragment", "[getView] Exception - " + e);
                e.printStackTrace();
            }
        }
        // The returned view may be convertView unchanged, for example a matching filler cell, or
        // whatever view was last assigned if an exception was caught above.
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled(int position) {
        // Every position is reported as enabled, including the header, placeholder and filler
        // cells.
        return true;
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {
        AppLog.logInfo("SbxMegaphone.SelectionMegaphoneVoiceEffectFragment",
                "[reorderItems] " + originalPosition + " => " + newPosition);
        // After the base adapter moves the item, each indexList entry is overwritten with the
        // adapter's item at the same index, and then MegaphoneFxList.loadShort is called.
        super.reorderItems(originalPosition, newPosition);
        ArrayList<Integer> list = MegaphoneFxList.indexList;
        for (int i = 0; i < list.size(); i++) {
            // Only indexList.size() entries are copied, so the adapter must hold at least that
            // many items, and each one is cast to Integer.
            list.set(i, (Integer) getItem(i));
        }
        MegaphoneFxList.loadShort(getContext());
    }
}
