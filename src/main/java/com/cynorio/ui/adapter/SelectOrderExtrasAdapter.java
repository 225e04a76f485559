/*
 * Lists order extras as checkable rows and writes each toggle straight back into the shared
 * GlobalOrderExtra objects, so the caller reads the selection from the same list afterwards. Each
 * row shows the name, the price with the currency from the app preferences, and a percent. The
 * display type changes only how already-selected extras look: with type 1 they are drawn checked
 * and disabled.
 */
package com.cynorio.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.socket.data.GlobalOrderExtra;

import java.util.List;

public class SelectOrderExtrasAdapter extends RecyclerView.Adapter<SelectOrderExtrasAdapter.SelectOrderExtrasViewHolder> {

    private final List<GlobalOrderExtra> extras;
    private final App app;
    /**
     * Only the value 1 is tested; any other value gives every row the ordinary, enabled look.
     */
    private final int adapterDisplayType;

    public SelectOrderExtrasAdapter(App app, List<GlobalOrderExtra> extras, int adapterDisplayType) {
        this.app = app;
        this.extras = extras;
        this.adapterDisplayType = adapterDisplayType;
    }


    @Override
    public SelectOrderExtrasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_order_extras_edit, parent, false);
        return new SelectOrderExtrasViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectOrderExtrasViewHolder holder, int position) {
        GlobalOrderExtra globalOrderExtra = extras.get(position);
        // Example: name "Cheese", price 2.5, currency "EUR" and percent 5.5 give "Cheese: 2.5 EUR,
        // 5.5%"; the doubled %% prints a literal percent sign.
        holder.extraCheckedTextView.setText(String.format("%s: %s %s, %s%%", globalOrderExtra.name, globalOrderExtra.price, app.getPreferences().getCurrency(), globalOrderExtra.percent));
        if (adapterDisplayType == 1 && globalOrderExtra.isSelected) {
            holder.extraCheckedTextView.setChecked(true);
            holder.extraCheckedTextView.setEnabled(false);
            holder.extraCheckedTextView.setClickable(false);
            // A click on the text view itself only sets it checked again.
            holder.extraCheckedTextView.setOnClickListener((view) -> holder.extraCheckedTextView.setChecked(true));
        } else {
            // Every state is set again here because holders are reused; without these calls a
            // recycled row would keep the disabled look or the listener of an extra it showed
            // earlier.
            holder.extraCheckedTextView.setChecked(globalOrderExtra.isSelected);
            holder.extraCheckedTextView.setEnabled(true);
            holder.extraCheckedTextView.setOnClickListener(null);
            holder.extraCheckedTextView.setClickable(false);
        }
        // Flips both the view and the model, so the choice survives recycling: the next bind reads
        // isSelected back.
        holder.itemView.setOnClickListener((view) -> {
            if (holder.extraCheckedTextView.isChecked()) {
                holder.extraCheckedTextView.setChecked(false);
                globalOrderExtra.isSelected = false;
            } else {
                holder.extraCheckedTextView.setChecked(true);
                globalOrderExtra.isSelected = true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return extras.size();
    }

    /**
     * Holds the row's CheckedTextView, looked up once when the holder is created.
     */
    public static class SelectOrderExtrasViewHolder extends RecyclerView.ViewHolder {
        private CheckedTextView extraCheckedTextView;

        public SelectOrderExtrasViewHolder(View itemView) {
            super(itemView);
            extraCheckedTextView = itemView.findViewById(R.id.order_extra_checkedTextView);
        }
    }
}
