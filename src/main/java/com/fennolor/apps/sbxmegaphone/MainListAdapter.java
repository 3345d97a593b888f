/*
 * Feeds the main fragment's list: the fragment's listMode gives the row count. Each row is a
 * CardLayout keyed by CardCatalog.cardKeys at the same position, inflated once and then reused.
 */
package com.fennolor.apps.sbxmegaphone;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fennolor.apps.sbxmegaphone.widget.CardLayout;

/**
 * The main card list: one card a row, each showing its card's current choice.
 */
class MainListAdapter extends BaseAdapter
{
    final MainMegaphoneFragment fragment;

    MainListAdapter(MainMegaphoneFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public int getCount()
    {
        // listMode is used directly as the row count, so it must not exceed the number of
        // CardCatalog.cardKeys, because every row up to it is looked up there.
        return fragment.listMode;
    }

    @Override
    public Object getItem(int position)
    {
        return CardCatalog.cardKeys.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is, and only a null convertView inflates a new card, so
        // every row view must be a CardLayout.
        CardLayout card = (CardLayout) convertView;
        if (card == null)
        {
            card = (CardLayout) LayoutInflater.from(fragment.resolveContext()).inflate(R.layout.main_card_item, parent, false);
        }
        // -1 and null match no current choice, so the card shows it on its first poll
        card.startAutoRefresh(CardCatalog.cardKeys.get(position), null, -1, false);
        return card;
    }
}
