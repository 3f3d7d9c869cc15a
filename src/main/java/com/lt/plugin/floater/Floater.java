/*
 * Exposes plugin actions that manage a floating overlay window run by FloaterService. open checks
 * or requests the draw-over-apps permission, parses the call's JSON arguments into the shared
 * static FloaterConfig, then starts the service, which reads that config through getConfig when it
 * builds its window. The config must be stored before startService so the service sees the new
 * settings. close stops the service, status reports whether a service instance exists, and
 * setWindowBackground forwards a new background to the live window. Every action answers through
 * PluginResponder, with 0 for success and 1 for failure.
 */
package com.lt.plugin.floater;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.lt.plugin.PluginCall;
import com.lt.plugin.PluginCallback;
import com.lt.plugin.PluginHandler;
import com.lt.plugin.PluginResponder;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.ResultCallback;
import com.lt.plugin.floater.config.FloaterConfig;
import com.lt.plugin.floater.config.FloaterWindow;

import org.json.JSONObject;

public class Floater implements PluginHandler {

    /**
     * Shared with FloaterService; replaced on each successful open and read lazily through
     * getConfig.
     */
    private static FloaterConfig config;


    /**
     * Creates a normalized default on first use, so the service has settings even if open never
     * stored any.
     */
    static FloaterConfig getConfig() {
        if (config == null) {
            config = new FloaterConfig();
            config.normalize();
        }
        return config;
    }

    public void close(JSONObject args, final PluginCall call, PluginCallback callback) {
        call.stopService(new Intent(call.getApplicationContext(), FloaterService.class));
        PluginResponder.respond(0, null, callback);
    }

    public void hasPermission(JSONObject args, final PluginCall call, PluginCallback callback) {
        boolean hasError = !hasOverlayPermission(call);
        PluginResponder.respond(hasError ? 1 : 0, null, callback);
    }

    public void open(final JSONObject args, final PluginCall call, final PluginCallback callback) {
        // A running service must be stopped first because FloaterService only builds its window
        // when it has none, so restarting is what applies the new settings.
        if (FloaterService.isRunning()) {
            call.stopService(new Intent(call.getApplicationContext(), FloaterService.class));
        }
        requestOverlayPermission(call, new ResultCallback<Boolean, String>() {
            @Override
            public void onResult(Boolean result, String message) {
                if (result) {
                    config = PluginUtils.fromJson(args.toString(), FloaterConfig.class);
                    // If parsing yields null, defaults are used; normalize runs on either result
                    // before the service reads it.
                    if (config == null) {
                        config = new FloaterConfig();
                    }
                    config.normalize();
                    call.startService(new Intent(call.getApplicationContext(), FloaterService.class));
                }
                // On a denied permission this responds 1 and the service stays stopped.
                PluginResponder.respond(result ? 0 : 1, null, callback);
            }
        });
    }

    public void requestPermission(JSONObject args, final PluginCall call, final PluginCallback callback) {
        requestOverlayPermission(call, new ResultCallback<Boolean, String>() {
            @Override
            public void onResult(Boolean result, String message) {
                PluginResponder.respond(result ? 0 : 1, null, callback);
            }
        });
    }

    public void setWindowBackground(JSONObject args, final PluginCall call, final PluginCallback callback) {
        // Only the window part of the arguments is parsed; the response is 0 even when no window
        // is showing, since applyWindowBackground then does nothing.
        FloaterWindow window = PluginUtils.fromJson(args.toString(), FloaterWindow.class);
        FloaterService.applyWindowBackground(window);
        PluginResponder.respond(0, null, callback);
    }

    public void status(JSONObject args, final PluginCall call, PluginCallback callback) {
        PluginUtils.Builder builder = PluginUtils.createBuilder(1);
        // opening is true while a FloaterService instance exists, i.e. between its onCreate and
        // onDestroy.
        builder.put("opening", FloaterService.isRunning());
        PluginResponder.respond(builder.build(), callback);
    }

    // The overlay permission is only checked from API 23 on.
    private boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : true;
    }

    private void requestOverlayPermission(PluginCall call, final ResultCallback<Boolean, String> callback) {
        // Answers at once when drawing is allowed; otherwise it opens the system settings page for
        // this package and waits for the user to return.
        if (hasOverlayPermission(call) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onResult(true, null);
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + call.getPackageName()));
            // Re-check the permission once the user returns from the settings screen.
            call.setActivityResultListener(new PluginCall.ActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // The listener is cleared first so later activity results are not routed to
                    // this request again.
                    call.setActivityResultListener(null);
                    boolean result = hasOverlayPermission(call);
                    callback.onResult(result, null);
                }
            });
            // The listener ignores the request and result codes and simply re-checks the
            // permission on any return.
            call.startActivityForResult(intent, 1232);
        }
    }

}
