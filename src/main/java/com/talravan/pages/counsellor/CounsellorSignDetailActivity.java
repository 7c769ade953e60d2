/*
 * Shows a counsellor the detail of one order, identified by the "order_id" intent extra. onCreate
 * starts two independent requests, and each reads its payload from info.data. The first fills the
 * order fields and the uploaded images. The second fills the correction time, the correction
 * images, an optional video button and the assessment label. When that second payload marks the
 * order as assessed, a third nested request fetches the score, time and content, then reveals the
 * assessment panel.
 */
package com.talravan.pages.counsellor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.pages.PlayVideoActivity;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.CommonUtil;
import com.talravan.utils.HttpManager;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;

public class CounsellorSignDetailActivity extends BaseActivity {

    private CustomizeTitleView customTitle;
    /**
     * Holds the activity itself so the anonymous callbacks can pass it to HttpManager and use it
     * to build intents.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_detail_coun);
        mContext = this;

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, and that value is passed unchanged
        // to both requests.
        final String orderId = intent.getStringExtra("order_id");

        customTitle = findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Both requests are fired back to back without waiting on each other. Their callbacks
        // write to disjoint views, so the order in which responses arrive does not matter.
        HttpManager.getOrderDetailByOrderId(mContext, orderId, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JSONObject.parseObject(response);
                JSONObject info = json.getJSONObject("info");
                final JSONObject data = info.getJSONObject("data");

                TextView textView = findViewById(R.id.txt_subject);
                textView.setText("学科：" + CommonUtil.getSubjectCn(data.getString("subject")));

                // The grade comes as a string and is parsed to an int for CommonUtil.getGrade, so
                // "3" becomes 3.
                int grade = Integer.parseInt(data.getString("grade"));
                TextView txtGrade = findViewById(R.id.txt_grade);
                txtGrade.setText("年级：" + CommonUtil.getGrade(grade));

                TextView txtMoney = findViewById(R.id.txt_money);
                txtMoney.setText("价格：" + data.getString("pay_price") + "元");

                TextView txtStatus = findViewById(R.id.txt_status);
                // fastjson's getIntValue yields 0 when the key is missing, so a missing status is
                // mapped as status 0.
                txtStatus.setText("状态：" + CommonUtil.getParentSignStatusCn(data.getIntValue("order_status")));

                TextView txtTime = findViewById(R.id.txt_time);
                txtTime.setText("上传时间：" + data.getString("add_date"));

                LinearLayout imgShow = findViewById(R.id.img_show);
                // Thumbnail and full-size file name arrays are passed as a pair to fill the
                // uploaded-image container.
                CommonUtil.imgShow(mContext, imgShow, data.getJSONArray("thumbnail_file_names"), data.getJSONArray("file_names"));
            }

            @Override
            public void onFailure(String e) {

            }
        });

        //批改资料和批改视频
        HttpManager.openDocument(mContext, orderId, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                JSONObject json = JSONObject.parseObject(response);
                JSONObject info = json.getJSONObject("info");
                JSONObject data = info.getJSONObject("data");

                TextView tv = findViewById(R.id.txt_sign_time);
                tv.setText("批改时间：" + data.getString("SubmitDate"));

                LinearLayout linearLayout = findViewById(R.id.lin_document);
                // Both calls add into the same lin_document container: first the arrays under the
                // plain keys, then those under the keys ending in 2.
                CommonUtil.imgShowPgzt(mContext, linearLayout, data.getJSONArray("thumbnail_file_names"), data.getJSONArray("file_names"));
                CommonUtil.imgShowPgbg(mContext, linearLayout, data.getJSONArray("thumbnail_file_names2"), data.getJSONArray("file_names2"));

                View viewVideo = findViewById(R.id.img_video);
                final String videoUrl = data.getString("ExampleSubmitFile3");
                // The video button is shown and made clickable only when ExampleSubmitFile3 is
                // non-empty; otherwise it keeps the visibility set in the layout.
                if (!StringUtil.isEmpty(videoUrl)) {
                    viewVideo.setVisibility(View.VISIBLE);
                    viewVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, PlayVideoActivity.class);
                            // PlayVideoActivity receives the video URL under the "path" key.
                            intent.putExtra("path", videoUrl);
                            startActivity(intent);
                        }
                    });
                }

                // An is_assess of 0, or a missing key, only sets the label; any other value
                // triggers the nested fetch keyed by flow_id.
                if (data.getIntValue("is_assess") == 0) {
                    TextView tv_sign = findViewById(R.id.tv_sign);
                    tv_sign.setText("未获得评价");
                } else {
                    TextView tv_sign = findViewById(R.id.tv_sign);
                    tv_sign.setText("评价");

                    HttpManager.getAssessContent(mContext, data.getString("flow_id"), new BasicHttp.IMyCallBack() {
                        @Override
                        public void onResponse(String response) {
                            JSONObject json = JSONObject.parseObject(response);
                            JSONObject info = json.getJSONObject("info");
                            JSONObject data = info.getJSONObject("data");

                            // The assessment panel becomes visible only after this response
                            // arrives, so a failed fetch keeps it in its layout state.
                            findViewById(R.id.rel_assess).setVisibility(View.VISIBLE);

                            TextView tv_score = findViewById(R.id.tv_score);
                            // The score is read as an int, so an assess value of 4 renders as
                            // "评分：4分".
                            tv_score.setText("评分：" + data.getIntValue("assess") + "分");

                            TextView tv_time = findViewById(R.id.tv_assess_time);
                            tv_time.setText("评价时间：" + data.getString("created_at"));

                            TextView tv_content = findViewById(R.id.tv_content);
                            tv_content.setText("评价内容：" + data.getString("content"));
                        }

                        @Override
                        public void onFailure(String e) {

                        }
                    });
                }
            }

            @Override
            public void onFailure(String e) {

            }
        });


    }
}
