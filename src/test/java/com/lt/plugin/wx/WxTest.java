/*
 * Checks the WeChat plug-in against WeChatApp, which is installed or removed through static calls
 * and hands back, through answer(), the request the SDK delivered to it. Each test calls a Wx
 * method with a callback that records code and text pairs, then compares the request WeChat
 * received with the answers the callback got. tearDown clears the paid flag so a payment test
 * cannot change later ones.
 */
package com.lt.plugin.wx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lt.plugin.IWx;
import com.lt.plugin.ResultCallback;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WxTest {
    private final IWx wx = new Wx();
    private final List<Object> answers = new ArrayList<>();
    /**
     * Flat pairs of code then text, so two calls fill indexes 0 to 3.
     */
    private final ResultCallback<Integer, String> callback = (code, text) -> {
        answers.add(code);
        answers.add(text);
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WeChatApp.install(true);
    }

    @After
    public void tearDown() {
        WeChatApp.setPaid(false);
    }

    @Test
    public void getAppIdAndIsInstalled() {
        // The value asserted equals WxState.configuredAppId.
        assertEquals("YOUR_WECHAT_APP_ID", wx.getAppId());
        assertTrue(wx.isInstalled(activity));
        WeChatApp.install(false);
        assertFalse(wx.isInstalled(activity));
    }

    @Test
    public void aCallThatCannotReachWeChatToastsAndAnswers100() {
        WeChatApp.install(false);
        // Without WeChat installed, login shows a toast, answers 100 with the same text, and
        // WeChat receives no request.
        wx.login(activity, callback);
        String text = activity.getString(R.string.p_wx_not_install);
        assertEquals(Arrays.asList(100, text), answers);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertNull(WeChatApp.answer());

        // WeChat is there, but the SDK refuses a share without text
        WeChatApp.install(true);
        IWx.WxMessage message = new IWx.WxMessage();
        message.media = new IWx.WxMessage.WxTextObject();
        // The SDK refuses a text object with no text before sending: the answer is 100 with the
        // send-failed text, and no cb_Share callback is left waiting in WxState.
        wx.share(message, activity, callback);
        text = activity.getString(R.string.p_wx_send_failed);
        // subList skips the pair that the login left at indexes 0 and 1.
        assertEquals(Arrays.asList(100, text), answers.subList(2, answers.size()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertNull(WxState.takeCallback("cb_Share"));
    }

    /**
     * Shares media with a fixed title, description and 8 by 8 thumbnail, and returns the request
     * WeChat received. It checks that the thumbnail became thumbData and checks the scene:
     * timeline only when asked and the media is not a mini program, which always goes to a chat
     * session.
     */
    private SendMessageToWX.Req share(Object media, boolean timeline) {
        IWx.WxMessage message = new IWx.WxMessage();
        message.title = "title";
        message.description = "description";
        message.timeline = timeline;
        message.media = media;
        message.thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        wx.share(message, activity, callback);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WeChatApp.answer();
        assertEquals("title", req.message.title);
        assertNotNull(req.message.thumbData);
        assertEquals(timeline && !(media instanceof IWx.WxMessage.WxMiniProgramObject) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession, req.scene);
        return req;
    }

    @Test
    public void shareSendsEachMediaAndAnswersWeChatsResponse() {
        IWx.WxMessage.WxTextObject text = new IWx.WxMessage.WxTextObject();
        text.text = "hello";
        // Each media type maps onto its SDK object: text to text, page url to webpageUrl, image
        // bytes to imageData, music urls to musicUrl and musicDataUrl, video url to videoUrl.
        assertEquals("hello", ((WXTextObject) share(text, true).message.mediaObject).text);
        IWx.WxMessage.WxWebpageObject page = new IWx.WxMessage.WxWebpageObject();
        page.url = "https://example.org/page";
        assertEquals(page.url, ((WXWebpageObject) share(page, false).message.mediaObject).webpageUrl);
        IWx.WxMessage.WxImageObject image = new IWx.WxMessage.WxImageObject();
        image.data = new byte[]{1, 2, 3};
        assertArrayEquals(image.data, ((WXImageObject) share(image, true).message.mediaObject).imageData);
        IWx.WxMessage.WxMusicObject music = new IWx.WxMessage.WxMusicObject();
        music.url = "https://example.org/song";
        music.dataUrl = "https://example.org/song.mp3";
        WXMusicObject sentMusic = (WXMusicObject) share(music, false).message.mediaObject;
        assertEquals(Arrays.asList(music.url, music.dataUrl), Arrays.asList(sentMusic.musicUrl, sentMusic.musicDataUrl));
        IWx.WxMessage.WxVideoObject video = new IWx.WxMessage.WxVideoObject();
        video.url = "https://example.org/video";
        assertEquals(video.url, ((WXVideoObject) share(video, false).message.mediaObject).videoUrl);
        IWx.WxMessage.WxMiniProgramObject mini = new IWx.WxMessage.WxMiniProgramObject();
        mini.url = "https://example.org/mini";
        mini.userName = "gh_mini";
        mini.path = "/pages/index";
        WXMiniProgramObject sentMini = (WXMiniProgramObject) share(mini, true).message.mediaObject;
        assertEquals(mini.url, sentMini.webpageUrl);
        // Only the start of userName is checked, since the sent name may carry more after it.
        assertTrue(sentMini.userName.startsWith(mini.userName));
        // Six shares leave six pairs, each with code 0.
        assertEquals(12, answers.size());
        for (int i = 0; i < 12; i += 2) assertEquals(0, answers.get(i));
    }

    @Test
    public void loginAnswersTheAuthCode() {
        wx.login(activity, callback);
        SendAuth.Req req = (SendAuth.Req) WeChatApp.answer();
        // The auth request asks for snsapi_userinfo, and the text answered is the auth code, here
        // built from the request's state.
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals(Arrays.asList(0, "code-" + req.state), answers);
    }

    @Test
    public void payRegistersItsAppIdAndAnswersWhetherItWasPaid() {
        IWx.PayParams params = new IWx.PayParams();
        params.appId = "wx_pay_app";
        params.partnerId = "partner";
        params.prepayId = "prepay";
        params.nonceStr = "nonce";
        params.timeStamp = "1700000000";
        params.packageValue = "Sign=WXPay";
        params.sign = "sign";
        wx.pay(params, activity, callback);
        PayReq req = (PayReq) WeChatApp.answer();
        // The request carries the params' app id and prepay id with extData wxPay, and the call
        // registers that app id in WxState.
        assertEquals(Arrays.asList("wx_pay_app", "prepay", "wxPay"), Arrays.asList(req.appId, req.prepayId, req.extData));
        assertEquals("wx_pay_app", WxState.appId);
        WeChatApp.setPaid(true);
        wx.pay(params, activity, callback);
        WeChatApp.answer();
        // Unpaid, the first pay answers -2; after setPaid(true), the second answers 0; both carry
        // null text, the errStr that pay responses pass on.
        assertEquals(Arrays.asList(-2, null, 0, null), answers);
    }

    @Test
    public void subscribeMessageAnswersWeChatsResponse() {
        IWx.SubscribeParams params = new IWx.SubscribeParams();
        params.templateId = "template";
        params.scene = 7;
        wx.subscribeMessage(params, activity, callback);
        SubscribeMessage.Req req = (SubscribeMessage.Req) WeChatApp.answer();
        // templateId and scene reach the request as templateID and scene.
        assertEquals(Arrays.asList("template", 7), Arrays.asList(req.templateID, req.scene));
        assertEquals(0, answers.get(0));
    }

    @Test
    public void launchMiniProgramSendsReleaseForATypeOutOfRange() {
        IWx.MiniProgramParams params = new IWx.MiniProgramParams();
        params.userName = "gh_mini";
        params.path = "/pages/index";
        params.type = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
        wx.launchMiniProgram(params, activity, callback);
        // A supported type such as preview is sent as given, while 9 falls back to the release
        // type.
        assertEquals(WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW, ((WXLaunchMiniProgram.Req) WeChatApp.answer()).miniprogramType);
        params.type = 9;
        wx.launchMiniProgram(params, activity, callback);
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, ((WXLaunchMiniProgram.Req) WeChatApp.answer()).miniprogramType);
        // The text of each answer is the response's extMsg, here userName and path joined by a
        // colon.
        assertEquals(Arrays.asList(0, "gh_mini:/pages/index", 0, "gh_mini:/pages/index"), answers);
    }

    @Test
    public void openCustomerServiceAnswersWeChatsResponse() {
        IWx.CustomerServiceParams params = new IWx.CustomerServiceParams();
        params.corpId = "corp";
        params.url = "https://work.weixin.qq.com/kfid/abc";
        wx.openCustomerService(params, activity, callback);
        WXOpenCustomerServiceChat.Req req = (WXOpenCustomerServiceChat.Req) WeChatApp.answer();
        // corpId and url reach the request unchanged, and the answer is 0 with null text.
        assertEquals(Arrays.asList("corp", params.url), Arrays.asList(req.corpId, req.url));
        assertEquals(Arrays.asList(0, null), answers);
    }
}
