/*
 * Shows store items with a name, a description and a price formatted with the currency from
 * preferences, and reports a tapped item to an optional listener. Each holder registers its click
 * listener once, when it is created. The listener looks up the item by adapter position at click
 * time, so a reused row reports the item it currently shows. setData and clearData change the
 * constructor's list in place and refresh every row.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.Cache;
import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.StoreItem;
import com.cynorio.utils.Format;

import java.util.List;

public class StoreItemsAdapter extends RecyclerView.Adapter<StoreItemsAdapter.StoreItemsViewHolder> {
    private List<StoreItem> storeItems;
    private OnStoreItemClickListener onStoreItemClickListener;
    /**
     * Overwritten on each bind with the application object from the Cache context, so the
     * constructor value lasts only until the first bind.
     */
    private App app;

    public StoreItemsAdapter(App app, List<StoreItem> storeItems) {
        this.app = app;
        this.storeItems = storeItems;
    }

    @Override
    public StoreItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_store, parent, false);
        return new StoreItemsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(StoreItemsViewHolder holder, int position) {
        // The context held by Cache must belong to an App application, or the cast on the next
        // line throws.
        Context context = Cache.getContext();
        app = (App) context.getApplicationContext();
        String currency = app.getPreferences().getCurrency();
        StoreItem storeItem = storeItems.get(position);
        holder.storeItemNameTextView.setText(storeItem.name);
        holder.storeItemDescriptionTextView.setText(storeItem.description);
        holder.storeItemPriceTextView.setText(Format.formatDouble(storeItem.price, currency));
    }

    @Override
    public int getItemCount() {
        return storeItems.size();
    }

    /**
     * Copies the new items into the existing list; passing the adapter's own list would empty it,
     * because clear() runs first.
     */
    public void setData(List<StoreItem> storeItems) {
        this.storeItems.clear();
        this.storeItems.addAll(storeItems);
        notifyDataSetChanged();
    }

    /**
     * Empties the shared list too, so the caller's reference is also left empty.
     */
    public void clearData() {
        this.storeItems.clear();
        notifyDataSetChanged();
    }


    /**
     * Null is allowed; clicks are then ignored.
     */
    public void setOnStoreItemClickListener(OnStoreItemClickListener onStoreItemClickListener) {
        this.onStoreItemClickListener = onStoreItemClickListener;
    }

    /**
     * Callback that receives the StoreItem of a tapped row.
     */
    public interface OnStoreItemClickListener {
        void onStoreItemClick(StoreItem item);
    }

    class StoreItemsViewHolder extends RecyclerView.ViewHolder {
        TextView storeItemNameTextView;
        TextView storeItemDescriptionTextView;
        TextView storeItemPriceTextView;

        public StoreItemsViewHolder(View itemView) {
            super(itemView);
            storeItemNameTextView = itemView.findViewById(R.id.store_item_textView_name);
            storeItemDescriptionTextView = itemView.findViewById(R.id.store_item_textView_description);
            storeItemPriceTextView = itemView.findViewById(R.id.store_item_textView_price);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is NO_POSITION while a row is being removed or before layout;
                    // such clicks are dropped instead of indexing the list.
                    int position = getAdapterPosition();
                    if (onStoreItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        onStoreItemClickListener.onStoreItemClick(storeItems.get(position));
                    }
                }
            });
        }
    }
}
