package com.talravan.parent.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.talravan.AppTest;
import com.talravan.utils.Constant;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WXEntryActivityTest extends AppTest {

    @Test
    public void failedWeChatSignInIsToastedAndClosesWithoutRequests() {
        int[] codes = {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_COMM};
        String[] toasts = {"发送取消", "发送被拒绝", "发送返回"};
        for (int i = 0; i < codes.length; i++) {
            WXEntryActivity activity = launch(WXEntryActivity.class, fromWeChat(codes[i]));
            assertEquals(toasts[i], lastToast());
            assertTrue(activity.isFinishing());
        }
        assertTrue(requests.isEmpty());
    }

    /** The intent WeChat sends back with a sign-in answer, signed the way the SDK checks it. */
    private static Intent fromWeChat(int errCode) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + Constant.wxAppId;
        return new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, 1, "com.tencent.mm"));
    }
}
