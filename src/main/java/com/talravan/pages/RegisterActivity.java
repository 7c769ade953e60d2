/*
 * Handles the phone-number step of registration, and also binds a phone number to a third-party
 * login when the intent carries "isComeFromThird". The activity itself is the click listener for
 * the get-code link, the next button and the title's return action, and onClick dispatches on the
 * view id. In normal registration, the phone number and code are passed on to SetPwdActivity
 * without a request. In binding mode, HttpManager.thirdPartyRegister is called with fields from
 * the third-party JSON. The login is then stored, and HttpManager.isInfoComplete decides whether
 * the user goes to an extra-info screen or to MainActivity.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talravan.BuildConfig;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.pages.counsellor.AddHelperExtraInfoActivity;
import com.talravan.pages.parent.AddExtraInfoActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.ShapeButton;

import java.lang.ref.WeakReference;

import okhttp3.FormBody;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText etPhone;
    private ShapeButton sbNext;
    private EditText etCode;
    private String code;
    private TextView tvGetCode;
    private CustomizeTitleView customTitle;
    private Context mContext;
    /**
     * 是否是第三方登录来的
     */
    private boolean isComeFromThird = false;

    /**
     * Third-party source passed to thirdPartyRegister; it starts as "wx" and is replaced by the
     * intent's "whichPart" extra in binding mode.
     */
    private String whichPart = "wx";

    /**
     * JSON text from the third-party login; only "openid", "nickname" and "headimgurl" are read
     * from it.
     */
    private String thirdPartData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_register);

        initView();
    }

    private void initView() {
        customTitle = findViewById(R.id.custom_title);
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_get_code);
        sbNext = findViewById(R.id.sb_next);

        // The mere presence of the key turns binding mode on; its value is never read.
        if (getIntent().hasExtra("isComeFromThird")) {
            isComeFromThird = true;
            customTitle.setTitle("绑定手机号");
            thirdPartData = getIntent().getStringExtra("thirdPartData");
            whichPart = getIntent().getStringExtra("whichPart");
        }

        initListener();
    }

    private void initListener() {
        sbNext.setOnClickListener(this);
        // The title view hands a view to this listener, and onClick finishes the screen only when
        // that view's id is R.id.menu_return.
        customTitle.setReturnListener(this);
        tvGetCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_get_code:
                if (AppUtil.isPhoneNumValid(etPhone.getText().toString().trim())) {
                    getRegisterCode();
                } else {
                    showToast("请输入正确的手机号");
                }
                break;
            case R.id.sb_next:
                if (!AppUtil.isPhoneNumValid(etPhone.getText().toString().trim())) {
                    showToast("请输入正确的手机号");
                    return;
                }

                // Kept in a field so both the binding path and the SetPwdActivity path use the
                // same trimmed code.
                code = etCode.getText().toString().trim();
                if (StringUtil.isEmpty(code)) {
                    showToast("验证码错误");
                    return;
                }

                if (isComeFromThird) {
                    JSONObject jsonObject = JSONObject.parseObject(thirdPartData);
                    String headImgUrl = jsonObject.getString("headimgurl");

                    HttpManager.thirdPartyRegister(mContext, etPhone.getText().toString().trim(),
                            code, whichPart, jsonObject.getString("openid"), jsonObject.getString("nickname"), headImgUrl,
                            0, "",
                            new BasicHttp.IMyCallBack() {
                                @Override
                                public void onResponse(String response) {
                                    // The login is stored before the completeness check, so it
                                    // stays saved whatever isInfoComplete returns or if that call
                                    // fails.
                                    PrefUtils.setSharedPrefBooleanData(mContext, "IS_LOGIN", true);
                                    PrefUtils.setSharedPrefStringData(mContext, "USER_INFO", response);

                                    JSONObject jsonObject = JSONObject.parseObject(response);
                                    // The member id is read from info.id, the same response shape
                                    // that MsgCodeLoginActivity caches.
                                    String memberId = jsonObject.getJSONObject("info").getString("id");

                                        HttpManager.isInfoComplete(mContext, memberId, new BasicHttp.IMyCallBack() {
                                            @Override
                                            public void onResponse(String response) {
                                                JSONObject jsonObject = JSONObject.parseObject(response);
                                                // isComplete equal to 0 sends the user to an
                                                // extra-info screen: AddExtraInfoActivity for
                                                // build_Type 1 and AddHelperExtraInfoActivity for
                                                // every other type. Any other value goes straight to
                                                // MainActivity.
                                                if (jsonObject.getJSONObject("info").getInteger("isComplete") == 0) {
                                                    Intent intent = null;
                                                    if (BuildConfig.build_Type == 1) {
                                                        intent = new Intent(mContext, AddExtraInfoActivity.class);
                                                    } else {
                                                        intent = new Intent(mContext, AddHelperExtraInfoActivity.class);
                                                    }
                                                    startActivity(intent);
                                                    finish();

                                                } else {
                                                    // Unlike MsgCodeLoginActivity, no task-clearing
                                                    // flags are set here; finish() removes only this
                                                    // screen from the back stack.
                                                    Intent intent = new Intent(mContext, MainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }

                                            @Override
                                            public void onFailure(String msg) {

                                            }
                                        });
                                }

                                @Override
                                public void onFailure(String msg) {

                                }
                            });
                } else {
                    // No request is made on this path; SetPwdActivity receives the phone number,
                    // the code and an empty email, and this activity is left on the back stack.
                    Intent intent = new Intent(mContext, SetPwdActivity.class);
                    intent.putExtra("mobile", etPhone.getText().toString().trim());
                    intent.putExtra("code", code);
                    intent.putExtra("email", "");
                    startActivity(intent);
                }

                break;
            case R.id.menu_return:
                finish();
                break;
        }
    }

    private void getRegisterCode() {
        String code_type;
        // The code type depends on the mode: "5" in binding mode and "1" for normal registration.
        if (isComeFromThird) {
            code_type = "5";
        } else {
            code_type = "1";
        }
        FormBody body = new FormBody.Builder()
                .add("mobile", etPhone.getText().toString().trim())
                .add("code_type", code_type)
                .add("member_type", BuildConfig.build_Type + "")
                .build();
        BasicHttp.postExec(this, "http://www.appserver.example/app/login/mobile_code", body, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // After a successful send, focus moves to the code field so the user can type the
                // code at once.
                etCode.setFocusable(true);
                etCode.requestFocus();

                AppUtil.startTimer(new WeakReference<>(tvGetCode), getResources().getString(R.string.get_code), 60, 1);
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }


}
