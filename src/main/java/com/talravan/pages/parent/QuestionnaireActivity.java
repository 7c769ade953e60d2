/*
 * Collects a parent's answers to a seven-question survey and posts them as a form to the
 * question-record endpoint. The radio groups, the score spinner and the feedback box are read only
 * when the comment button is tapped. Each non-empty answer becomes a question_N/answer_N pair,
 * sent with member_id and token. Only the first question is required, and a successful post closes
 * the screen.
 */
package com.talravan.pages.parent;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.spinner.NiceSpinner;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class QuestionnaireActivity extends BaseActivity {
    private Context mContext;
    private NiceSpinner spScore;
    /**
     * Score labels "1分" to "10分"; position i holds score i+1, which the submit handler relies on
     * when it rebuilds the label from the selected index.
     */
    private ArrayList<String> listScore = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questionnaire);
        mContext = this;

        CustomizeTitleView customizeTitle = findViewById(R.id.custom_title);
        customizeTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Resets the scroll position to the top so the form opens at its first question.
        findViewById(R.id.scrollView).scrollTo(0,0);
        listScore.add("1分");
        listScore.add("2分");
        listScore.add("3分");
        listScore.add("4分");
        listScore.add("5分");
        listScore.add("6分");
        listScore.add("7分");
        listScore.add("8分");
        listScore.add("9分");
        listScore.add("10分");
        spScore = findViewById(R.id.sp_score);
        spScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner gets its data only on the first tap: while no data is attached the
                // selected index is -1, so the list is attached once and later taps just open the
                // drop-down.
                if (spScore.getSelectedIndex() == -1) {
                    spScore.attachDataSource(listScore, true);
                    // Index 6 preselects "7分", so a user who opens the spinner and picks nothing
                    // still submits a score of 7.
                    spScore.setSelectedIndex(6);
                }
                spScore.showDropDown();
            }
        });

        findViewById(R.id.btn_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every answer starts as an empty string and stays empty when its group has no
                // checked button. Any checked id other than the A button maps to the second
                // option, so rd1 yields "妈妈" for every non-A choice.
                String first = "";
                RadioGroup rd1 = findViewById(R.id.rd1);
                if (rd1.getCheckedRadioButtonId() != -1) {
                    if (rd1.getCheckedRadioButtonId() == R.id.rd1A) {
                        first = "爸爸";
                    } else {
                        first = "妈妈";
                    }
                }
                String second = "";
                if (spScore.getSelectedIndex() > -1) {
                    // The score is rebuilt from the zero-based index, e.g. index 6 gives (6 + 1) +
                    // "分" = "7分", matching listScore.
                    second = (spScore.getSelectedIndex() + 1) + "分";
                }
                String third = "";
                RadioGroup rd2 = findViewById(R.id.rd2);
                if (rd2.getCheckedRadioButtonId() != -1) {
                    if (rd2.getCheckedRadioButtonId() == R.id.rd2A) {
                        // rd2 has three options; any checked button that is neither A nor B falls
                        // into the last range.
                        third = "15～25";
                    } else if (rd2.getCheckedRadioButtonId() == R.id.rd2B) {
                        third = "25~35";
                    } else {
                        third = "35~45";
                    }
                }
                String fourth = "";
                RadioGroup rd3 = findViewById(R.id.rd3);
                if (rd3.getCheckedRadioButtonId() != -1) {
                    if (rd3.getCheckedRadioButtonId() == R.id.rd3A) {
                        fourth = "是";
                    } else {
                        fourth = "否";
                    }
                }
                String fifth = "";
                RadioGroup rd4 = findViewById(R.id.rd4);
                if (rd4.getCheckedRadioButtonId() != -1) {
                    if (rd4.getCheckedRadioButtonId() == R.id.rd4A) {
                        fifth = "是";
                    } else {
                        fifth = "否";
                    }
                }

                String sixth = "";
                RadioGroup rd5 = findViewById(R.id.rd5);
                if (rd5.getCheckedRadioButtonId() != -1) {
                    if (rd5.getCheckedRadioButtonId() == R.id.rd5A) {
                        sixth = "是";
                    } else {
                        sixth = "否";
                    }
                }
                // Trimming means feedback made only of whitespace counts as empty and is left out
                // of the form.
                String seventh = ((EditText)findViewById(R.id.et_feedback)).getText().toString().trim();

                // member_id and token are added before validation; if the required check below
                // fails, this builder is simply dropped and nothing is sent.
                FormBody.Builder formBuilder = new FormBody.Builder()
                        .add("member_id", AppUtil.getMemberId(mContext))
                        .add("token", AppUtil.getToken(mContext));
                        // Only the first question is required; without it a toast is shown and the
                        // handler returns before any request.
                        if(StringUtil.isEmpty(first)){
                            showToast("第一个问题的答案不能为空");
                            return;
                        }
                        formBuilder.add("question_0", "爸爸和妈妈谁对于孩子作业辅导的关注时间比较多？")
                        .add("answer_0", first);
                        // Optional answers are added only when non-empty, so the field indexes can
                        // have gaps, e.g. question_0 and question_2 with no question_1 when no
                        // score was chosen.
                        if(!StringUtil.isEmpty(second))
                        formBuilder.add("question_1", "您对于作业批改报告的质量满意度打分(1-10)。")
                        .add("answer_1", second);
                        if(!StringUtil.isEmpty(third))
                        formBuilder.add("question_2", "您愿意为作业批改报告支付的费用？").add("answer_2", third);
                        if(!StringUtil.isEmpty(fourth))
                        formBuilder.add("question_3", "您觉得这样的作业批改报告是否对您有帮助？").add("answer_3", fourth);
                        if(!StringUtil.isEmpty(fifth))
                        formBuilder.add("question_4", "是否愿意分享天天辅导？").add("answer_4", fifth);
                        if(!StringUtil.isEmpty(sixth))
                        formBuilder.add("question_5", "是否愿意每天用这种方式辅导孩子作业？").add("answer_5", sixth);
                        if(!StringUtil.isEmpty(seventh))
                        formBuilder.add("question_6", "您还有其他什么建议或意见？").add("answer_6", seventh);


                RequestBody formBody = formBuilder.build();
                // On success a toast is shown and the survey closes. onFailure does nothing, so
                // after a failed post the screen stays open with the answers still filled in.
                BasicHttp.postExec(mContext, "https://www.homework-service.example/api/member/saveQuestionRecord", formBody, new BasicHttp.IMyCallBack() {
                    @Override
                    public void onResponse(String jsonStr) {
                            showToast("提交成功！");
                            finish();
                    }

                    @Override
                    public void onFailure(String errmsg) {
                    }
                });
            }
        });
    }
}
