/*
 * Lets a user sign in with a phone number and an SMS code, or start a WeChat or QQ sign-in, and
 * then sends them to the right screen. Asking for a code posts the phone number and, on success,
 * starts a timer on the get-code label; in build type 1 it also asks the server whether the number
 * is registered and shows the invite-code field if it is not. The login button checks the input,
 * then posts the number, the code and the invite code. It saves the reply as USER_INFO with
 * IS_LOGIN set, then asks whether the profile is complete to choose the next screen. The QQ path
 * runs through BaseUiListener, which exchanges the openid for a server login and then either
 * registers a new user or opens the main screen.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.talravan.utils.Constant;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.ShapeButton;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;

import okhttp3.FormBody;

public class LoginActivity extends BaseActivity {

    private EditText loginEtPhone;
    private EditText edInviteCode;
    private ShapeButton sbLogin;
    private ImageView ivWechat;
    private ImageView ivQq;
    private EditText etCode;
    private TextView tvGetCode;
    private Context mContext;
    /**
     * Scope string passed to every QQ login call made by this screen.
     */
    public static final String ACOPE_ALL = "all";
    /**
     * Holds the listener created for a QQ login started without a valid session; the re-login
     * branch passes a fresh BaseUiListener instead of this one.
     */
    private BaseUiListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginEtPhone = findViewById(R.id.login_et_phone);
        edInviteCode = findViewById(R.id.login_et_invite_code);
        sbLogin = findViewById(R.id.sb_login);
        ivWechat = findViewById(R.id.iv_wechat);
        ivQq = findViewById(R.id.iv_qq);
        etCode = findViewById(R.id.et_code);
        tvGetCode = findViewById(R.id.tv_get_code);

        // Fills in the last phone number kept under MOBILE. The cursor goes to the end of the
        // trimmed text, which can never be longer than the text itself; an 11-digit number, for
        // example, puts it after the 11th digit.
        String phone = PrefUtils.getSharedPrefString(mContext, "MOBILE");
        if (!StringUtil.isEmpty(phone)) {
            loginEtPhone.setText(phone);
            loginEtPhone.setSelection(loginEtPhone.getText().toString().trim().length());
        }
        CustomizeTitleView customTitle = findViewById(R.id.custom_title);
        if ("http://www.app-server.example/".contains("test.")) {
            customTitle.setTitle("测试版本");
        }
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPhoneAndCode();
            }
        });
        ivWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sends the WeChat authorization request through the shared API; nothing in
                // this class handles the reply.
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_微信登录";
                Constant.getWxApi().sendReq(req);
            }
        });

        tvGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code is requested only for a number AppUtil accepts. In build type 1 the
                // registration check runs as a separate request, and the two replies may arrive in
                // either order.
                if (AppUtil.isPhoneNumValid(loginEtPhone.getText().toString().trim())) {
                    getLoginCode();
                    if (BuildConfig.build_Type == 1) {
                        checkIsReg();
                    }
                } else {
                    showToast("请输入正确的手机号");
                }
            }
        });

        ivQq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener = new BaseUiListener();
                Tencent mTencent = Constant.getQQApi();
                // A still-valid QQ session is logged out first, so a new login runs instead of
                // reusing it; both branches report to a BaseUiListener.
                if (!mTencent.isSessionValid()) {
                    mTencent.login(LoginActivity.this, ACOPE_ALL, listener);
                } else {
                    mTencent.logout(mContext);
                    mTencent.login(LoginActivity.this, ACOPE_ALL, new BaseUiListener());
                }
            }
        });
    }

    /**
     * Asks the server to send a login code for the entered number, with code_type 4 and the build
     * type as member_type.
     */
    private void getLoginCode() {
        FormBody build = new FormBody.Builder()
                .add("mobile", loginEtPhone.getText().toString().trim())
                .add("code_type", "4")
                .add("member_type", BuildConfig.build_Type + "")
                .build();
        BasicHttp.postExec(mContext, "http://www.app-server.example/app/login/mobile_code", build, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // The timer on the get-code label starts only after a successful reply. The weak
                // reference keeps the timer from holding the view, and focus moves to the code
                // field so the code can be typed next.
                AppUtil.startTimer(new WeakReference<>(tvGetCode), getResources().getString(R.string.get_code), 60, 1);
                etCode.setFocusable(true);
                etCode.requestFocus();
            }

            // Failures are ignored, so no timer starts and the label stays as it was.
            @Override
            public void onFailure(String errorMsg) {
            }
        });
    }

    /**
     * Asks whether the entered number is registered, with the phone number and build type in the
     * query string.
     */
    private void checkIsReg() {
        String phone = loginEtPhone.getText().toString().trim();
        String url = "http://www.app-server.example/api/member/isRegister" + "?mobile=" + phone + "&&type=" + BuildConfig.build_Type;
        BasicHttp.getExec(mContext, url, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = JSONObject.parseObject(response);
                JSONObject info = jsonObject.getJSONObject("info");
                Integer isReg = info.getInteger("is_register");
                // An is_register of 0 shows the invite-code field; nothing in this class hides it
                // again, so once shown it stays visible.
                if (isReg == 0) {
                    edInviteCode.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, false);
    }

    /**
     * 验证手机号是否有效 | 验证码是否为空(验证码由服务器校验)
     */
    private void checkPhoneAndCode() {
        String phone = loginEtPhone.getText().toString().trim();
        if (!AppUtil.isPhoneNumValid(phone)) {
            showToast(getResources().getString(R.string.input_right_phone));
            return;
        }
        String code = etCode.getText().toString().trim();
        if (StringUtil.isEmpty(code)) {
            showToast("验证码不能为空");
            return;
        }

        login();
    }

    /**
     * Posts the phone number, the code and the invite code, which is empty if that field was never
     * filled; build type 3 posts to a different login endpoint than the other types.
     */
    private void login() {
        FormBody build = new FormBody.Builder()
                .add("mobile", loginEtPhone.getText().toString().trim())
                .add("mobile_code", etCode.getText().toString().trim())
                .add("promo_code", edInviteCode.getText().toString().trim())
                .build();
        String url;
        if (BuildConfig.build_Type == 3) {
            url = "http://www.app-server.example/api/counselor/mobile_login";
        } else {
            url = "http://www.app-server.example/app/login/mobile_login";
        }
        BasicHttp.postExec(mContext, url, build, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // Login state is saved before the completeness check, so the user counts as signed
                // in even if that check fails or reports an incomplete profile.
                PrefUtils.setSharedPrefStringData(mContext, "USER_INFO", response);
                PrefUtils.setSharedPrefBooleanData(mContext, "IS_LOGIN", true);
                JSONObject jsonObject = JSONObject.parseObject(response);
                JSONObject jsonInfo = jsonObject.getJSONObject("info");
                String id = jsonInfo.getString("id");
                // The id from the login reply's info object is used for the completeness query,
                // whose result chooses the next screen.
                HttpManager.isInfoComplete(mContext, id, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject json = JSONObject.parseObject(response);
                        JSONObject info = json.getJSONObject("info");
                        int isComplete = info.getInteger("isComplete");
                        // When isComplete is 0, build type 1 goes to AddExtraInfoActivity and any
                        // other type to AddHelperExtraInfoActivity, without clearing the task; any
                        // other value opens MainActivity.
                        if (isComplete == 0) {
                            Intent intent;
                            if (BuildConfig.build_Type == 1) {
                                intent = new Intent(LoginActivity.this.mContext, AddExtraInfoActivity.class);
                            } else {
                                intent = new Intent(LoginActivity.this.mContext, AddHelperExtraInfoActivity.class);
                            }
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(LoginActivity.this.mContext, MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK empties the back stack, so
                            // pressing Back on the main screen cannot return to login.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                    }
                });

            }

            @Override
            public void onFailure(String errorMsg) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes QQ login results to the Tencent SDK, which reports them to a new BaseUiListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, new BaseUiListener());
    }

    /**
     * Receives the QQ login result: onComplete parses the reply as JSON for openid, access_token
     * and expires_in, then runs the server-side third-party login.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            final JSONObject jsonObject = JSONObject.parseObject(response.toString());
            final String openId = jsonObject.getString("openid");
            HttpManager.thirdPartyLogin(mContext, "qq", openId, new BasicHttp.IMyCallBack() {
                @Override
                public void onResponse(String response) {
                    JSONObject object = JSONObject.parseObject(response);
                    JSONObject info = object.getJSONObject("info");
                    // A missing isReg key counts as not registered.
                    boolean isReg = false;
                    if (info.containsKey("isReg")) {
                        isReg = info.getBoolean("isReg");
                    }
                    if (!isReg) { // 未注册
                        // For a new user, the token from the QQ reply is set on the shared QQ API
                        // so that UserInfo can fetch the QQ profile.
                        String accessToken = jsonObject.getString("access_token");
                        String expiresIn = jsonObject.getString("expires_in");
                        Constant.getQQApi().setOpenId(openId);
                        Constant.getQQApi().setAccessToken(accessToken, expiresIn);
                        QQToken qqToken = Constant.getQQApi().getQQToken();
                        UserInfo userInfo = new UserInfo(LoginActivity.this, qqToken);
                        userInfo.getUserInfo(new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                                JSONObject object = JSONObject.parseObject(o.toString());
                                // The QQ avatar is copied to headimgurl and the openid is added;
                                // the whole object then goes to RegisterActivity as thirdPartData
                                // with whichPart set to qq.
                                object.put("headimgurl", object.getString("figureurl_qq"));
                                object.put("openid", openId);
                                Intent intent = new Intent(mContext, RegisterActivity.class);
                                intent.putExtra("isComeFromThird", true);
                                intent.putExtra("whichPart", "qq");
                                intent.putExtra("thirdPartData", object.toJSONString());
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public void onError(UiError uiError) {

                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        // A registered user is stored the same way as after a phone login, but
                        // MainActivity starts without the clear-task flags used there.
                        PrefUtils.setSharedPrefBooleanData(mContext, "IS_LOGIN", true);
                        PrefUtils.setSharedPrefStringData(mContext, "USER_INFO", response);
                        Intent intent = new Intent(mContext, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }

                @Override
                public void onFailure(String errorMsg) {

                }
            });
        }

        /**
         * QQ errors and cancellations are ignored; the screen simply stays open.
         */
        @Override
        public void onError(UiError e) {
        }

        @Override
        public void onCancel() {
        }
    }
}
