/*
 * Shows one order, looked up by the order_id extra, and fills labels for its subject, grade,
 * price, status, upload time and images. Only when the order status is 30 does an open-document
 * control appear. Tapping it fetches the result, shows two image sets, an optional video and
 * either an assessment entry or the saved assessment. The same tap also asks whether the
 * questionnaire is finished and stores the answer in isFinishQues. The system back key and the
 * title's return button both read that flag, and when it is false they prompt for the
 * questionnaire instead of closing.
 */
package com.talravan.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.pages.parent.AssessActivity;
import com.talravan.pages.parent.QuestionnaireActivity;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.CommonUtil;
import com.talravan.utils.DialogUtils;
import com.talravan.utils.HttpManager;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;

public class SignDetailActivity extends BaseActivity {
    private Context mContext;
    private CustomizeTitleView customTitle;
    private String orderId;
    private View viewOpenDocuemnt;
    /**
     * Starts true, so leaving before the document is opened just closes the screen. Only the
     * isFinishedQues reply changes it, setting it false unless is_question equals 1.
     */
    private boolean isFinishQues=true;
    @Override
    public void onBackPressed(){
        if(!isFinishQues){
            startQues();
        }else{
            finish();
        }
    }

    /**
     * Both dialog buttons close this screen. Participate opens QuestionnaireActivity first, and
     * give up only finishes.
     */
    private void startQues(){
        String msg="我们秉承诚恳的态度，坚信只有用心才能创造真正的价值，我们想要用心的做这个app，希望您能为一个好产品的生长完成一次问卷，来完善他，造就他。感恩您的支持与善意";
        DialogUtils.showOkCancelDialog(mContext, msg, "参与", "放弃", new DialogUtils.DialogListener() {
            @Override
            public void onOkClick() {
                Intent intent=new Intent(mContext,QuestionnaireActivity.class);
                startActivity(intent);
                finish();
            }
            @Override
            public void onCancelClick() {
                finish();
            }
        });
    }
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_detail);
        mContext=this;
        // The same id is used for the detail fetch and the open-document call, and it is passed on
        // to AssessActivity.
        orderId=getIntent().getStringExtra("order_id");
        customTitle=findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isFinishQues){
                    startQues();
                }else{
                    finish();
                }
            }
        });
        HttpManager.getOrderDetailByOrderId(mContext,orderId,new BasicHttp.IMyCallBack() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(String response) {
                // The order fields are read from info.data in the reply.
                JSONObject mainJson= JSONObject.parseObject(response);
                JSONObject data=mainJson.getJSONObject("info").getJSONObject("data");

                ((TextView)findViewById(R.id.txt_subject)).setText("学科："+CommonUtil.getSubjectCn(data.getString("subject")));

                // The grade arrives as a string and is parsed to an int here; a non-numeric value
                // throws NumberFormatException inside this callback.
                int grade=Integer.parseInt(data.getString("grade"));
                ((TextView)findViewById(R.id.txt_grade)).setText("年级："+CommonUtil.getGrade(grade));

                ((TextView)findViewById(R.id.txt_money)).setText("价格："+data.getString("pay_price")+"元");
                ((TextView)findViewById(R.id.txt_status)).setText("状态："+CommonUtil.getParentSignStatusCn(data.getIntValue("order_status")));
                ((TextView)findViewById(R.id.txt_time)).setText("上传时间："+data.getString("add_date"));
                // The thumbnail list and the full-size file list are passed together to build the
                // image display.
                CommonUtil.imgShow(mContext,findViewById(R.id.img_show),data.getJSONArray("thumbnail_file_names"),data.getJSONArray("file_names"));
                int status=data.getInteger("order_status");
                ((TextView)findViewById(R.id.txt_status)).setText("状态："+CommonUtil.getParentSignStatusCn(status));
                // For any status other than 30 the open-document view is never looked up or wired,
                // so its layout state stays as it is.
                if(status==30){
                    viewOpenDocuemnt=findViewById(R.id.open_document);
                    viewOpenDocuemnt.setVisibility(View.VISIBLE);
                    viewOpenDocuemnt.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onClick(View v) {
                            // All further detail is loaded only after this call succeeds. If it
                            // fails, nothing on screen changes and the button stays visible, so it
                            // can be tapped again.
                            HttpManager.openDocument(mContext, orderId, new BasicHttp.IMyCallBack() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void onResponse(String response) {
                                    // This runs asynchronously and is not awaited. isFinishQues
                                    // changes only when its reply arrives, which may be after the
                                    // layout below is filled.
                                    HttpManager.isFinishedQues(mContext, new BasicHttp.IMyCallBack() {
                                        @Override
                                        public void onResponse(String response) {
                                            isFinishQues=JSONObject.parseObject(response).getJSONObject("info").getIntValue("is_question")==1;
                                        }
                                        @Override
                                        public void onFailure(String err) {
                                        }
                                    });
                                    // The open button is hidden once the document loads, so a
                                    // second tap cannot request it again.
                                    viewOpenDocuemnt.setVisibility(View.GONE);
                                    JSONObject mainJson = JSONObject.parseObject(response);
                                    // Declared final so the assessment click listener below can
                                    // capture it; it shadows the order data from the outer reply.
                                    final JSONObject data = mainJson.getJSONObject("info").getJSONObject("data");
                                    findViewById(R.id.lin_document).setVisibility(View.VISIBLE);
                                    ((TextView)findViewById(R.id.txt_sign_time)).setText("批改时间："+data.getString("SubmitDate"));
                                    // Two image sets come from the same reply. The unsuffixed
                                    // lists and the lists ending in 2 are drawn into lin_document
                                    // by two different helpers.
                                    CommonUtil.imgShowPgzt(mContext,findViewById(R.id.lin_document),data.getJSONArray("thumbnail_file_names"),data.getJSONArray("file_names"));
                                    CommonUtil.imgShowPgbg(mContext,findViewById(R.id.lin_document),data.getJSONArray("thumbnail_file_names2"),data.getJSONArray("file_names2"));
                                    customTitle.hideMoreText();
                                    View imgVideo=findViewById(R.id.img_video);
                                    // Final so the click listener can capture it. The video button
                                    // is shown only when this value is non-empty according to
                                    // StringUtil.isEmpty, and a tap passes it as the "path" extra.
                                    final String videoUrl= data.getString("ExampleSubmitFile3");
                                    if(!StringUtil.isEmpty(videoUrl)){
                                        imgVideo.setVisibility(View.VISIBLE);
                                        imgVideo.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent=new Intent(mContext, PlayVideoActivity.class);
                                                intent.putExtra("path", videoUrl);
                                                startActivity(intent);
                                            }
                                        });
                                    }
                                    // An is_assess of 0 makes tv_sign open AssessActivity with the
                                    // whole data object as a JSON string plus the order id. Any
                                    // other value relabels tv_sign and loads the saved assessment
                                    // by flow_id.
                                    if(data.getIntValue("is_assess")==0){
                                        findViewById(R.id.tv_sign).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent=new Intent(mContext, AssessActivity.class);
                                                intent.putExtra("data",data.toJSONString());
                                                intent.putExtra("order_id",orderId);
                                                startActivity(intent);
                                            }
                                        });
                                    }else{
                                        ((TextView)findViewById(R.id.tv_sign)).setText("已完成评价");
                                        HttpManager.getAssessContent(mContext, data.getString("flow_id"), new BasicHttp.IMyCallBack() {
                                            @Override
                                            public void onResponse(String response) {
                                                JSONObject mainJson= JSONObject.parseObject(response);
                                                // This data is the assessment record and shadows the
                                                // document data; score, time and content come from
                                                // it and fill rel_assess.
                                                JSONObject data=mainJson.getJSONObject("info").getJSONObject("data");
                                                findViewById(R.id.rel_assess).setVisibility(View.VISIBLE);
                                                ((TextView)findViewById(R.id.tv_score)).setText("评分："+data.getIntValue("assess")+"分");
                                                ((TextView)findViewById(R.id.tv_assess_time)).setText("评价时间："+data.getString("created_at"));
                                                ((TextView)findViewById(R.id.tv_content)).setText("评价内容："+data.getString("content"));
                                            }
                                            @Override
                                            public void onFailure(String err) {
                                            }
                                        });
                                    }
                                }
                                @Override
                                public void onFailure(String err) {
                                }
                            });
                        }
                    });
                }
            }
            @Override
            public void onFailure(String err) {
            }
        });
    }
}
