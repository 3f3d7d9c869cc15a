package com.lt.plugin;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the loading app's plug-in API: the WeChat plug-in that the app calls directly, with
 * the parameters that it hands in. Each answer is (code, text).
 */
public interface IWx {
    String getAppId();

    boolean isInstalled(Context context);

    void share(WxMessage message, Context context, ResultCallback<Integer, String> callback);

    void login(Context context, ResultCallback<Integer, String> callback);

    void pay(PayParams params, Context context, ResultCallback<Integer, String> callback);

    void subscribeMessage(SubscribeParams params, Context context, ResultCallback<Integer, String> callback);

    void launchMiniProgram(MiniProgramParams params, Context context, ResultCallback<Integer, String> callback);

    void openCustomerService(CustomerServiceParams params, Context context, ResultCallback<Integer, String> callback);

    class WxMessage {
        public String title;
        public String description;
        public Bitmap thumb;
        /** To the timeline (moments) instead of a chat session. */
        public boolean timeline;
        /** One of the Wx*Object types below. */
        public Object media;

        public static class WxTextObject {
            public String text;
        }

        public static class WxWebpageObject {
            public String url;
        }

        public static class WxImageObject {
            public byte[] data;
        }

        public static class WxMusicObject {
            public String url;
            public String dataUrl;
            public String albumUrl;
            public String lyric;
        }

        public static class WxVideoObject {
            public String url;
        }

        public static class WxMiniProgramObject {
            public String url;
            public String userName;
            public String path;
            public int type;
            public boolean withShareTicket;
        }
    }

    class PayParams {
        public String appId;
        public String partnerId;
        public String prepayId;
        public String nonceStr;
        public String timeStamp;
        public String packageValue;
        public String sign;
    }

    class SubscribeParams {
        public String templateId;
        public int scene;
    }

    class MiniProgramParams {
        public String userName;
        public String path;
        public int type;
    }

    class CustomerServiceParams {
        public String corpId;
        public String url;
    }
}
