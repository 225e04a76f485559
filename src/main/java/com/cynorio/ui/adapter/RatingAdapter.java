/*
 * Shows a mixed list of header rows and rating rows in a RecyclerView. getItemViewType checks
 * whether the entry at a position is a Header, and onCreateViewHolder inflates the matching layout
 * for that type. onBindViewHolder then picks the binding by holder class and casts the entry to
 * Header or Rating, so every entry that is not a Header must be a Rating. setData refills the list
 * given to the constructor in place, so the caller and the adapter share that one list.
 */
package com.cynorio.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cynorio.R;
import com.cynorio.json.Rating;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.List;

public class RatingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both formats are fetched once per adapter and reused on every bind: the charge date is shown
     * with the time format and the expiry with the date-time format.
     */
    private final DateFormat timeFormat = TimeUtils.getTimeFormat();
    private final DateFormat dateTimeFormat = TimeUtils.getDateTimeFormat();
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder tests only for 0, so any
     * other value gets the rating layout.
     */
    private static final int TYPE_HEADER_ITEM = 0;
    private static final int TYPE_CONTENT_ITEM = 1;
    /**
     * Held by reference: setData clears and refills this same object, so the list passed in must
     * be mutable.
     */
    private List<ListItem> list;


    public RatingAdapter(List<ListItem> list) {
        this.list = list;
    }


    /**
     * Header rows use list_header and every other type uses list_item_rating.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER_ITEM) {
            View view = inflater.inflate(R.layout.list_header, parent, false);
            return new RatingHeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.list_item_rating, parent, false);
            return new RatingItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder class, and holders are created from getItemViewType, so a
        // header holder is only ever bound at a position that holds a Header.
        if (holder instanceof RatingHeaderViewHolder) {
            Header header = (Header) list.get(position);
            ((RatingHeaderViewHolder) holder).headerTextView.setText(header.getHeader());
        } else if (holder instanceof RatingItemViewHolder) {
            Rating rating = (Rating) list.get(position);
            RatingItemViewHolder viewHolder = (RatingItemViewHolder) holder;
            viewHolder.eventTextView.setText(rating.rule);
            viewHolder.timeTextView.setText(timeFormat.format(rating.chargeDate));
            // The points value goes through String.valueOf, so it is shown as plain digits with no
            // unit.
            viewHolder.pointsTextView.setText(String.valueOf(rating.value));
            viewHolder.expire.setText(dateTimeFormat.format(rating.expireDate));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Checks the actual type of the entry, so headers may sit at any position and in any number.
     */
    private boolean isPositionHeader(int position) {
        return list.get(position) instanceof Header;
    }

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
     * Copies the entries into the existing list rather than swapping the reference. Passing the
     * adapter's own list would empty it, because clear() runs before addAll().
     */
    public void setData(List<ListItem> list) {
        this.list.clear();
        this.list.addAll(list);
        // A full refresh: every visible row is rebound and getItemViewType is asked again for each
        // position.
        notifyDataSetChanged();
    }

    /**
     * Holds the header text view, looked up once when the row is created.
     */
    private static class RatingHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTextView;

        public RatingHeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.header_textView);
        }
    }

    /**
     * Holds the four text views of a rating row, looked up once so that binding needs no
     * findViewById.
     */
    private static class RatingItemViewHolder extends RecyclerView.ViewHolder {
        TextView eventTextView;
        TextView timeTextView;
        TextView pointsTextView;
        TextView expire;

        public RatingItemViewHolder(View itemView) {
            super(itemView);
            eventTextView = itemView.findViewById(R.id.rating_textView_event);
            timeTextView = itemView.findViewById(R.id.rating_textView_time);
            pointsTextView = itemView.findViewById(R.id.rating_textView_points);
            expire = itemView.findViewById(R.id.rating_textView_expire);

        }
    }
}
