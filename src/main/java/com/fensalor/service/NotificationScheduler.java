/*
 * Schedules a daily reminder alarm that broadcasts to a given receiver class. It also posts a
 * notification whose tap opens a given activity. Both PendingIntents use request code 100, which
 * is also the notification id.
 */
package com.fensalor.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.fensalor.R;

/**
 * The inactivity reminder: a daily alarm to a receiver, and the notification it shows.
 */
public class NotificationScheduler {

    public static final int REMINDER_REQUEST_CODE = 100;

    /**
     * The first alarm fires one day after the call and then repeats about daily; inexact repeating
     * lets the system batch it, and RTC_WAKEUP wakes the device. The same request code and intent
     * with FLAG_UPDATE_CURRENT yield the same PendingIntent, so calling again replaces the alarm
     * rather than adding a second one.
     */
    public static void setReminder(Context context, Class<?> receiver) {
        Intent intent = new Intent(context, receiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REMINDER_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public static void showNotification(Context context, Class<?> activity, String title, String content) {
        Intent intent = new Intent(context, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REMINDER_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the fixed id, a new reminder replaces one still showing instead of stacking.
        manager.notify(REMINDER_REQUEST_CODE, builder.build());
    }
}
