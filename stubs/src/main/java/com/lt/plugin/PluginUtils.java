package com.lt.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the loading app's plug-in API: the helpers that the plug-ins call.
 */
public final class PluginUtils {
    private static final Gson GSON = new Gson();

    private PluginUtils() {
    }

    /** Null when the JSON does not parse. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /** The app's launch intent, carrying the uri when one is given. */
    public static Intent launchIntent(Context context, Uri uri) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        }
        if (uri != null) intent.setData(uri);
        return intent;
    }

    /** Opens the uri, or the app when it is null; works from a Service too. */
    public static void openUri(Context context, Uri uri) {
        Intent intent = uri == null ? launchIntent(context, null) : new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Builder createBuilder(int size) {
        return new Builder(size);
    }

    /** Builds the JSONObject that a call answers. */
    public static class Builder {
        private final Map<String, Object> values;

        Builder(int size) {
            values = new HashMap<>(size);
        }

        public Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public JSONObject build() {
            return new JSONObject(values);
        }
    }
}
