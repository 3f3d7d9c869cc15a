package com.lt.plugin.wx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the WeChat app (package com.tencent.mm) under Robolectric; WeChat itself cannot be had
 * here. It is installed or not, reads back the last request that the WeChat SDK sent it (a started
 * activity, or a query to its content provider), and answers it through the SDK's own classes to the
 * app's entry activity, which Robolectric then runs. Pay answers unpaid unless setPaid(true).
 */
public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static boolean paid;
    private static Uri queryUri;
    private static String[] queryArgs;

    private WeChatApp() {
    }

    public static void install(boolean installed) {
        Application app = RuntimeEnvironment.getApplication();
        queryUri = null;
        if (!installed) {
            shadowOf(app.getPackageManager()).removePackage(PACKAGE);
            return;
        }
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    /**
     * Answers the last request sent to WeChat and runs the app's entry activity with the answer.
     * Returns that request as WeChat read it, or null when none came.
     */
    public static BaseReq answer() {
        Application app = RuntimeEnvironment.getApplication();
        BaseReq req = null;
        BaseResp resp = null;
        String entry = ".wxapi.WXEntryActivity";
        Intent started;
        while (req == null && (started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() == null || !PACKAGE.equals(started.getComponent().getPackageName())) continue;
            Bundle extras = started.getExtras();
            switch (extras.getInt("_wxapi_command_type")) {
                case ConstantsAPI.COMMAND_SENDAUTH:
                    SendAuth.Req auth = new SendAuth.Req(extras);
                    SendAuth.Resp authResp = new SendAuth.Resp();
                    // The login code is built from the request's state here, unlike WeChat, which
                    // issues its own authorization code that is not tied to the state.
                    authResp.code = "code-" + auth.state;
                    authResp.state = auth.state;
                    req = auth;
                    resp = authResp;
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                    req = new SendMessageToWX.Req(extras);
                    resp = new SendMessageToWX.Resp();
                    break;
                case ConstantsAPI.COMMAND_PAY_BY_WX:
                    PayReq pay = new PayReq();
                    pay.fromBundle(extras);
                    PayResp payResp = new PayResp();
                    payResp.prepayId = pay.prepayId;
                    payResp.extData = pay.extData;
                    payResp.errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
                    req = pay;
                    resp = payResp;
                    entry = ".wxapi.WXPayEntryActivity";
                    break;
            }
        }
        Bundle bundle = new Bundle();
        if (req != null) {
            resp.transaction = req.transaction;
            resp.toBundle(bundle);
        } else if (queryUri != null) {
            String[] args = queryArgs;
            switch (queryUri.getLastPathSegment()) {
                case "openTypeWebview":
                    SubscribeMessage.Req subscribe = new SubscribeMessage.Req();
                    subscribe.scene = Integer.parseInt(args[2]);
                    subscribe.templateID = args[3];
                    subscribe.reserved = args[4];
                    // WeChat answers a subscription as a message whose ext carries the result.
                    ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
                    show.message = new WXMediaMessage();
                    show.message.messageExt = "weixin://subscribe?wx_internal_resptype=subscribemessage&ret=0&openid=openid-" + args[0]
                            + "&template_id=" + subscribe.templateID + "&scene=" + subscribe.scene + "&action=confirm&reserved=" + subscribe.reserved;
                    show.toBundle(bundle);
                    req = subscribe;
                    break;
                case "launchWXMiniprogram":
                    WXLaunchMiniProgram.Req launch = new WXLaunchMiniProgram.Req();
                    launch.userName = args[1];
                    launch.path = args[2];
                    launch.miniprogramType = Integer.parseInt(args[3]);
                    WXLaunchMiniProgram.Resp launchResp = new WXLaunchMiniProgram.Resp();
                    // extMsg is built here from the user name and path, whereas in WeChat it
                    // carries whatever the launched mini program hands back.
                    launchResp.extMsg = launch.userName + ":" + launch.path;
                    launchResp.toBundle(bundle);
                    req = launch;
                    break;
                case "openCustomerServiceChat":
                    WXOpenCustomerServiceChat.Req chat = new WXOpenCustomerServiceChat.Req();
                    chat.corpId = args[1];
                    chat.url = args[2];
                    new WXOpenCustomerServiceChat.Resp(bundle).toBundle(bundle);
                    req = chat;
                    break;
            }
            queryUri = null;
        }
        if (req == null) return null;
        deliver(app, entry, bundle);
        return req;
    }

    /** Sends the answer the way WeChat does, then does Android's part: runs the activity it names. */
    private static void deliver(Application app, String entry, Bundle bundle) {
        final Intent[] sent = new Intent[1];
        ContextWrapper weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }

            @Override
            public void startActivity(Intent intent) {
                sent[0] = intent;
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + entry;
        args.bundle = bundle;
        args.token = "com.tencent.mm.openapi.token";
        args.launchMode = 1;
        MMessageActV2.send(weChat, args);
        Intent intent = sent[0].putExtra("wx_token_key", args.token);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        String name = target.activityInfo.targetActivity != null ? target.activityInfo.targetActivity : target.activityInfo.name;
        try {
            Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** WeChat's provider for the requests that the SDK sends as queries. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            queryUri = uri;
            queryArgs = selectionArgs;
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
