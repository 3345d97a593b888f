package com.fennolor.apps.sbxmegaphone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List form of the presets with no header, so paramInt is the preset index directly.
 */
class SelectionListAdapter extends BaseAdapter {
	final SelectionMegaphoneVoiceProfileFragment fragment;
	private LayoutInflater inflater;

	SelectionListAdapter(final SelectionMegaphoneVoiceProfileFragment paramFragment) {
		this.fragment = paramFragment;
		this.inflater = (LayoutInflater) paramFragment.resolveContext().getSystemService("layout_inflater");
	}

	public int getCount() {
		// Positions at or beyond MegaphonePresetList.getCount() return paramView exactly as it was
		// passed in.
		return this.fragment.itemCount;
	}

	public Object getItem(int paramInt) {
		return Integer.valueOf(paramInt);
	}

	public long getItemId(int paramInt) {
		return paramInt;
	}

	public View getView(int paramInt, View paramView, ViewGroup paramViewGroup) {
		if ((paramInt >= 0) && (paramInt < MegaphonePresetList.getCount()))
			try {
				ListItemHolder2 localListItemHolder2;
				// A view is reused only when its holder matches both the position and the current
				// pendingPosition. Otherwise a new row is inflated.
				if ((paramView == null) || (paramView.getTag() == null) || (((ListItemHolder2) paramView.getTag()).position != paramInt) || (((ListItemHolder2) paramView.getTag()).pending != this.fragment.pendingPosition)) {
					paramView = this.inflater.inflate(R.layout.selection_list_item, paramViewGroup, false);
					localListItemHolder2 = new ListItemHolder2(this);
					localListItemHolder2.position = paramInt;
					localListItemHolder2.pending = this.fragment.pendingPosition;
					localListItemHolder2.icon = ((ImageView) paramView.findViewById(R.id.item_icon));
					localListItemHolder2.title = ((TextView) paramView.findViewById(R.id.item_title));
					localListItemHolder2.text = ((TextView) paramView.findViewById(R.id.item_text));
					localListItemHolder2.description = ((TextView) paramView.findViewById(R.id.item_description));
					localListItemHolder2.imageText1 = ((TextView) paramView.findViewById(R.id.item_imagetext1));
					localListItemHolder2.imageText2 = ((TextView) paramView.findViewById(R.id.item_imagetext2));
					paramView.setTag(localListItemHolder2);
				} else {
					localListItemHolder2 = (ListItemHolder2) paramView.getTag();
				}
				if (localListItemHolder2 != null) {
					if (localListItemHolder2.icon != null) {
						localListItemHolder2.icon.setBackgroundResource(R.drawable.zii_sbx_sound_mode_bg);
						localListItemHolder2.icon.setImageResource(((Integer) MegaphonePresetList.thumbIds.get(paramInt)).intValue());
					}
					if (localListItemHolder2.title != null) {
						// -307877 is the opaque ARGB colour 0xFFFB4D5B.
						localListItemHolder2.title.setTextColor(-307877);
						localListItemHolder2.title.setText(this.fragment.resolveContext().getResources().getString(R.string.megaphone_profile).toUpperCase());
					}
					if (localListItemHolder2.text != null)
						localListItemHolder2.text.setText((CharSequence) MegaphonePresetList.titles.get(paramInt));
					if (localListItemHolder2.description != null)
						localListItemHolder2.description.setText((CharSequence) MegaphonePresetList.descriptions.get(paramInt));
					// The selected flag is updated only when no card animation is running.
					if ((localListItemHolder2.text != null) && (!CardsManager.isAnimating())) {
						if (paramInt == this.fragment.selectedPosition) {
							localListItemHolder2.text.setSelected(true);
							return paramView;
						}
						localListItemHolder2.text.setSelected(false);
						return paramView;
					}
				}
				return paramView;
			} catch (Exception localException) {
				// Exceptions are logged, and the view is returned in whatever state it reached.
				AppLog.logNotice("SbxMegaphone.SelectionMegaphoneVoiceProfileFragment".toString(), "[getView] Exception - " + localException);
				localException.printStackTrace();
				return paramView;
			}
		return paramView;
	}

	public boolean isEnabled(int paramInt) {
		return true;
	}
}
