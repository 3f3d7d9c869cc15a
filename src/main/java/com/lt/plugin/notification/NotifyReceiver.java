/*
 * Receives the alarm broadcast set by NotificationDispatcher, rebuilds the model from the k_model
 * JSON extra and clears its interval so show posts it immediately rather than scheduling it again.
 */
package com.lt.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lt.plugin.PluginUtils;
import com.lt.plugin.notification.model.NotificationModel;

public class NotifyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        NotificationDispatcher dispatcher = new NotificationDispatcher();
        dispatcher.model = PluginUtils.fromJson(intent.getStringExtra("k_model"), NotificationModel.class);
        if (dispatcher.model != null) dispatcher.model.interval = 0;
        dispatcher.show(context);
    }
}
