/*
 * Checks the notification plug-in under Robolectric: each test calls a method by reflection,
 * records answers in pairs, and reads the shadow NotificationManager and AlarmManager for what was
 * posted or scheduled. Permission results and alarm delivery are Android's part, so the tests
 * return permission results and send alarm PendingIntents by hand. Tests that schedule alarms
 * first reset NotificationDispatcher's static requestCounter, so request codes start from a known
 * value.
 */
package com.lt.plugin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.lt.plugin.PluginCall;
import com.lt.plugin.PluginCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PNotificationTest {
    private final PNotification plugin = new PNotification();
    /**
     * Pairs of code then message, or data when the message is null, so error texts and data both
     * land at odd indexes.
     */
    private final List<Object> answers = new ArrayList<>();
    private Activity activity;
    private PluginCall call;
    private NotificationManager notificationManager;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        call = new PluginCall(activity);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Notifications are allowed by default; the first test revokes this to see the request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Calls a method as the app does. */
    private void call(String method, String args) throws Exception {
        PNotification.class.getMethod(method, JSONObject.class, PluginCall.class, PluginCallback.class)
                .invoke(plugin, new JSONObject(args), call, (PluginCallback) (code, message, data) -> {
                    answers.add(code);
                    answers.add(message != null ? message : data);
                });
    }

    private List<Notification> posted() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    /** The tap intent of the notification posted with this title. */
    private Intent tapIntent(String title) {
        for (Notification notification : posted()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return shadowOf(notification.contentIntent).getSavedIntent();
        }
        return null;
    }

    @Test
    public void notifyAsksForThePermissionAndPostsWithItsTapIntent() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        call("notify", "{title: 'Hello', content: 'World'}");
        // notify waits for the permission answer, so no callback has run yet.
        assertTrue(answers.isEmpty());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Granting first and then reporting the result lets the pending notify go on, answer 0 and
        // post.
        call.onRequestPermissionsResult(PluginCall.REQUEST_PERMISSIONS, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(0, null), answers);
        Notification notification = posted().get(0);
        assertEquals("default", notification.getChannelId());
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        // Without a url, a tap launches the app through ACTION_MAIN aimed at the app's own
        // package.
        assertEquals(Intent.ACTION_MAIN, tapIntent("Hello").getAction());
        assertEquals(activity.getPackageName(), tapIntent("Hello").getPackage());

        // a notification's id comes from the clock
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // With openUrlInApp, the app is launched with ACTION_MAIN and the url as data; without it,
        // the url opens with ACTION_VIEW.
        call("notify", "{title: 'in app', content: 'b', url: 'https://example.org/x', openUrlInApp: true}");
        Intent inApp = tapIntent("in app");
        assertEquals(Arrays.asList(Intent.ACTION_MAIN, "https://example.org/x"), Arrays.asList(inApp.getAction(), inApp.getDataString()));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        call("notify", "{title: 'view', content: 'b', url: 'https://example.org/y'}");
        Intent view = tapIntent("view");
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "https://example.org/y"), Arrays.asList(view.getAction(), view.getDataString()));
    }

    @Test
    public void notifyAnswersItsErrors() throws Exception {
        // The checks run in the order title, content, then whether notifications are enabled; each
        // failure answers code 1 with its message and posts nothing.
        call("notify", "{content: 'b'}");
        call("notify", "{title: 'a'}");
        shadowOf(notificationManager).setNotificationsEnabled(false);
        call("notify", "{title: 'a', content: 'b'}");
        assertEquals(Arrays.asList(1, "missing param title", 1, "missing param content", 1, "notification not enabled"), answers);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void notifyLaterSetsAnAlarmThatPostsOnce() throws Exception {
        // Taken before notify, so the trigger time should be about now + 5000 ms; a 1 s margin
        // absorbs the time the call itself takes.
        long now = System.currentTimeMillis();
        ReflectionHelpers.setStaticField(NotificationDispatcher.class, "requestCounter", 0);
        call("notify", "{title: 'Later', content: 'c', interval: 5}");
        assertEquals(Arrays.asList(0, null), answers);
        assertTrue(posted().isEmpty());
        // peek leaves the alarm scheduled, unlike getNext, so the list below still counts it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 5000) < 1000);
        // After the process restarts, a new alarm neither replaces this one nor takes its content
        ReflectionHelpers.setStaticField(NotificationDispatcher.class, "requestCounter", 0);
        call("notify", "{title: 'Next', content: 'd', interval: 9}");
        // The k_model extra holds the model as a string; finding Next in the second alarm's extra
        // checks that it kept its own content.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertTrue(shadowOf(alarms.get(1).operation).getSavedIntent().getStringExtra("k_model").contains("Next"));
        // Android's part: the alarm fires its broadcast
        alarm.operation.send();
        // Sending only queues the broadcast; idling delivers it, and exactly one notification,
        // titled Later, is posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted().size());
        assertEquals("Later", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelAllCancelsTheAlarmsStillScheduled() throws Exception {
        ReflectionHelpers.setStaticField(NotificationDispatcher.class, "requestCounter", 0);
        // The intervals of 60 and 90 schedule alarms, while the notify with no interval posts at
        // once, leaving two alarms for cancelAll to remove.
        call("notify", "{title: 'a', content: 'b', interval: 60}");
        call("notify", "{title: 'now', content: 'b'}");
        call("notify", "{title: 'a', content: 'b', interval: 90}");
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        call("cancelAll", "{}");
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void requestAuthAnswersWhetherNotificationsAreEnabled() throws Exception {
        call("requestAuth", "{}");
        shadowOf(notificationManager).setNotificationsEnabled(false);
        call("requestAuth", "{}");
        // Both calls answer code 0, with whether notifications are enabled as the data.
        assertEquals(Arrays.asList(0, true, 0, false), answers);
    }

    @Test
    public void setBadgeSetsAndClearsTheLauncherBadgeAndGetBadgeAnswersIt() throws Exception {
        // The device's part: the app's launcher activity, a known launcher and its badge receiver
        PackageManager pm = activity.getPackageManager();
        // Registers a launcher activity for this package, a home activity in another package that
        // also matches CATEGORY_DEFAULT, and a receiver there for the counter action.
        ComponentName main = new ComponentName(activity, "com.lt.app.MainActivity");
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
        ComponentName home = new ComponentName("org.adw.launcher", "org.adw.launcher.Launcher");
        shadowOf(pm).addActivityIfNotPresent(home);
        IntentFilter homeFilter = filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(home, homeFilter);
        ComponentName receiver = new ComponentName("org.adw.launcher", "org.adw.launcher.CounterReceiver");
        shadowOf(pm).addReceiverIfNotPresent(receiver);
        shadowOf(pm).addIntentFilterForReceiver(receiver, filter("org.adw.launcher.counter.SEND", null));

        call("setBadge", "{badge: 5}");
        call("getBadge", "{}");
        // The first broadcast carries the count 5 under COUNT; getBadge answers with the string
        // "5".
        Intent badge = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(5, badge.getIntExtra("COUNT", -1));
        call("setBadge", "{badge: 0}");
        call("getBadge", "{}");
        assertEquals(Arrays.asList(0, "5", 0, "0"), answers);
        // Setting 0 still sends a second broadcast, with COUNT 0.
        assertEquals(0, shadowOf(activity.getApplication()).getBroadcastIntents().get(1).getIntExtra("COUNT", -1));

        // On a Xiaomi device a notification carries the count; 0 cancels it
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        call("setBadge", "{badge: 3}");
        assertEquals(activity.getString(R.string.pn_notify, 3), posted().get(0).extras.getString(Notification.EXTRA_TEXT));
        call("setBadge", "{badge: 0}");
        assertTrue(posted().isEmpty());
    }

    /**
     * Builds a filter for the action, adding the category only when one is given.
     */
    private static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        if (category != null) filter.addCategory(category);
        return filter;
    }
}
