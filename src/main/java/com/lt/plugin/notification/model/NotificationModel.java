/*
 * Holds one notification request: the title and text shown, what a tap opens, the delay before it
 * posts, and the request code of any alarm that carries it.
 */
package com.lt.plugin.notification.model;

import com.lt.plugin.IPluginModel;

public class NotificationModel implements IPluginModel {
    public String title;
    public String content;
    /** Opened on tap: in the app when openUrlInApp, else with ACTION_VIEW. Empty opens the app. */
    public String url;
    public boolean openUrlInApp;
    /** Seconds from now; 0 or less posts at once. */
    public int interval;
    /** The request code of the alarm that carries this model; -1 when there is none. */
    public int __requestCode = -1;
}
