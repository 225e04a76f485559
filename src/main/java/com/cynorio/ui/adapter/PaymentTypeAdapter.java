/*
 * Feeds PaymentType names to a spinner, keeping its own list instead of ArrayAdapter's storage.
 * Count, item, position and id all read that list. The closed view and the drop-down view both go
 * through one private getView that differs only by the layout it inflates.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.PaymentType;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeAdapter extends ArrayAdapter<PaymentType> {

    private final LayoutInflater mLayoutInflater;
    /**
     * Starts empty so getCount is 0 before setData; setData replaces the reference rather than
     * copying the contents.
     */
    private List<PaymentType> paymentTypes = new ArrayList<>();

    public PaymentTypeAdapter(Context context) {
        // Resource 0 is not inflated, because both view paths pass their own layout.
        super(context, 0);
        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<PaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return paymentTypes.size();
    }

    @Override
    public PaymentType getItem(int position) {
        return paymentTypes.get(position);
    }

    @Override
    public int getPosition(PaymentType item) {
        // Matches through equals via indexOf and returns -1 when the item is absent.
        return paymentTypes.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return paymentTypes.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, R.layout.spinner_item, parent);
    }

    private View getView(int position, View convertView, int resId, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(resId, parent, false);

            holder = new ViewHolder();
            // Both layouts must contain a view with id android.R.id.text1, or setText below fails
            // on a null textView.
            holder.textView = convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PaymentType paymentType = getItem(position);
        // A null element shows as empty text.
        holder.textView.setText(paymentType != null? paymentType.name : "");
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView,  R.layout.spinner_dropdown_item, parent);
    }

    static class ViewHolder {
        TextView textView;
    }
}
