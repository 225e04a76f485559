package com.cynorio.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cynorio.R;
import com.cynorio.db.Message;
import com.cynorio.socket.packet.MessagePacket;
import com.cynorio.ui.view.ViewOnClickListener;
import com.cynorio.utils.Utils;

/**
 * Input dialog for a message to the dispatcher. Opened with the id of a stored message template,
 * it is prefilled with the template's text; with any other id it starts empty. Send sends the text
 * and closes the dialog; on close a {@link DismissEvent} carrying the id is posted.
 */
public class MessageInputDialogFragment extends BaseInputDialogFragment {
    private static final String ID_ARG = "id_arg";

    private long mId;
    private Message mMessage;

    /**
     * This is a ViewOnClickListener, so a second tap within MIN_CLICK_INTERVAL cannot send the
     * text twice.
     */
    private View.OnClickListener mPositiveButtonClickListener = new ViewOnClickListener() {
        @Override
        public void onViewClick(View v) {
            // Empty input is rejected with a field error and the dialog stays open.
            final String text = getInputEditText().getText().toString().trim();
            // The text is trimmed, so whitespace-only input counts as empty and the sent text has
            // no outer spaces.
            if (!TextUtils.isEmpty(text)) {
                // A template keeps its server id; free text goes with id 0, as in the chat.
                app.getClient().send(new MessagePacket(mMessage != null ? mMessage.messageId : 0, text));
                // The text is sent before dismiss, and onDismiss then posts the DismissEvent.
                dismiss();
            } else {
                getInputEditText().setError(getString(R.string.error_empty_field));
            }
        }
    };

    public static void show(FragmentActivity activity, long id) {
        MessageInputDialogFragment fragment = newInstance(id);
        Utils.showDialog(fragment, activity.getSupportFragmentManager());
    }

    public static MessageInputDialogFragment newInstance(long id) {
        MessageInputDialogFragment fragment = new MessageInputDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ID_ARG, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A negative id is treated like 0, and no template is loaded.
        mId = getArguments().getLong(ID_ARG);
        // Id 0 is a new message; an id with no stored template (e.g. a reply) also starts empty.
        mMessage = mId > 0 ? Message.load(Message.class, mId) : null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog closed only to be recreated after a configuration change is not reported.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            // The event is posted alike after Send and after any other close, and it does not say
            // whether text was sent. With no activity attached it is still posted.
            app.getEventBus().post(new DismissEvent(mId));
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.message_to_dispatcher);
    }

    @Override
    public View.OnClickListener getPositiveButtonClickListener() {
        return mPositiveButtonClickListener;
    }

    @Override
    public String getText() {
        // A template with null text starts with an empty field, like a new message.
        return mMessage != null && mMessage.text != null ? mMessage.text : "";
    }

    /**
     * Posted on the app's event bus when the dialog closes, with the id it was opened with.
     */
    public static class DismissEvent {
        private final long id;

        public DismissEvent(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
