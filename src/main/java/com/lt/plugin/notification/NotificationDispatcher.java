/*
 * Shows a local notification from a NotificationModel, either at once or, when interval is
 * positive, by setting a one-shot alarm. The alarm broadcasts the serialized model to
 * NotifyReceiver, which calls show again with interval zero. The static counter and list track the
 * request codes of alarms set in this process so that cancelAlarms can cancel them. Both start
 * empty again when the process restarts.
 */
package com.lt.plugin.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.PluginUtils;
import com.lt.plugin.notification.model.NotificationModel;

import java.util.ArrayList;
import java.util.List;

class NotificationDispatcher {
    /**
     * Must be set before show; a null model makes show return without doing anything.
     */
    NotificationModel model;

    /**
     * Next request code to try; it is only ever incremented within a process.
     */
    private static int requestCounter = 0;
    /**
     * Codes of alarms set here; an entry leaves when its alarm fires and reaches show, or through
     * cancelAlarms.
     */
    private static List<Integer> scheduledRequestCodes = new ArrayList<>();

    /**
     * Cancels each recorded alarm by rebuilding a matching PendingIntent (same code and receiver;
     * extras are ignored when matching) and empties the list. Alarms set in an earlier process are
     * not listed and stay scheduled.
     */
    static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Intent intent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
        while (scheduledRequestCodes.size() > 0) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, scheduledRequestCodes.get(0), intent, PendingIntent.FLAG_IMMUTABLE));
            scheduledRequestCodes.remove(0);
        }
    }

    void show(Context context) {
        if (model == null) return;
        // A positive interval defers the notification by that many seconds; zero or negative posts
        // it now.
        if (model.interval > 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            Intent intent = new Intent(context.getApplicationContext(), NotifyReceiver.class);
            // A code whose PendingIntent still exists (an alarm set before the process restarted)
            // is skipped, so that alarm is not replaced and this one gets its own extras.
            do model.__requestCode = requestCounter++;
            while (PendingIntent.getBroadcast(context, model.__requestCode, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);
            // Recorded so cancelAlarms can find it; the receiver's later call to show removes it
            // again.
            scheduledRequestCodes.add(model.__requestCode);
            // The model, now carrying its __requestCode, travels as JSON so NotifyReceiver can
            // rebuild it.
            intent.putExtra("k_model", PluginUtils.toJson(model));
            PendingIntent pending = PendingIntent.getBroadcast(context, model.__requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
            // Interval is in seconds; e.g. 60 gives now + 60000 ms. The 1000L keeps the
            // multiplication in long.
            long triggerTime = System.currentTimeMillis() + model.interval * 1000L;
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pending);
        } else {
            // The cast makes remove match by value rather than by index, so a fired alarm's code
            // leaves the list.
            if (scheduledRequestCodes.contains(model.__requestCode))
                scheduledRequestCodes.remove((Integer) model.__requestCode);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("default", context.getString(R.string.pn_notify_local), NotificationManager.IMPORTANCE_HIGH);
                manager.createNotificationChannel(channel);
            }
            Intent intent;
            // With no url, or a url meant for the app, the app is launched, with the url as data
            // if present; otherwise the url goes to any app that can view it.
            if (TextUtils.isEmpty(model.url) || model.openUrlInApp) {
                intent = PluginUtils.launchIntent(context, TextUtils.isEmpty(model.url) ? null : Uri.parse(model.url));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.url));
            }
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(model.title);
            builder.setContentText(model.content);
            builder.setContentIntent(pending);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            Notification notification = builder.build();
            // The id is the current time in ms modulo 10,000,000, e.g. 1700000001234 gives 1234;
            // two posts whose ids coincide share one slot, and the later replaces the earlier.
            int notifyId = (int) (System.currentTimeMillis() % 10000000L);
            NotificationManagerCompat.from(context).notify(notifyId, notification);
        }
    }
}
