/*
 * Runs a floating overlay window built from the shared FloaterConfig: onStartCommand inflates the
 * layout once, adds it to the WindowManager, starts content updates and applies styling. When the
 * config has a data url, loadContent fetches it with Ion and posts the html to a main-looper
 * handler as message 1, which shows it in the text view and schedules message 0 to fetch again
 * after the configured interval. Touches go to a GestureDetector that drags the window within
 * screen bounds and opens the configured detail action on a single tap. The static instance lets
 * Floater query and restyle the running service; onDestroy stops the loop, cancels a pending fetch
 * and removes the view.
 */
package com.lt.plugin.floater;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lt.plugin.PluginUtils;
import com.lt.plugin.floater.config.FloaterConfig;
import com.lt.plugin.floater.config.FloaterHtml;
import com.lt.plugin.floater.config.FloaterWindow;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class FloaterService extends Service {
    /**
     * Set in onCreate and cleared at the end of onDestroy; isRunning and applyWindowBackground
     * depend on it.
     */
    private static FloaterService instance;
    /**
     * Starts true and is set false only by startUpdates; the handler drops every message while it
     * is true, which ends the fetch loop once onDestroy runs.
     */
    private boolean stopped = true;
    private WindowManager windowManager;
    private View rootView;
    private TextView dataView;
    private Handler handler;
    /**
     * Latest content fetch, kept so onDestroy can cancel it while still pending.
     */
    private Future<FloaterHtml> request;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        Log.d("YM-Floater", "onDestroy");
        // Setting stopped before removing messages also covers a fetch callback that posts after
        // this point, since the handler ignores it.
        stopped = true;
        if (handler != null) {
            handler.removeMessages(0);
            handler.removeMessages(1);
        }
        if (request != null && !request.isDone()) {
            request.cancel();
        }
        if (rootView != null) {
            windowManager.removeView(rootView);
        }
        super.onDestroy();
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("YM-Floater", "onStartCommand , " + startId);
        // Repeated start commands reuse the existing window instead of adding a second one.
        if (rootView == null) {
            Log.d("YM-Floater", "onStartCommand: 创建悬浮窗");
            createWindow();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static boolean isRunning() {
        return instance != null;
    }

    private void startUpdates(final FloaterConfig config) {
        stopped = false;
        // Fetching happens only when a data url is set; otherwise the handler is created but
        // nothing ever posts to it.
        final boolean asyncMode = config.data != null && !TextUtils.isEmpty(config.data.url);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (stopped) {
                    return;
                }
                switch (msg.what) {
                    // Fetch the content again
                    case 0: {
                        loadContent(config);
                        break;
                    }
                    // Show the fetched html and schedule the next fetch
                    case 1: {
                        // An empty or null html, as posted after a failed fetch, keeps the
                        // previous text but still schedules the next fetch.
                        String html = (String) msg.obj;
                        if (!TextUtils.isEmpty(html)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // From API 24 the CSS colors option makes inline style colors in
                                // the html apply to the text.
                                dataView.setText(Html.fromHtml(html, Html.FROM_HTML_OPTION_USE_CSS_COLORS));
                            } else {
                                dataView.setText(Html.fromHtml(html));
                            }
                        }
                        if (asyncMode) {
                            // Each fetch schedules the next only after its result arrives, so
                            // fetches never overlap; the interval is in milliseconds.
                            handler.sendEmptyMessageDelayed(0, config.data.interval);
                        }
                        break;
                    }
                }
            }
        };
        if (asyncMode) {
            loadContent(config);
        }
    }

    static void applyWindowBackground(FloaterWindow window) {
        // Does nothing when no service instance exists or no window settings were parsed.
        if (window != null && instance != null) {
            instance.applyBackground(window.background, instance.rootView);
        }
    }


    private void applyStyle(FloaterConfig config) {
        FloaterWindow window = config.window;
        applyBackground(window.background, rootView);
        applySection(window.header, rootView.findViewById(R.id.floater_header));
        // Padding is given in dp with negatives clamped to 0; e.g. top -4 and left 8 give 0 px and
        // 8 dp converted to px.
        if (window.data != null && window.data.padding != null) {
            int top = PluginUtils.dpToPx(this, Math.max(window.data.padding.top, 0));
            int right = PluginUtils.dpToPx(this, Math.max(window.data.padding.right, 0));
            int bottom = PluginUtils.dpToPx(this, Math.max(window.data.padding.bottom, 0));
            int left = PluginUtils.dpToPx(this, Math.max(window.data.padding.left, 0));
            dataView.setPadding(left, top, right, bottom);
        }
        applySection(window.footer, rootView.findViewById(R.id.floater_footer));
    }

    private void loadContent(FloaterConfig config) {
        // The response body is deserialized straight into FloaterHtml, whose html field becomes
        // the shown text.
        request = Ion.with(this).load("GET", config.data.url).as(FloaterHtml.class);
        request.setCallback(new FutureCallback<FloaterHtml>() {
            @Override
            public void onCompleted(Exception e, FloaterHtml result) {
                if (e != null) {
                    e.printStackTrace();
                }
                // Message 1 is posted even on error so the loop keeps going; on failure the result
                // is null and the text is left unchanged.
                handler.sendMessage(handler.obtainMessage(1, result != null ? result.html : null));
            }
        });
    }

    private void createWindow() {
        final FloaterConfig config = Floater.getConfig();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.plg_floater, null);
        dataView = rootView.findViewById(R.id.floater_data);
        // API 26 and later require TYPE_APPLICATION_OVERLAY for overlay windows;
        // FLAG_NOT_FOCUSABLE below leaves key input with the app underneath.
        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_TOAST;
        // Width and height are in dp; zero or a negative value makes that dimension wrap its
        // content.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                config.window.width > 0 ? PluginUtils.dpToPx(this, config.window.width) : ViewGroup.LayoutParams.WRAP_CONTENT,
                config.window.height > 0 ? PluginUtils.dpToPx(this, config.window.height) : ViewGroup.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        // With a fixed window size the text view fills that size instead of wrapping its text.
        ViewGroup.LayoutParams dataViewParams = dataView.getLayoutParams();
        if (config.window.width > 0) {
            dataViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (config.window.height > 0) {
            dataViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        dataView.setLayoutParams(dataViewParams);
        // A negative position centers the window on that axis
        boolean limitX = false;
        boolean limitY = false;
        // E.g. top 20 gives TOP gravity and y of 20 dp in px, while top -1 centers vertically and
        // y becomes an offset from the middle.
        if (config.window.top < 0) {
            limitY = true;
            params.gravity |= Gravity.CENTER_VERTICAL;
            params.y = 0;
        } else {
            params.gravity |= Gravity.TOP;
            params.y = PluginUtils.dpToPx(this, config.window.top);
        }
        if (config.window.left < 0) {
            limitX = true;
            params.gravity |= Gravity.CENTER_HORIZONTAL;
            params.x = 0;
        } else {
            params.gravity |= Gravity.START;
            params.x = PluginUtils.dpToPx(this, config.window.left);
        }
        // Styling runs after addView and startUpdates, so with a url the first fetch is already in
        // flight.
        windowManager.addView(rootView, params);
        startUpdates(config);
        applyStyle(config);
        final WindowManager.LayoutParams windowParams = params;
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // A centered axis can still be dragged, but the gesture clamps it around the middle
        // instead of from the screen edge.
        final boolean moveX = !limitX;
        final boolean moveY = !limitY;
        final GestureDetector detector = new GestureDetector(rootView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            double startX;
            double startY;
            double touchRawX;
            double touchRawY;
            int minX;
            int maxX;
            int minY;
            int maxY;

            @Override
            public boolean onDown(MotionEvent e) {
                // Stores the window position and raw finger position so each scroll moves by the
                // total finger offset rather than summing per-event distances.
                startX = windowParams.x;
                startY = windowParams.y;
                touchRawX = e.getRawX();
                touchRawY = e.getRawY();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Raw screen coordinates are used because the view itself moves; e.g. a window at
                // x 100 touched at raw 300 and dragged to 350 moves to x 150.
                windowParams.x = (int) (startX + e2.getRawX() - touchRawX);
                windowParams.y = (int) (startY + e2.getRawY() - touchRawY);
                // Keep the window inside the screen; centered axes are offsets from the middle
                if (moveX) {
                    // An edge-anchored axis ranges from 0 to screen size minus view size; e.g. a
                    // 1080 px wide screen and a 200 px view give 0 to 880.
                    minX = 0;
                    maxX = metrics.widthPixels - rootView.getWidth();
                } else {
                    // A centered axis is an offset from the middle; with the same 1080 px screen
                    // and 200 px view the range is -440 to 440.
                    minX = -metrics.widthPixels / 2 + rootView.getWidth() / 2;
                    maxX = -minX;
                }
                if (moveY) {
                    minY = 0;
                    maxY = metrics.heightPixels - rootView.getHeight();
                } else {
                    minY = -metrics.heightPixels / 2 + rootView.getHeight() / 2;
                    maxY = -minY;
                }
                // If the view is larger than the screen, maxX ends up below minX and the later
                // check sets the position to maxX.
                if(windowParams.x < minX){
                    windowParams.x = minX;
                }
                if(windowParams.x > maxX){
                    windowParams.x = maxX;
                }
                if(windowParams.y < minY){
                    windowParams.y = minY;
                }
                if(windowParams.y > maxY){
                    windowParams.y = maxY;
                }

                windowManager.updateViewLayout(rootView, windowParams);
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The config is read at tap time; an empty detail_action passes a null uri to
                // openUri.
                FloaterConfig config = Floater.getConfig();
                Uri uri = TextUtils.isEmpty(config.detail_action) ? null : Uri.parse(config.detail_action);
                PluginUtils.openUri(FloaterService.this, uri);
                return true;
            }
        });
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    private void applySection(FloaterWindow.WindowBar section, View view) {
        // Sections with no settings or a height under 1 dp keep their layout defaults; otherwise
        // height, background and visibility are set.
        if (section == null || section.height < 1) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = PluginUtils.dpToPx(this, section.height);
        view.setLayoutParams(params);
        applyBackground(section.background, view);
        view.setVisibility(View.VISIBLE);
    }

    // The background is either a color ("#...") or an image url that is tiled
    private void applyBackground(String value, final View target) {
        if (TextUtils.isEmpty(value) || target == null) {
            return;
        }
        if (value.startsWith("#")) {
            // A color that fails to parse falls back to the given default color.
            target.setBackgroundColor(parseColorOrDefault(value, "#6650556B"));
        } else if (value.startsWith("http://") || value.startsWith("https://")) {
            // Values that are neither colors nor http or https urls are ignored; the image loads
            // asynchronously and is applied in the callback.
            Ion.with(this).load("GET", value).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    if (result != null) {
                        // ImageView targets show the bitmap as content; other views get it as a
                        // background tiled in both directions.
                        if (target instanceof ImageView) {
                            ((ImageView) target).setImageBitmap(result);
                        } else {
                            Resources resources = getResources();
                            BitmapDrawable drawable = new BitmapDrawable(resources, result);
                            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                            drawable.setDither(true);
                            target.setBackground(drawable);
                        }
                    }
                }
            });
        }
    }

    private int parseColorOrDefault(String value, String def) {
        try {
            // An empty value parses def directly; a malformed value throws, is logged, and def is
            // parsed instead.
            return Color.parseColor(TextUtils.isEmpty(value) ? def : value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.parseColor(def);
    }
}
