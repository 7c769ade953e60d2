/*
 * Tests the detail screen of a marked order (status 30) once its report is opened. openReport cans
 * the order, document and questionnaire replies. It clicks open_document, then waits for both the
 * report layout and the private isFinishQues flag, so later steps do not race those replies. The
 * first test follows an unrated report through the image viewer, the video player, the rating
 * form, the prompt shown on back, and the questionnaire. The second test uses is_assess=1 and
 * is_question=1: it checks that the stored assessment is shown, that the rate button opens
 * nothing, and that back simply finishes.
 */
package com.talravan.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.alibaba.fastjson.JSONObject;
import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.pages.parent.AssessActivity;
import com.talravan.pages.parent.QuestionnaireActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.lang.reflect.Field;

import static com.talravan.pages.SignStatusActivityTest.order;
import static com.talravan.pages.SignStatusActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignDetailActivityTest extends AppTest {

    /**
     * Template for the open_document reply, where %d becomes is_assess. The single file_names2
     * image is the one the fifth report child opens below, and ExampleSubmitFile3 is the video
     * path.
     */
    private static final String DOC = "{\"data\":{\"flow_id\":\"f9\",\"file_names\":[\"http://h/p1.jpg\",\"http://h/p2.jpg\"],"
            + "\"thumbnail_file_names\":[\"http://h/p1.jpg\",\"http://h/p2.jpg\"],\"file_names2\":[\"http://h/r1.jpg\"],"
            + "\"thumbnail_file_names2\":[\"http://h/r1.jpg\"],\"ExampleSubmitFile3\":\"http://h/v.mp4\","
            + "\"SubmitDate\":\"2024-05-02 09:00\",\"CounselorID\":\"5\",\"is_assess\":%d}}";

    /** A marked order's detail screen with its report opened. */
    private SignDetailActivity openReport(int isAssess, int isQuestion) throws Exception {
        login();
        // Status 30 is what makes the open_document button visible for this order.
        reply("app/order/order_detail", "{\"data\":" + order(9, "Math", 30) + "}");
        reply("app/order/open_document", String.format(DOC, isAssess));
        reply("app/member/isFinishedQues", "{\"is_question\":" + isQuestion + "}");
        final SignDetailActivity activity = launch(SignDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignDetailActivity.class).putExtra("order_id", "9"));
        waitFor(() -> activity.findViewById(R.id.open_document).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.open_document).performClick();
        // Reads the private isFinishQues field by reflection, because no view shows whether the
        // isFinishedQues reply has been handled.
        final Field finished = SignDetailActivity.class.getDeclaredField("isFinishQues");
        finished.setAccessible(true);
        // Waiting on both the flag and the report layout makes the back-button behaviour later in
        // the test deterministic.
        waitFor(() -> finished.getBoolean(activity) == (isQuestion == 1)
                && activity.findViewById(R.id.lin_document).getVisibility() == View.VISIBLE);
        assertTrue(body(request("app/order/open_document")).contains("order_id=9"));
        return activity;
    }

    @Test
    public void reportImagesVideoRateAndQuestionnaire() throws Exception {
        // is_assess 0 and is_question 0: the report is unrated and the questionnaire is
        // unfinished.
        SignDetailActivity activity = openReport(0, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.open_document).getVisibility());
        assertEquals("批改时间：2024-05-02 09:00", text(activity.getWindow().getDecorView(), R.id.txt_sign_time));
        LinearLayout doc = activity.findViewById(R.id.lin_document);
        // The report layout holds five children, and index 4 opens the file_names2 image.
        assertEquals(5, doc.getChildCount());
        doc.getChildAt(4).performClick();
        Intent viewer = started(activity, ImageLookingActivity.class);
        // The viewer receives the second image list as a JSON array string and starts at index 0.
        assertEquals("[\"http://h/r1.jpg\"]", viewer.getStringExtra("imgsStr"));
        assertEquals(0, viewer.getIntExtra("image_index", -1));
        activity.findViewById(R.id.img_video).performClick();
        assertEquals("http://h/v.mp4", started(activity, PlayVideoActivity.class).getStringExtra("path"));

        // With is_assess 0, tv_sign opens the rating screen for this order.
        activity.findViewById(R.id.tv_sign).performClick();
        Intent rate = started(activity, AssessActivity.class);
        assertEquals("9", rate.getStringExtra("order_id"));
        reply("api/parent/assess", "\"\"");
        final AssessActivity assess = launch(AssessActivity.class, rate);
        assess.findViewById(R.id.btn_comment).performClick();
        // Submitting without a rating is refused.
        assertEquals("请输入您的评分", lastToast());
        ((RatingBar) assess.findViewById(R.id.rating_bar)).setRating(4);
        ((EditText) assess.findViewById(R.id.et_feedback)).setText("讲得清楚");
        assess.findViewById(R.id.btn_comment).performClick();
        // RatingBar stores a float, so a rating of 4 is posted as "4.0". replaceFirst removes the
        // token pair so the rest can be compared as a fixed string.
        assertEquals("member_id=7&flow_id=f9&assess=4.0&counselor_id=5&order_id=9&content=讲得清楚",
                body(request("api/parent/assess")).replaceFirst("token=tk7&", ""));
        waitFor(assess::isFinishing);
        assertEquals("评价成功", lastToast());
        // After a successful rating, AssessActivity starts MainActivity and finishes.
        started(assess, MainActivity.class);

        // Because the questionnaire is not finished, back shows a prompt instead of closing the
        // screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("我们秉承诚恳的态度"));
        // Accepting the prompt finishes the detail screen and starts QuestionnaireActivity, which
        // is launched below.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        reply("api/member/saveQuestionRecord", "\"\"");
        final QuestionnaireActivity form = launch(QuestionnaireActivity.class,
                started(activity, QuestionnaireActivity.class));
        // The first question is required; nothing has been chosen yet.
        form.findViewById(R.id.btn_comment).performClick();
        assertEquals("第一个问题的答案不能为空", lastToast());
        ((RadioButton) form.findViewById(R.id.rd1B)).setChecked(true);
        form.findViewById(R.id.sp_score).performClick();
        // The score field shows "7分" before any choice, and picking index 8 is later posted as
        // "9分", so item i means i+1 points.
        assertEquals("7分", text(form.getWindow().getDecorView(), R.id.sp_score));
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(8));
        ((RadioButton) form.findViewById(R.id.rd2B)).setChecked(true);
        ((EditText) form.findViewById(R.id.et_feedback)).setText("很好");
        form.findViewById(R.id.btn_comment).performClick();
        JSONObject sent = new JSONObject();
        // Splits the form body into key/value pairs in a JSONObject, so answers can be checked by
        // key whatever their order.
        for (String kv : body(request("api/member/saveQuestionRecord")).split("&")) {
            sent.put(kv.split("=")[0], kv.split("=")[1]);
        }
        // rd1B posts as "妈妈" and rd2B as "25~35"; answer_3 was never answered, so it is absent.
        assertEquals("妈妈", sent.get("answer_0"));
        assertEquals("9分", sent.get("answer_1"));
        assertEquals("25~35", sent.get("answer_2"));
        assertEquals("很好", sent.get("answer_6"));
        assertNull(sent.get("answer_3"));
        waitFor(form::isFinishing);
        assertEquals("提交成功！", lastToast());
    }

    @Test
    public void ratedReportShowsItsAssessmentAndFinishedQuestionnaireLetsBackLeave() throws Exception {
        // Canned before openReport, because the assess_content request (carrying flow_id) goes out
        // once is_assess=1 arrives.
        reply("app/order/assess_content", "{\"data\":{\"assess\":4,\"content\":\"好\",\"created_at\":\"2024-05-03\"}}");
        final SignDetailActivity activity = openReport(1, 1);
        waitFor(() -> activity.findViewById(R.id.rel_assess).getVisibility() == View.VISIBLE);
        View screen = activity.getWindow().getDecorView();
        assertEquals("已完成评价", text(screen, R.id.tv_sign));
        assertEquals("评分：4分", text(screen, R.id.tv_score));
        assertEquals("评价内容：好", text(screen, R.id.tv_content));
        assertTrue(body(request("app/order/assess_content")).contains("flow_id=f9"));
        activity.findViewById(R.id.tv_sign).performClick();
        // An already rated order starts nothing from tv_sign.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        // With is_question 1, back finishes at once without the prompt.
        assertTrue(activity.isFinishing());
    }
}
