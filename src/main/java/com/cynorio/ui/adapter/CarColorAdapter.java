/*
 * Spinner adapter backed by a CarColor array that setData replaces as a whole. It overrides count,
 * item, position and id lookups to use that array, so ArrayAdapter's own list, given no data in
 * the constructor, stays unused. The closed and dropdown views both go through one helper. The
 * helper inflates the given layout, caches the text view in a tag holder and shows the color name.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynorio.R;
import com.cynorio.json.CarColor;

public class CarColorAdapter extends ArrayAdapter<CarColor> implements SpinnerAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * Starts empty so getCount returns 0 before setData is called.
     */
    private CarColor[] colors = new CarColor[0];

    public CarColorAdapter(@NonNull Context context) {
        super(context, 0);

        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(CarColor[] colors) {
        // The array is kept by reference; notifyDataSetChanged makes the spinner rebuild its
        // views.
        this.colors = colors;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public CarColor getItem(int position) {
        return colors[position];
    }

    @Override
    public int getPosition(@Nullable CarColor item) {
        // Linear search by equals; returns -1 when no element is equal.
        for (int i = 0; i < colors.length; i++) {
            if (item.equals(colors[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The spinner's item id is the element's id field, not its position.
        return colors[position].id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed view uses the platform layout and the dropdown uses the app layout; the
        // helper needs android.R.id.text1 in both.
        return getView(position, convertView, android.R.layout.simple_spinner_item, parent);
    }

    private View getView(int position, View convertView, int resource, ViewGroup parent) {
        final ViewHolder holder;
        // convertView is null only when no view can be reused; a reused view brings its ViewHolder
        // through the tag, which avoids findViewById on every bind.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.textView = convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final CarColor item = getItem(position);
        // A null element shows empty text instead of failing.
        holder.textView.setText(item != null ? item.carColor : "");

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, R.layout.spinner_dropdown_item, parent);
    }

    static class ViewHolder {
        TextView textView;
    }
}
