package com.lt.plugin;

/**
 * Stand-in for the loading app's plug-in API: what the app hands in to get a call's answer.
 * code 0 is success; message tells an error; data is the answer's value.
 */
public interface PluginCallback {
    void onResult(int code, String message, Object data);
}
