/*
 * Collects a single certificate photo, from the camera or from a picked image, compresses it, and
 * uploads it. A tap on the empty slot first checks camera and storage permissions, then opens
 * SelectTakePicDialog. The result comes back in onActivityResult, which turns it into a file path
 * for compress. On success, compress shows the file and stores its path in img1's tag. The submit
 * button reads that tag: "0" means nothing is chosen yet, and any other value is the path that
 * gets uploaded.
 */
package com.talravan.pages.counsellor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.dialog.SelectTakePicDialog;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.Constant;
import com.talravan.utils.HttpManager;
import com.talravan.widgets.CustomizeTitleView;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class SubmitCetificateActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {
    private Context mContext;
    /**
     * img1's tag holds the slot state: "0" means empty, otherwise it is the path of the compressed
     * file. img1Delete is visible only while a file is held.
     */
    ImageView img1, img1Delete;

    /**
     * Both must be held before the picker dialog opens.
     */
    String [] perms = {
      Manifest.permission.CAMERA,
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_cetificate);
        mContext = this;

        ((CustomizeTitleView)findViewById(R.id.custom_title)).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        img1 = findViewById(R.id.img1);
        img1Delete = findViewById(R.id.img1_delete);

        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a filled slot do nothing; the user has to delete the image first.
                if (img1.getTag().toString().equals("0")) {
                    if (!EasyPermissions.hasPermissions(mContext, perms)) {
                        // Request code 101 is used for the permission request only; it arrives in
                        // onRequestPermissionsResult, not in onActivityResult.
                        EasyPermissions.requestPermissions(SubmitCetificateActivity.this,
                                "请打开相机权限",
                                101, perms);
                    } else {
                        SelectTakePicDialog selectTakePicDialog = new SelectTakePicDialog();
                        selectTakePicDialog.show(getSupportFragmentManager(), "");
                    }
                }
            }
        });
        img1Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Putting the tag back to "0" is what marks the slot as empty again, for both the
                // tap handler and submit.
                img1.setTag("0");
                img1.setImageDrawable(getResources().getDrawable(R.drawable.submit_ceti_icon1));
                view.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.img_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the only record of the chosen file, so a reset or untouched slot
                // blocks the upload with a toast.
                if (img1.getTag().toString().equals("0")) {
                    showToast("请上传教师资格证");
                } else {
                    // The upload name is made unique by the current time in milliseconds, for
                    // example 1700000000000_id1_.jpg, and is sent with the local path from the
                    // tag.
                    HttpManager.submitCetificateCard(mContext, System.currentTimeMillis() + "_id1_.jpg" ,img1.getTag().toString(), new BasicHttp.IMyCallBack() {
                        @Override
                        public void onResponse(String str) {
                            showToast("上传成功");
                            finish();
                        }

                        @Override
                        public void onFailure(String e) {

                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled camera or picker result leaves the slot as it was.
        if (resultCode != RESULT_OK) return;
        String path = "";
        // Code 100 reads the camera output from the shared Constant.mCamRequestedUri, and 101
        // resolves the returned content URI to a file path. Any other code leaves the path as an
        // empty string.
        if (requestCode == 100) {
            path = Constant.mCamRequestedUri.getPath();
        } else if (requestCode == 101) {
            path = AppUtil.getRealPathFromURI(this, data.getData());
        }
        compress(path);
    }

    /**
     * Compresses the image asynchronously with Luban into the DCIM folder under Constant.ROOT_DIR,
     * then fills img1 from the result in the success callback.
     */
    private void compress(String path) {
        Luban.with(this)
                .load(path)                                   // 传人要压缩的图片
                .ignoreBy(100)                                  // 忽略不压缩图片的大小
                .setTargetDir(Constant.ROOT_DIR + "/DCIM/")                        // 设置压缩后文件存储位置
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
                        // The predicate returns false for an empty path, or for a path ending in
                        // .gif in any case, since it is lowercased first.
                        return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                    }
                })
                .setCompressListener(new OnCompressListener() { //设置回调
                    @Override
                    public void onStart() {
                        // TODO 压缩开始前调用，可以在方法内启动 loading UI
                    }
                    @Override
                    public void onSuccess(File file) {
                        // TODO 压缩成功后调用，返回压缩后的图片文件

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at half width and half height for the preview only. For example,
                        // a 1200x1600 file becomes a 600x800 bitmap, while the tag still points to
                        // the full compressed file.
                        options.inSampleSize = 2;
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                        img1Delete.setVisibility(View.VISIBLE);
                        img1.setImageBitmap(bitmap);
                        // Setting the tag last marks the slot as filled, so both submit and the
                        // tap guard see it.
                        img1.setTag(file.getAbsolutePath());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // TODO 当压缩过程出现问题时调用

                    }
                }).launch();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Shows the picker when the request made from the img1 tap returns granted permissions.
        SelectTakePicDialog selectTakePicDialog = new SelectTakePicDialog();
        selectTakePicDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * A refusal leaves the slot empty and asks for nothing more.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) { }
}
