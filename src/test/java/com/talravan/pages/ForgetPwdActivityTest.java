/*
 * Covers the password reset screen. With a stored MOBILE, the phone is prefilled, a code is
 * requested with code_type 2 and the reset is posted; the screen then returns to login with
 * CLEAR_TOP and empties USER_INFO. The second test walks the validation toasts in order: phone,
 * password length, matching passwords, code. getCode() and fill() act on the activity field, so
 * each test must launch the screen first.
 */
package com.talravan.pages;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.R;
import com.talravan.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForgetPwdActivityTest extends AppTest {

    /**
     * Set by each test before getCode() or fill() touch it.
     */
    private ForgetPwdActivity activity;

    @Test
    public void resetsPasswordWithSmsCode() {
        login();
        PrefUtils.setSharedPrefStringData(RuntimeEnvironment.getApplication(), "MOBILE", "13812345678");
        reply("app/login/mobile_code", "\"\"");
        reply("app/login/back_pwd", "\"\"");
        activity = launch(ForgetPwdActivity.class);
        assertEquals("13812345678", ((EditText) activity.findViewById(R.id.et_phone)).getText().toString());
        getCode();
        assertEquals("mobile=13812345678&code_type=2&member_type=1", body(request("app/login/mobile_code")));
        fill("112233", "newpass1", "newpass1");
        assertEquals("mobile=13812345678&mobile_code=112233&pwd=newpass1", body(request("app/login/back_pwd")));
        // The flags must equal CLEAR_TOP exactly, not merely include it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next(activity, LoginActivity.class).getFlags());
        assertEquals("重置密码成功", lastToast());
        // USER_INFO is emptied after a successful reset, dropping the stored session.
        assertEquals("", PrefUtils.getSharedPrefString(activity, "USER_INFO"));
    }

    @Test
    public void checksPhonePasswordAndCodeBeforeResetting() {
        reply("app/login/mobile_code", "\"\"");
        activity = launch(ForgetPwdActivity.class);
        // The phone field is still empty, so the phone check fires even though the passwords are
        // valid.
        fill("112233", "newpass1", "newpass1");
        assertEquals("请输入正确的手机号", lastToast());
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13812345678");
        // Five characters fails the six-character minimum.
        fill("112233", "12345", "12345");
        assertEquals("密码长度不能少于6位", lastToast());
        fill("112233", "newpass1", "newpass2");
        assertEquals("两次输入密码不一致", lastToast());
        getCode();
        // A code was requested just before, so the empty code field is the only failing input
        // here.
        fill("", "newpass1", "newpass1");
        assertEquals("请输入正确的验证码", lastToast());
        // Nothing was started, and only the code request reached the server, so each failed check
        // stopped before posting a reset.
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null && requests.size() == 1);
    }

    private void getCode() {
        TextView button = activity.findViewById(R.id.tv_get_code);
        button.performClick();
        // The label reading 60s shows the code request got its reply and the countdown began.
        waitFor(() -> "60s".equals(button.getText().toString()));
    }

    private void fill(String code, String pwd, String ensure) {
        ((EditText) activity.findViewById(R.id.et_code)).setText(code);
        ((EditText) activity.findViewById(R.id.et_new_pwd)).setText(pwd);
        ((EditText) activity.findViewById(R.id.et_ensure_pwd)).setText(ensure);
        activity.findViewById(R.id.sb_reset).performClick();
    }
}
