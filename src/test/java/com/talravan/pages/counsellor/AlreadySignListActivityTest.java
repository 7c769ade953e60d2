/*
 * Drives the counsellor's list of taken orders against canned server replies. One test checks that
 * pausing and resuming after the second page has loaded asks for page 1 again. The other taps an
 * order in progress and then a marked order, and follows the marked one into its report screen.
 * There it checks the labels filled from three chained replies and the video button.
 */
package com.talravan.pages.counsellor;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talravan.R;
import com.talravan.pages.PlayVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AlreadySignListActivityTest extends CounsellorTest {

    /**
     * Reads a label's current text on the report screen, so that polling it inside waitFor lets
     * the test wait for the asynchronous replies to fill the labels.
     */
    private static String text(CounsellorSignDetailActivity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void resumeReloadsTheListFromTheFirstPage() {
        reply("api/counselor/order_list", fifteen(10));
        ActivityController<AlreadySignListActivity> c = Robolectric.buildActivity(AlreadySignListActivity.class).setup();
        loadSecondPage(c.get().findViewById(R.id.recycler_notify));
        c.pause().resume();
        // Three requests are expected: the first page on setup, the second page from the scroll,
        // and the reload on resume, whose body must carry page=1.
        waitFor(() -> requests.size() == 3);
        assertTrue(body(request("api/counselor/order_list")).contains("page=1"));
    }

    @Test
    public void takenOrdersOpenTheirDetailOrTheMarkedReport() {
        // order(10) and order(30) share order_id 12 and differ only in order_status, so the row
        // taps below are told apart by status alone.
        reply("api/counselor/order_list", "{\"count\":2,\"data\":[" + order(10) + "," + order(30) + "]}");
        reply("app/order/order_detail", "{\"data\":" + order(30) + "}");
        reply("app/order/open_document", "{\"data\":{\"flow_id\":\"f3\",\"SubmitDate\":\"2019-07-02 09:00\",\"file_names\":[],"
                + "\"thumbnail_file_names\":[],\"file_names2\":[],\"thumbnail_file_names2\":[],\"ExampleSubmitFile3\":\"http://h/v.mp4\",\"is_assess\":1}}");
        reply("app/order/assess_content", "{\"data\":{\"assess\":5,\"content\":\"很细致\",\"created_at\":\"2019-07-03\"}}");
        AlreadySignListActivity a = launch(AlreadySignListActivity.class);
        ListView list = a.findViewById(R.id.recycler_notify);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0, with status 10, opens OrderDetailActivity with the whole order JSON in the data
        // extra. Row 1, with status 30, opens the report screen with only the order id.
        list.performItemClick(null, 0, 0);
        String data = started(a, OrderDetailActivity.class).getStringExtra("data");
        assertEquals(10, JSONObject.parseObject(data).getIntValue("order_status"));
        list.performItemClick(null, 1, 1);
        Intent report = started(a, CounsellorSignDetailActivity.class);
        assertEquals("12", report.getStringExtra("order_id"));

        CounsellorSignDetailActivity d = launch(CounsellorSignDetailActivity.class, report);
        // The two conditions wait on different replies. The subject must grow past three
        // characters, which the expected value's label prefix alone does not exceed.
        waitFor(() -> text(d, R.id.tv_content).length() > 0 && text(d, R.id.txt_subject).length() > 3);
        assertEquals("学科：数学 批改时间：2019-07-02 09:00 评分：5分 评价内容：很细致", text(d, R.id.txt_subject) + " "
                + text(d, R.id.txt_sign_time) + " " + text(d, R.id.tv_score) + " " + text(d, R.id.tv_content));
        // The assess_content request must carry the flow_id f3 taken from the open_document reply,
        // which checks that the two calls are chained.
        assertTrue(body(request("app/order/assess_content")).contains("flow_id=f3"));
        d.findViewById(R.id.img_video).performClick();
        assertEquals("http://h/v.mp4", started(d, PlayVideoActivity.class).getStringExtra("path"));
    }
}
