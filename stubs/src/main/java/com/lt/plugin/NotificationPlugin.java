package com.lt.plugin;

import android.content.Context;

/**
 * Stand-in for the loading app's plug-in API: the notification plug-in, which the app asks whether
 * notifications are enabled.
 */
public interface NotificationPlugin {
    boolean isNotificationEnabled(Context context);
}
