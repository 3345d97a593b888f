/*
 * Binds rows of the megaphone preset list for SelectionMegaphoneVoiceProfileFragment, taking icon,
 * title text and description from MegaphonePresetList and the selected and pending positions from
 * the fragment. Each row uses the selection_list_item layout, held through a ProfileListItemHolder
 * in the view's tag. Every path returns convertView, bound or not.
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
 * List form of the presets with no header, so position is the preset index directly.
 */
class SelectionListAdapter extends BaseAdapter {
	final SelectionMegaphoneVoiceProfileFragment fragment;
	private LayoutInflater inflater;

	SelectionListAdapter(final SelectionMegaphoneVoiceProfileFragment fragment) {
		this.fragment = fragment;
		this.inflater = (LayoutInflater) fragment.resolveContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// Positions at or beyond MegaphonePresetList.getCount() return convertView exactly as it was
		// passed in.
		return this.fragment.itemCount;
	}

	public Object getItem(int position) {
		return Integer.valueOf(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if ((position >= 0) && (position < MegaphonePresetList.getCount()))
			try {
				ProfileListItemHolder holder;
				// Reuse requires the same position and the current pendingPosition, so a change to
				// pendingPosition makes every row inflate again even when its index is unchanged.
				if ((convertView == null) || (convertView.getTag() == null) || (((ProfileListItemHolder) convertView.getTag()).position != position) || (((ProfileListItemHolder) convertView.getTag()).pending != this.fragment.pendingPosition)) {
					convertView = this.inflater.inflate(R.layout.selection_list_item, parent, false);
					holder = new ProfileListItemHolder(this);
					holder.position = position;
					holder.pending = this.fragment.pendingPosition;
					holder.icon = ((ImageView) convertView.findViewById(R.id.item_icon));
					holder.title = ((TextView) convertView.findViewById(R.id.item_title));
					holder.text = ((TextView) convertView.findViewById(R.id.item_text));
					holder.description = ((TextView) convertView.findViewById(R.id.item_description));
					holder.imageText1 = ((TextView) convertView.findViewById(R.id.item_imagetext1));
					holder.imageText2 = ((TextView) convertView.findViewById(R.id.item_imagetext2));
					convertView.setTag(holder);
				} else {
					holder = (ProfileListItemHolder) convertView.getTag();
				}
				// Icon background, title colour and texts are set on each call, reused rows
				// included.
				if (holder != null) {
					if (holder.icon != null) {
						holder.icon.setBackgroundResource(R.drawable.zii_sbx_sound_mode_bg);
						holder.icon.setImageResource(MegaphonePresetList.thumbIds.get(position));
					}
					if (holder.title != null) {
						holder.title.setTextColor(0xFFFB4D5B);
						holder.title.setText(this.fragment.resolveContext().getResources().getString(R.string.megaphone_profile).toUpperCase());
					}
					if (holder.text != null)
						holder.text.setText(MegaphonePresetList.titles.get(position));
					if (holder.description != null)
						holder.description.setText(MegaphonePresetList.descriptions.get(position));
					// While CardsManager.isAnimating() returns true, the selected state is left
					// unchanged; otherwise only the row at selectedPosition is selected. Both
					// early returns end the same way as the fall-through return.
					if ((holder.text != null) && (!CardsManager.isAnimating())) {
						if (position == this.fragment.selectedPosition) {
							holder.text.setSelected(true);
							return convertView;
						}
						holder.text.setSelected(false);
						return convertView;
					}
				}
				return convertView;
			} catch (Exception e) {
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment", "[getView] Exception - " + e);
				e.printStackTrace();
				return convertView;
			}
		return convertView;
	}

	/**
	 * Every row reports enabled, including positions past the preset list.
	 */
	public boolean isEnabled(int position) {
		return true;
	}
}
