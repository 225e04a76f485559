/*
 * Shows past store operations as header rows and item rows in a RecyclerView. getItemViewType
 * marks Header entries as type 0, onCreateViewHolder inflates the header or store item layout to
 * match, and onBindViewHolder binds by holder class. Every entry that is not a Header must be a
 * StoreItem, or the cast in binding fails. The adapter keeps the caller's list and offers no
 * setter, so the owner changes the list and notifies the adapter.
 */
package com.cynorio.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.json.StoreItem;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;
import com.cynorio.utils.TimeUtils;

import java.util.List;

public class StoreArchiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference, so edits made by the owner appear only after it calls a notify method.
     */
    private List<ListItem> listItems;
    /**
     * View type codes: only 0 is tested when creating views, and every other value gets the store
     * item layout.
     */
    private static final int TYPE_HEADER_ITEM = 0;
    private static final int TYPE_CONTENT_ITEM = 1;

    public StoreArchiveAdapter(List<ListItem> listItems) {
        this.listItems = listItems;
    }


    /**
     * Content rows reuse the list_item_store layout shared with the store item list.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER_ITEM) {
            View view = inflater.inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.list_item_store, parent, false);
            return new StoreArchiveViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A header holder is only created for a Header position, so the cast matches the holder.
        if (holder instanceof HeaderViewHolder) {
            Header header = (Header) listItems.get(position);
            ((HeaderViewHolder) holder).headerTextView.setText(header.getHeader());
        } else if (holder instanceof StoreArchiveViewHolder) {
            StoreItem storeItem = (StoreItem) listItems.get(position);
            StoreArchiveViewHolder storeArchiveViewHolder = (StoreArchiveViewHolder) holder;
            storeArchiveViewHolder.storeItemNameTextView.setText(storeItem.name);
            storeArchiveViewHolder.storeItemDescriptionTextView.setText(storeItem.description);
            // The price view shows the operation's date and time, not a price; getDateTimeFormat
            // is called on every bind.
            storeArchiveViewHolder.storeItemPriceTextView.setText(TimeUtils.getDateTimeFormat().format(storeItem.operationDatetime));
        }
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    private boolean isPositionHeader(int position) {
        return listItems.get(position) instanceof Header;
    }

    /**
     * Example: entries [Header, StoreItem, StoreItem, Header] give types 0, 1, 1, 0.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (isPositionHeader(position)) {
            viewType = TYPE_HEADER_ITEM;
        } else {
            viewType = TYPE_CONTENT_ITEM;
        }
        return viewType;
    }

    /**
     * Holds the three text views of an item row; the price view carries the formatted date here.
     */
    private static class StoreArchiveViewHolder extends RecyclerView.ViewHolder {
        TextView storeItemNameTextView;
        TextView storeItemDescriptionTextView;
        TextView storeItemPriceTextView;

        public StoreArchiveViewHolder(View itemView) {
            super(itemView);
            storeItemNameTextView = itemView.findViewById(R.id.store_item_textView_name);
            storeItemDescriptionTextView = itemView.findViewById(R.id.store_item_textView_description);
            storeItemPriceTextView = itemView.findViewById(R.id.store_item_textView_price);
        }
    }

    /**
     * Holds the header text view, looked up once when the row is created.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.header_textView);
        }
    }
}
