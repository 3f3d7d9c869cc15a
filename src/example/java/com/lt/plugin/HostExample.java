/*
 * Runs the floater, notification and WeChat plug-ins one after another inside a single Robolectric
 * test, printing each callback answer and what the emulated system then holds. Every plug-in is
 * reached by reflection through the shared call helper, which always passes the same PluginCall
 * built on the test activity. Robolectric neither runs started services nor fires alarms by
 * itself, so the test takes those steps in between: it starts FloaterService from the recorded
 * intent and sends the scheduled alarm's PendingIntent. The sections must run in order, since the
 * floater's close and final status depend on the service and server it set up.
 */
package com.lt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lt.plugin.floater.Floater;
import com.lt.plugin.floater.FloaterService;
import com.lt.plugin.floater.R;
import com.lt.plugin.notification.PNotification;
import com.lt.plugin.wx.WeChatApp;
import com.lt.plugin.wx.Wx;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The start: plays the loading app under Robolectric. It calls each plug-in as the app does, does Android's part
 * for what they start, and prints each answer and what Android then shows. Run: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Set in run before the first plug-in call; every call shares it as the host's bridge to the
     * activity.
     */
    private PluginCall call;

    /**
     * Finds the public method with the plug-in signature (JSONObject, PluginCall, PluginCallback)
     * and invokes it with args parsed by org.json, which accepts the single quotes and bare keys
     * used below; the callback prints the method's name and code, then the message or, when that
     * is null, the data.
     */
    private void call(PluginHandler plugin, String method, String args) throws Exception {
        String name = plugin.getClass().getSimpleName() + "." + method;
        plugin.getClass().getMethod(method, JSONObject.class, PluginCall.class, PluginCallback.class).invoke(plugin, new JSONObject(args), call,
                (PluginCallback) (code, message, data) -> System.out.println(name + " answers " + code + " " + (message != null ? message : data)));
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        call = new PluginCall(activity);

        // Floater, with the overlay allowed and a page on this machine to poll
        ShadowSettings.setCanDrawOverlays(true);
        // Port 0 lets the system choose a free port, which the open call reads back from the
        // server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"html\": \"<b>42</b> new orders\"}".getBytes(StandardCharsets.UTF_8);
            // The headers, with the exact body length, must go out before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Floater floater = new Floater();
        call(floater, "open", "{window: {left: 10, top: 60}, data: {url: 'http://127.0.0.1:" + server.getAddress().getPort() + "/', interval: 2000}}");
        // Android's part: it runs the started service and lists it as running
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("started " + started);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ServiceController<FloaterService> service = Robolectric.buildService(FloaterService.class, started).create().startCommand(0, 1);
        // The overlay is found among the views added to the window manager by its floater_data
        // child; get() throws if no such window was added.
        TextView data = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
                .map(view -> (TextView) view.findViewById(R.id.floater_data)).filter(view -> view != null).findFirst().get();
        // The page is fetched off the main thread and shown through the main looper, so each of up
        // to 250 rounds sleeps 20 ms and then runs what is queued there, about 5 s at most.
        for (int i = 0; i < 250 && data.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("the overlay window shows: " + data.getText());
        call(floater, "status", "{}");
        call(floater, "close", "{}");
        // Robolectric does not destroy a stopped service, so the test does it before status is
        // asked once more.
        service.destroy();
        server.stop(0);
        call(floater, "status", "{}");

        // Notification, with the permission granted
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PNotification notification = new PNotification();
        call(notification, "notify", "{title: 'Hello', content: 'posted at once', url: 'https://example.org/'}");
        call(notification, "notify", "{title: 'Later', content: 'posted by the alarm', interval: 5}");
        // Android's part: the alarm fires
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT)
                    + ", on tap " + shadowOf(posted.contentIntent).getSavedIntent());
        }
        call(notification, "requestAuth", "{}");
        call(notification, "setBadge", "{badge: 3}");
        call(notification, "getBadge", "{}");

        // WeChat, with the stand-in of the WeChat app installed
        WeChatApp.install(true);
        Wx wx = new Wx();
        ResultCallback<Integer, String> callback = (code, text) -> System.out.println("Wx answers " + code + " " + text);
        System.out.println("Wx.getAppId: " + wx.getAppId() + ", isInstalled: " + wx.isInstalled(activity));
        wx.login(activity, callback);
        System.out.println("WeChat got " + WeChatApp.answer().getClass().getName());
        IWx.WxMessage message = new IWx.WxMessage();
        IWx.WxMessage.WxTextObject text = new IWx.WxMessage.WxTextObject();
        text.text = "Hello from the app";
        message.media = text;
        wx.share(message, activity, callback);
        System.out.println("WeChat got " + WeChatApp.answer().getClass().getName());
    }
}
