/*
 * Spinner adapter over CarVendor entries, with a placeholder entry always at position 0 ahead of
 * the real vendors. setData builds the combined array, and the count, item, position and id
 * lookups read from it instead of ArrayAdapter's own list. The closed and dropdown views both go
 * through one helper. The helper inflates the given layout, caches the text view in a tag holder
 * and shows the vendor text.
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
import com.cynorio.json.CarVendor;

public class CarVendorAdapter extends ArrayAdapter<CarVendor> implements SpinnerAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * Starts empty, without the placeholder, so getCount returns 0 before the first setData.
     */
    private CarVendor[] carVendors = new CarVendor[0];

    public CarVendorAdapter(@NonNull Context context) {
        super(context, 0);

        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(CarVendor[] vendors) {
        // The vendors go to positions 1..n and a placeholder with id 0 and the text "--- select
        // car vendor ---" goes to position 0. E.g. 3 vendors give 4 entries, with the real vendors
        // at positions 1 to 3. The passed array itself is not changed.
        final CarVendor[] carVendorsWithHeader = new CarVendor[vendors.length + 1];
        System.arraycopy(vendors, 0, carVendorsWithHeader, 1, vendors.length);
        CarVendor header = new CarVendor();
        header.id = 0;
        header.carVendor = String.format("--- %s ---", getContext().getString(R.string.select_car_vendor));
        carVendorsWithHeader[0] = header;
        this.carVendors = carVendorsWithHeader;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return carVendors.length;
    }

    @Override
    public CarVendor getItem(int position) {
        return carVendors[position];
    }

    @Override
    public int getPosition(@Nullable CarVendor item) {
        for (int i = 0; i < carVendors.length; i++) {
            // The search includes the placeholder, so a real vendor's position is its index in the
            // setData input plus 1; -1 when no element is equal.
            if (item.equals(carVendors[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // Position 0 returns the placeholder's id of 0; other positions return the vendor's own id
        // field.
        return carVendors[position].id;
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

        final CarVendor item = getItem(position);
        // A null element shows empty text; the placeholder shows its formatted prompt like any
        // other entry.
        holder.textView.setText(item != null ? item.carVendor : "");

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
