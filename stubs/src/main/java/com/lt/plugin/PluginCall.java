package com.lt.plugin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the loading app's plug-in API: the Context that the app hands to each call, over the
 * app's Activity. The app hands its Activity's results back through onActivityResult and
 * onRequestPermissionsResult.
 */
public class PluginCall extends ContextWrapper {
    public static final int REQUEST_PERMISSIONS = 1231;

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final Activity activity;
    private ActivityResultListener activityResultListener;
    private ResultCallback<Integer, String[]> permissionCallback;

    public PluginCall(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    /**
     * Answers 0 at once when every permission is granted; otherwise asks through the Activity and
     * answers when the app hands the result back: 0 when all were granted, else 1.
     */
    public void requestPermissions(ResultCallback<Integer, String[]> callback, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) {
            callback.onResult(0, permissions);
            return;
        }
        permissionCallback = callback;
        activity.requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityResultListener != null) activityResultListener.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ResultCallback<Integer, String[]> callback = permissionCallback;
        if (requestCode != REQUEST_PERMISSIONS || callback == null) return;
        permissionCallback = null;
        int code = 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) code = 1;
        }
        callback.onResult(code, permissions);
    }
}
