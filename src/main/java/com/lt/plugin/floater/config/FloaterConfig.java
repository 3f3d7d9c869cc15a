/*
 * Configuration model for a floater window with an optional polled data source; normalize repairs
 * missing or out-of-range values in place.
 */
package com.lt.plugin.floater.config;

import android.text.TextUtils;

import com.lt.plugin.IPluginModel;

public class FloaterConfig implements IPluginModel {
    public FloaterWindow window;
    public FloaterData data;
    public String detail_action;

    public void normalize() {
        if (window == null) window = new FloaterWindow();
        // Any width or height below 1, including 0, becomes -1.
        if (window.width < 1) window.width = -1;
        if (window.height < 1) window.height = -1;
        if (TextUtils.isEmpty(window.background) || (!window.background.startsWith("#") && !window.background.startsWith("http://") && !window.background.startsWith("https://"))) {
            window.background = "#6650556B";
        }
        if (data != null) {
            // Data without a url is dropped; otherwise the interval is raised to at least 500,
            // e.g. 200 becomes 500.
            if (TextUtils.isEmpty(data.url)) data = null;
            else if (data.interval < 500) data.interval = 500;
        }
    }

    public static class FloaterData implements IPluginModel {
        public String url;
        public int interval;
    }
}
