/*
 * Tests the notices tab ("linear_tab_2"). Notices load three at a time, and the next page is
 * requested when the list's scroll state goes idle. Returning to the first tab asks the server for
 * the unread count again. Tapping a notice routes on its fields: target_type 1 opens the order
 * with that target_id, target_type 2 with a notice_id opens the notice page, and target_type 2
 * without one opens nothing.
 */
package com.talravan.pages;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import static com.talravan.pages.SignStatusActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SecondFragmentTest extends AppTest {

    private static final String LIST = "app/notice/notice_list";

    /**
     * Builds one notice object. extra is inserted raw just before the closing brace, so it must be
     * empty or start with a comma, as in ",\"notice_id\":4".
     */
    private static String notice(int id, int targetType, int targetId, String extra) {
        return "{\"id\":" + id + ",\"title\":\"通知" + id + "\",\"content\":\"内容\",\"add_date\":\"2024-05-01\",\"target_type\":"
                + targetType + ",\"target_id\":" + targetId + extra + "}";
    }

    /**
     * Collects, in recorded order, the bodies of every request whose path ends with the given
     * suffix.
     */
    private List<String> sent(String path) {
        List<String> out = new ArrayList<>();
        for (RecordedRequest r : requests) {
            if (r.getPath().endsWith(path)) out.add(body(r));
        }
        return out;
    }

    @Test
    public void noticesListPagesAndOpenOrderOrNoticePage() {
        login();
        reply(LIST, "[" + notice(1, 1, 9, "") + "," + notice(2, 2, 0, ",\"notice_id\":4") + "," + notice(3, 2, 0, "") + "]");
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.linear_tab_2).performClick();
        // Runs the tab switch so the fragment and its list exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = main.findViewById(R.id.recycler_notify);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("通知2", text(list.getAdapter().getView(1, null, list), R.id.tv_notify_title));

        // The second page holds only one notice, fewer than num=3.
        reply(LIST, "[" + notice(4, 2, 0, "") + "]");
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // A second idle scroll after that short page adds no third list request, as the assertion
        // below shows.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        main.findViewById(R.id.linear_tab_1).performClick();
        // Switching back to the first tab triggers the second unread_num request.
        waitFor(() -> sent("app/notice/unread_num").size() == 2);
        // Paging sends num=3 with p rising from 1 to 2.
        assertEquals(Arrays.asList("member_id=7&num=3&p=1&type=0", "member_id=7&num=3&p=2&type=0"), sent(LIST));

        // Row 0 has target_type 1 and target_id 9, so it opens SignDetailActivity with order_id
        // "9" as a string.
        list.performItemClick(null, 0, 0);
        assertEquals("9", started(main, SignDetailActivity.class).getStringExtra("order_id"));
        list.performItemClick(null, 1, 1);
        Intent page = started(main, WebViewActivity.class);
        assertEquals("http://www.appserver.example/app/h5/notice_show?id=4", page.getStringExtra("url"));
        assertEquals("通知", page.getStringExtra("title"));
        // Row 2 is type 2 but has no notice_id, so nothing is started.
        list.performItemClick(null, 2, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
