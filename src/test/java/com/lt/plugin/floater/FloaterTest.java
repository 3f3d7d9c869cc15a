/*
 * Checks the floater plug-in end to end under Robolectric: each test calls a plug-in method by
 * reflection, then plays Android's part by starting any service the call launched and running the
 * main looper. Window checks read the view that the window manager holds. Polling and image tests
 * answer from a local HTTP server and wait in real time, because fetches run off the main thread.
 * The service and server fields let tearDown stop whatever a test left running.
 */
package com.lt.plugin.floater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lt.plugin.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FloaterTest {
    private final Floater floater = new Floater();
    /**
     * Filled in pairs, code then data, by every call; the message is dropped, so tests compare
     * flat lists such as [0, null].
     */
    private final List<Object> answers = new ArrayList<>();
    private Activity activity;
    private PluginCall call;
    private ServiceController<FloaterService> service;
    private HttpServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        call = new PluginCall(activity);
        // Overlay permission is granted by default; the permission test switches it off.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop(0);
    }

    /** Calls a method as the app does, then does Android's part for a service that it started. */
    private void call(String method, String args) throws Exception {
        // Invokes the method with the plug-in signature and leniently parsed JSON. If the call
        // started a service, it lists FloaterService as running and builds, creates and starts it
        // from that intent; the field keeps the latest one for tearDown.
        Floater.class.getMethod(method, JSONObject.class, PluginCall.class, com.lt.plugin.PluginCallback.class)
                .invoke(floater, new JSONObject(args), call, (com.lt.plugin.PluginCallback) (code, message, data) -> answers.addAll(Arrays.asList(code, data)));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        if (started != null) {
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(activity, FloaterService.class);
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
            service = Robolectric.buildService(FloaterService.class, started).create().startCommand(0, 1);
        }
        // Idling afterwards runs whatever the call or the new service posted to the main looper.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Retries up to 250 times, sleeping 20 ms and idling between checks, so a condition has about
     * 5 s to hold; the final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The floater's window among those that the WindowManager shows, or null. */
    private View window() {
        WindowManager windowManager = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.floater_data) != null) return view;
        }
        return null;
    }

    /**
     * Serves .png paths with the launcher icon and every other path with JSON whose html is the
     * nth given string, repeating the last one: serve("a", "b") answers a, then b, b and so on.
     * With no strings, only .png paths can be answered, since any other path would index htmls at
     * Math.min(0, -1) = -1. Returns the chosen port.
     */
    private int serve(String... htmls) throws Exception {
        AtomicInteger count = new AtomicInteger();
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher.png"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? png
                    : ("{\"html\": \"" + htmls[Math.min(count.getAndIncrement(), htmls.length - 1)] + "\"}").getBytes(StandardCharsets.UTF_8);
            // The identity check against png tells the image body from the JSON one.
            exchange.getResponseHeaders().set("Content-Type", body == png ? "image/png" : "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    /**
     * The event time is downTime plus delay, so a sequence built from one downTime reads as one
     * gesture.
     */
    private static MotionEvent event(long downTime, long delay, int action, float x, float y) {
        return MotionEvent.obtain(downTime, downTime + delay, action, x, y, 0);
    }

    @Test
    public void openAddsTheStyledWindowAndStatusAndCloseFollowIt() throws Exception {
        call("open", "{window: {left: 10, top: 20, width: 200, height: 100, background: '#FF112233',"
                + " header: {height: 30, background: '#FF00FF00'}, data: {padding: {top: 1, right: 2, bottom: 3, left: -4}}}}");
        // Code 0 with null data is the success answer that open gives.
        assertEquals(Arrays.asList(0, null), answers);
        View root = window();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        assertEquals(Arrays.asList(200, 100, 10, 20, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY),
                Arrays.asList(params.width, params.height, params.x, params.y, params.type));
        assertEquals(0xFF112233, ((ColorDrawable) root.getBackground()).getColor());
        View header = root.findViewById(R.id.floater_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(30, header.getLayoutParams().height);
        assertEquals(0xFF00FF00, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(View.GONE, root.findViewById(R.id.floater_footer).getVisibility());
        View data = root.findViewById(R.id.floater_data);
        // The left padding of -4 comes out as 0.
        assertEquals(Arrays.asList(0, 1, 2, 3), Arrays.asList(data.getPaddingLeft(), data.getPaddingTop(), data.getPaddingRight(), data.getPaddingBottom()));

        answers.clear();
        call("setWindowBackground", "{background: '#FF0000FF'}");
        assertEquals(0xFF0000FF, ((ColorDrawable) root.getBackground()).getColor());
        call("status", "{}");
        // After clear, setWindowBackground filled indexes 0 and 1, so index 3 is the data of
        // status.
        assertEquals("{\"opening\":true}", answers.get(3).toString());

        answers.clear();
        call("close", "{}");
        assertEquals(FloaterService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        // Robolectric records the stop without destroying the service; only after destroying it
        // does no floater window remain.
        service.destroy();
        service = null;
        assertNull(window());
        call("status", "{}");
        assertEquals("{\"opening\":false}", answers.get(3).toString());
    }

    @Test
    public void dataIsPolledAndShownAsHtml() throws Exception {
        int port = serve("<b>first</b>", "second");
        call("open", "{data: {url: 'http://127.0.0.1:" + port + "/data', interval: 100}}");
        TextView data = window().findViewById(R.id.floater_data);
        // The html tags are rendered, so the text reads first without markup.
        waitFor(() -> "first".equals(data.getText().toString()));
        // interval is raised to 500 ms: nothing is fetched before that
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        Thread.sleep(200);
        idle();
        assertEquals("first", data.getText().toString());
        // The last millisecond reaches 500 ms, and the next fetch answers second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> "second".equals(data.getText().toString()));
    }

    @Test
    public void imageBackgroundsAreFetchedAndTiled() throws Exception {
        String url = "http://127.0.0.1:" + serve() + "/bg.png";
        call("open", "{window: {background: '" + url + "', footer: {height: 20, background: '" + url + "'}}}");
        View root = window();
        View footer = root.findViewById(R.id.floater_footer);
        // Both image backgrounds arrive asynchronously, so the test waits until both views hold a
        // BitmapDrawable.
        waitFor(() -> root.getBackground() instanceof BitmapDrawable && footer.getBackground() instanceof BitmapDrawable);
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) root.getBackground()).getTileModeX());
        assertEquals(Shader.TileMode.REPEAT, ((BitmapDrawable) footer.getBackground()).getTileModeY());
        // Giving the footer a height and background makes it visible; in the first test, with
        // neither given, it stays GONE.
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    @Test
    public void dragMovesTheWindowInsideTheScreen() throws Exception {
        call("open", "{window: {left: 10, top: 20, width: 50, height: 40}}");
        View root = window();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        long t = SystemClock.uptimeMillis();
        // A down at (100, 100) and a move to (130, 125) is a shift of (30, 25), moving the window
        // from (10, 20) to (40, 45).
        root.dispatchTouchEvent(event(t, 0, MotionEvent.ACTION_DOWN, 100, 100));
        root.dispatchTouchEvent(event(t, 50, MotionEvent.ACTION_MOVE, 130, 125));
        assertEquals(Arrays.asList(40, 45), Arrays.asList(params.x, params.y));
        // Read before the far move: the lowest top that keeps the whole window on screen.
        int maxY = activity.getResources().getDisplayMetrics().heightPixels - root.getHeight();
        // A move to (-500, 9000) would put x at 10 - 600 = -590 and y far below the screen; both
        // end clamped, at 0 and maxY.
        root.dispatchTouchEvent(event(t, 100, MotionEvent.ACTION_MOVE, -500, 9000));
        root.dispatchTouchEvent(event(t, 150, MotionEvent.ACTION_UP, -500, 9000));
        assertEquals(Arrays.asList(0, maxY), Arrays.asList(params.x, params.y));
    }

    @Test
    public void tapOpensTheDetailActionOrTheApp() throws Exception {
        for (String action : new String[]{"https://example.org/detail", ""}) {
            call("open", "{detail_action: '" + action + "'}");
            View root = window();
            long t = SystemClock.uptimeMillis();
            // A down and an up 20 ms apart at the same point make a tap; idling a second of
            // emulated time lets any delayed tap handling run before the started activity is read.
            root.dispatchTouchEvent(event(t, 0, MotionEvent.ACTION_DOWN, 10, 10));
            root.dispatchTouchEvent(event(t, 20, MotionEvent.ACTION_UP, 10, 10));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
            // An empty detail_action opens the app's own launch intent; any other value opens
            // ACTION_VIEW on that address.
            if (action.isEmpty()) {
                assertEquals(Intent.ACTION_MAIN, opened.getAction());
                assertEquals(activity.getPackageName(), opened.getPackage());
            } else {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(action, opened.getDataString());
            }
        }
    }

    @Test
    public void permissionIsAskedThroughTheSettingsScreen() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // With the overlay denied, hasPermission answers 1 at once, while requestPermission starts
        // the settings screen for a result and answers only when that result arrives.
        call("hasPermission", "{}");
        call("requestPermission", "{}");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertEquals(Arrays.asList(1, null), answers);
        ShadowSettings.setCanDrawOverlays(true);
        // Robolectric never returns from the settings screen, so the result is reported by hand.
        // The answer follows the permission, now on, rather than the canceled result code, giving
        // 0, and hasPermission then answers 0 too.
        call.onActivityResult(1232, Activity.RESULT_CANCELED, null);
        call("hasPermission", "{}");
        assertEquals(Arrays.asList(1, null, 0, null, 0, null), answers);

        answers.clear();
        ShadowSettings.setCanDrawOverlays(false);
        // open without the permission asks first; when the result comes back still denied, it
        // answers 1 and starts no service.
        call("open", "{}");
        call.onActivityResult(1232, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(1, null), answers);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }
}
