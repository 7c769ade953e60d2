/*
 * Edits one profile field of the logged-in user, chosen by an int intent extra: the real name, the
 * slogan, or (by default) the nickname. onCreate reads the cached USER_INFO JSON from shared
 * preferences and shows the field's current value as the hint. It also sets a length cap and title
 * text that match the mode. The title bar's secondary button checks the input, builds a form body
 * whose field key matches the mode, and posts it. A successful response shows a toast and closes
 * the screen.
 */
package com.talravan.pages;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talravan.BuildConfig;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.PrefUtils;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;

import okhttp3.FormBody;

public class ModifyNicknameActivity extends BaseActivity {

    /**
     * Intent extra key under which callers pass the mode; the constant holds the key string, not a
     * mode number.
     */
    public static final String CHANGE_Type = "0";

    private EditText etNickName;

    private CustomizeTitleView customTitle;

    /**
     * Mode selector: 1 edits the real name, 2 edits the slogan, and any other value edits the
     * nickname. Every branch in onCreate and in the save listener keys off this field.
     */
    private int changeType = 0;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_nickname);
        mContext = this;
        customTitle = findViewById(R.id.custom_title);

        // A missing extra falls back to 0, which selects nickname mode.
        changeType = getIntent().getIntExtra(CHANGE_Type, 0);

        etNickName = findViewById(R.id.et_nick_name);

        // USER_INFO holds a raw server response; the profile fields and the member id sit under
        // its "info" object.
        String infoString = PrefUtils.getSharedPrefString(mContext, "USER_INFO");
        JSONObject parseObject = JSONObject.parseObject(infoString);
        JSONObject infoOb = parseObject.getJSONObject("info");


        if (changeType == 1){
            customTitle.setTitle("修改姓名");
            TextView txt = findViewById(R.id.txt1);
            txt.setText("真实姓名");
            etNickName.setHint(infoOb.getString("name"));
            // Length caps differ per mode: the name allows 6 characters, the slogan 20 and the
            // nickname 10.
            etNickName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        }else if (changeType == 2){
            customTitle.setTitle("修改口号");
            TextView txt = findViewById(R.id.txt1);
            txt.setText("口号");
            etNickName.setHint(infoOb.getString("qianming"));
            etNickName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }else{
            etNickName.setHint(infoOb.getString("nick_name"));
            etNickName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        }

        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        customTitle.setMoreListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is empty after trimming is rejected with a mode-specific toast, and
                // no request is sent.
                if (StringUtil.isEmpty(etNickName.getText().toString().trim())) {
                    if (changeType == 1){
                        showToast("请输入名称");
                    }else if (changeType == 2){
                        showToast("请输入口号");
                    }else{
                        showToast("请输入昵称");
                    }
                    return;
                }

                // USER_INFO is read again at click time, so member_id comes from whatever login is
                // stored when the user presses save.
                String infoString = PrefUtils.getSharedPrefString(mContext, "USER_INFO");
                JSONObject parseObject = JSONObject.parseObject(infoString);
                JSONObject infoOb = parseObject.getJSONObject("info");

                // Only the key of the edited field differs between branches; member_id and token
                // are sent in every case.
                FormBody body;
                if (changeType == 1){
                    body = new FormBody.Builder()
                            .add("member_id", infoOb.getString("id"))
                            .add("token",AppUtil.getToken(mContext))
                            .add("name", etNickName.getText().toString().trim())
                            .build();
                }else if (changeType == 2){
                    body = new FormBody.Builder()
                            .add("member_id", infoOb.getString("id"))
                            .add("token",AppUtil.getToken(mContext))
                            .add("qianming", etNickName.getText().toString().trim())
                            .build();
                }else{
                    body = new FormBody.Builder()
                            .add("member_id", infoOb.getString("id"))
                            .add("token",AppUtil.getToken(mContext))
                            .add("nick_name", etNickName.getText().toString().trim())
                            .build();

                }

                String url = "";
                // Builds with build_Type 3 post to a different save endpoint; every other build
                // type uses the second one.
                if (BuildConfig.build_Type == 3) {
                    url = "http://www.appserver.example/api/counselor/member_save";
                } else {
                    url = "http://www.appserver.example/app/member/member_save";
                }

                BasicHttp.postExec(mContext, url, body, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String response) {
                        // This code does not write the new value back into the cached USER_INFO.
                        showToast("保存成功");
                        finish();
                    }

                    @Override
                    public void onFailure(String msg) {

                    }
                });
            }
        });
    }
}
