/*
 * Walks through sign-up on two screens. RegisterActivity checks the phone, requests an SMS code
 * with code_type=1, and passes mobile, code and an empty email to SetPwdActivity. SetPwdActivity
 * checks the password pair and posts the register form. On success it opens MainActivity as a
 * fresh task and stores the returned token. The second test feeds each bad input and checks its
 * toast, and that no screen was started and no request was sent.
 */
package com.talravan.pages;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.utils.AppUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AppTest {

    @Test
    public void signsUpWithPhoneCodeAndPassword() {
        // Both replies are canned before launch; the code request only needs to succeed, so its
        // body is an empty JSON string.
        reply("app/login/mobile_code", "\"\"");
        reply("app/login/register", LoginActivityTest.MEMBER);
        RegisterActivity register = launch(RegisterActivity.class);
        type(register, R.id.et_phone, "13812345678");
        register.findViewById(R.id.tv_get_code).performClick();
        assertEquals("mobile=13812345678&code_type=1&member_type=1", body(request("app/login/mobile_code")));
        // The code is entered only after the countdown shows "60s", which proves the code
        // request's reply was handled.
        waitFor(() -> "60s".equals(((TextView) register.findViewById(R.id.tv_get_code)).getText().toString()));
        type(register, R.id.et_code, "654321");
        register.findViewById(R.id.sb_next).performClick();
        Intent next = started(register, SetPwdActivity.class);
        assertEquals("13812345678", next.getStringExtra("mobile"));
        assertEquals("654321", next.getStringExtra("code"));
        // Phone sign-up passes email as an empty string, not as a missing extra.
        assertEquals("", next.getStringExtra("email"));

        SetPwdActivity setPwd = launch(SetPwdActivity.class, next);
        type(setPwd, R.id.et_new_pwd, "secret1");
        type(setPwd, R.id.et_ensure_pwd, "secret1");
        setPwd.findViewById(R.id.sb_ensure).performClick();
        // grade=0 and an empty email are sent because this flow never asks for them.
        assertEquals("mobile=13812345678&mobile_code=654321&pwd=secret1&type1=1&grade=0&email=",
                body(request("app/login/register")));
        // Exactly these two flags are expected, so back from MainActivity cannot return to the
        // sign-up screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next(setPwd, MainActivity.class).getFlags());
        // The token comes from the member JSON returned by the register reply.
        assertEquals("tk7", AppUtil.getToken(setPwd));
    }

    @Test
    public void checksPhoneCodeAndPasswordBeforeRegistering() {
        RegisterActivity register = launch(RegisterActivity.class);
        // Eleven digits, but the number starts with 2, so it is rejected as a bad phone.
        type(register, R.id.et_phone, "23812345678");
        register.findViewById(R.id.sb_next).performClick();
        assertEquals("请输入正确的手机号", lastToast());
        type(register, R.id.et_phone, "13812345678");
        register.findViewById(R.id.sb_next).performClick();
        assertEquals("验证码错误", lastToast());

        // Launches SetPwdActivity from a hand-built intent so its checks run without going through
        // RegisterActivity.
        SetPwdActivity setPwd = launch(SetPwdActivity.class, new Intent()
                .putExtra("mobile", "13812345678").putExtra("code", "654321").putExtra("email", ""));
        // " 12345 " is seven characters long but is still rejected as too short, so the length
        // rule applies to the trimmed text.
        type(setPwd, R.id.et_new_pwd, " 12345 ");
        type(setPwd, R.id.et_ensure_pwd, "12345");
        setPwd.findViewById(R.id.sb_ensure).performClick();
        assertEquals("密码长度不能少于6位", lastToast());
        type(setPwd, R.id.et_new_pwd, "secret1");
        // "secret1" now passes the length rule but does not match "12345", so the mismatch toast
        // shows instead.
        setPwd.findViewById(R.id.sb_ensure).performClick();
        assertEquals("两次输入密码不一致", lastToast());
        // None of the rejected attempts may start an activity or reach the server.
        assertTrue(shadowOf(register).peekNextStartedActivity() == null && requests.isEmpty());
    }

    /**
     * Sets the text directly; throws ClassCastException if the id is not an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
