/*
 * Shows a driver ranking in a RecyclerView where the list mixes Header entries and DriverRating
 * entries. getItemViewType checks each entry's class to pick a header or rating row, and
 * onBindViewHolder casts the entry to match. Each rating row shows a rank number, the call sign
 * and the rating, and the row whose call sign equals the logged-in login gets a coloured
 * background. setData refills the list passed to the constructor in place.
 */
package com.cynorio.ui.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.DriverRating;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;

import java.util.List;
import java.util.Locale;

public class DriverRatingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER_ITEM = 0;
    private static final int TYPE_CONTENT_ITEM = 1;

    /**
     * The same list object is used for the adapter's whole life; setData clears and refills it
     * instead of replacing it.
     */
    private final List<ListItem> list;
    /**
     * Read once at construction, so a later login change is not seen until a new adapter is made.
     */
    private final String callSign;

    public DriverRatingAdapter(App app, List<ListItem> list) {
        this.list = list;
        callSign = app.getPreferences().getLogin();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type comes from getItemViewType, so header rows and rating rows never share a
        // holder.
        if (viewType == TYPE_HEADER_ITEM) {
            View inflatedView = inflater.inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(inflatedView);
        } else {
            View inflatedView = inflater.inflate(R.layout.list_item_driver_rating, parent, false);
            return new ItemViewHolder(inflatedView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            Header header = (Header) list.get(position);
            ((HeaderViewHolder) holder).headerTextView.setText(header.getHeader());

        } else if (holder instanceof ItemViewHolder) {
            DriverRating item = (DriverRating) list.get(position);

            // Checks whether any Header is in the list. If one is, the rank shown is the raw
            // position; if none is, it is position + 1. With one header at index 0, the rating at
            // position 1 shows 1, and with no header, position 0 shows 1.
            boolean headerFound = false;
            for (ListItem listItem: list) {
                headerFound = listItem instanceof Header;
                if (headerFound) break;
            }
            ((ItemViewHolder) holder).positionTextView.setText(
                    String.format(Locale.ENGLISH, "%d", headerFound ? position : position + 1));
            ((ItemViewHolder) holder).callSignTextView.setText(item.callSign);
            ((ItemViewHolder) holder).valueTextView.setText(
                    String.format(Locale.ENGLISH, "%d", item.rating));
            ((ItemViewHolder) holder).itemView.setBackgroundColor(
                    item.callSign.equals(callSign)? Color.parseColor("#81C784") : 0);
            ((ItemViewHolder) holder).itemView.requestFocus();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Entries are told apart only by class; any entry that is not a Header is treated as a
     * DriverRating and cast to it when bound.
     */
    private boolean isPositionHeader(int position) {
        return list.get(position) instanceof Header;
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER_ITEM : TYPE_CONTENT_ITEM;
    }

    /**
     * Changes the list given to the constructor, so the caller's list changes too.
     */
    public void setData(List<ListItem> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView positionTextView;
        TextView callSignTextView;
        TextView valueTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            positionTextView = itemView.findViewById(R.id.driver_rating_textView_position);
            callSignTextView = itemView.findViewById(R.id.driver_rating_textView_call_sign);
            valueTextView = itemView.findViewById(R.id.driver_rating_textView_value);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.header_textView);
        }
    }
}
