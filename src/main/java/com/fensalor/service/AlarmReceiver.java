/*
 * Handles two kinds of broadcast. A boot-completed action re-arms the reminder through
 * NotificationScheduler and returns. Any other broadcast counts as the reminder firing, and a
 * notification that opens HomeActivity is posted.
 */
package com.fensalor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fensalor.ui.activity.HomeActivity;

public class AlarmReceiver extends BroadcastReceiver {

    String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        //after reboot
        if ((intent.getAction() != null) && (context != null)) {
            // The action is matched case-insensitively. A null action or null context skips this
            // check and falls through to showing the notification.
            if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                Log.d(TAG, "onReceive: BOOT_COMPLETED");
                NotificationScheduler.setReminder(context, AlarmReceiver.class);
                return;
            }
        }

        //show notification
        Log.d(TAG, "Notification triggered");
        NotificationScheduler.showNotification(context, HomeActivity.class,
                "You have not used the FensaLor from long time, please open it", "check out your new activities!");
    }
}
