/*
 * Checks the text locally, then sends it together with the member id and token read from the
 * stored login reply. It finishes only after the server accepts the feedback. BasicHttp shows the
 * loading dialog and any error toast, so a failure leaves the screen open with the typed text
 * intact for another try.
 */
package com.talravan.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;

import okhttp3.FormBody;

/**
 * Posts the member's feedback text, then closes.
 */
public class FeebBackActivity extends BaseActivity {

    private EditText etContent;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        mContext = this;

        CustomizeTitleView customTitle = findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etContent = findViewById(R.id.et_feedback);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first makes whitespace-only input count as empty, e.g. "   " is
                // rejected with a toast and nothing is sent.
                String content = etContent.getText().toString().trim();
                if (StringUtil.isEmpty(content)) {
                    showToast("请输入反馈内容");
                    return;
                }
                FormBody body = new FormBody.Builder()
                        .add("member_id", AppUtil.getMemberId(mContext))
                        .add("token", AppUtil.getToken(mContext))
                        .add("content", content)
                        .build();
                // This overload shows the loading dialog, because this activity is a BaseActivity.
                // The url goes through serverUrl, so the app.server override applies.
                BasicHttp.postExec(mContext, "http://www.app-server.example/app/member/feedback", body, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String response) {
                        showToast("提交成功");
                        finish();
                    }

                    // Left empty on purpose: BasicHttp has already toasted any message, and the
                    // user can edit the text and submit again.
                    @Override
                    public void onFailure(String msg) {

                    }
                });
            }
        });
    }
}
