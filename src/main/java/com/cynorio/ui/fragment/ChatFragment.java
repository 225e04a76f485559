/*
 * Shows the stored chat messages and sends new ones typed by the user. A loader runs
 * ChatMessage.getQuery, and each result replaces the adapter's contents, toggles the empty text
 * and scrolls to the last row. Pressing send passes the text to the app client as a MessagePacket
 * and clears the field; the message list itself is updated only through the loader.
 */
package com.cynorio.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.activeandroid.ModelLoader;
import com.cynorio.R;
import com.cynorio.db.ChatMessage;
import com.cynorio.socket.packet.MessagePacket;
import com.cynorio.ui.adapter.ChatMessageAdapter;

import java.util.List;

public class ChatFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<ChatMessage>>, View.OnClickListener {

    public static final String TAG = "ChatFragment";
    /**
     * A fixed id derived from the tag, so the same loader is reused whenever this fragment
     * reconnects to its LoaderManager.
     */
    private static final int LOADER_ID = TAG.hashCode();

    private TextView emptyTextView;
    private EditText messageEditText;
    private ImageButton sendButton;
    private ChatMessageAdapter adapter;
    private ListView listView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here because listView is assigned only in onCreateView.
        adapter = new ChatMessageAdapter(getContext());
        listView.setAdapter(adapter);
        listView.setDivider(null);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        listView = view.findViewById(android.R.id.list);
        messageEditText = view.findViewById(R.id.chat_editText_message);
        sendButton = view.findViewById(R.id.chat_button_send);
        sendButton.setOnClickListener(this);
        emptyTextView = view.findViewById(android.R.id.empty);
        return view;
    }

    @Override
    public Loader<List<ChatMessage>> onCreateLoader(int id, Bundle args) {
        return new ModelLoader<>(getActivity(), ChatMessage.getQuery());
    }

    @Override
    public void onLoadFinished(Loader<List<ChatMessage>> loader, List<ChatMessage> chatMessages) {
        emptyTextView.setVisibility(chatMessages.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.setObjects(chatMessages);
        if (!chatMessages.isEmpty()) {
            // Scrolls to the final row so the last message of the query result is visible after
            // each reload.
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ChatMessage>> loader) {

    }

    @Override
    public void onClick(View v) {
        CharSequence text = messageEditText.getText();
        // Empty or null text sends nothing and leaves the field as it is.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        app.getClient().send(new MessagePacket(0, text.toString()));
        // The field is cleared right after the send call and does not wait for any reply.
        messageEditText.setText("");
    }
}
