/*
 * Casts the application context to App and hands each broadcast to its newsletter manager; the
 * receiver keeps no state of its own.
 */
package com.cynorio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynorio.App;

public class NewsletterAlarmReceiver extends BroadcastReceiver {

    /**
     * Alarm callback that triggers a fetch of newsletters.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((App) context.getApplicationContext()).getNewsletterManager().fetchNewsletters();
    }
}
