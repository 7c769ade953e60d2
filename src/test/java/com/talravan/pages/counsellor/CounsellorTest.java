/*
 * Base class for the counsellor tests. Before each test it logs in counsellor 9 with token tk9 and
 * grants the camera, storage and audio permissions. It also supplies the order fixture and a full
 * 15-row page for list paging. A helper scrolls a list to fetch its second page. pick answers a
 * photo or video source sheet with a new 2 KB file.
 */
package com.talravan.pages.counsellor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.ListView;

import com.talravan.AppTest;
import com.talravan.R;
import com.talravan.utils.Constant;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** A logged-in counsellor holding the camera and storage permissions, and the photo/video pickers answered. */
abstract class CounsellorTest extends AppTest {

    /**
     * Every order has id 12 and two images; only order_status varies, filled in for %d.
     */
    static final String ORDER = "{\"order_id\":12,\"subject\":\"Math\",\"grade\":\"3\",\"pay_price\":\"5.00\",\"order_status\":%d,"
            + "\"add_date\":\"2019-07-01 10:00\",\"name\":\"小明\",\"file_names\":[\"/a.jpg\",\"/b.jpg\"],"
            + "\"thumbnail_file_names\":[\"/a.jpg\",\"/b.jpg\"]}";

    static String order(int status) {
        return String.format(ORDER, status);
    }

    @Before
    public void counsellor() {
        login("{\"id\":\"9\",\"token\":\"tk9\",\"nick_name\":\"王老师\",\"subject\":\"Math\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /** A full first page: 15 orders in this status, in the list reply's shape. */
    static String fifteen(int status) {
        // A count of 15 with 15 identical rows makes the first page full. After the scroll, the
        // same reply serves page 2, and loadSecondPage waits for the adapter to reach 30.
        StringBuilder page = new StringBuilder("{\"count\":15,\"data\":[" + order(status));
        for (int i = 1; i < 15; i++) page.append(",").append(order(status));
        return page + "]}";
    }

    /** Scrolls a list showing a full first page to its end and waits for the second page. */
    void loadSecondPage(final ListView list) {
        waitFor(() -> list.getAdapter().getCount() == 15);
        // Selecting row 14 and idling lays out the end of the list. The idle scroll state is then
        // delivered straight to the list's own listener, which is what triggers the next page.
        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getAdapter().getCount() == 30);
    }

    /** Taps `tap`, chooses `choice` in the source sheet and answers the started picker with a new file. */
    File pick(FragmentActivity a, Runnable tap, int choice) throws Exception {
        tap.run();
        // The source sheet is a DialogFragment found under the empty tag, and choice is the id of
        // one of its buttons.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("")).getDialog().findViewById(choice).performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // Also takes the same start off the plain started-activity queue, so that later checks for
        // a started screen do not find the picker first.
        shadowOf(a).getNextStartedActivity();
        File f = File.createTempFile("pick", ".jpg");
        Intent data = new Intent().setData(Uri.fromFile(f));
        // For the camera, the bytes go to the file at Constant.mCamRequestedUri, prepared for the
        // capture. For a recording, the path is also returned in the path extra. Other choices
        // return the temp file's URI.
        if (choice == R.id.tv_camera) {
            f = new File(Constant.mCamRequestedUri.getPath());
        } else if (choice == R.id.tv_record) {
            data.putExtra("path", f.getPath());
        }
        // 2048 zero bytes give the file a non-zero length, which callers check through
        // File.length.
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[2048]);
        out.close();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
        return f;
    }
}
