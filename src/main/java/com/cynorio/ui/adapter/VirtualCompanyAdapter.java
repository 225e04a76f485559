/*
 * Lists companies with a logo, a name and a radio button so the user can pick one. A click on the
 * radio button stores the position, company id and logo, then refreshes every row so only the row
 * at the stored position stays checked. Callers read the choice through the three getters. Until a
 * pick is made, the position is -1, the id is 0 and the logo is null.
 */
package com.cynorio.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.cynorio.R;
import com.cynorio.json.CompanyInfo;

public class VirtualCompanyAdapter extends RecyclerView.Adapter<VirtualCompanyAdapter.VirtualCompanyViewHolder> {
    private CompanyInfo[] companies;
    /**
     * -1 means nothing is picked; no row position equals it, so all rows start unchecked.
     */
    private int lastSelectedPosition = -1;
    private int companyId;
    private String companyLogo;

    public VirtualCompanyAdapter(CompanyInfo[] companies) {
        this.companies = companies;
    }

    @Override
    public VirtualCompanyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_company, parent, false);
        return new VirtualCompanyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VirtualCompanyViewHolder holder, int position) {
        CompanyInfo company = companies[position];
        // Picasso loads the logo asynchronously and scales it to fit within 300 by 100 pixels
        // while keeping its aspect ratio.
        Picasso.with(holder.companyImageView.getContext())
                .load(company.getCompanyLogo())
                .resize(300, 100)
                .centerInside()
                .into(holder.companyImageView);
        holder.companyName.setText(company.getCompanyName());
        // The check state comes only from lastSelectedPosition, so a recycled row never keeps an
        // old check.
        holder.selectionState.setChecked(lastSelectedPosition == position);
    }

    @Override
    public int getItemCount() {
        return companies.length;
    }

    class VirtualCompanyViewHolder extends RecyclerView.ViewHolder {
        private ImageView companyImageView;
        private TextView companyName;
        private RadioButton selectionState;

        public VirtualCompanyViewHolder(View itemView) {
            super(itemView);
            companyImageView = itemView.findViewById(R.id.company_logo_imageView);
            companyName = itemView.findViewById(R.id.company_name_and_city_textView);
            selectionState = itemView.findViewById(R.id.company_select_radioButton);
            selectionState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores clicks on a row that is being removed, since it has no index into
                    // the array.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    lastSelectedPosition = getAdapterPosition();
                    companyId = companies[lastSelectedPosition].getCompanyId();
                    companyLogo = companies[lastSelectedPosition].getCompanyLogo();
                    // A full refresh is needed to uncheck the previously picked row, which may be
                    // anywhere in the list.
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns 0 until a company is picked.
     */
    public int getCompanyId() {
        return companyId;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public int getLastSelectedPosition() {
        return lastSelectedPosition;
    }
}
