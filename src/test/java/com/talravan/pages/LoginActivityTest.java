/*
 * Drives the login screen and QQ sign-in against canned replies. SMS login asks isRegister whether
 * to show the invite field, posts mobile_login, then routes by isComplete to profile completion or
 * the main screen. QQ sign-in uses the answers set through Tencent and UserInfo, posts
 * third_login, and either opens main or passes the QQ profile to RegisterActivity to bind a phone.
 * getCode() launches the activity that codeButton(), type() and next() then use, and the @After
 * hook resets the QQ answers after every test.
 */
package com.talravan.pages;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.pages.parent.AddExtraInfoActivity;
import com.talravan.utils.PrefUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    /**
     * The id and token of this member come back as member_id=7&token=tk7 in later request bodies.
     */
    static final String MEMBER = "{\"id\":\"7\",\"token\":\"tk7\",\"mobile\":\"13812345678\"}";
    private LoginActivity activity;

    @After
    public void signOutOfQQ() {
        // These answers are set through static calls, so they are cleared after each test to keep
        // a QQ session from carrying into the next one.
        Tencent.setSignedInAnswer(null, null, null);
        UserInfo.setAnswer(null, null);
    }

    @Test
    public void logsInWithSmsCodeThenCompletesProfile() {
        reply("app/login/mobile_code", "\"\"");
        reply("api/member/isRegister", "{\"is_register\":1}");
        reply("app/login/mobile_login", MEMBER);
        reply("app/member/isComplete", "{\"isComplete\":0}");
        getCode("13812345678");
        // Login asks for code_type 4, whereas the reset screen sends 2 and the bind screen 5.
        assertEquals("mobile=13812345678&code_type=4&member_type=1", body(request("app/login/mobile_code")));
        waitFor(() -> "60s".equals(codeButton().getText().toString()));
        // The button is not clickable while its countdown runs.
        assertFalse(codeButton().isClickable());

        type(R.id.et_code, "123456");
        activity.findViewById(R.id.sb_login).performClick();
        // promo_code is sent even when it is empty.
        assertEquals("mobile=13812345678&mobile_code=123456&promo_code=", body(request("app/login/mobile_login")));
        assertEquals("member_id=7&token=tk7", body(request("app/member/isComplete")));
        // isComplete 0 routes to AddExtraInfoActivity instead of the main screen.
        next(AddExtraInfoActivity.class);
        assertTrue(PrefUtils.getSharedPrefBoolean(activity, "IS_LOGIN"));
    }

    @Test
    public void unregisteredPhoneSendsInviteCodeAndCompleteProfileOpensMain() {
        reply("app/login/mobile_code", "\"\"");
        reply("api/member/isRegister", "{\"is_register\":0}");
        reply("app/login/mobile_login", MEMBER);
        reply("app/member/isComplete", "{\"isComplete\":1}");
        getCode("13812345678");
        View invite = activity.findViewById(R.id.login_et_invite_code);
        // The invite field stays hidden until the isRegister reply marks the number as
        // unregistered.
        assertEquals(View.GONE, invite.getVisibility());
        assertEquals("13812345678", request("api/member/isRegister").getRequestUrl().queryParameter("mobile"));
        waitFor(() -> invite.getVisibility() == View.VISIBLE && "60s".equals(codeButton().getText().toString()));

        type(R.id.login_et_invite_code, "INV9");
        type(R.id.et_code, "123456");
        activity.findViewById(R.id.sb_login).performClick();
        assertTrue(body(request("app/login/mobile_login")).endsWith("&promo_code=INV9"));
        // With a complete profile, main opens as a fresh task and clears the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next(MainActivity.class).getFlags());
    }

    @Test
    public void checksPhoneAndCodeBeforeLoggingIn() {
        reply("app/login/mobile_code", "\"\"");
        reply("api/member/isRegister", "{\"is_register\":1}");
        // Ten digits fails the phone check, both for the code request and for login.
        getCode("1381234567");
        assertEquals("请输入正确的手机号", lastToast());
        activity.findViewById(R.id.sb_login).performClick();
        assertEquals("请输入正确的手机号", lastToast());

        type(R.id.login_et_phone, "13812345678");
        activity.findViewById(R.id.sb_login).performClick();
        assertEquals("验证码不能为空", lastToast());
        codeButton().performClick();
        waitFor(() -> "60s".equals(codeButton().getText().toString()));
        // The error reply's message is toasted, and the screen must stay open.
        replyError("app/login/mobile_login", 400, "验证码错误");
        type(R.id.et_code, "654321");
        activity.findViewById(R.id.sb_login).performClick();
        assertEquals("mobile=13812345678&mobile_code=654321&promo_code=", body(request("app/login/mobile_login")));
        waitFor(() -> "验证码错误".equals(lastToast()) && !activity.isFinishing());
    }

    @Test
    public void serverErrorAndNetworkFailureAreToastedAndGiveNoCode() throws Exception {
        replyError("app/login/mobile_code", 400, "发送太频繁");
        reply("api/member/isRegister", "{\"is_register\":1}");
        getCode("13812345678");
        waitFor(() -> ShadowToast.showedToast("发送太频繁"));

        // With the server shut down, the next request fails; the network toast appears and the
        // button keeps its label, so no countdown started.
        server.shutdown();
        codeButton().performClick();
        waitFor(() -> ShadowToast.showedToast("网络连接失败"));
        assertEquals("获取验证码", codeButton().getText().toString());
    }

    @Test
    public void qqSignInOfUnknownAccountBindsPhoneThenOpensMain() {
        // QQ reports a session with openid qq-open-1, and third_login answers isReg false, so a
        // phone has to be bound.
        Tencent.setSignedInAnswer("qq-open-1", "qq-token", "7776000");
        UserInfo.setAnswer("小明妈妈", "http://127.0.0.1/head.png");
        reply("app/login/third_login", "{\"isReg\":false}");
        reply("app/login/mobile_code", "\"\"");
        reply("app/login/third_register", MEMBER);
        reply("app/member/isComplete", "{\"isComplete\":1}");
        activity = launch(LoginActivity.class);
        activity.findViewById(R.id.iv_qq).performClick();
        assertEquals("type=qq&openid=qq-open-1&member_type=1", body(request("app/login/third_login")));
        Intent bind = next(RegisterActivity.class);
        assertEquals("qq", bind.getStringExtra("whichPart"));
        // thirdPartData carries the QQ nickname and avatar as JSON for the bind screen.
        JSONObject data = JSONObject.parseObject(bind.getStringExtra("thirdPartData"));
        assertEquals("小明妈妈", data.getString("nickname"));
        assertEquals("http://127.0.0.1/head.png", data.getString("headimgurl"));

        RegisterActivity register = launch(RegisterActivity.class, bind);
        assertEquals("绑定手机号", ((TextView) register.findViewById(R.id.title)).getText().toString());
        ((EditText) register.findViewById(R.id.et_phone)).setText("13812345678");
        register.findViewById(R.id.tv_get_code).performClick();
        assertTrue(body(request("app/login/mobile_code")).contains("code_type=5"));
        waitFor(() -> "60s".equals(((TextView) register.findViewById(R.id.tv_get_code)).getText().toString()));
        ((EditText) register.findViewById(R.id.et_code)).setText("778899");
        register.findViewById(R.id.sb_next).performClick();
        // The bind request combines phone, code, QQ identity and profile, and sends grade 0 and an
        // empty email as they are.
        assertEquals("mobile=13812345678&mobile_code=778899&type=qq&openid=qq-open-1&nick_name=小明妈妈"
                        + "&avatar=http://127.0.0.1/head.png&grade=0&email=&member_type=1",
                body(request("app/login/third_register")));
        next(register, MainActivity.class);
        // The stored user info now holds the returned token tk7.
        assertTrue(PrefUtils.getSharedPrefString(register, "USER_INFO").contains("tk7"));
    }

    @Test
    public void qqWithoutSessionDoesNothingAndKnownAccountOpensMain() {
        reply("app/login/third_login", "{\"isReg\":true,\"id\":\"7\",\"token\":\"tk7\"}");
        activity = launch(LoginActivity.class);
        activity.findViewById(R.id.iv_qq).performClick();
        // No signed-in answer is set yet, so tapping QQ must send no request.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(requests.isEmpty());

        Tencent.setSignedInAnswer("qq-open-2", "qq-token", "7776000");
        activity.findViewById(R.id.iv_qq).performClick();
        assertTrue(body(request("app/login/third_login")).contains("openid=qq-open-2"));
        next(MainActivity.class);
        assertTrue(PrefUtils.getSharedPrefBoolean(activity, "IS_LOGIN"));
    }

    /**
     * Launches a fresh login screen and keeps it in activity for the other helpers, then types the
     * phone and taps the code button.
     */
    private void getCode(String phone) {
        activity = launch(LoginActivity.class);
        type(R.id.login_et_phone, phone);
        codeButton().performClick();
    }

    private TextView codeButton() {
        return activity.findViewById(R.id.tv_get_code);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the next started activity from the current login screen.
     */
    private Intent next(Class<?> cls) {
        return next(activity, cls);
    }
}
