/*
 * Turns each WeChat response into a call of the callback that a request left in WxState. onCreate
 * passes the launching intent to a WXAPI made with WxState.appId, which then calls onReq or
 * onResp, and each path finishes the activity. The response type picks the key and the text, and
 * the callback is removed as it is used, so it runs at most once.
 */
package com.lt.plugin.wx;

import android.app.Activity;
import android.os.Bundle;

import com.lt.plugin.ResultCallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Receives WeChat's responses (the manifest names it <package>.wxapi.WXEntryActivity and
 * .wxapi.WXPayEntryActivity) and hands each to the callback that its request stored in WxState.
 */
public class WxEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent returning false means neither handler method will run, so the activity
        // finishes here instead.
        if (!WXAPIFactory.createWXAPI(this, WxState.appId, false).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        String key = null;
        String text = resp.errStr;
        // Most types answer with errStr; login answers with the auth code and mini-program launch
        // with extMsg, and an unlisted type keeps key null so no callback is looked up.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                key = "cb_Share";
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                key = "cb_Login";
                text = ((SendAuth.Resp) resp).code;
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                key = "cb_Pay";
                break;
            case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE:
                key = "cb_SubscribeMsg";
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                key = "cb_LaunchMiniProgram";
                text = ((WXLaunchMiniProgram.Resp) resp).extMsg;
                break;
            case ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT:
                key = "cb_OpenCustomerServiceChat";
                break;
        }
        // The callback is null when none was stored under the key or an earlier response already
        // took it.
        ResultCallback<Integer, String> callback = key == null ? null : WxState.takeCallback(key);
        if (callback != null) callback.onResult(resp.errCode, text);
        finish();
    }
}
