package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynorio.R;
import com.cynorio.ui.fragment.ChatFragment;

/**
 * The chat with the dispatcher. While this screen is in front, inbound messages only play a sound
 * (MessageHandler asks the lifecycle observer), because the chat already lists them.
 */
public class ChatActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, ChatActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.chat);
        // After recreation the fragment manager restores the chat fragment itself.
        if (savedInstanceState == null) {
            // Tagged with ChatFragment.TAG so it can be looked up by that tag.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ChatFragment(), ChatFragment.TAG)
                    .commit();
        }
    }
}
