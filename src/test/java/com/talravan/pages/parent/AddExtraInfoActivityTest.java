/*
 * Tests the parent's extra-info form in two modes: sign-up, and edit as reached from
 * UserInfoActivity. In sign-up mode the form checks each field in a fixed order, posts to
 * complete_info and then opens MainActivity. Edit mode hides the agreement row and resubmits the
 * member's saved values. Each test checks the exact request body sent, or that none was sent.
 */
package com.talravan.pages.parent;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.pages.UserInfoActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddExtraInfoActivityTest extends AppTest {

    private AddExtraInfoActivity open() {
        // The plain login gives member 7 with token tk7, as the expected body shows.
        login();
        // Location permissions are granted before launch, though the posted address stays empty in
        // both successful tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        AddExtraInfoActivity activity = launch(AddExtraInfoActivity.class);
        // Runs the main looper through 15 seconds of clock, so that delayed work started on launch
        // is done before the fields are filled.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        return activity;
    }

    /**
     * Waits until the screen finishes, which it does after a successful complete_info reply.
     */
    private void waitFinishing(final AddExtraInfoActivity activity) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void completesProfileAfterLoginThenOpensMain() {
        reply("app/member/complete_info", "\"\"");
        AddExtraInfoActivity activity = open();
        ((EditText) activity.findViewById(R.id.et_child_name)).setText("小明");
        // One click per spinner is all this test does. The body below shows the values sent: part
        // 爸爸, grade 1 and part_relation 妈妈.
        activity.findViewById(R.id.sp_relation).performClick();
        activity.findViewById(R.id.sp_grade).performClick();
        activity.findViewById(R.id.sp_other_relation).performClick();
        ((EditText) activity.findViewById(R.id.et_relate_phone)).setText("13900000000");
        activity.findViewById(R.id.cb_register_protocol).performClick();
        activity.findViewById(R.id.sb_next).performClick();

        String body = body(request("app/member/complete_info"));
        // The body is matched as one ordered string, so a change in field order or encoding breaks
        // the check; address is sent empty.
        assertTrue(body, body.contains("member_id=7&token=tk7&child_name=小明&grade=1&part=爸爸&address=&mobile_relation=13900000000&part_relation=妈妈"));
        waitFinishing(activity);
        assertEquals("完善成功", lastToast());
        started(activity, MainActivity.class);
    }

    @Test
    public void formChecksEachFieldInTurn() {
        AddExtraInfoActivity activity = open();
        // Each click fails at the next missing field, in order: agreement, identity, grade, then
        // child name.
        View next = activity.findViewById(R.id.sb_next);
        next.performClick();
        assertEquals("请勾选注册协议", lastToast());
        activity.findViewById(R.id.cb_register_protocol).performClick();
        next.performClick();
        assertEquals("请选择您的身份", lastToast());
        activity.findViewById(R.id.sp_relation).performClick();
        next.performClick();
        assertEquals("请选择孩子的年级", lastToast());
        activity.findViewById(R.id.sp_grade).performClick();
        ((EditText) activity.findViewById(R.id.et_child_name)).setText("  ");
        next.performClick();
        assertEquals("请输入孩子姓名", lastToast());
        // None of the failed checks may send a request.
        assertTrue(requests.isEmpty());
    }

    @Test
    public void editsProfileFromUserInfoPrefilled() {
        // The same member JSON serves as the login and as the member_info reply, so the form opens
        // prefilled with these values.
        String member = "{\"id\":\"7\",\"token\":\"tk7\",\"child_name\":\"小红\",\"grade\":\"3\",\"part\":\"妈妈\","
                + "\"part_relation\":\"奶奶\",\"mobile_relation\":\"13900000000\"}";
        login(member);
        reply("app/member/member_info", member);
        reply("app/member/complete_info", "\"\"");
        UserInfoActivity info = launch(UserInfoActivity.class);
        info.findViewById(R.id.rl_child_name).performClick();
        Intent intent = started(info, AddExtraInfoActivity.class);
        assertTrue(intent.getBooleanExtra("isEdit", false));

        AddExtraInfoActivity activity = launch(AddExtraInfoActivity.class, intent);
        // Edit mode hides the agreement row, so submitting needs no tick.
        assertEquals(View.GONE, activity.findViewById(R.id.lin_agree).getVisibility());
        activity.findViewById(R.id.sb_next).performClick();
        String body = body(request("app/member/complete_info"));
        // Every field is resubmitted unchanged from the prefilled member.
        assertTrue(body, body.contains("child_name=小红&grade=3&part=妈妈&address=&mobile_relation=13900000000&part_relation=奶奶"));
        waitFinishing(activity);
        // Edit mode shows a different success toast from sign-up.
        assertEquals("修改成功", lastToast());
    }
}
