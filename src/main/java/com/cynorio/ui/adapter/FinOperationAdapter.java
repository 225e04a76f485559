/*
 * Shows financial operations in a RecyclerView where the list mixes Header entries and
 * FinOperation entries. The class of each entry picks a header row or an operation row. An
 * operation row shows the sum with the currency symbol, the time of the operation, an optional
 * comment and a "balance" label with the running balance, which is formatted without the currency.
 * Currency and time format are fixed when the adapter is built, and setData refills the
 * constructor's list in place.
 */
package com.cynorio.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.FinOperation;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;
import com.cynorio.utils.Format;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class FinOperationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER_ITEM = 0;
    private static final int TYPE_CONTENT_ITEM = 1;

    /**
     * The list is cleared and refilled by setData, so it must be a mutable list.
     */
    private List<ListItem> list;
    /**
     * Used to resolve the localized "balance" label each time a row is bound.
     */
    private App app;
    /**
     * Read from preferences once; a currency changed later is not shown until the adapter is
     * recreated.
     */
    private final String currency;
    /**
     * Time only, with no date; the date is left to the Header rows between groups of operations.
     */
    private final DateFormat timeFormat = TimeUtils.getTimeFormat();

    public FinOperationAdapter(App app, List<ListItem> list) {
        this.list = list;
        this.app = app;
        currency = app.getPreferences().getCurrency();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Header rows and operation rows use separate layouts and holder classes, chosen by
        // getItemViewType.
        if (viewType == TYPE_HEADER_ITEM) {
            View inflatedView = inflater.inflate(R.layout.list_header, parent, false);
            return new FinOperationHeaderViewHolder(inflatedView);
        } else {
            View inflatedView = inflater.inflate(R.layout.list_item_fin_operation, parent, false);
            return new FinOperationItemViewHolder(inflatedView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FinOperationHeaderViewHolder) {
            Header header = (Header) list.get(position);
            ((FinOperationHeaderViewHolder) holder).headerTextView.setText(header.getHeader());

        } else if (holder instanceof FinOperationItemViewHolder) {
            // Any entry that is not a Header is cast to FinOperation here, so the list may hold
            // only these two kinds.
            FinOperation finOperation = (FinOperation) list.get(position);
            ((FinOperationItemViewHolder) holder).sumTextView.setText(Format.formatDouble(
                    finOperation.getSum(), currency));
            ((FinOperationItemViewHolder) holder).timeTextView.setText(
                    timeFormat.format(finOperation.operationDate));
            ((FinOperationItemViewHolder) holder).commentTextView.setVisibility(
                    TextUtils.isEmpty(finOperation.comment)? View.GONE : View.VISIBLE);
            ((FinOperationItemViewHolder) holder).commentTextView.setText(finOperation.comment);

            ((FinOperationItemViewHolder) holder).balanceTextView.setText(
                    String.format(Locale.ENGLISH, "%s: %s", app.getString(R.string.balance),
                            Format.formatDouble(finOperation.getBalance())));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private boolean isPositionHeader(int position) {
        return list.get(position) instanceof Header;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER_ITEM : TYPE_CONTENT_ITEM;
    }

    /**
     * Changes the caller's list given at construction instead of swapping in the new one.
     */
    public void setData(List<ListItem> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    private static class FinOperationItemViewHolder extends RecyclerView.ViewHolder {
        TextView timeTextView;
        TextView sumTextView;
        TextView commentTextView;
        TextView balanceTextView;

        public FinOperationItemViewHolder(View itemView) {
            super(itemView);
            timeTextView = itemView.findViewById(R.id.fin_operation_textView_time);
            sumTextView = itemView.findViewById(R.id.fin_operation_textView_sum);
            balanceTextView = itemView.findViewById(R.id.fin_operation_textView_balance);
            commentTextView = itemView.findViewById(R.id.fin_operation_textView_comment);
        }
    }

    private static class FinOperationHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTextView;

        public FinOperationHeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.header_textView);
        }
    }
}
