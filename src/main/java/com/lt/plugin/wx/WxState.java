/*
 * Keeps static state shared by the WeChat calls and WxEntryActivity: the app id last registered
 * and one pending callback per response key.
 */
package com.lt.plugin.wx;

import com.lt.plugin.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * What the WeChat calls leave for WxEntryActivity, which receives WeChat's responses.
 */
class WxState {
    /** The built-in id, used when a call names none. */
    static final String configuredAppId = "YOUR_WECHAT_APP_ID";
    /** The id last registered. */
    static String appId;

    /**
     * Keyed by the cb_ names WxEntryActivity uses; storing under a key that is still pending
     * replaces the older callback.
     */
    private static final Map<String, ResultCallback<Integer, String>> callbacks = new HashMap<>();

    static void setCallback(String key, ResultCallback<Integer, String> callback) {
        callbacks.put(key, callback);
    }

    /** The callback stored under key, once. */
    static ResultCallback<Integer, String> takeCallback(String key) {
        return callbacks.remove(key);
    }
}
