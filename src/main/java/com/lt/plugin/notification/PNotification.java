/*
 * Plugin entry points for local notifications and the app icon badge. notify asks for the posting
 * permission on API 33 and later, then validates the model and hands it to NotificationDispatcher;
 * cancelAll cancels the alarms the dispatcher recorded. setBadge remembers the count for getBadge
 * and applies it through ShortcutBadger. On one manufacturer it also posts a notification carrying
 * the count through updateBadge, which shares a lazily fetched NotificationManager with
 * createChannel.
 */
package com.lt.plugin.notification;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.lt.plugin.PluginCall;
import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginHandler;
import com.lt.plugin.NotificationPlugin;
import com.lt.plugin.PluginResponder;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.notification.model.NotificationModel;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class PNotification implements NotificationPlugin, PluginHandler {

    public void cancelAll(JSONObject args, PluginCall call, PluginCallback callback) {
        NotificationDispatcher.cancelAlarms(call);
    }

    /**
     * Reads the notificationManager field, so it must run after updateBadge has fetched it;
     * updateBadge is its only caller. It uses the same "default" channel id as
     * NotificationDispatcher.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(Context cxt) {
        //通知渠道的id
        String id = "default";
        //用户可以看到的通知渠道的名字.
        CharSequence name = cxt.getString(R.string.pn_notify_local);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        //最后在notificationmanager中创建该通知渠道
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Answers the count that setBadge last set, as a string ("0" when cleared).
     */
    public void getBadge(JSONObject args, PluginCall call, PluginCallback callback) {
        PluginResponder.respond(String.valueOf(badgeCount), callback);
    }

    /**
     * The model is parsed before asking; on API 33 and later sendNotification runs in the
     * permission callback whatever the result, and it answers "notification not enabled" itself if
     * posting is still off.
     */
    public void notify(JSONObject args, PluginCall call, PluginCallback callback) {
        NotificationModel model = PluginUtils.fromJson(args.toString(), NotificationModel.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String permission = Manifest.permission.POST_NOTIFICATIONS;
            call.requestPermissions((resultCode, options) -> sendNotification(model, call, callback), new String[]{permission});
        } else {
            sendNotification(model, call, callback);
        }
    }

    /**
     * Only answers whether notifications are currently enabled; it asks the user for nothing.
     */
    public void requestAuth(JSONObject args, PluginCall call, PluginCallback callback) {
        PluginResponder.respond(isNotificationEnabled(call), callback);
    }

    public void setBadge(JSONObject args, PluginCall call, PluginCallback callback) {
        // A missing, zero or negative badge clears it, and the stored count is never negative;
        // e.g. -3 stores 0 and removes the badge.
        int badge = args.optInt("badge", 0);
        badgeCount = badge > 0 ? badge : 0;
        // 设置或清除桌面角标
        if (badge > 0) {
            ShortcutBadger.applyCount(call, badge);
        } else {
            ShortcutBadger.removeCount(call);
        }
        // On this manufacturer the count is also shown through a notification posted by
        // updateBadge.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            updateBadge(call, badge > 0 ? badge : 0);
        }
    }

    public boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    private void sendNotification(NotificationModel model, PluginCall call, PluginCallback callback) {
        // A null model, as from arguments that failed to parse, returns without answering the
        // callback.
        if (model == null) return;
        // Each failed check answers code 1 with a message; success answers 0.
        if (!isNotificationEnabled(call)) {
            PluginResponder.respond(1, "notification not enabled", callback);
            return;
        }
        if (TextUtils.isEmpty(model.title)) {
            PluginResponder.respond(1, "missing param title", callback);
            return;
        }
        if (TextUtils.isEmpty(model.content)) {
            PluginResponder.respond(1, "missing param content", callback);
            return;
        }
        NotificationDispatcher dispatcher = new NotificationDispatcher();
        boolean openUrl = model.openUrlInApp;
        // openUrlInApp is forced true and is restored to the caller's value only for a non-empty
        // url that parses; without a url the dispatcher launches the app anyway.
        model.openUrlInApp = true;
        if (!TextUtils.isEmpty(model.url)) {
            try {
                Uri.parse(model.url);
                model.openUrlInApp = openUrl;
            } catch (Exception ex) {
                ex.printStackTrace();
                PluginResponder.respond(1, "invalid url", callback);
                return;
            }
        }
        dispatcher.model = model;
        dispatcher.show(call);
        // For a positive interval, success means only that the alarm was set.
        PluginResponder.respond(0, null, callback);
    }

    /**
     * Id of the current badge notification; each update cancels the old id and posts under the
     * next, e.g. 100000 is cancelled and 100001 posted.
     */
    private int notificationId = 100000;
    private int badgeCount = 0;
    /**
     * Fetched on the first updateBadge call and reused afterwards; createChannel depends on it.
     */
    private NotificationManager notificationManager = null;

    /**
     * 更新角标。原理是发送一条携带总数量的通知
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateBadge(Context context, int badge) {
        if (notificationManager == null)
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        // The previous badge notification is cancelled first, so a count below 1 only removes it.
        notificationManager.cancel(notificationId);
        if (badge < 1) return;

        int logo = 0;
        String title = "";
        Intent mainIntent = null;
        // Launch intent, icon and label are best effort; if any lookup throws, the icon 0 and the
        // empty title remain. A label resource takes precedence over the non-localized label.
        try {
            mainIntent = PluginUtils.launchIntent(context, null);
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            logo = info.applicationInfo.icon;
            int labelRes = info.applicationInfo.labelRes;
            title = labelRes > 0 ? context.getResources().getString(labelRes) : info.applicationInfo.nonLocalizedLabel.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        notificationId++;

        // 定义notification
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext()).setContentTitle(title) // Set the first line of text in the platform notification template.
                .setContentText(context.getString(R.string.pn_notify, badge))// Set the second line of text in the platform notification template.
                .setSmallIcon(logo).setContentIntent(PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context);
            builder.setChannelId("default");
        }

        Notification notification = builder.build();

        // 打开角标
        ShortcutBadger.applyNotification(context.getApplicationContext(), notification, badge);

        notificationManager.notify(notificationId, notification);
    }
}
