/*
 * Password-reset screen: the user requests a verification code for a phone number, then submits
 * the code with a new password. Both buttons validate input locally and return early with a toast
 * before any request is sent. A successful code request starts a countdown on its own button; a
 * successful reset clears the stored login profile and returns to LoginActivity. The phone field
 * is prefilled from the MOBILE preference, and BuildConfig.build_Type sets the member type sent
 * with the code request and chooses the reset endpoint.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talravan.BuildConfig;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.PrefUtils;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.ShapeButton;

import java.lang.ref.WeakReference;

import okhttp3.FormBody;

public class ForgetPwdActivity extends BaseActivity{

    private CustomizeTitleView customTitle ;
    private EditText etPhone ;
    private EditText etCode ;
    private TextView tvGetCode ;
    private EditText etNewPwd ;
    private EditText etEnsurePwd ;
    private ShapeButton sbReset ;

    private Context mContext ;
    /**
     * Holds the trimmed code from the latest reset attempt; it is only read within that click.
     */
    private String code ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);

        mContext = this ;
        initView();
    }

    public void initView() {
        customTitle = findViewById(R.id.custom_title);
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_get_code);
        etNewPwd = findViewById(R.id.et_new_pwd);
        etEnsurePwd = findViewById(R.id.et_ensure_pwd);
        sbReset = findViewById(R.id.sb_reset);

        // Prefilled from the saved MOBILE preference so a returning user need not retype the
        // number.
        etPhone.setText(PrefUtils.getSharedPrefString(mContext,"MOBILE"));

        initListener();
    }


    public void initListener() {
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //获取验证码
        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = etPhone.getText().toString().trim() ;
                // Invalid numbers stop here, so no code request is sent.
                if (!AppUtil.isPhoneNumValid(mobile)){
                    showToast("请输入正确的手机号") ;
                    return;
                }
                FormBody body = new FormBody.Builder()
                        .add("mobile",mobile)
                        .add("code_type","2")
                        .add("member_type",BuildConfig.build_Type+"")
                        .build();
                String url = "http://www.api-server.example/app/login/mobile_code";
                BasicHttp.postExec(mContext, url, body, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String result) {
                        // The countdown starts only after the server accepts the request; the
                        // button is passed through a WeakReference, so the timer does not keep the
                        // view from being collected, together with the get_code string.
                        AppUtil.startTimer(new WeakReference<>(tvGetCode),getResources().getString(R.string.get_code),60,1);
                    }

                    @Override
                    public void onFailure(String errorMsg) {

                    }
                });
            }
        });


        //重置密码
        sbReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String  mobile = etPhone.getText().toString().trim() ;

                if (!AppUtil.isPhoneNumValid(mobile)){
                    showToast("请输入正确的手机号") ;
                    return;
                }

                // Checks run in the order phone, length, match, code; the first failure shows its
                // toast and nothing is sent.
                if (!isPasswordValid(etNewPwd.getText().toString().trim())){
                    showToast(getResources().getString(R.string.pwd_length_less_6));
                    return;
                }
                if (!etNewPwd.getText().toString().trim().equals(etEnsurePwd.getText().toString().trim())){
                    showToast("两次输入密码不一致");
                    return;
                }
                code = etCode.getText().toString().trim();
                if (code.isEmpty()){
                    showToast("请输入正确的验证码");
                    return;
                }

                FormBody body = new FormBody.Builder()
                        .add("mobile",etPhone.getText().toString().trim())
                        .add("mobile_code",code)
                        .add("pwd",etNewPwd.getText().toString().trim())
                        .build() ;
                // Build type 3 posts to the counselor endpoint; every other build type uses the
                // app login one.
                String url = BuildConfig.build_Type == 3 ? "http://www.api-server.example/api/counselor/back_pwd" :
                        "http://www.api-server.example/app/login/back_pwd";
                BasicHttp.postExec(mContext, url, body, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String result) {
                        showToast("重置密码成功");
                        // Clearing USER_INFO signs the user out: the home tab treats an empty
                        // profile as logged out and sends them to login.
                        PrefUtils.setSharedPrefStringData(mContext,"USER_INFO","");
                        Intent i = new Intent(mContext,LoginActivity.class) ;
                        // CLEAR_TOP drops any activities above an existing LoginActivity in the
                        // task before showing it.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void onFailure(String errorMsg) {

                    }
                });
            }
        });

    }

    /**
     * 验证密码是否合法
     */
    private boolean isPasswordValid(String password) {
        // Length is counted after trimming and must be 6 to 30 inclusive: "abc12" (5) fails,
        // "abc123" (6) passes, and 31 characters fail.
        return password.length() >= 6 &&password.length() <= 30;
    }



}
