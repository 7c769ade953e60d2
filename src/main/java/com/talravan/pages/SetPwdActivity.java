/*
 * Takes a new password entered twice, checks it, and registers the user with the mobile number,
 * code, email and grade passed in through the intent. Clicks on the confirm button and on the
 * title's controls all go through one onClick, and only a password that passes both checks reaches
 * userRegister. On a successful reply the raw response is saved as the user record, the login flag
 * is set, and the screen moves on to a page chosen by the build type.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talravan.BuildConfig;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.pages.counsellor.SubmitIdCardActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.PrefUtils;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.ShapeButton;

import okhttp3.FormBody;

public class SetPwdActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    private CustomizeTitleView customTitle;
    private EditText etNewPwd;
    private EditText etEnsurePwd;
    private ShapeButton sbEnsure;
    /**
     * Filled once from intent extras in onCreate and sent unchanged in the form; grade falls back
     * to 0 when the extra is absent.
     */
    private String mobile;
    private String code;
    private String email;
    private int grade;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pwd);
        mContext=this;
        mobile=getIntent().getStringExtra("mobile");
        code=getIntent().getStringExtra("code");
        email=getIntent().getStringExtra("email");
        grade=getIntent().getIntExtra("grade",0);
        customTitle=findViewById(R.id.custom_title);
        customTitle.hideMoreText();
        etNewPwd=findViewById(R.id.et_new_pwd);
        etEnsurePwd=findViewById(R.id.et_ensure_pwd);
        sbEnsure=findViewById(R.id.sb_ensure);
        sbEnsure.setOnClickListener(this);
        customTitle.setReturnListener(this);
        customTitle.setMoreListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click whose view id matches neither case, such as one from the title's more
        // listener, falls through the switch and does nothing.
        switch (v.getId())
        {
            case R.id.menu_return:
                finish();
                break;
            case R.id.sb_ensure:
                // The checks run in order and compare trimmed text, so " abc123 " and "abc123"
                // count as equal; a failed check shows a toast and returns before any request.
                if(!AppUtil.isPasswordValid(etNewPwd.getText().toString().trim()))
                {
                    showToast(getResources().getString(R.string.pwd_length_less_6));
                    return;
                }
                if(!etNewPwd.getText().toString().trim().equals(etEnsurePwd.getText().toString().trim()))
                {
                    showToast("两次输入密码不一致");
                    return;
                }
                userRegister();
                break;
        }
    }

    public void userRegister(){
        // The password is sent trimmed, the same value that was checked; type1 and grade are sent
        // as decimal strings, for example "0" when no grade extra came in.
        FormBody formBody=new FormBody.Builder()
                .add("mobile",mobile)
                .add("mobile_code",code)
                .add("pwd",etNewPwd.getText().toString().trim())
                .add("type1",BuildConfig.build_Type+"")
                .add("grade",grade+"")
                .add("email",email)
                .build();
        String registerUrl=null;
        // The build type picks the endpoint: 3 posts to the counselor register path, every other
        // value to the login register path.
        if(BuildConfig.build_Type==3){
            registerUrl="https://www.app-backend.example/api/counselor/register";
        }else{
            registerUrl="https://www.app-backend.example/app/login/register";
        }
        BasicHttp.postExec(mContext, registerUrl, formBody, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // IS_LOGIN set to true here is the flag SplashActivity reads to skip the login
                // screen on the next launch.
                PrefUtils.setSharedPrefStringData(mContext,"USER_INFO",response);
                PrefUtils.setSharedPrefBooleanData(mContext,"IS_LOGIN",true);
                // Build type 3 continues to ID card submission with isFromReg set, and this screen
                // closes. Other builds start MainActivity with NEW_TASK and CLEAR_TASK, so the
                // registration screens are removed from the back stack.
                if(BuildConfig.build_Type==3){
                    Intent intent=new Intent(mContext,SubmitIdCardActivity.class);
                    intent.putExtra("isFromReg",true);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent=new Intent(mContext,MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
            @Override
            public void onFailure(String err) {
            }
        });
    }
}
