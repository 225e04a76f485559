/*
 * On any broadcast it receives, asks the App's newsletter manager and PC-tasks notification
 * manager to schedule their alarms again.
 */
package com.cynorio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cynorio.App;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((App) context.getApplicationContext()).getNewsletterManager().scheduleAlarm();
        ((App) context.getApplicationContext()).getPcTasksNotificationManager().scheduleAlarm();
    }
}
