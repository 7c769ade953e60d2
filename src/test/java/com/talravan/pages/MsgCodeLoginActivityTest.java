/*
 * Covers login by SMS code. A ten-digit number is rejected before any code is requested, and
 * pressing login without a code reports a code error. The test then requests a code with
 * code_type=4, waits for the 60s countdown, logs in, and lands on MainActivity with isFromLogin
 * set while the login screen finishes.
 */
package com.talravan.pages;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MsgCodeLoginActivityTest extends AppTest {

    @Test
    public void logsInWithSmsCode() {
        reply("app/login/mobile_code", "\"\"");
        reply("app/login/mobile_login", LoginActivityTest.MEMBER);
        MsgCodeLoginActivity activity = launch(MsgCodeLoginActivity.class);
        EditText phone = activity.findViewById(R.id.login_et_phone);
        EditText code = activity.findViewById(R.id.et_code);
        TextView getCode = activity.findViewById(R.id.tv_get_code);
        // Ten digits, one short, so tapping get-code shows the invalid-phone toast.
        phone.setText("1381234567");
        getCode.performClick();
        assertEquals("请输入正确的手机号", lastToast());
        phone.setText("13812345678");
        // The phone is valid now but the code field is still empty, so login is refused with the
        // code-error toast.
        activity.findViewById(R.id.sb_login).performClick();
        assertEquals("验证码错误", lastToast());

        getCode.performClick();
        assertEquals("mobile=13812345678&code_type=4&member_type=1", body(request("app/login/mobile_code")));
        // The countdown label reading "60s" shows that the code request's reply was handled.
        waitFor(() -> "60s".equals(getCode.getText().toString()));
        code.setText("123456");
        activity.findViewById(R.id.sb_login).performClick();
        assertEquals("mobile=13812345678&mobile_code=123456", body(request("app/login/mobile_login")));
        Intent main = next(activity, MainActivity.class);
        assertTrue(main.getBooleanExtra("isFromLogin", false));
        // The login screen finishes after starting MainActivity, so back does not return to it.
        assertTrue(activity.isFinishing());
    }
}
