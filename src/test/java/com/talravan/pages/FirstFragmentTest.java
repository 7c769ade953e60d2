/*
 * Exercises the home tab of the main screen. With a full member record, it checks the profile card
 * texts, the unread badge filled from unread_num, the share dialog and the link to the sign status
 * screen. With the stored user info erased, it checks the redirect to login.
 */
package com.talravan.pages;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.dialog.ShareDialog;
import com.talravan.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FirstFragmentTest extends AppTest {

    @Test
    public void homeShowsCardUnreadShareAndOrders() {
        // student_id and qianming from this record are shown on the card behind the 学号： and 口号：
        // prefixes.
        String member = "{\"id\":\"7\",\"token\":\"tk7\",\"nick_name\":\"小明妈妈\",\"student_id\":\"S1001\",\"qianming\":\"天天向上\"}";
        login(member);
        reply("app/member/member_info", member);
        reply("app/member/isComplete", "{\"isComplete\":1}");
        reply("app/index/version", "{\"version_code\":140}");
        reply("app/index/share_config", "[{\"show_type\":0,\"url\":\"http://x.example/s\",\"title\":\"分享\",\"content\":\"好\",\"img\":\"\"}]");
        reply("app/notice/unread_num", "{\"count\":3}");
        final MainActivity activity = launch(MainActivity.class);
        assertEquals("小明妈妈", ((TextView) activity.findViewById(R.id.txt_nick_name)).getText().toString());
        assertEquals("学号：S1001", ((TextView) activity.findViewById(R.id.txt_no)).getText().toString());
        assertEquals("口号：天天向上", ((TextView) activity.findViewById(R.id.txt_kouhao)).getText().toString());
        final TextView unread = activity.findViewById(R.id.txt_unread);
        // The badge becomes visible only after the unread_num reply with count 3 is handled, so
        // the test polls for it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unread.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("3", unread.getText().toString());

        activity.findViewById(R.id.txt_share).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The share dialog is found under an empty tag and appears only after the click is
                // handled, hence the polling.
                return activity.getSupportFragmentManager().findFragmentByTag("") instanceof ShareDialog;
            }
        });

        activity.findViewById(R.id.lin_pgzt).performClick();
        started(activity, SignStatusActivity.class);
    }

    @Test
    public void homeWithoutUserInfoSendsToLoginOnNewTask() {
        login();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // USER_INFO is blanked after launch, and the pause and resume that follow make the screen
        // notice it is gone and send the user to login.
        PrefUtils.setSharedPrefStringData(controller.get(), "USER_INFO", "");
        controller.pause().resume();
        Intent login = started(controller.get(), LoginActivity.class);
        // Masking isolates the NEW_TASK bit, so any other flags on the intent don't affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(controller.get().isFinishing());
    }
}
