/*
 * Tests the counsellor home tab by hosting CounsellorFirstFragment in a bare activity and tapping
 * its start-work button against canned replies. A successful start relabels the button, shows the
 * worker number and lists the open orders. Accepting the single order then sends its id and opens
 * its detail. A start-work error with code 10000 routes to SubmitIdCardActivity and leaves the
 * button unchanged. An accept error with code 1004 routes to the taken-orders list and shows the
 * server message as a toast. A resume after paging reloads page 1.
 */
package com.talravan.pages.counsellor;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talravan.R;
import com.talravan.base.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CounsellorFirstFragmentTest extends CounsellorTest {

    /** The counsellor build's home tab, hosted as MainActivity would host it. */
    public static class Host extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow attaches the fragment inside onCreate, so its views can be found on the
            // host as soon as it starts.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CounsellorFirstFragment()).commitNow();
        }
    }

    private Host startWork() {
        Host host = launch(Host.class);
        host.findViewById(R.id.btn_start_work).performClick();
        return host;
    }

    /**
     * Waits for exactly one row, matching the single-order list replies that the callers set up.
     */
    private ListView orders(Host host) {
        ListView list = host.findViewById(R.id.counselor_order_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        return list;
    }

    private void accept(ListView list) {
        // Takes the accept button from a row view built fresh by the adapter for position 0,
        // rather than from the list's laid-out children.
        list.getAdapter().getView(0, null, list).findViewById(R.id.img_accept).performClick();
    }

    @Test
    public void startWorkListsOpenOrdersAndAcceptOpensDetail() {
        // A JSON empty string serves as the start-work reply; the test then checks the labels, not
        // this body.
        reply("api/counselor/startWork", "\"\"");
        reply("api/order/list", "{\"count\":1,\"data\":[" + order(0) + "]}");
        reply("api/counselor/acceptWork", order(10));
        Host host = startWork();
        ListView list = orders(host);
        assertEquals("已上岗", ((TextView) host.findViewById(R.id.btn_start_work)).getText().toString());
        // The number 9 matches the id of the counsellor logged in by CounsellorTest.
        assertEquals("(工号：9)", ((TextView) host.findViewById(R.id.txt_no)).getText().toString());
        assertTrue(body(request("api/order/list")).contains("page=1"));

        accept(list);
        assertTrue(body(request("api/counselor/acceptWork")).contains("order_id=12"));
        String data = next(host, OrderDetailActivity.class).getStringExtra("data");
        assertEquals(12, JSONObject.parseObject(data).getIntValue("order_id"));
    }

    @Test
    public void resumeReloadsTheListFromTheFirstPage() {
        reply("api/counselor/startWork", "\"\"");
        reply("api/order/list", fifteen(0));
        ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
        c.get().findViewById(R.id.btn_start_work).performClick();
        loadSecondPage(c.get().findViewById(R.id.counselor_order_list));
        c.pause().resume();
        // Four requests are expected here: start work, the first page, the second page and the
        // reload after resume.
        waitFor(() -> requests.size() == 4);
        assertTrue(body(request("api/order/list")).contains("page=1"));
    }

    @Test
    public void startWorkNeedsIdCardAndTakenOrderOpensTakenList() {
        replyError("api/counselor/startWork", 10000, "请先提交身份证");
        Host host = startWork();
        next(host, SubmitIdCardActivity.class);
        // After the ID-card error, the button still shows its not-started label.
        assertEquals("开始上岗", ((TextView) host.findViewById(R.id.btn_start_work)).getText().toString());

        reply("api/counselor/startWork", "\"\"");
        reply("api/order/list", "{\"count\":1,\"data\":[" + order(0) + "]}");
        // With start work now succeeding, an accept refused with code 1004 sends the counsellor to
        // the taken-orders list instead of the order detail.
        replyError("api/counselor/acceptWork", 1004, "订单已被接");
        host.findViewById(R.id.btn_start_work).performClick();
        accept(orders(host));
        next(host, AlreadySignListActivity.class);
        assertEquals("订单已被接", lastToast());
    }
}
