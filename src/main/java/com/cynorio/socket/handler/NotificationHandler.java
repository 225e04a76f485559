/*
 * Shows each server notice through NotificationActivityRunner on the UI thread; the packet carries
 * only the text, so the title is Android's standard alert title.
 */
package com.cynorio.socket.handler;

import com.cynorio.App;
import com.cynorio.ui.activity.NotificationActivity;

/**
 * Shows the text the server sends in a notice.
 */
public class NotificationHandler extends AbstractPacketHandler<String> {

    public NotificationHandler(App app) {
        super(app, String.class);
    }

    @Override
    public void handle(String text) {
        String title = getString(android.R.string.dialog_alert_title);

        runOnUiThread(new NotificationActivity.NotificationActivityRunner(app, title, text));
    }
}
