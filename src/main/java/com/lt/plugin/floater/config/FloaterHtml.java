/*
 * Plugin model carrying one html string.
 */
package com.lt.plugin.floater.config;

import com.lt.plugin.IPluginModel;

public class FloaterHtml implements IPluginModel {
    public String html;
}
