/*
 * Tests the order list screen against canned replies for orderList. page builds a reply of n
 * orders that cycles through three subjects and statuses, and sent reduces each recorded list
 * request to its paging and filter fields, so the order of requests can be compared exactly. The
 * tests cover twenty-row paging triggered by idle scrolls, a pull-to-refresh fired through
 * SwipeRefreshLayout's private listener, opening an order's detail, and a failed page being
 * retried with the same page number. They also check that the subject and status filters send
 * their codes, and that no extra request goes out when the filters are attached.
 */
package com.talravan.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignStatusActivityTest extends AppTest {

    private static final String LIST = "api/parent/orderList";
    /**
     * SUBJECTS and STATUSES are indexed together by i % 3, so rows repeat YuWen/-20, Math/10,
     * English/30.
     */
    private static final String[] SUBJECTS = {"YuWen", "Math", "English"};
    private static final int[] STATUSES = {-20, 10, 30};

    /** n orders with ids from+1..from+n, subjects and statuses in turn. */
    static String page(int n, int from) {
        // count always equals n. For example page(2, 20) gives order 21 as YuWen/-20 and order 22
        // as Math/10.
        StringBuilder s = new StringBuilder("{\"count\":" + n + ",\"data\":[");
        for (int i = 0; i < n; i++) {
            s.append(i > 0 ? "," : "").append(order(from + i + 1, SUBJECTS[i % 3], STATUSES[i % 3]));
        }
        return s + "]}";
    }

    /**
     * Every order has grade "8", price "5.00", a fixed date and empty file lists, so only id,
     * subject and status vary.
     */
    static String order(int id, String subject, int status) {
        return "{\"order_id\":" + id + ",\"subject\":\"" + subject + "\",\"grade\":\"8\",\"pay_price\":\"5.00\",\"order_status\":"
                + status + ",\"add_date\":\"2024-05-01 10:00\",\"file_names\":[],\"thumbnail_file_names\":[]}";
    }

    /**
     * Package-visible so the other page tests can import it; throws ClassCastException if the id
     * is not a TextView.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the adapter holds exactly n rows, so both growing and shrinking lists can be
     * awaited.
     */
    private void waitRows(final ListView list, final int n) {
        waitFor(() -> list.getAdapter().getCount() == n);
    }

    private List<String> sent() {
        List<String> out = new ArrayList<>();
        for (RecordedRequest r : requests) {
            // The greedy ".*&p=" removes everything up to the last "&p=", so "x=1&p=2&num=20"
            // becomes "p=2&num=20". A body that begins with "p=" stays unchanged.
            if (r.getPath().endsWith(LIST)) out.add(body(r).replaceAll(".*&p=", "p="));
        }
        return out;
    }

    @Test
    public void listPagesRefreshesAndOpensOrderDetail() throws Exception {
        login();
        reply(LIST, page(20, 0));
        SignStatusActivity activity = launch(SignStatusActivity.class);
        ListView list = activity.findViewById(R.id.recycler_notify);
        waitRows(list, 20);
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Status codes map to labels: -20 becomes 审核未通过, 10 becomes 未批改 and 30 becomes 已批改.
            assertEquals(new String[]{"语文", "数学", "英语"}[i], text(row, R.id.txt_subject));
            assertEquals(new String[]{"审核未通过", "未批改", "已批改"}[i], text(row, R.id.txt_status));
            assertEquals("5.00元", text(row, R.id.txt_money));
        }

        reply(LIST, page(1, 20));
        // Selects the last row and runs the looper so the scroll listener sees the end of the
        // list.
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitRows(list, 21);
        // A second idle after a one-row page sends no further request, as the request list below
        // confirms.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        // SwipeRefreshLayout exposes no getter for its listener, so the private mListener field is
        // read by reflection and onRefresh is called directly.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(activity.findViewById(R.id.smart_refresh))).onRefresh();
        // The refresh sends p=1 again and gets the last canned reply, page(1, 20), so the list
        // shrinks to one row.
        waitRows(list, 1);
        assertEquals(Arrays.asList("p=1&num=20&subject=0&order_status=-1", "p=2&num=20&subject=0&order_status=-1",
                "p=1&num=20&subject=0&order_status=-1"), sent());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = started(activity, SignDetailActivity.class);
        // After the refresh the only row is order 21.
        assertEquals("21", detail.getStringExtra("order_id"));
        reply("app/order/order_detail", "{\"data\":" + order(21, "English", 10) + "}");
        final SignDetailActivity shown = launch(SignDetailActivity.class, detail);
        // The detail loads asynchronously; grade "8" is shown as 初二.
        waitFor(() -> text(shown.getWindow().getDecorView(), R.id.txt_grade).equals("年级：初二"));
        assertTrue(body(request("app/order/order_detail")).contains("order_id=21"));
        View screen = shown.getWindow().getDecorView();
        assertEquals("学科：英语", text(screen, R.id.txt_subject));
        // Status 10 reads 未批改 in the list but 批改中 on the detail screen.
        assertEquals("状态：批改中", text(screen, R.id.txt_status));
        assertEquals("价格：5.00元", text(screen, R.id.txt_money));
        // The report button stays hidden for an order that has not been marked.
        assertEquals(View.GONE, screen.findViewById(R.id.open_document).getVisibility());
    }

    @Test
    public void loadMoreSendsOneRequestAtATimeAndRetriesAFailedPage() {
        login();
        reply(LIST, page(20, 0));
        SignStatusActivity activity = launch(SignStatusActivity.class);
        ListView list = activity.findViewById(R.id.recycler_notify);
        waitRows(list, 20);
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        replyError(LIST, 500, "busy");
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> "busy".equals(lastToast()));
        reply(LIST, page(1, 20));
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitRows(list, 21);
        assertEquals(Arrays.asList("p=1&num=20&subject=0&order_status=-1", "p=2&num=20&subject=0&order_status=-1",
                "p=2&num=20&subject=0&order_status=-1"), sent());
    }

    /**
     * Opens the label's popup and taps the item at that index, asserting that the popup handled
     * the click.
     */
    private static void pick(Activity a, int label, int item) {
        a.findViewById(label).performClick();
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(item));
    }

    @Test
    public void filtersSwallowTheAttachCallbackAndSendCodes() {
        login();
        reply(LIST, page(1, 0));
        SignStatusActivity activity = launch(SignStatusActivity.class);
        ListView list = activity.findViewById(R.id.recycler_notify);
        waitRows(list, 1);
        reply(LIST, page(2, 0));
        pick(activity, R.id.txt_subject, 3);
        waitRows(list, 2);
        reply(LIST, page(3, 0));
        pick(activity, R.id.txt_status, 1);
        waitRows(list, 3);
        reply(LIST, page(1, 0));
        pick(activity, R.id.txt_status, 2);
        waitRows(list, 1);
        assertEquals("英语", text(activity.getWindow().getDecorView(), R.id.txt_subject));
        assertEquals("未批改", text(activity.getWindow().getDecorView(), R.id.txt_status));
        assertEquals(Arrays.asList("p=1&num=20&subject=0&order_status=-1", "p=1&num=20&subject=English&order_status=-1",
                "p=1&num=20&subject=English&order_status=30", "p=1&num=20&subject=English&order_status=0"), sent());
    }
}
