package com.talravan.pages;

import android.view.View;
import android.widget.EditText;

import com.talravan.AppTest;
import com.talravan.R;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTest {

    @Test
    public void unregisteredPhoneGetsCodeAndShowsInviteField() {
        reply("app/login/mobile_code", "\"123456\"");
        reply("api/member/isRegister", "{\"is_register\":0}");
        final LoginActivity activity = launch(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_et_phone)).setText("13812345678");
        activity.findViewById(R.id.tv_get_code).performClick();

        assertTrue(body(request("app/login/mobile_code")).contains("code_type=4"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.login_et_invite_code).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("13812345678", request("api/member/isRegister").getRequestUrl().queryParameter("mobile"));
    }
}
