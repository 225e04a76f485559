/*
 * Feeds a spinner with companies, putting a "select company" placeholder with id 0 in front of the
 * supplied ones. The closed view uses the platform's simple spinner row and the drop-down uses the
 * app's own row. Both go through one private getView that recycles rows and shows the company
 * name. Count, items and ids come from the array built in setData.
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
import com.cynorio.json.Company;

public class CompanyAdapter extends ArrayAdapter<Company> implements SpinnerAdapter {
    /**
     * Empty until setData runs, so the spinner first shows no entries.
     */
    private Company[] companies = new Company[0];
    private final LayoutInflater mLayoutInflater;

    public CompanyAdapter(Context context) {
        super(context, 0);
        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The new array is one longer than the input: index 0 holds the placeholder and input index i
     * moves to i+1, so 2 companies become 3 entries.
     */
    public void setData(Company[] companies) {
        Company[] newCompanies = new Company[companies.length + 1];
        System.arraycopy(companies, 0, newCompanies, 1, companies.length);
        Company emptyCompany = new Company();
        emptyCompany.id = 0;
        emptyCompany.name = String.format("--- %s ---", getContext().getString(R.string.select_company));
        newCompanies[0] = emptyCompany;
        this.companies = newCompanies;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return companies.length;
    }

    @Override
    public Company getItem(int position) {
        return companies[position];
    }

    @Override
    public long getItemId(int position) {
        // The placeholder reports id 0, which callers can use to tell that no real company was
        // chosen.
        return companies[position].id;
    }

    static class ViewHolder {
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, android.R.layout.simple_spinner_item, parent);
    }

    /**
     * Inflates the given layout only when no recycled view is passed; a recycled view must carry
     * the ViewHolder tag set here, or the cast fails.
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

        Company item = getItem(position);
        holder.textView.setText(item != null ? item.name : "");
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, R.layout.spinner_dropdown_item, parent);
    }
}
