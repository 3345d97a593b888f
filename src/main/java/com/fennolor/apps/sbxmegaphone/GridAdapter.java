package com.fennolor.apps.sbxmegaphone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Grid of presets with a two-cell header at separatorPosition: a quote card followed by an
 * invisible placeholder.
 */
class GridAdapter extends BaseAdapter {
	final SelectionMegaphoneVoiceProfileFragment fragment;
	private LayoutInflater inflater;

	GridAdapter(final SelectionMegaphoneVoiceProfileFragment fragment) {
		this.fragment = fragment;
		this.inflater = (LayoutInflater) fragment.resolveContext().getSystemService("layout_inflater");
	}

	public int getCount() {
		// Any position whose preset index falls past the preset list goes to the last branch and
		// is returned invisible.
		return this.fragment.alignToColumnCount(this.fragment.itemCount);
	}

	public Object getItem(int paramInt) {
		return Integer.valueOf(paramInt);
	}

	public long getItemId(int paramInt) {
		return paramInt;
	}

	public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
		// i is the preset index. Example: with separatorPosition 0, positions 0 and 1 are the
		// header and position 2 shows preset 0. Positions before the separator map to themselves.
		int i = paramInt;
		// the header occupies two cells, so positions after it map back by two
		if (paramInt >= 2 + this.fragment.separatorPosition)
			i = paramInt - 2;
		if (paramInt == this.fragment.separatorPosition) {
			try {
				QuoteViewHolder localQuoteViewHolder;
				// A recycled view is reused only if its holder was built for this position and the
				// current pendingPosition. Any change to pendingPosition therefore makes every
				// cell inflate afresh. Every tag set here is a QuoteViewHolder.
				if ((paramView == null) || (paramView.getTag() == null) || (((QuoteViewHolder) paramView.getTag()).position != paramInt) || (((QuoteViewHolder) paramView.getTag()).pending != this.fragment.pendingPosition)) {
					// isFragmentMode chooses between the popup layouts and the embedded layouts.
					if (!this.fragment.isFragmentMode) {
						paramView = this.inflater.inflate(R.layout.popup_selection_grid_quotes, paramViewGroup, false);
					} else {
						paramView = this.inflater.inflate(R.layout.selection_grid_quotes, paramViewGroup, false);
					}
					localQuoteViewHolder = new QuoteViewHolder(this);
					localQuoteViewHolder.position = paramInt;
					localQuoteViewHolder.pending = this.fragment.pendingPosition;
					localQuoteViewHolder.title = ((TextView) paramView.findViewById(R.id.quote_title));
					localQuoteViewHolder.description = ((TextView) paramView.findViewById(R.id.quote_description));
					paramView.setTag(localQuoteViewHolder);
				} else {
					localQuoteViewHolder = (QuoteViewHolder) paramView.getTag();
				}
				View localView1 = paramView.findViewById(R.id.card_layout);
				// 4 is View.INVISIBLE. The header hides its card.
				if (localView1 != null)
					localView1.setVisibility(4);
				if (!this.fragment.isFragmentMode) {
					ImageView localImageView3 = (ImageView) paramView.findViewById(R.id.quote_open);
					if (localImageView3 != null)
						localImageView3.setImageResource(R.drawable.ic_zii_sbx_quo_open_hud);
				}
				// The header can take focus but is neither clickable nor enabled, even though
				// isEnabled always returns true.
				paramView.setFocusable(true);
				paramView.setFocusableInTouchMode(true);
				paramView.setClickable(false);
				paramView.setEnabled(false);
				if (localQuoteViewHolder != null) {
					if (localQuoteViewHolder.title != null) {
						localQuoteViewHolder.title.setText(this.fragment.resolveContext().getResources().getString(R.string.megaphone_profile));
						localQuoteViewHolder.title.setSelected(true);
					}
					if (localQuoteViewHolder.description != null) {
						localQuoteViewHolder.description.setText(this.fragment.resolveContext().getResources().getString(R.string.megaphoneprofile_description));
					}
				}
			} catch (Exception localException2) {
				// Failures are logged and swallowed. getView then returns whatever paramView holds
				// at that point.
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment".toString(), "[getView] Exception - " + localException2);
				localException2.printStackTrace();
			}
		} else if (paramInt == 1 + this.fragment.separatorPosition) {
			try {
				if ((paramView == null) || (paramView.getTag() == null) || (((QuoteViewHolder) paramView.getTag()).position != paramInt) || (((QuoteViewHolder) paramView.getTag()).pending != this.fragment.pendingPosition)) {
					if (!this.fragment.isFragmentMode) {
						paramView = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, paramViewGroup, false);
					} else {
						paramView = this.inflater.inflate(R.layout.selection_grid_vertical_item, paramViewGroup, false);
					}
					if (paramView != null) {
						View localView3 = paramView.findViewById(R.id.item_card);
						if (localView3 != null) {
							// Width comes from itemWidth, and -2 is WRAP_CONTENT. Gravity 49 is
							// TOP | CENTER_HORIZONTAL (48 | 1).
							FrameLayout.LayoutParams localLayoutParams2 = new FrameLayout.LayoutParams(this.fragment.itemWidth, -2);
							if (localLayoutParams2 != null) {
								localLayoutParams2.gravity = 49;
								localView3.setLayoutParams(localLayoutParams2);
							}
						}
					}
					QuoteViewHolder localQuoteViewHolder3 = new QuoteViewHolder(this);
					localQuoteViewHolder3.position = paramInt;
					localQuoteViewHolder3.pending = this.fragment.pendingPosition;
					paramView.setTag(localQuoteViewHolder3);
					// Invisible placeholder that holds the second header cell. It has no content
					// views.
					paramView.setVisibility(4);
				}
			} catch (Exception localException1) {
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment".toString(), "[getView] Exception - " + localException1);
				localException1.printStackTrace();
			}
		} else if ((i >= 0) && (i < MegaphonePresetList.getCount())) {
			try {
				QuoteViewHolder localQuoteViewHolder1;
				if ((paramView == null) || (paramView.getTag() == null) || (((QuoteViewHolder) paramView.getTag()).position != paramInt) || (((QuoteViewHolder) paramView.getTag()).pending != this.fragment.pendingPosition)) {
					if (!this.fragment.isFragmentMode) {
						paramView = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, paramViewGroup, false);
					} else {
						paramView = this.inflater.inflate(R.layout.selection_grid_vertical_item, paramViewGroup, false);
					}
					View localView2;
					FrameLayout.LayoutParams localLayoutParams1;
					if (paramView != null) {
						localView2 = paramView.findViewById(R.id.item_card);
						if (localView2 != null) {
							localLayoutParams1 = new FrameLayout.LayoutParams(this.fragment.itemWidth, -2);
							if (localLayoutParams1 != null) {
								localLayoutParams1.gravity = 49;
								localView2.setLayoutParams(localLayoutParams1);
							}
						}
					}
					localQuoteViewHolder1 = new QuoteViewHolder(this);
					localQuoteViewHolder1.position = paramInt;
					localQuoteViewHolder1.pending = this.fragment.pendingPosition;
					localQuoteViewHolder1.title = ((TextView) paramView.findViewById(R.id.item_title));
					localQuoteViewHolder1.icon = ((ImageView) paramView.findViewById(R.id.item_icon));
					localQuoteViewHolder1.text = ((TextView) paramView.findViewById(R.id.item_text));
					localQuoteViewHolder1.description = ((TextView) paramView.findViewById(R.id.item_description));
					localQuoteViewHolder1.description2 = ((TextView) paramView.findViewById(R.id.item_description2));
					localQuoteViewHolder1.imageText1 = ((TextView) paramView.findViewById(R.id.item_imagetext1));
					localQuoteViewHolder1.imageText2 = ((TextView) paramView.findViewById(R.id.item_imagetext2));
					paramView.setTag(localQuoteViewHolder1);
				} else {
					localQuoteViewHolder1 = (QuoteViewHolder) paramView.getTag();
				}
				// Content is rebound on every call, including for reused views.
				if (localQuoteViewHolder1 != null) {
					if (localQuoteViewHolder1.icon != null) {
						localQuoteViewHolder1.icon.setImageResource(((Integer) MegaphonePresetList.thumbIds.get(i)).intValue());
					}
					if (localQuoteViewHolder1.title != null) {
						localQuoteViewHolder1.title.setText(this.fragment.resolveContext().getResources().getString(R.string.megaphone_profile).toUpperCase());
					}
					if (localQuoteViewHolder1.text != null)
						localQuoteViewHolder1.text.setText((CharSequence) MegaphonePresetList.titles.get(i));
					if (localQuoteViewHolder1.description != null)
						localQuoteViewHolder1.description.setText((CharSequence) MegaphonePresetList.descriptions.get(i));
					// While CardsManager is animating, the selected flag is left as it was.
					if ((localQuoteViewHolder1.text != null) && (!CardsManager.isAnimating())) {
						// Compares the preset index with selectedPosition, not the grid position.
						if (i == this.fragment.selectedPosition) {
							localQuoteViewHolder1.text.setSelected(true);
						} else {
							localQuoteViewHolder1.text.setSelected(false);
						}
					}
				}
			} catch (Exception localException3) {
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment".toString(), "[getView] Exception - " + localException3);
				localException3.printStackTrace();
			}
		} else {
			// Positions without a preset get an invisible placeholder with the same card sizing.
			try {
				if ((paramView == null) || (paramView.getTag() == null) || (((QuoteViewHolder) paramView.getTag()).position != paramInt) || (((QuoteViewHolder) paramView.getTag()).pending != this.fragment.pendingPosition)) {
					if (!this.fragment.isFragmentMode) {
						paramView = this.inflater.inflate(R.layout.popup_selection_grid_vertical_item, paramViewGroup, false);
					} else {
						paramView = this.inflater.inflate(R.layout.selection_grid_vertical_item, paramViewGroup, false);
					}
					if (paramView != null) {
						View localView4 = paramView.findViewById(R.id.item_card);
						if (localView4 != null) {
							FrameLayout.LayoutParams localLayoutParams3 = new FrameLayout.LayoutParams(this.fragment.itemWidth, -2);
							if (localLayoutParams3 != null) {
								localLayoutParams3.gravity = 49;
								localView4.setLayoutParams(localLayoutParams3);
							}
						}
					}
					QuoteViewHolder localQuoteViewHolder2 = new QuoteViewHolder(this);
					localQuoteViewHolder2.position = paramInt;
					localQuoteViewHolder2.pending = this.fragment.pendingPosition;
					paramView.setTag(localQuoteViewHolder2);
					paramView.setVisibility(4);
				}
			} catch (Exception localException4) {
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment".toString(), "[getView] Exception - " + localException4);
				localException4.printStackTrace();
			}
		}
		return paramView;
	}

	/**
	 * Every cell reports as enabled, including the header and the placeholders.
	 */
	public boolean isEnabled(int paramInt) {
		return true;
	}
}
