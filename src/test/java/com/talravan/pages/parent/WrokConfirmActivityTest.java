/*
 * Tests the parent's homework submission. It runs from MainActivity through the content warning,
 * the subject and photo-source dialogs and the gallery picker, into WrokConfirmActivity, which
 * compresses each photo and posts them with the subject. A second test fills the photo grid from
 * the camera up to four, deletes one, and opens the preview on a tapped photo. Photos are real PNG
 * files of random pixels written by ImageIO, so compression has work to do and the upload can be
 * compared in size.
 */
package com.talravan.pages.parent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.dialog.SelectSubjectDialog;
import com.talravan.dialog.SelectTakePicDialog;
import com.talravan.pages.ImageLookingActivity;
import com.talravan.utils.Constant;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WrokConfirmActivityTest extends AppTest {

    /** A noisy PNG over 100 KB, so that Luban compresses it. */
    private static File photo(File f) throws Exception {
        // Random(1) fixes the seed, so every call writes the same 300×300 image. Its 90,000 random
        // RGB pixels, about 270,000 raw bytes, barely shrink as PNG, keeping the file well over
        // 100 KB.
        BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(1);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 300; y++) img.setRGB(x, y, r.nextInt());
        ImageIO.write(img, "png", f);
        return f;
    }

    /**
     * Idles the main looper so that pending fragment transactions run, then returns the view of
     * the first fragment of that class; the AssertionError names the class when none is shown.
     */
    private static View dialog(FragmentActivity a, Class<?> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    private void waitPhotos(final WrokConfirmActivity activity, final int n) {
        // Waits for the activity's listCompressed list to reach n entries.
        waitFor(() -> activity.listCompressed.size() == n);
    }

    /**
     * Builds a fresh cell view for position i from the adapter, so that checks read what the
     * adapter produces regardless of layout.
     */
    private static View cell(GridView grid, int i) {
        return grid.getAdapter().getView(i, null, grid);
    }

    @Test
    public void warningSubjectGalleryPhotoThenSubmit() throws Exception {
        login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        reply("app/order/post_homework", "{\"order_id\":1}");
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.img_shot).performClick();
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("严禁上传涉政，违法，色情低俗等违规内容", shadowOf(warn).getMessage());
        // The warning must be accepted before the subject dialog appears.
        warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog(main, SelectSubjectDialog.class).findViewById(R.id.tv_math).performClick();
        dialog(main, SelectTakePicDialog.class).findViewById(R.id.tv_album).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // The album choice starts an ACTION_PICK for a result. Answering it with the PNG's file
        // URI must open WrokConfirmActivity with subject Math and the original path.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File original = photo(File.createTempFile("photo", ".png"));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(original)));
        Intent confirm = started(main, WrokConfirmActivity.class);
        assertEquals("Math", confirm.getStringExtra("subject"));
        assertEquals(original.getPath(), confirm.getStringExtra("path"));

        final WrokConfirmActivity activity = launch(WrokConfirmActivity.class, confirm);
        assertEquals("科目：数学", ((TextView) activity.findViewById(R.id.txt_subject)).getText().toString());
        waitPhotos(activity, 1);
        activity.findViewById(R.id.sb_submit).performClick();
        RecordedRequest req = request("app/order/post_homework");
        String body = body(req);
        assertTrue(body.contains("name=\"subject\"") && body.contains("Math") && body.contains("tk7"));
        // The file name must match 7-<digits>-Math-3.jpg; 7 is the logged-in member id and Math
        // the subject.
        assertTrue(body.matches("(?s).*filename=\"7-\\d+-Math-3\\.jpg\".*"));
        // The whole request body must be smaller than the original PNG, which holds only if the
        // photo was compressed.
        assertTrue(req.getBodySize() < original.length());
        waitFor(activity::isFinishing);
        assertEquals("作业提交成功", lastToast());
        started(activity, MainActivity.class);
    }

    @Test
    public void addCellTakesCameraPhotosUpToFourThenDeleteAndPreview() throws Exception {
        login();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), WrokConfirmActivity.class)
                .putExtra("subject", "English").putExtra("path", photo(File.createTempFile("photo", ".png")).getPath());
        WrokConfirmActivity activity = launch(WrokConfirmActivity.class, in);
        GridView grid = activity.findViewById(R.id.gridview_imgs);
        // The grid starts with the launch photo plus one more cell. Each round taps cell n, just
        // past the photos, for a camera shot, so three rounds bring the photos to four.
        for (int n = 1; n < 4; n++) {
            waitPhotos(activity, n);
            assertEquals(n + 1, grid.getAdapter().getCount());
            grid.performItemClick(cell(grid, n), n, n);
            dialog(activity, SelectTakePicDialog.class).findViewById(R.id.tv_camera).performClick();
            ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
            // The camera is started with request code 100. The test writes a PNG to
            // Constant.mCamRequestedUri and then answers with null data, so the screen must read
            // the photo from that path.
            assertEquals(100, shot.requestCode);
            photo(new File(Constant.mCamRequestedUri.getPath()));
            shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        }
        waitPhotos(activity, 4);
        // At four photos the count stays at 4, and cell 3 holds a photo whose tag is null.
        assertEquals(4, grid.getAdapter().getCount());
        assertNull(cell(grid, 3).findViewById(R.id.imgView).getTag());

        // Deleting photo 0 leaves three photos and brings back the cell tagged "add" at index 3.
        cell(grid, 0).findViewById(R.id.imgDelete).performClick();
        grid = activity.findViewById(R.id.gridview_imgs);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("add", cell(grid, 3).findViewById(R.id.imgView).getTag());
        grid.performItemClick(cell(grid, 1), 1, 1);
        Intent preview = started(activity, ImageLookingActivity.class);
        // Tapping the photo at index 1 opens the preview at index 1, with the three remaining
        // paths as a JSON array.
        assertEquals(1, preview.getIntExtra("image_index", -1));
        assertEquals(3, JSONArray.parseArray(preview.getStringExtra("imgsStr")).size());
    }
}
