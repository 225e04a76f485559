/*
 * Feeds a spinner with cities, always adding a "select city" placeholder in front of the supplied
 * ones. The closed spinner uses the platform's simple spinner row and the drop-down uses the app's
 * own row, and both are filled by one shared private getView that shows the city name. Counts,
 * items, ids and positions all come from the array built in setData.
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
import com.cynorio.json.City;

public class CityAdapter extends ArrayAdapter<City> implements SpinnerAdapter {
    /**
     * An empty array keeps getCount at 0 until setData runs.
     */
    private City[] cities = new City[0];
    private final LayoutInflater mLayoutInflater;

    public CityAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the input one slot to the right and puts a placeholder with id 0 at index 0; for 3
     * cities the result has 4 entries and city i sits at position i+1.
     */
    public void setData(City[] cities) {
        City[] newCities = new City[cities.length + 1];
        System.arraycopy(cities, 0, newCities, 1, cities.length);
        City emptyCity = new City();
        emptyCity.id = 0;
        // The placeholder's label is the localized select-city string framed by dashes.
        emptyCity.name = String.format("--- %s ---", getContext().getString(R.string.select_city));
        newCities[0] = emptyCity;
        this.cities = newCities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cities.length;
    }

    @Override
    public City getItem(int position) {
        return cities[position];
    }

    @Override
    public int getPosition(City item) {
        // Linear scan by equals, so item must not be null; returns -1 when nothing matches.
        for (int i = 0; i < cities.length; i++) {
            if (item.equals(cities[i])) return i;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return cities[position].id;
    }

    static class ViewHolder {
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, android.R.layout.simple_spinner_item, parent);
    }

    /**
     * The layout argument is what lets the closed and drop-down views share one body; both layouts
     * must contain a TextView with android.R.id.text1.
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

        City item = getItem(position);
        holder.textView.setText(item != null ? item.name : "");
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, R.layout.spinner_dropdown_item, parent);
    }
}
