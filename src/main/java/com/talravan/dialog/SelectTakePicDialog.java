/*
 * Runs as a bottom sheet. Each choice starts its intent on the hosting activity rather than on
 * this fragment, then dismisses, so the result is delivered even though the dialog is gone. Cancel
 * only closes.
 */
package com.talravan.dialog;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.talravan.R;
import com.talravan.base.BaseBottomFragmentDialog;
import com.talravan.utils.Constant;

import java.io.File;

/**
 * Photo source picker. Both choices are started on the host activity, so its onActivityResult
 * gets 100 (camera, file Uri in Constant.mCamRequestedUri) or 101 (gallery, Uri in data).
 */
public class SelectTakePicDialog extends BaseBottomFragmentDialog {

    @Override
    public int getResLayoutId() {
        return R.layout.dialog_select_take_pic;
    }

    @Override
    public void initView() {
        findViewById(R.id.tv_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A millisecond timestamp name gives each capture its own file in the app's
                // external cache folder.
                File file = new File(getActivity().getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
                // The camera writes the photo to this Uri instead of returning it, so the Uri is
                // kept in a static field for the host to read back when request 100 completes. A
                // second tap before then overwrites it. Passing a plain file Uri to another app
                // relies on the relaxed VM policy set in BaseApplication.
                Constant.mCamRequestedUri = Uri.fromFile(file);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Constant.mCamRequestedUri);
                getActivity().startActivityForResult(intent, 100);
                dismiss();
            }
        });
        findViewById(R.id.tv_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the images collection returns a content Uri, which
                // AppUtil.getRealPathFromURI turns into a file path.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getActivity().startActivityForResult(intent, 101);
                dismiss();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    protected void initListener() {
    }
}
