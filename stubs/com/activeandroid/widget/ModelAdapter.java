/*
 * Stand-in for ActiveAndroid's widget.ModelAdapter (no registry serves ActiveAndroid): an
 * ArrayAdapter of models whose item ids are the row ids. Written for this app from its call sites.
 */
package com.activeandroid.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows show each model's toString() unless a subclass draws them itself.
 */
public class ModelAdapter<T extends Model> extends ArrayAdapter<T> {

    public ModelAdapter(Context context, int resource) {
        super(context, resource);
    }

    public ModelAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    /**
     * Replaces the contents of the adapter's own list (the one given to the constructor, if any)
     * with the given models; callers then call notifyDataSetChanged().
     */
    public void setData(List<T> data) {
        final List<T> copy = data != null ? new ArrayList<>(data) : new ArrayList<T>();
        // Unlike ActiveAndroid, adds notify nobody; notifyDataSetChanged() turns notifying back
        // on.
        setNotifyOnChange(false);
        clear();
        addAll(copy);
    }

    /**
     * The row id of the model at this position, -1 for an unsaved one.
     */
    @Override
    public long getItemId(int position) {
        final T item = getItem(position);
        return item != null && item.getId() != null ? item.getId() : -1;
    }
}
