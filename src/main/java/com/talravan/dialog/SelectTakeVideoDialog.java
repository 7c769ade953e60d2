/*
 * Uses the same bottom-sheet pattern as the photo picker. Both options start on the hosting
 * activity and dismiss straight away, so the results arrive in the activity's onActivityResult.
 * Cancel only closes.
 */
package com.talravan.dialog;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.talravan.R;
import com.talravan.base.BaseBottomFragmentDialog;
import com.talravan.pages.counsellor.VideoShotActivity;

/**
 * Video source picker, started on the host activity: 1012 records with VideoShotActivity (path in
 * the "path" extra), 1011 picks a video (Uri in data).
 */
public class SelectTakeVideoDialog extends BaseBottomFragmentDialog {

    @Override
    public int getResLayoutId() {
        return R.layout.dialog_select_take_video;
    }

    @Override
    public void initView() {
        findViewById(R.id.tv_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording goes through the app's own shot screen, not a system camera intent,
                // which is why its result comes back as a path extra rather than a Uri.
                getActivity().startActivityForResult(new Intent(getActivity(), VideoShotActivity.class), 1012);
                dismiss();
            }
        });
        findViewById(R.id.tv_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                // setDataAndType sets both values in one call; setting data and type in separate
                // calls would clear the other. The type limits the picker to video files.
                intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
                getActivity().startActivityForResult(intent, 1011);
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
