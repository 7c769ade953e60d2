/*
 * Drives the main screen's "linear_tab_3" tab against canned server replies. The first test checks
 * the member summary, the screens and dialogs its rows open, and that logging out clears the
 * stored login state. The second test destroys the activity while a share request is still in
 * flight and then drains the main looper, so a late reply must be handled without throwing. Dialog
 * fragments appear only after their click is processed, so dialog polls the activity's fragment
 * manager through find rather than looking them up once.
 */
package com.talravan.pages;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.dialog.LogoutDialog;
import com.talravan.dialog.ShareDialog;
import com.talravan.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MineFragmentTest extends AppTest {

    /**
     * Polls with waitFor until find sees an attached fragment of the given class, then looks it up
     * again to return it, because the Callable can only report a Boolean.
     */
    private <T extends Fragment> T dialog(final MainActivity activity, final Class<T> cls) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(activity, cls) != null;
            }
        });
        return find(activity, cls);
    }

    /**
     * Returns the first fragment in the manager's list that is an instance of cls, so subclasses
     * also match, or null when none is attached.
     */
    private static <T extends Fragment> T find(MainActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    /**
     * Throws ClassCastException if the id is not a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mineTabShowsSummaryAndOpensItsScreens() {
        // The summary rows are built from this JSON: promotion_code and promotion_code_num become
        // "PX88 (已推广5个用户)", and mobile 13812345678 keeps its first three and last four digits as
        // "138****5678".
        String member = "{\"id\":\"7\",\"token\":\"tk7\",\"nick_name\":\"小明妈妈\",\"mobile\":\"13812345678\",\"grade\":\"3\","
                + "\"part\":\"妈妈\",\"child_name\":\"小明\",\"promotion_code\":\"PX88\",\"promotion_code_num\":5}";
        // The member is stored as logged in before launch, so the tab loads member data instead of
        // sending the user to login.
        login(member);
        reply("app/member/member_info", member);
        reply("app/member/isComplete", "{\"isComplete\":1}");
        reply("app/index/share_config", "[{\"show_type\":0,\"url\":\"http://x.example/s\",\"title\":\"分享\"}]");
        final MainActivity activity = launch(MainActivity.class);
        activity.findViewById(R.id.linear_tab_3).performClick();
        // The member info arrives asynchronously, so the test waits for tv_code to be filled
        // before asserting; asserting earlier would read empty text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.tv_code).length() > 0;
            }
        });
        assertEquals("PX88 (已推广5个用户)", text(activity, R.id.tv_code));
        assertEquals("小明妈妈", text(activity, R.id.tv_name));
        assertEquals("手机号：138****5678", text(activity, R.id.tv_phone));
        assertEquals("3 年级", text(activity, R.id.tv_grade));
        assertEquals("小明", text(activity, R.id.tv_child_name));

        activity.findViewById(R.id.tv_about).performClick();
        Intent about = started(activity, WebViewActivity.class);
        assertEquals("http://www.app-server.example/app/h5/article_show?id=3", about.getStringExtra("url"));
        assertEquals("关于我们", about.getStringExtra("title"));
        activity.findViewById(R.id.tv_feedback).performClick();
        started(activity, FeebBackActivity.class);
        activity.findViewById(R.id.txt_contact_service).performClick();
        // Launches the contact screen from the intent the click produced, so that its own dial
        // button can be tested.
        ContactServicesActivity contact = launch(ContactServicesActivity.class, started(activity, ContactServicesActivity.class));
        contact.findViewById(R.id.btn_call).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());

        activity.findViewById(R.id.txt_share1).performClick();
        // Returning at all shows that the share row opened a ShareDialog; it is then dismissed.
        dialog(activity, ShareDialog.class).dismiss();

        activity.findViewById(R.id.tv_logout).performClick();
        // This tv_logout is looked up inside the dialog's view, not on the row with the same id,
        // so it confirms the logout.
        dialog(activity, LogoutDialog.class).getView().findViewById(R.id.tv_logout).performClick();
        started(activity, LoginActivity.class);
        // Logging out must empty USER_INFO and clear IS_LOGIN in addition to opening the login
        // screen.
        assertEquals("", PrefUtils.getSharedPrefString(activity, "USER_INFO"));
        assertFalse(PrefUtils.getSharedPrefBoolean(activity, "IS_LOGIN"));
    }

    @Test
    public void shareAnsweredAfterLeavingShowsNothing() {
        login();
        reply("app/index/share_config", "[{\"show_type\":0,\"url\":\"http://x.example/s\",\"title\":\"分享\"}]");
        // Builds the controller directly instead of using launch, so the test can drive pause,
        // stop and destroy itself.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.linear_tab_3).performClick();
        // Lets the tab switch finish its posted work before the share row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.txt_share1).performClick();
        // The activity is torn down before the share reply can be delivered.
        controller.pause().stop().destroy();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int shares = 0;
                // Counts every recorded share_config request; the wait ends once two have been
                // seen and the HTTP side is idle.
                for (RecordedRequest r : requests) if (r.getPath().endsWith("share_config")) shares++;
                return shares == 2 && httpIdle();
            }
        });
        // Runs any callbacks posted to the main thread after destruction; the test passes as long
        // as none of them throws.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
