/*
 * Broadcast receiver that acts only when LoginManager reports a logged-in user. It then posts an
 * ongoing, maximum-priority notification saying the device rebooted. Tapping it opens HomeActivity
 * with the extra "fromNotification" set to true, so tracking can be restarted.
 */
package com.fensalor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.fensalor.R;
import com.fensalor.manager.LoginManager;
import com.fensalor.ui.activity.HomeActivity;

public class ServiceStarter extends BroadcastReceiver {

    private NotificationManager notifyManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged-out users get no notification.
        if (LoginManager.getInstance(context).isUserLoggedIn()) {
            sendNotification(context);
        }
    }

    private void sendNotification(Context context) {
        Intent activityIntent = new Intent(context, HomeActivity.class);
        activityIntent.putExtra("fromNotification", true);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setContentText("Device Rebooted, click to start activity tracking.")
                .setSubText("Click to restart activity tracking")
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(PendingIntent.getActivity(context, 0, activityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1010 makes a repeat replace the existing notification rather than add
        // another. setOngoing keeps it from being swiped away.
        notifyManager.notify(1010, mBuilder.build());
    }
}
