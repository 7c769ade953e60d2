/*
 * Lets a parent rate a session with stars and an optional comment, then posts the rating as a form
 * to the assess endpoint. The counsellor and flow ids come from a JSON string in the "data" extra,
 * the order id from the "order_id" extra, and the token and member id from AppUtil. A successful
 * response opens MainActivity and closes this screen.
 */
package com.talravan.pages.parent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSONObject;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.ShapeButton;

import okhttp3.FormBody;

public class AssessActivity extends BaseActivity {
    private Context mContext;

    private CustomizeTitleView customTitle;
    private EditText etFeedback;
    private ShapeButton btnComment;
    private RatingBar ratingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assess);

        mContext = this;

        customTitle = findViewById(R.id.custom_title);
        etFeedback = findViewById(R.id.et_feedback);
        btnComment = findViewById(R.id.btn_comment);
        ratingBar = findViewById(R.id.rating_bar);

        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any rating below 1, such as 0 or 0.5, is rejected before anything is parsed or
                // sent.
                if (ratingBar.getRating() < 1) {
                    showToast("请输入您的评分");
                    return;
                }

                // The "data" extra is parsed only when the button is pressed. It has to carry
                // "flow_id" and "CounselorID".
                JSONObject object = JSONObject.parseObject(getIntent().getStringExtra("data"));

                // The rating is sent as the float's text, so four stars is sent as "4.0".
                FormBody body = new FormBody.Builder()
                        .add("token", AppUtil.getToken(mContext))
                        .add("member_id", AppUtil.getMemberId(mContext))
                        .add("flow_id", object.getString("flow_id"))
                        .add("assess", ratingBar.getRating()+"")
                        .add("counselor_id", object.getString("CounselorID"))
                        .add("order_id", getIntent().getStringExtra("order_id"))
                        .add("content", etFeedback.getText().toString().trim())
                        .build();

                BasicHttp.postExec(mContext, "https://www.app-host.example/api/parent/assess", body, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String responseContent) {

                        showToast("评价成功");

                        // MainActivity is started without task flags, and then this screen
                        // finishes.
                        Intent intent = new Intent(mContext, MainActivity.class);
                        startActivity(intent);

                        finish();

                    }

                    @Override
                    public void onFailure(String errorCodeCode) {

                    }
                });
            }
        });
    }
}
