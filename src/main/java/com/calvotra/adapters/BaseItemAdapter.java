/*
 * Abstract list adapter over a caller's ArrayList: it supplies the count, bounds-checked lookup
 * and position ids, and getView hands row building to one of two abstract methods chosen by
 * useAltLayout. That flag is private and false by default, which routes rows to
 * createSecondaryView.
 */
package com.calvotra.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class BaseItemAdapter extends BaseAdapter {


    public Context context;
    public ArrayList<? extends Object> items;


    private boolean useAltLayout;

    /**
     * items must be non-null here, as size() is called on it; the list is held by reference.
     */
    public BaseItemAdapter(Activity context, ArrayList<? extends Object> items) {
        this.context = context;
        this.items = items;
        // init state
        SparseBooleanArray stateChecked = new SparseBooleanArray(items.size());
    }


    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are inserted or removed.
        return position;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Null for a null or empty list or an out-of-range index; with 3 items, position 3 gives
        // null.
        if (items != null && items.size() > 0) {
            int len = items.size();
            if (position < 0 || position >= len)
                return null;
            return items.get(position);
        }
        return null;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (this.useAltLayout) {
            return createPrimaryView(position, convertView, parent);
        } else {
            return createSecondaryView(position, convertView, parent);
        }
    }
    public abstract View createPrimaryView(int position, View convertView, ViewGroup parent);

    public abstract View createSecondaryView(int position, View convertView, ViewGroup parent);
}
