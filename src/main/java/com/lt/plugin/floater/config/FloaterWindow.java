/*
 * Layout model for the floater window: position, size and background, optional header and footer
 * bars with their own height and background, and padding for the data area under data.padding.
 */
package com.lt.plugin.floater.config;

import com.lt.plugin.IPluginModel;

public class FloaterWindow implements IPluginModel {
    public int left;
    public int top;
    public int width;
    public int height;
    public String background;
    public WindowBar header;
    public WindowBar footer;
    public WindowStyle data;

    public static class WindowBar implements IPluginModel {
        public int height;
        public String background;
    }

    public static class WindowStyle implements IPluginModel {
        public WindowPadding padding;
    }

    public static class WindowPadding implements IPluginModel {
        public int top;
        public int right;
        public int left;
        public int bottom;
    }
}
