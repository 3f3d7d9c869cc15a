package com.lt.plugin;

/**
 * Stand-in for the loading app's plug-in API: marks a model that the app fills from a call's JSON.
 */
public interface IPluginModel {
}
