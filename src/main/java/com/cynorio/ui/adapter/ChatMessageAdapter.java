/*
 * Binds chat messages to list rows: each row shows the text and a formatted timestamp, with its
 * bubble pushed to the start edge for inbound messages and the end edge otherwise, using separate
 * backgrounds for each. setObjects swaps the whole backing list, and every count, item, id and
 * position lookup reads that list rather than ArrayAdapter's internal storage. Rows are recycled
 * through a tag-held ViewHolder, so views are looked up only when a row is first inflated.
 */
package com.cynorio.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorio.R;
import com.cynorio.db.ChatMessage;
import com.cynorio.utils.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {
    /**
     * Built once per adapter and reused by every bound row.
     */
    private final DateFormat dateTimeFormat;
    /**
     * Starts empty so that getCount returns 0 before any data is supplied.
     */
    private List<ChatMessage> objects = new ArrayList<>();

    public ChatMessageAdapter(Context context) {
        super(context, 0);
        dateTimeFormat = TimeUtils.getDateTimeFormat();
    }

    /**
     * The list is kept by reference, not copied, so later changes to it by the caller show up at
     * the next redraw.
     */
    public void setObjects(List<ChatMessage> objects) {
        this.objects = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return objects.get(position).getId();
    }

    @Override
    public int getPosition(ChatMessage item) {
        // Matches by equals, returning -1 when the message is absent.
        return objects.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled row, so a row is inflated and its child
        // views are cached in a holder stored as the tag; recycled rows reuse that tag.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_item_chat_message, parent, false);

            holder = new ViewHolder();
            holder.textTextView = convertView.findViewById(R.id.chat_message_textView_text);
            holder.timeTextView = convertView.findViewById(R.id.chat_message_textView_time);
            holder.layout = convertView.findViewById(R.id.chat_message_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ChatMessage chatMessage = getItem(position);
        if (chatMessage != null) {
            holder.textTextView.setText(chatMessage.text);
            holder.timeTextView.setText(dateTimeFormat.format(chatMessage.time));

            // Fresh wrap-content params on every bind, so a recycled row never keeps the gravity
            // of the message it last showed.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = chatMessage.type == ChatMessage.Type.INBOUND? Gravity.START : Gravity.END;
            holder.layout.setLayoutParams(params);

            holder.layout.setBackgroundResource(chatMessage.type == ChatMessage.Type.INBOUND?
                    R.drawable.msg_in : R.drawable.msg_out);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView textTextView;
        TextView timeTextView;
        LinearLayout layout;
    }
}
