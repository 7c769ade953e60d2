/*
 * Covers the counsellor's marking path from an order's detail screen. It returns the order with a
 * reason chosen in a dialog, marks images in ImageLookingActivity, and submits the report with
 * images and a video from EditHomeWorkActivity. Two further tests drive VideoShotActivity on a
 * shadowed camera. They check that it returns a recorded path, and that leaving mid-recording
 * releases both the MediaRecorder and the Camera. Pickers are answered through the shared pick
 * helper, and server calls are checked by the bodies they send.
 */
package com.talravan.pages.counsellor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.dialog.AladingAlertDialog;
import com.talravan.pages.ImageLookingActivity;
import com.talravan.pages.PlayVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CounsellorMarkingTest extends CounsellorTest {

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Opens the detail screen with an order in status 10, passed as JSON in the data extra.
     */
    private OrderDetailActivity detail() {
        return launch(OrderDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("data", order(10)));
    }

    /**
     * Creates one empty temp file per paper and joins their paths with a trailing comma; for
     * example, two papers give "p1,p2,". The trailing empty entry is dropped by String.split.
     */
    private EditHomeWorkActivity marking(int papers) throws Exception {
        StringBuilder imgs = new StringBuilder();
        for (int i = 0; i < papers; i++) imgs.append(File.createTempFile("paper", ".png")).append(',');
        return launch(EditHomeWorkActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditHomeWorkActivity.class)
                .putExtra("order_no", "12").putExtra("imgsStr", imgs.toString()));
    }

    @Test
    public void orderIsReturnedWithTheChosenReason() {
        reply("api/counselor/returnReason", "{\"data\":[\"图片不清楚\",\"科目不符\"]}");
        reply("api/counselor/returnWork", "\"\"");
        OrderDetailActivity a = detail();
        // The fixture's name, subject "Math", grade "3", status 10 and price "5.00" must all come
        // back as display text in this exact form.
        assertEquals("小明 数学 三年级 批改中 5.00元", text(a.findViewById(R.id.txt_name)) + " " + text(a.findViewById(R.id.txt_subject))
                + " " + text(a.findViewById(R.id.txt_grade)) + " " + text(a.findViewById(R.id.txt_status)) + " " + text(a.findViewById(R.id.txt_money)));

        a.findViewById(R.id.btn_return).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView reasons = d.findViewById(R.id.listview);
        // The reasons list only gets an adapter once the returnReason reply has arrived, so the
        // test waits before tapping index 1, the second reason.
        waitFor(() -> reasons.getAdapter() != null);
        reasons.performItemClick(null, 1, 1);
        d.findViewById(R.id.new_job_accept_btn).performClick();
        String sent = body(request("api/counselor/returnWork"));
        assertTrue(sent, sent.contains("order_id=12") && sent.contains("reason=科目不符"));
        // A successful return finishes the detail screen.
        waitFor(a::isFinishing);
    }

    @Test
    public void imagesMarkedInTheViewerGoToTheMarkingScreen() {
        OrderDetailActivity a = detail();
        a.findViewById(R.id.btn_submit).performClick();
        Intent edit = started(a, ImageLookingActivity.class);
        assertEquals("12", edit.getStringExtra("order_no"));
        ImageLookingActivity viewer = launch(ImageLookingActivity.class, edit);
        // After an ACTION_UP at (40, 60) on the first page, the mark container holds two children.
        // Saving then moves to page 2/2 and leaves one.
        ViewGroup marks = viewer.findViewById(R.id.img_container);
        ((ViewGroup) viewer.findViewById(R.id.pager)).getChildAt(0)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 60, 0));
        assertEquals(2, marks.getChildCount());

        // Each save advances to the next image. The save on the last image starts
        // EditHomeWorkActivity with both saved paths, the first of them non-empty on disk.
        viewer.findViewById(R.id.btn_start_save).performClick();
        assertEquals("2/2", text(viewer.findViewById(R.id.txt_index)));
        assertEquals(1, marks.getChildCount());
        viewer.findViewById(R.id.btn_start_save).performClick();
        Intent next = started(viewer, EditHomeWorkActivity.class);
        assertEquals("12", next.getStringExtra("order_no"));
        assertEquals(2, next.getStringExtra("imgsStr").split(",").length);
        assertTrue(new File(next.getStringExtra("imgsStr").split(",")[0]).length() > 0);
    }

    @Test
    public void reportWithRecordedVideoIsUploadedWithProgress() throws Exception {
        reply("api/counselor/flowVideo", "{\"path\":\"http://h/v.mp4\"}");
        reply("api/counselor/fixHomeWork", "\"\"");
        EditHomeWorkActivity a = marking(2);
        GridView report = a.findViewById(R.id.gridview_imgs2);
        // Picks one report image from the album through cell 0 of the report grid, then waits
        // until the grid adapter counts 2 cells.
        pick(a, () -> report.performItemClick(report.getAdapter().getView(0, null, report), 0, 0), R.id.tv_album);
        waitFor(() -> report.getAdapter().getCount() == 2);
        // The record choice answers with the file path in the path extra, as pick does for
        // tv_record.
        pick(a, a.findViewById(R.id.img_video)::performClick, R.id.tv_record);
        a.findViewById(R.id.btn_submit).performClick();

        // The video part must be named flow_video, with a file name starting with counsellor id 9
        // and order 12.
        assertTrue(body(request("api/counselor/flowVideo")).contains("name=\"flow_video\"; filename=\"9-12-"));
        String sent = body(request("api/counselor/fixHomeWork"));
        // The marking request must carry the video URL returned by flowVideo, plus the parts
        // file0_1 and file1_0.
        assertTrue(sent, sent.contains("http://h/v.mp4") && sent.contains("name=\"file0_1\"") && sent.contains("name=\"file1_0\""));
        // The progress dialog is found by its type among all shown dialogs, and it must read 100%
        // once the uploads finish.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AladingAlertDialog).findFirst().get();
        assertEquals("100%", text(progress.findViewById(R.id.tv_progress)));
        next(a, MainActivity.class);
        assertEquals("批改成功", lastToast());
    }

    @Test
    public void pickedVideoPlaysAndReportImagesAreRequired() throws Exception {
        EditHomeWorkActivity a = marking(1);
        // Picking an existing video shows its delete button, and the play button then hands that
        // same path to PlayVideoActivity.
        File video = pick(a, a.findViewById(R.id.img_video)::performClick, R.id.tv_pick);
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_video_delete).getVisibility());
        a.findViewById(R.id.img_video).performClick();
        assertEquals(video.getPath(), started(a, PlayVideoActivity.class).getStringExtra("path"));
        a.findViewById(R.id.btn_submit).performClick();
        assertEquals("报告图片不能为空", lastToast());
        // With no report image, the submit stops at a toast before any request goes out.
        assertTrue(requests.isEmpty());
    }

    /**
     * Registers camera 0 and a 480p camcorder profile for it, so that the camera and recorder
     * set-up has both to find under Robolectric.
     */
    private static void camera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
                ShadowCamcorderProfile.createProfile(30, 4, 2, 2, 3000000, 30, 640, 480, 3, 96000, 44100, 1));
    }

    @Test
    public void videoShotReturnWhileRecordingReleasesRecorderAndCamera() throws Exception {
        camera();
        ActivityController<VideoShotActivity> c = Robolectric.buildActivity(VideoShotActivity.class).setup();
        c.get().findViewById(R.id.btn).performClick();
        // The recorder is a private field, read by reflection so that the test can keep it, and
        // its camera, after the activity is destroyed.
        Field f = VideoShotActivity.class.getDeclaredField("recorder");
        f.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) f.get(c.get());
        Camera camera = shadowOf(recorder).getCamera();
        // Tapping return mid-recording and then running the lifecycle through destroy must leave
        // the recorder in STATE_RELEASED and its camera released.
        c.get().findViewById(R.id.menu_return).performClick();
        c.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void videoShotRecordsAndReturnsItsPath() {
        camera();
        VideoShotActivity a = launch(VideoShotActivity.class);
        TextView btn = a.findViewById(R.id.btn);
        // The first tap starts recording and relabels the button. The second tap finishes with
        // RESULT_OK and a path ending in _myvideo.mp4.
        btn.performClick();
        assertEquals("结束并返回", text(btn));
        btn.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getStringExtra("path").endsWith("_myvideo.mp4"));
    }
}
