/*
 * Logs a user in with a phone number and an SMS code. The get-code link checks the phone number
 * and calls getLoginCode, which requests a code and, on success, starts AppUtil's timer on that
 * link. The login button checks the phone number and that the code is non-empty, stores the code
 * in a field, then calls login. A successful login caches the response as USER_INFO, sets IS_LOGIN
 * and opens MainActivity in a fresh task. The title bar's secondary button opens RegisterActivity
 * instead.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talravan.BuildConfig;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.PrefUtils;
import com.talravan.widgets.CustomizeTitleView;

import java.lang.ref.WeakReference;

import okhttp3.FormBody;

public class MsgCodeLoginActivity extends BaseActivity {

    private TextView tvGetCode;

    private EditText loginEtPhone;

    private EditText etCode;

    /**
     * Assigned by the login button just before login() is called, and read inside login(), so
     * login() depends on that order.
     */
    private String code;

    Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_code_login);

        tvGetCode = findViewById(R.id.tv_get_code);
        loginEtPhone = findViewById(R.id.login_et_phone);
        etCode = findViewById(R.id.et_code);

        mContext = this;

        CustomizeTitleView titleView = findViewById(R.id.custom_title);

        titleView.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, RegisterActivity.class);
                startActivity(intent);
            }
        });

        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code is requested only for numbers that AppUtil.isPhoneNumValid accepts;
                // otherwise a toast is shown and no request is sent.
                if (AppUtil.isPhoneNumValid(loginEtPhone.getText().toString().trim())) {
                    getLoginCode();
                } else {
                    showToast("请输入正确的手机号");
                }

            }
        });

        findViewById(R.id.sb_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtil.isPhoneNumValid(loginEtPhone.getText().toString().trim())) {
                    showToast("请输入正确的手机号");
                    return;
                }

                code = etCode.getText().toString().trim();
                // Only emptiness is checked on the device; whether the code is correct is left to
                // the server.
                if (code.isEmpty()) {
                    showToast("验证码错误");
                    return;
                }

                login();
            }
        });
    }


    private void getLoginCode() {
        // code_type is fixed at "4" here, while RegisterActivity sends "1" or "5". member_type is
        // the build type as text, so build_Type 3 sends "3".
        FormBody body = new FormBody.Builder()
                .add("mobile", loginEtPhone.getText().toString().trim())
                .add("code_type", "4")
                .add("member_type", BuildConfig.build_Type + "")
                .build();
        BasicHttp.postExec(mContext, "http://www.appserver.example/app/login/mobile_code", body, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // The TextView is passed through a WeakReference, so the timer does not keep it
                // strongly reachable after the activity is gone.
                AppUtil.startTimer(new WeakReference<>(tvGetCode), getResources().getString(R.string.get_code), 60, 1);
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    private void login() {
        FormBody body = new FormBody.Builder()
                .add("mobile", loginEtPhone.getText().toString().trim())
                .add("mobile_code", code)
                .build();


        String url = "";
        // The endpoint is chosen the same way as in ModifyNicknameActivity: build_Type 3 uses one
        // login endpoint and every other type uses the second.
        if (BuildConfig.build_Type == 3) {
            url = "http://www.appserver.example/api/counselor/mobile_login";
        } else {
            url = "http://www.appserver.example/app/login/mobile_login";
        }

        BasicHttp.postExec(mContext, url, body, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // The whole raw response is cached; ModifyNicknameActivity and SecondFragment
                // later read its "info" object for the member id.
                PrefUtils.setSharedPrefStringData(mContext, "USER_INFO", response);
                PrefUtils.setSharedPrefBooleanData(mContext, "IS_LOGIN", true);

                Intent intent = new Intent(mContext, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes this screen and everything beneath it,
                // so Back from MainActivity cannot return to the login flow.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("isFromLogin", true);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }
}
