/*
 * Supplies the cells of the megaphone preset grid for SelectionMegaphoneVoiceProfileFragment,
 * reading layout state from the fragment's fields (separatorPosition, pendingPosition,
 * selectedPosition, itemWidth, isFragmentMode) and preset data from MegaphonePresetList. getView
 * sorts each position into one of four kinds: a header at separatorPosition, an invisible spacer
 * right after it, a preset card, or an invisible filler for positions past the presets. Recycled
 * views are reused only when their tag matches both position and pendingPosition. isFragmentMode
 * picks between the popup_ layouts and the plain ones.
 */
package com.fennolor.apps.sbxmegaphone;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

class GridAdapter extends BaseAdapter {
	final SelectionMegaphoneVoiceProfileFragment fragment;
	private LayoutInflater inflater;

	GridAdapter(final SelectionMegaphoneVoiceProfileFragment fragment) {
		this.fragment = fragment;
		this.inflater = (LayoutInflater) fragment.resolveContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// The count is itemCount passed through the fragment's alignToColumnCount; any position
		// whose mapped preset index lies past the preset list becomes an invisible filler, so the
		// grid can hold more cells than there are presets.
		return this.fragment.alignToColumnCount(this.fragment.itemCount);
	}

	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Example with separatorPosition 3 and five presets: positions 0 to 2 show presets 0 to 2,
	 * position 3 is the header, 4 the spacer, 5 and 6 show presets 3 and 4, and position 7 maps to
	 * preset 5, fails the range check and becomes a filler.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Example: with separatorPosition 0, positions 0 and 1 are the header and position 2 shows
		// preset 0. Positions before the separator map to themselves.
		int presetIndex = position;
		// the header occupies two cells, so positions after it map back by two
		if (position >= 2 + this.fragment.separatorPosition)
			presetIndex = position - 2;
		if (position == this.fragment.separatorPosition) {
			try {
				QuoteViewHolder holder;
				// A recycled view is kept only if its QuoteViewHolder was built for this exact
				// position and for the current pendingPosition, because a view from another
				// position may be a different kind of cell with a different layout; changing
				// pendingPosition therefore forces every cell to be inflated again.
				if ((convertView == null) || (convertView.getTag() == null) || (((QuoteViewHolder) convertView.getTag()).position != position) || (((QuoteViewHolder) convertView.getTag()).pending != this.fragment.pendingPosition)) {
					if (!this.fragment.isFragmentMode) {
						convertView = this.inflater.inflate(R.layout.popup_selection_grid_quotes, parent, false);
					} else {
						convertView = this.inflater.inflate(R.layout.selection_grid_quotes, parent, false);
					}
					holder = new QuoteViewHolder(this);
					holder.position = position;
					holder.pending = this.fragment.pendingPosition;
					holder.title = ((TextView) convertView.findViewById(R.id.quote_title));
					holder.description = ((TextView) convertView.findViewById(R.id.quote_description));
					convertView.setTag(holder);
				} else {
					holder = (QuoteViewHolder) convertView.getTag();
				}
				View card = convertView.findViewById(R.id.card_layout);
				// The header hides its card.
				if (card != null)
					card.setVisibility(View.INVISIBLE);
				// Only the popup layout has its quote_open image replaced here; in fragment mode
				// that image is left as inflated.
				if (!this.fragment.isFragmentMode) {
					ImageView quoteOpen = (ImageView) convertView.findViewById(R.id.quote_open);
					if (quoteOpen != null)
						quoteOpen.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
				}
				convertView.setFocusable(true);
				convertView.setFocusableInTouchMode(true);
				convertView.setClickable(false);
				convertView.setEnabled(false);
				if (holder != null) {
					if (holder.title != null) {
						holder.title.setText(this.fragment.resolveContext().getResources().getString(R.string.megaphone_profile));
						holder.title.setSelected(true);
					}
					if (holder.description != null) {
						holder.description.setText(this.fragment.resolveContext().getResources().getString(R.string.megaphoneprofile_description));
					}
				}
			} catch (Exception e) {
				// Failures are logged and swallowed. getView then returns whatever convertView holds
				// at that point.
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment", "[getView] Exception - " + e);
				e.printStackTrace();
			}
		} else if (position == 1 + this.fragment.separatorPosition) {
			try {
				if ((convertView == null) || (convertView.getTag() == null) || (((QuoteViewHolder) convertView.getTag()).position != position) || (((QuoteViewHolder) convertView.getTag()).pending != this.fragment.pendingPosition)) {
					if (!this.fragment.isFragmentMode) {
						convertView = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false);
					} else {
						convertView = this.inflater.inflate(R.layout.selection_grid_vertical_item, parent, false);
					}
					if (convertView != null) {
						View card = convertView.findViewById(R.id.item_card);
						if (card != null) {
							// Width comes from itemWidth.
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.fragment.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							if (params != null) {
								params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								card.setLayoutParams(params);
							}
						}
					}
					QuoteViewHolder holder = new QuoteViewHolder(this);
					holder.position = position;
					holder.pending = this.fragment.pendingPosition;
					convertView.setTag(holder);
					convertView.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment", "[getView] Exception - " + e);
				e.printStackTrace();
			}
		} else if ((presetIndex >= 0) && (presetIndex < MegaphonePresetList.getCount())) {
			try {
				QuoteViewHolder holder;
				if ((convertView == null) || (convertView.getTag() == null) || (((QuoteViewHolder) convertView.getTag()).position != position) || (((QuoteViewHolder) convertView.getTag()).pending != this.fragment.pendingPosition)) {
					if (!this.fragment.isFragmentMode) {
						convertView = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false);
					} else {
						convertView = this.inflater.inflate(R.layout.selection_grid_vertical_item, parent, false);
					}
					View card;
					FrameLayout.LayoutParams params;
					if (convertView != null) {
						card = convertView.findViewById(R.id.item_card);
						if (card != null) {
							params = new FrameLayout.LayoutParams(this.fragment.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							if (params != null) {
								params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								card.setLayoutParams(params);
							}
						}
					}
					holder = new QuoteViewHolder(this);
					holder.position = position;
					holder.pending = this.fragment.pendingPosition;
					holder.title = ((TextView) convertView.findViewById(R.id.item_title));
					holder.icon = ((ImageView) convertView.findViewById(R.id.item_icon));
					holder.text = ((TextView) convertView.findViewById(R.id.item_text));
					holder.description = ((TextView) convertView.findViewById(R.id.item_description));
					holder.description2 = ((TextView) convertView.findViewById(R.id.item_description2));
					holder.imageText1 = ((TextView) convertView.findViewById(R.id.item_imagetext1));
					holder.imageText2 = ((TextView) convertView.findViewById(R.id.item_imagetext2));
					convertView.setTag(holder);
				} else {
					holder = (QuoteViewHolder) convertView.getTag();
				}
				if (holder != null) {
					if (holder.icon != null) {
						holder.icon.setImageResource(MegaphonePresetList.thumbIds.get(presetIndex));
					}
					if (holder.title != null) {
						holder.title.setText(this.fragment.resolveContext().getResources().getString(R.string.megaphone_profile).toUpperCase());
					}
					if (holder.text != null)
						holder.text.setText(MegaphonePresetList.titles.get(presetIndex));
					if (holder.description != null)
						holder.description.setText(MegaphonePresetList.descriptions.get(presetIndex));
					// While CardsManager.isAnimating() returns true, the text's selected state is
					// left as it was; otherwise only the cell whose presetIndex equals the
					// fragment's selectedPosition is selected and every other preset cell is
					// cleared.
					if ((holder.text != null) && (!CardsManager.isAnimating())) {
						if (presetIndex == this.fragment.selectedPosition) {
							holder.text.setSelected(true);
						} else {
							holder.text.setSelected(false);
						}
					}
				}
			} catch (Exception e) {
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment", "[getView] Exception - " + e);
				e.printStackTrace();
			}
		} else {
			try {
				if ((convertView == null) || (convertView.getTag() == null) || (((QuoteViewHolder) convertView.getTag()).position != position) || (((QuoteViewHolder) convertView.getTag()).pending != this.fragment.pendingPosition)) {
					if (!this.fragment.isFragmentMode) {
						convertView = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, parent, false);
					} else {
						convertView = this.inflater.inflate(R.layout.selection_grid_vertical_item, parent, false);
					}
					if (convertView != null) {
						View card = convertView.findViewById(R.id.item_card);
						if (card != null) {
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.fragment.itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							if (params != null) {
								params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
								card.setLayoutParams(params);
							}
						}
					}
					QuoteViewHolder holder = new QuoteViewHolder(this);
					holder.position = position;
					holder.pending = this.fragment.pendingPosition;
					convertView.setTag(holder);
					convertView.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment", "[getView] Exception - " + e);
				e.printStackTrace();
			}
		}
		return convertView;
	}

	/**
	 * Every position reports enabled, header, spacer and fillers included; the header view itself
	 * is disabled at view level in getView.
	 */
	public boolean isEnabled(int position) {
		return true;
	}
}
