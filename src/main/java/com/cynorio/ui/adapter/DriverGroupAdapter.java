/*
 * Feeds a spinner with driver groups exactly as supplied, with no placeholder entry. The closed
 * spinner and its drop-down differ only in layout and share one private getView that shows each
 * group's name. Count, items, ids and positions are all read from the array given to setData.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.json.DriverGroup;

public class DriverGroupAdapter extends ArrayAdapter<DriverGroup> implements SpinnerAdapter {
    /**
     * Zero-length until setData is called, so the spinner starts empty.
     */
    private DriverGroup[] driverGroups = new DriverGroup[0];
    private final LayoutInflater mLayoutInflater;

    public DriverGroupAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's array by reference, so a null argument would make getCount throw.
     */
    public void setData(DriverGroup[] driverGroups) {
        this.driverGroups = driverGroups;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return driverGroups.length;
    }

    @Override
    public DriverGroup getItem(int position) {
        return driverGroups[position];
    }

    @Override
    public int getPosition(DriverGroup item) {
        // Compares by equals, so item must be non-null; -1 means the group is not in the array.
        for (int i = 0; i < driverGroups.length; i++) {
            if (item.equals(driverGroups[i])) return i;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from each group's own id instead of its position.
        return driverGroups[position].getDriverGroupId();
    }

    static class ViewHolder {
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, android.R.layout.simple_spinner_item, parent);
    }

    /**
     * Used for both the closed and drop-down rows; each layout needs a TextView with
     * android.R.id.text1.
     */
    private View getView(int position, View convertView, int layout, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(layout, parent, false);

            holder = new ViewHolder();
            holder.textView = convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DriverGroup item = getItem(position);
        holder.textView.setText(item != null ? item.getDriverGroupName() : "");
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, R.layout.spinner_dropdown_item, parent);
    }
}
