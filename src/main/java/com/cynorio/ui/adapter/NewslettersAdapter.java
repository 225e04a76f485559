/*
 * Lists newsletters in a RecyclerView where the list mixes Header entries and Newsletter entries,
 * choosing header rows or two-line rows by each entry's class. A newsletter row shows its title,
 * or a default "newsletter" label if the title is empty, its text and an "important" icon when
 * reading is required. Tapping a row passes the newsletter to an optional click listener
 * registered through setOnNewsLetterClickListener.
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
import com.cynorio.json.Newsletter;
import com.cynorio.ui.listItemTemplate.Header;
import com.cynorio.ui.listItemTemplate.ListItem;

import java.util.List;

public class NewslettersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER_ITEM = 0;
    private static final int TYPE_CONTENT_ITEM = 1;

    private List<ListItem> list;
    private App app;

    /**
     * May stay null, and clicks are then ignored; it is read at click time, so a listener set
     * after the rows are made still receives clicks.
     */
    private OnNewsLetterClickListener newsLetterClickListener;

    public interface OnNewsLetterClickListener {
        void onNewsLetterClick(Newsletter newsletter);
    }

    public NewslettersAdapter(App app, List<ListItem> list) {
        this.app = app;
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type comes from getItemViewType, so header and item holders each get their own
        // layout.
        if (viewType == TYPE_HEADER_ITEM) {
            View inflatedView = inflater.inflate(R.layout.list_header, parent, false);
            return new HeaderViewHolder(inflatedView);
        } else {
            View inflatedView = inflater.inflate(R.layout.list_item_2, parent, false);
            return new ItemViewHolder(inflatedView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            Header header = (Header) list.get(position);
            ((HeaderViewHolder) holder).headerTextView.setText(header.getHeader());

        } else if (holder instanceof ItemViewHolder) {
            // Any entry that is not a Header is cast to Newsletter, so the list must hold only
            // these two kinds.
            Newsletter newsletter = (Newsletter) list.get(position);
            ((ItemViewHolder) holder).titleTextView.setText(
                    TextUtils.isEmpty(newsletter.title)? app.getString(R.string.newsletter) : newsletter.title);
            ((ItemViewHolder) holder).textTextView.setText(newsletter.text);
            ((ItemViewHolder) holder).textTextView.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, newsletter.readRequired? R.drawable.ic_important : 0, 0);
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

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerTextView = itemView.findViewById(R.id.header_textView);
        }
    }

    /**
     * Not static, so its click handler can read the adapter's list and listener.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView textTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(android.R.id.text1);
            textTextView = itemView.findViewById(android.R.id.text2);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not when the row was bound, and
                    // NO_POSITION rows, such as ones being removed, are skipped so the list lookup
                    // does not go out of range.
                    int position = getAdapterPosition();
                    if (newsLetterClickListener != null && position != RecyclerView.NO_POSITION)
                        newsLetterClickListener.onNewsLetterClick((Newsletter) list.get(position));
                }
            });
        }
    }

    /**
     * Passing null turns click handling off.
     */
    public void setOnNewsLetterClickListener(OnNewsLetterClickListener listener) {
        newsLetterClickListener = listener;
    }
}
