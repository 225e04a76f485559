/*
 * Stores an inbound dispatcher message in the chat history, then alerts the driver with a message
 * dialog, or with a sound only when the chat screen is already in the foreground.
 */
package com.cynorio.socket.handler;

import android.text.TextUtils;

import com.cynorio.ActivityLifecycleObserver;
import com.cynorio.App;
import com.cynorio.db.ChatMessage;
import com.cynorio.db.DispatcherMessage;
import com.cynorio.socket.data.MessageData;
import com.cynorio.ui.activity.ChatActivity;
import com.cynorio.ui.activity.InboundMessageActivity;

public class MessageHandler extends AbstractPacketHandler<MessageData> {

    public MessageHandler(App app) {
        super(app, MessageData.class);
    }

    @Override
    public void handle(MessageData message) {
        // When the message id matches a stored DispatcherMessage, that stored text replaces the
        // text carried in the packet.
        DispatcherMessage dispatchedMessage = DispatcherMessage.getById(message.messageId);
        String text = dispatchedMessage != null ? dispatchedMessage.text : message.text;

        // Empty text from either source is dropped before anything is saved or played.
        if(TextUtils.isEmpty(text))
            return;

        ChatMessage.create(text, ChatMessage.Type.INBOUND);

        if(isShowDialog()) {
            notifyDriver(text);
        }
        else {
            app.getSoundManager().playIcqSound();
        }
    }

    private boolean isShowDialog() {
        ActivityLifecycleObserver lifecycleObserver = app.getActivityLifecycleObserver();
        // The dialog is skipped only when the current activity is a ChatActivity and it is in the
        // foreground; a ChatActivity in the background still gets the dialog.
        return  !(lifecycleObserver.getActivity() instanceof ChatActivity && lifecycleObserver.isActivityInForeground());
    }

    private void notifyDriver(String text) {
        runOnUiThread(new InboundMessageActivity.MessageActivityRunner(app, text));
    }
}
