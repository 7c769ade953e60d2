/*
 * Fills the profile straight from the cached USER_INFO reply so the screen is never blank, then
 * asks the server for a fresh copy and fills it again when that arrives. Because this happens in
 * onResume, coming back from any edit screen re-reads the server. Row taps go to one click
 * handler. The three text fields share one edit screen, chosen by a type number. Sex is changed in
 * a dialog whose callback triggers a refetch, and child name and grade share the extra-info screen
 * in edit mode.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.dialog.SexPickerDialog;
import com.talravan.pages.parent.AddExtraInfoActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.CommonUtil;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;

/**
 * Shows the member's profile from USER_INFO, refreshed from the server on resume. Each row opens
 * the screen or dialog that edits it.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        mContext = this;

        CustomizeTitleView customTitle = findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The activity itself is the listener, so each row id set here has to be handled in
        // onClick below.
        findViewById(R.id.rl_nick_name).setOnClickListener(this);
        findViewById(R.id.rl_name).setOnClickListener(this);
        findViewById(R.id.rl_qianming).setOnClickListener(this);
        findViewById(R.id.rl_sex).setOnClickListener(this);
        findViewById(R.id.rl_child_name).setOnClickListener(this);
        findViewById(R.id.rl_grade).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached data is shown before the request so the views are filled while it runs; the
        // reply then overwrites the cache and the views.
        showInfo();
        getUserInfo();
    }

    private void getUserInfo() {
        HttpManager.getUserInfo(mContext, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // The whole reply is cached as it arrives. It has the same shape the rest of the
                // app reads, so showInfo and AppUtil both find the member under info.
                PrefUtils.setSharedPrefStringData(mContext, "USER_INFO", response);
                showInfo();
            }

            @Override
            public void onFailure(String msg) {

            }
        });
    }

    private void showInfo() {
        // Precondition: USER_INFO holds a reply with an info object, as written at login or by the
        // fetch below. Every field is re-read and re-set on each call.
        JSONObject info = JSONObject.parseObject(PrefUtils.getSharedPrefString(mContext, "USER_INFO")).getJSONObject("info");

        Glide.with(mContext)
                .load(info.getString("avatar"))
                .apply(AppUtil.getGlideOptions())
                .into((ImageView) findViewById(R.id.iv_head));
        ((TextView) findViewById(R.id.tv_nick_name)).setText(info.getString("nick_name"));
        ((TextView) findViewById(R.id.tv_name)).setText(info.getString("name"));
        ((TextView) findViewById(R.id.tv_qianming)).setText(info.getString("qianming"));
        // The server stores sex as "0" for male and "1" for female, as SexPickerDialog sends it.
        String sex = info.getString("sex");
        ((TextView) findViewById(R.id.tv_sex)).setText("0".equals(sex) ? "男" : "1".equals(sex) ? "女" : "");
        ((TextView) findViewById(R.id.tv_mobile)).setText(info.getString("mobile"));
        ((TextView) findViewById(R.id.tv_child_name)).setText(info.getString("child_name"));
        // Grade is stored as a number in text. An empty value shows nothing; otherwise, e.g., "3"
        // is parsed to 3 and passed to CommonUtil.getGrade for display.
        String grade = info.getString("grade");
        ((TextView) findViewById(R.id.tv_grade)).setText(StringUtil.isEmpty(grade) ? "" : CommonUtil.getGrade(Integer.parseInt(grade)));
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.rl_nick_name:
                modify(0);
                break;
            case R.id.rl_name:
                modify(1);
                break;
            case R.id.rl_qianming:
                modify(2);
                break;
            case R.id.rl_sex:
                SexPickerDialog sexPickerDialog = new SexPickerDialog();
                // After the dialog reports a change, the profile is refetched so the new sex shows
                // without leaving the screen.
                sexPickerDialog.setPickerDialogCallback(new SexPickerDialog.IChangeSucess() {
                    @Override
                    public void invoke() {
                        getUserInfo();
                    }
                });
                sexPickerDialog.show(getSupportFragmentManager(), "");
                break;
            // Both rows open the same extra-info screen in edit mode; its changes appear on return
            // through onResume.
            case R.id.rl_child_name:
            case R.id.rl_grade:
                intent = new Intent(mContext, AddExtraInfoActivity.class);
                intent.putExtra("isEdit", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /** Opens the edit screen for the nickname (0), real name (1) or slogan (2). */
    private void modify(int type) {
        // The type goes under ModifyNicknameActivity.CHANGE_Type, e.g. the slogan row sends 2, and
        // onResume shows the result on return.
        Intent intent = new Intent(mContext, ModifyNicknameActivity.class);
        intent.putExtra(ModifyNicknameActivity.CHANGE_Type, type);
        startActivity(intent);
    }
}
