/*
 * Bridges the plugin's IWx calls to the IWXAPI SDK. registerApi resolves the app id (given, or
 * WxState.configuredAppId), keeps one cached IWXAPI per id, unregisters all cached ones before
 * registering, and records the active id in WxState.appId. Each request method builds an SDK
 * request, stores its callback in WxState under a fixed key, then sends it. A refused send answers
 * 100 at once through sendFailed. checkApi adds a configured-and-installed check that every
 * request except share goes through.
 */
package com.lt.plugin.wx;

import android.content.Context;
import android.text.TextUtils;

import com.lt.plugin.IWx;
import com.lt.plugin.PluginUtils;
import com.lt.plugin.ResultCallback;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class Wx implements IWx {
    /**
     * Cached APIs keyed by app id; entries are only added, and every entry is unregistered before
     * each registration that has a context.
     */
    private static final Map<String, IWXAPI> apiMap = new HashMap<>(2);
    /**
     * Built from the package name on the first registerApi call with a context; null until then.
     */
    static String payRespAction = null;

    /**
     * A null context skips registration and returns whatever is cached for the id, which may
     * currently be unregistered. With a context, every cached API is unregistered first, so only
     * the id being registered ends up registered; e.g. registering B after A leaves A cached but
     * unregistered. On success the id becomes WxState.appId.
     */
    static IWXAPI registerApi(Context context, String appId) {
        String toUseAppId = TextUtils.isEmpty(appId) ? WxState.configuredAppId : appId;
        // With no id from either source the result is null, which checkApi reports as not
        // configured.
        if (TextUtils.isEmpty(toUseAppId)) return null;
        if (context == null) return apiMap.get(toUseAppId);
        if (payRespAction == null) payRespAction = context.getPackageName() + ".WX_PAY_RESP";
        for (IWXAPI api : apiMap.values()) {
            api.unregisterApp();
        }
        IWXAPI api;
        if (apiMap.containsKey(toUseAppId))
            api = apiMap.get(toUseAppId);
        else
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), toUseAppId, false);
        // A failed registration adds no new API to the map, and a toast is shown before returning
        // null.
        if (api != null && api.registerApp(toUseAppId)) {
            WxState.appId = toUseAppId;
            apiMap.put(toUseAppId, api);
            return api;
        }
        PluginUtils.showToast(context, "微信 " + appId + " 注册失败");
        return null;
    }

    @Override
    public String getAppId() {
        return WxState.configuredAppId;
    }

    @Override
    public boolean isInstalled(Context context) {
        // Registers the configured id as a side effect of the check.
        IWXAPI api = registerApi(context, null);
        return api != null && api.isWXAppInstalled();
    }

    /**
     * Returns a registered API only if the client app is also installed; otherwise it shows a
     * toast, answers 100 with the same message when a callback is given, and returns null so the
     * caller stops.
     */
    private IWXAPI checkApi(Context context, String appId, ResultCallback<Integer, String> callback) {
        IWXAPI api = registerApi(context, appId);
        if (api == null) {
            String s = context.getString(R.string.p_wx_no_config);
            PluginUtils.showToast(context, s);
            if (callback != null) callback.onResult(100, s);
            return null;
        }
        if (!api.isWXAppInstalled()) {
            String s = context.getString(R.string.p_wx_not_install);
            PluginUtils.showToast(context, s);
            if (callback != null) callback.onResult(100, s);
            return null;
        }
        return api;
    }

    /** The SDK refused a request: shows a toast and answers 100 to the callback stored under key. */
    private static void sendFailed(Context context, String key) {
        String s = context.getString(R.string.p_wx_send_failed);
        PluginUtils.showToast(context, s);
        ResultCallback<Integer, String> callback = WxState.takeCallback(key);
        if (callback != null) callback.onResult(100, s);
    }

    @Override
    public void share(WxMessage message, Context context, ResultCallback<Integer, String> callback) {
        // Calls registerApi directly, without checkApi's install check; a null API returns without
        // answering the callback.
        IWXAPI api = registerApi(context, null);
        if (api != null) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction is "ltapp" plus the current millis, e.g. ltapp1700000000000.
            req.transaction = "ltapp" + System.currentTimeMillis();
            // Timeline when requested, otherwise a chat session.
            req.scene = (message.timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession);
            WXMediaMessage.IMediaObject mediaObject;
            if (message.media instanceof WxMessage.WxTextObject) {
                WxMessage.WxTextObject obj = (WxMessage.WxTextObject) message.media;
                WXTextObject textObject = new WXTextObject();
                textObject.text = obj.text;
                mediaObject = textObject;
            } else if (message.media instanceof WxMessage.WxWebpageObject) {
                WxMessage.WxWebpageObject obj = (WxMessage.WxWebpageObject) message.media;
                WXWebpageObject webObject = new WXWebpageObject();
                webObject.webpageUrl = obj.url;
                mediaObject = webObject;
            } else if (message.media instanceof WxMessage.WxImageObject) {
                WxMessage.WxImageObject obj = (WxMessage.WxImageObject) message.media;
                WXImageObject imageObject = new WXImageObject();
                imageObject.imageData = obj.data;
                mediaObject = imageObject;
            } else if (message.media instanceof WxMessage.WxMusicObject) {
                WxMessage.WxMusicObject obj = (WxMessage.WxMusicObject) message.media;
                WXMusicObject musicObject = new WXMusicObject();
                // Each chained assignment gives the normal and low-band fields the same url.
                musicObject.musicDataUrl = musicObject.musicLowBandDataUrl = obj.dataUrl;
                musicObject.musicUrl = musicObject.musicLowBandUrl = obj.url;
                musicObject.songAlbumUrl = obj.albumUrl;
                musicObject.songLyric = obj.lyric;
                mediaObject = musicObject;
            } else if (message.media instanceof WxMessage.WxVideoObject) {
                WxMessage.WxVideoObject obj = (WxMessage.WxVideoObject) message.media;
                WXVideoObject videoObject = new WXVideoObject();
                videoObject.videoUrl = videoObject.videoLowBandUrl = obj.url;
                mediaObject = videoObject;
            } else if (message.media instanceof WxMessage.WxMiniProgramObject) {
                WxMessage.WxMiniProgramObject obj = (WxMessage.WxMiniProgramObject) message.media;
                WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
                miniProgramObject.webpageUrl = obj.url;
                miniProgramObject.miniprogramType = obj.type;
                miniProgramObject.userName = obj.userName;
                miniProgramObject.path = obj.path;
                miniProgramObject.withShareTicket = obj.withShareTicket;
                mediaObject = miniProgramObject;
                // Mini program cards always go to a session, overriding a timeline request.
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else
                return;

            WXMediaMessage msg = new WXMediaMessage(mediaObject);
            req.message = msg;
            msg.title = message.title;
            msg.description = message.description;
            if (message.thumb != null) {
                msg.setThumbImage(message.thumb);
            }
            // The callback is stored before sendReq so the response can find it. If sendReq fails,
            // sendFailed takes it back and answers it.
            WxState.setCallback("cb_Share", callback);
            if (!api.sendReq(req))
                sendFailed(context, "cb_Share");
        }
    }


    @Override
    public void login(Context context, ResultCallback<Integer, String> callback) {
        IWXAPI api = checkApi(context, null, callback);
        if (api != null) {
            SendAuth.Req req = new SendAuth.Req();
            // The state is the current millis as a string, e.g. "1700000000000".
            req.scope = "snsapi_userinfo";
            req.state = String.valueOf(System.currentTimeMillis());
            WxState.setCallback("cb_Login", callback);
            if (!api.sendReq(req))
                sendFailed(context, "cb_Login");
        }
    }

    @Override
    public void pay(PayParams params, Context context, ResultCallback<Integer, String> callback) {
        // The payment's own appId is registered, so it may differ from the configured one; an
        // empty appId falls back to the configured id.
        IWXAPI api = checkApi(context, params.appId, callback);
        if (api != null) {
            PayReq req = new PayReq();
            req.appId = params.appId;
            req.partnerId = params.partnerId;
            req.prepayId = params.prepayId;
            req.nonceStr = params.nonceStr;
            req.timeStamp = params.timeStamp;
            req.packageValue = params.packageValue;
            req.sign = params.sign;
            req.extData = "wxPay";
            WxState.setCallback("cb_Pay", callback);
            if (!api.sendReq(req))
                sendFailed(context, "cb_Pay");
        }
    }

    @Override
    public void subscribeMessage(SubscribeParams params, Context context, ResultCallback<Integer, String> callback) {
        IWXAPI api = checkApi(context, null, callback);
        if (api != null) {
            SubscribeMessage.Req req = new SubscribeMessage.Req();
            req.templateID = params.templateId;
            req.scene = params.scene;
            req.reserved = "";
            WxState.setCallback("cb_SubscribeMsg", callback);
            if (!api.sendReq(req))
                sendFailed(context, "cb_SubscribeMsg");
        }
    }

    @Override
    public void launchMiniProgram(MiniProgramParams params, Context context, ResultCallback<Integer, String> callback) {
        IWXAPI api = checkApi(context, null, callback);
        if (api != null) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = params.userName;
            req.path = params.path;
            // Any type below RELEASE or above PREVIEW becomes RELEASE; types in that range pass
            // through unchanged.
            req.miniprogramType = params.type < WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE ||
                    params.type > WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW ? WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE : params.type;
            WxState.setCallback("cb_LaunchMiniProgram", callback);
            if (!api.sendReq(req))
                sendFailed(context, "cb_LaunchMiniProgram");
        }
    }

    @Override
    public void openCustomerService(CustomerServiceParams params, Context context, ResultCallback<Integer, String> callback) {
        IWXAPI api = checkApi(context, null, callback);
        if (api != null) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = params.corpId;
            req.url = params.url;
            // Stored under its own key, so this answer cannot be confused with a pending share,
            // login, pay, subscribe or mini program callback.
            WxState.setCallback("cb_OpenCustomerServiceChat", callback);
            if (!api.sendReq(req))
                sendFailed(context, "cb_OpenCustomerServiceChat");
        }
    }
}
