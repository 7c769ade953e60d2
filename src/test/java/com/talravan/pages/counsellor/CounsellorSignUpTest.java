/*
 * Tests the counsellor's sign-up screens. The profile form checks the agreement box, a subject and
 * an email before posting. The ID-card and certificate screens take photos from the pickers and
 * upload them as multipart parts. Validation failures are checked by their toasts and by no
 * request being sent.
 */
package com.talravan.pages.counsellor;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import com.talravan.MainActivity;
import com.talravan.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CounsellorSignUpTest extends CounsellorTest {

    /**
     * Waits until the ImageView's tag equals the picked file's absolute path, which is the sign
     * used here that the photo has been shown.
     */
    private void filled(final ImageView img, final File f) {
        waitFor(() -> f.getAbsolutePath().equals(img.getTag()));
    }

    /**
     * A negative subject index leaves the spinner untouched, so the form is submitted with no
     * subject chosen.
     */
    private AddHelperExtraInfoActivity fill(boolean agree, int subject, String email) {
        AddHelperExtraInfoActivity a = launch(AddHelperExtraInfoActivity.class);
        ((CheckBox) a.findViewById(R.id.cb_register_protocol)).setChecked(agree);
        if (subject >= 0) {
            // The spinner's dropdown is read from its private mPopup field so that an item can be
            // chosen by position; index 1 gives Math in the test below.
            a.findViewById(R.id.sp_jubject).performClick();
            ((ListPopupWindow) ReflectionHelpers.getField(a.findViewById(R.id.sp_jubject), "mPopup")).performItemClick(subject);
        }
        ((EditText) a.findViewById(R.id.et_email)).setText(email);
        a.findViewById(R.id.sb_next).performClick();
        return a;
    }

    @Test
    public void subjectAndEmailCompleteTheProfile() {
        reply("api/counselor/complete_info", "{\"id\":\"9\",\"token\":\"tk9\",\"subject\":\"Math\"}");
        AddHelperExtraInfoActivity a = fill(true, 1, "wang@school.cn");
        String sent = body(request("api/counselor/complete_info"));
        // member_id 9 comes from the counsellor login in CounsellorTest, not from the
        // complete_info reply.
        assertTrue(sent, sent.contains("subject=Math") && sent.contains("email=wang@school.cn") && sent.contains("member_id=9"));
        // Success must start MainActivity as a new task that clears the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next(a, MainActivity.class).getFlags());
    }

    @Test
    public void profileChecks() {
        // Each call opens a fresh screen that fails one check, in order: agreement, then subject,
        // then an email whose domain has no dot.
        fill(false, 1, "");
        assertEquals("请勾选注册协议", lastToast());
        fill(true, -1, "");
        assertEquals("请选择科目", lastToast());
        fill(true, 0, "wang@school");
        assertEquals("邮箱格式不正确", lastToast());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void idCardPhotosFromAlbumAndCameraAreUploaded() throws Exception {
        reply("api/counselor/submitIdCard", "\"\"");
        // isFromReg is set here; with it, a successful upload opens MainActivity and finishes the
        // screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitIdCardActivity.class).putExtra("isFromReg", true);
        SubmitIdCardActivity a = launch(SubmitIdCardActivity.class, intent);
        a.findViewById(R.id.img_submit).performClick();
        assertEquals("请上传身份证的人像面", lastToast());
        // The first side comes from the album. The second comes from the camera, whose file pick
        // writes at Constant.mCamRequestedUri.
        filled(a.img1, pick(a, a.img1::performClick, R.id.tv_album));
        a.findViewById(R.id.img_submit).performClick();
        assertEquals("请上传身份证的国微面", lastToast());
        filled(a.img2, pick(a, a.img2::performClick, R.id.tv_camera));

        a.findViewById(R.id.img_submit).performClick();
        String sent = body(request("api/counselor/submitIdCard"));
        // tk9 is the token from the counsellor login.
        assertTrue(sent.contains("name=\"id_card1\"") && sent.contains("name=\"id_card2\"") && sent.contains("tk9"));
        next(a, MainActivity.class);
        assertEquals("上传成功", lastToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void certificatePhotoIsUploaded() throws Exception {
        reply("api/counselor/submitCertificate", "\"\"");
        SubmitCetificateActivity a = launch(SubmitCetificateActivity.class);
        filled(a.img1, pick(a, a.img1::performClick, R.id.tv_album));
        a.findViewById(R.id.img_submit).performClick();
        RecordedRequest r = request("api/counselor/submitCertificate");
        assertTrue(body(r).contains("name=\"certificate\""));
        // The certificate screen must finish after the upload before the toast is checked.
        waitFor(a::isFinishing);
        assertEquals("上传成功", lastToast());
    }
}
