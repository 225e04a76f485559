/*
 * Feeds a RecyclerView from one mixed list: Header elements become date header rows, and every
 * other element is cast to ArchiveOrder and shown as an order row. getItemViewType picks the row
 * type with an instanceof check on the element. onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills it from the same position. Order rows pass clicks to an optional
 * listener.
 */
package com.cynorio.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.json.ArchiveOrder;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

public class ArchiveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER_ITEM = 0;
    private static final int TYPE_CONTENT_ITEM = 1;

    private final App app;
    /**
     * The list is kept by reference, not copied, so callers that change it must notify the adapter
     * for the rows to match.
     */
    private final List<ListItem> list;
    /**
     * Shared time format, used only for the order rows' time text.
     */
    private final DateFormat timeFormat = TimeUtils.getTimeFormat();

    public ArchiveAdapter(App app, List<ListItem> list) {
        this.app = app;
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // getItemViewType returns only two values; anything other than the header type gets the
        // order layout.
        if (viewType == TYPE_HEADER_ITEM) {
            View itemView = inflater.inflate(R.layout.list_header, parent, false);
            vh = new ArchiveHeaderViewHolder(itemView);
        } else {
            View itemView = inflater.inflate(R.layout.archive_list_item_order, parent, false);
            vh = new ArchiveOrderViewHolder(itemView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ArchiveHeaderViewHolder) {
            ArchiveHeaderViewHolder headerViewHolder = (ArchiveHeaderViewHolder) holder;
            // The cast depends on getItemViewType having picked the header type for this same
            // position, so holder type and element type agree.
            final Header header = (Header) list.get(position);
            final String date = header.getHeader();
            headerViewHolder.headerTextView.setText(date);
        } else if (holder instanceof ArchiveOrderViewHolder) {
            // Every non-Header element must be an ArchiveOrder, or this cast throws
            // ClassCastException.
            ArchiveOrder order = (ArchiveOrder) list.get(position);
            ArchiveOrderViewHolder itemViewHolder = (ArchiveOrderViewHolder) holder;
            itemViewHolder.addressTextView.setText(order.address);
            itemViewHolder.timeTextView.setText(timeFormat.format(order.date));
            itemViewHolder.statusTextView.setText(order.state);
            // Visibility is set on every bind because holders are reused between rows.
            itemViewHolder.statusTextView.setVisibility(View.VISIBLE);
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
        if (isPositionHeader(position)) {
            return TYPE_HEADER_ITEM;
        } else {
            return TYPE_CONTENT_ITEM;
        }
    }

    private static class ArchiveHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerTextView;

        ArchiveHeaderViewHolder(View itemView) {
            super(itemView);

            headerTextView = itemView.findViewById(R.id.header_textView);
        }
    }

    private class ArchiveOrderViewHolder extends RecyclerView.ViewHolder {

        TextView addressTextView;

        TextView timeTextView;

        TextView statusTextView;

        ArchiveOrderViewHolder(View itemView) {
            super(itemView);

            addressTextView = itemView.findViewById(R.id.order_textView_address);

            timeTextView = itemView.findViewById(R.id.order_textView_time);
            // The pickup-time setting is read once when a holder is created, so a changed setting
            // affects only holders created afterwards.
            timeTextView.setVisibility(app.getPreferences().showPickupTime() ? View.VISIBLE : View.GONE);

            statusTextView = itemView.findViewById(R.id.order_textView_company);
            // The listener field is read at click time, so a listener set after rows exist still
            // receives clicks.
            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (onArchiveOrderClickListener != null && position != RecyclerView.NO_POSITION) {
                    // getAdapterPosition may be NO_POSITION during layout changes; such clicks
                    // are ignored.
                    onArchiveOrderClickListener.onArchiveOrderClick((ArchiveOrder) list.get(position));
                }
            });
        }
    }

    /**
     * Optional; while it is null, order row clicks do nothing.
     */
    private OnArchiveOrderClickListener onArchiveOrderClickListener;

    public void setOnArchiveOrderClickListener(OnArchiveOrderClickListener onArchiveOrderClickListener) {
        this.onArchiveOrderClickListener = onArchiveOrderClickListener;
    }

    public interface OnArchiveOrderClickListener {
        void onArchiveOrderClick(ArchiveOrder archiveOrder);
    }
}
