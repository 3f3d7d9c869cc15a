package com.lt.plugin;

/**
 * Stand-in for the loading app's plug-in API: hands an answer to the app's callback.
 */
public final class PluginResponder {
    private PluginResponder() {
    }

    public static void respond(Object data, PluginCallback callback) {
        if (callback != null) callback.onResult(0, null, data);
    }

    public static void respond(int code, String message, PluginCallback callback) {
        if (callback != null) callback.onResult(code, message, null);
    }
}
