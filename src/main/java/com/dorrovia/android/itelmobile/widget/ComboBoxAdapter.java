package com.dorrovia.android.itelmobile.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

/**
 * Puts a "nothing selected" row, built from nothingLayout, in front of the wrapped adapter's
 * items: row 0 is that row and row i + 1 is the wrapped item i. The row can't be picked from the
 * drop-down. Changes of the wrapped adapter reach the spinner directly.
 */
public class ComboBoxAdapter extends BaseAdapter {

    private final SpinnerAdapter adapter;
    private final int nothingLayout;
    private final LayoutInflater layoutInflater;

    public ComboBoxAdapter(SpinnerAdapter adapter, int nothingLayout, Context context) {
        this.adapter = adapter;
        this.nothingLayout = nothingLayout;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? null : adapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position == 0 ? -1 : adapter.getItemId(position - 1);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    /**
     * The nothing row is never recycled into an item row, nor an item row into it.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return layoutInflater.inflate(nothingLayout, parent, false);
        }
        return adapter.getView(position - 1, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return layoutInflater.inflate(nothingLayout, parent, false);
        }
        return adapter.getDropDownView(position - 1, convertView, parent);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }
}
