/*
 * Checks the feedback screen. An empty submission is refused with a toast and sends no request. A
 * filled one posts the trimmed text with the member id and token from login(), then finishes with
 * a success toast.
 */
package com.talravan.pages;

import android.view.View;
import android.widget.EditText;

import com.talravan.AppTest;
import com.talravan.R;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FeebBackActivityTest extends AppTest {

    @Test
    public void emptyTextIsRefusedThenFeedbackIsPosted() {
        login();
        reply("app/member/feedback", "\"\"");
        final FeebBackActivity activity = launch(FeebBackActivity.class);
        View submit = activity.findViewById(R.id.btn_submit);
        submit.performClick();
        assertEquals("请输入反馈内容", lastToast());
        assertTrue(requests.isEmpty());

        ((EditText) activity.findViewById(R.id.et_feedback)).setText(" 希望多些英语老师 ");
        submit.performClick();
        // The spaces around the typed text are trimmed before posting.
        assertEquals("member_id=7&token=tk7&content=希望多些英语老师", body(request("app/member/feedback")));
        // Finishing waits on the server's reply, so the test polls for it instead of asserting
        // right after the click.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("提交成功", lastToast());
    }
}
