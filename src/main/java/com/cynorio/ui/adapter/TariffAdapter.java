/*
 * Supplies tariff names to a Spinner through ActiveAndroid's ModelAdapter, which holds the Tariff
 * items. The closed view and the drop-down rows both go through one private getView that differs
 * only in layout. It inflates a view only when none is offered for reuse, and caches the text view
 * in the view's tag.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.activeandroid.widget.ModelAdapter;
import com.cynorio.R;
import com.cynorio.db.Tariff;

public class TariffAdapter extends ModelAdapter<Tariff> {
    // ------------------------------------------------------------------------------------------------
    // INITIALIZATION
    // ------------------------------------------------------------------------------------------------

    private final LayoutInflater mLayoutInflater;

    public TariffAdapter(Context context) {
        // Resource 0 is passed because the layout is chosen per call in getView instead.
        super(context, 0);

        // The inflater is fetched once and reused for every inflation.
        this.mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // ------------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    // ------------------------------------------------------------------------------------------------

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The closed spinner shows the selected tariff with spinner_item.
        return getView(position, view, R.layout.spinner_item, parent);
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // Each open drop-down row uses spinner_dropdown_item.
        return getView(position, view, R.layout.spinner_dropdown_item, parent);
    }

    // ------------------------------------------------------------------------------------------------
    // PRIVATE METHODS
    // ------------------------------------------------------------------------------------------------

    private View getView(int position, View view, int layoutResource, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A null view means there is nothing to reuse; otherwise the view came from this method
        // and carries a ViewHolder in its tag.
        if (view == null) {
            view = mLayoutInflater.inflate(layoutResource, parent, false);
            viewHolder = new ViewHolder();
            // Both layouts must contain a view with android.R.id.text1, or the lookup returns null
            // and setText fails.
            viewHolder.textView = view.findViewById(android.R.id.text1);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Tariff item = getItem(position);
        // A missing item shows empty text instead of throwing.
        viewHolder.textView.setText(item != null ? item.getName() : "");

        return view;
    }

    // ------------------------------------------------------------------------------------------------
    // INNER CLASS
    // ------------------------------------------------------------------------------------------------

    static class ViewHolder {
        /**
         * Cached label, so a reused view skips findViewById.
         */
        TextView textView;
    }
}
