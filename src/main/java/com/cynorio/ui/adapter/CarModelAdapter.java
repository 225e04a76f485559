/*
 * Spinner adapter backed by a CarModel array that setData replaces as a whole. It overrides count,
 * item, position and id lookups to use that array, so ArrayAdapter's own list, given no data in
 * the constructor, stays unused. The closed and dropdown views both go through one helper. The
 * helper inflates the given layout, caches the text view in a tag holder and shows
 * getCarModelName.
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
import com.cynorio.json.CarModel;

public class CarModelAdapter extends ArrayAdapter<CarModel> implements SpinnerAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * Starts empty so getCount returns 0 before setData is called.
     */
    private CarModel[] models = new CarModel[0];

    public CarModelAdapter(@NonNull Context context) {
        super(context, 0);

        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(CarModel[] models) {
        // The array is kept by reference; notifyDataSetChanged makes the spinner rebuild its
        // views.
        this.models = models;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return models.length;
    }

    @Override
    public CarModel getItem(int position) {
        return models[position];
    }

    @Override
    public int getPosition(@Nullable CarModel item) {
        // Linear search by equals; returns -1 when no element is equal.
        for (int i = 0; i < models.length; i++) {
            if (item.equals(models[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The spinner's item id is the element's id field, not its position.
        return models[position].id;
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

        final CarModel item = getItem(position);
        // A null element shows empty text instead of failing.
        holder.textView.setText(item != null ? item.getCarModelName() : "");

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
