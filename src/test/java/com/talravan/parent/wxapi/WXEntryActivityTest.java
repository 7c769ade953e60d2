/*
 * Feeds WXEntryActivity sign-in answers built as WeChat's callback Intent and checks what it does
 * with each. Error codes each produce a toast and close the activity with no network traffic.
 * Success exchanges the code for an access token, fetches the profile, and calls the app's
 * third_login, which routes an unregistered user to RegisterActivity. A WeChat token error must
 * end the flow without an uncaught exception on any thread. fromWeChat() builds the Intent that
 * all three tests launch with.
 */
package com.talravan.parent.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.talravan.AppTest;
import com.talravan.pages.RegisterActivity;
import com.talravan.utils.Constant;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WXEntryActivityTest extends AppTest {

    @Test
    public void failedWeChatSignInIsToastedAndClosesWithoutRequests() {
        // codes and toasts are parallel arrays: index i pairs an error code with the toast it
        // should produce.
        int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_COMM};
        String[] toasts = {"发送取消", "发送被拒绝", "发送返回"};
        for (int i = 0; i < codes.length; i++) {
            WXEntryActivity activity = launch(WXEntryActivity.class, fromWeChat(codes[i]));
            assertEquals(toasts[i], lastToast());
            assertTrue(activity.isFinishing());
        }
        assertTrue(requests.isEmpty());
    }

    @Test
    public void weChatSignInOfANewUserGoesToPhoneBinding() {
        replies.put("sns/oauth2/access_token", "{\"access_token\":\"at1\",\"openid\":\"oid1\"}");
        replies.put("sns/userinfo", "{\"openid\":\"oid1\",\"nickname\":\"微信用户\",\"headimgurl\":\"\"}");
        reply("app/login/third_login", "{\"isReg\":false}");
        WXEntryActivity activity = launch(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK));
        // The delivered code, wxcode, is passed on as the code query parameter, and the token from
        // that reply is then used for the profile fetch.
        assertEquals("wxcode", request("sns/oauth2/access_token").getRequestUrl().queryParameter("code"));
        assertEquals("at1", request("sns/userinfo").getRequestUrl().queryParameter("access_token"));
        assertTrue(body(request("app/login/third_login")).contains("openid=oid1"));
        // isReg false sends the user to RegisterActivity, tagged wx and carrying the WeChat
        // profile data.
        Intent intent = next(activity, RegisterActivity.class);
        assertEquals("wx", intent.getStringExtra("whichPart"));
        assertTrue(intent.getStringExtra("thirdPartData").contains("oid1"));
    }

    @Test
    public void weChatTokenErrorEndsSignInWithoutCrashing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a background thread would not fail the test by itself, so uncaught exceptions
        // are collected and asserted on after the old handler is restored.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            replies.put("sns/oauth2/access_token", "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
            launch(WXEntryActivity.class, fromWeChat(BaseResp.ErrCode.ERR_OK));
            request("sns/oauth2/access_token");
            // Gives the background work time to handle the error reply before the checks.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
        // Only the token request is made; the error stops the flow before the profile fetch.
        assertEquals(1, requests.size());
    }

    /** The intent WeChat sends back with a sign-in answer, signed the way the SDK checks it. */
    private static Intent fromWeChat(int errCode) {
        // The response is written into the extras in the SDK's own bundle form, so the activity
        // reads it as a real sign-in answer.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = "wxcode";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The checksum extra is derived from this same content, SDK version 1 and package, so
        // those extras must change together.
        String content = "weixin://sendresp?appid=" + Constant.wxAppId;
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, 1, "com.tencent.mm"));
    }
}
