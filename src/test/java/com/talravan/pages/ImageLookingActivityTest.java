/*
 * Tests the full-screen image viewer, which takes a JSON array of paths in the imgsStr extra and a
 * start index. It checks the n/total label while paging and edit mode, where each touch adds a
 * mark that can be undone and paging clears them. It also covers saving after opening a
 * replacement image and decoding an animated file from disk. images() builds the shared four-image
 * intent.
 */
package com.talravan.pages;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.R;
import com.talravan.pages.counsellor.EditHomeWorkActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageLookingActivityTest extends AppTest {

    /**
     * The index is zero-based: 2 opens the third image, labelled 3/4.
     */
    private static Intent images(int index) {
        return new Intent(RuntimeEnvironment.getApplication(), ImageLookingActivity.class)
                .putExtra("imgsStr", "[\"/x/1.jpg\",\"/x/2.jpg\",\"/x/3.jpg\",\"/x/4.jpg\"]")
                .putExtra(ImageLookingActivity.EXTRA_IMAGE_INDEX, index);
    }

    @Test
    public void opensOnTappedImageAndPagingUpdatesLabel() {
        ImageLookingActivity viewer = launch(ImageLookingActivity.class, images(2));
        shadowOf(Looper.getMainLooper()).idle();
        HackyViewPager pager = viewer.findViewById(R.id.pager);
        TextView index = viewer.findViewById(R.id.txt_index);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("3/4", index.getText().toString());
        pager.setCurrentItem(3);
        assertEquals("4/4", index.getText().toString());
        viewer.findViewById(R.id.txt_back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void editModeMarksTouchesUndoesAndClearsOnPaging() {
        ImageLookingActivity viewer = launch(ImageLookingActivity.class, images(0).putExtra("isEdit", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.real_edit).getVisibility());
        HackyViewPager pager = viewer.findViewById(R.id.pager);
        ViewGroup marks = viewer.findViewById(R.id.img_container);
        // Touches go to the first page's view; in edit mode each ACTION_UP adds a mark to
        // img_container.
        View photo = pager.getChildAt(0);
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 80, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 30, 0));
        // The container starts with one child, so two taps bring it to 3.
        assertEquals(3, marks.getChildCount());
        // A tap at y=80 gives the first mark a top margin of 60, 20 above the touch point.
        assertEquals(60, ((ViewGroup.MarginLayoutParams) marks.getChildAt(1).getLayoutParams()).topMargin);
        // Reset removes only the newest mark, going from 3 children to 2.
        viewer.findViewById(R.id.btn_reset).performClick();
        assertEquals(2, marks.getChildCount());
        // Changing page clears every mark and leaves only the original child.
        pager.setCurrentItem(1);
        assertEquals(1, marks.getChildCount());
    }

    @Test
    public void saveAfterOpeningOneImageReplacesTheShownOne() {
        ImageLookingActivity editor = launch(ImageLookingActivity.class, images(3).putExtra("isEdit", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Opening starts a second viewer, which is launched from the captured intent before the
        // editor saves.
        editor.findViewById(R.id.btn_open).performClick();
        launch(ImageLookingActivity.class, started(editor, ImageLookingActivity.class));
        editor.findViewById(R.id.btn_start_save).performClick();
        String saved = started(editor, EditHomeWorkActivity.class).getStringExtra("imgsStr");
        // The saved value is a comma-joined list. The first three paths are kept, and the fourth,
        // shown at index 3, is replaced by another path.
        assertTrue(saved, saved.startsWith("/x/1.jpg,/x/2.jpg,/x/3.jpg,") && !saved.contains("/x/4.jpg"));
    }

    @Test
    public void animatedImageLoads() throws Exception {
        // Writes the embedded bytes to a temporary .gif file so the adapter decodes a real file
        // from disk.
        File gif = File.createTempFile("anim", ".gif");
        Files.write(gif.toPath(), Base64.getDecoder().decode(
                "R0lGODlhAQABAIAAAP///wAAACH5BAAKAAAALAAAAAABAAEAAAICRAEAIfkEAAoAAAAsAAAAAAEAAQAAAgJEAQA7"));
        ImageLookingActivity viewer = launch(ImageLookingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ImageLookingActivity.class).putExtra("imgsStr", "[\"" + gif.getPath() + "\"]"));
        final HackyViewPager pager = viewer.findViewById(R.id.pager);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Decoding finishes asynchronously, so the test polls until the adapter's first
                // bitmap slot is filled.
                return ((ImageLookingActivity.SamplePagerAdapter) pager.getAdapter()).bitmap[0] != null;
            }
        });
    }
}
