package com.lt.plugin;

/**
 * Stand-in for the loading app's plug-in API: a plug-in whose public methods the app calls by name as
 * method(JSONObject args, PluginCall call, PluginCallback callback).
 */
public interface PluginHandler {
}
