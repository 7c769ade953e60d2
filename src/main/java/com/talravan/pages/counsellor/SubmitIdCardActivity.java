/*
 * Collects the two sides of an identity card, each from the camera or a picked image, compresses
 * them, and uploads them together. currentIndex is set when a slot is tapped, survives recreation
 * through the saved state, and is read when compression finishes to choose the slot. Each slot's
 * tag is "0" while empty and otherwise holds the compressed file path, which submit checks and
 * uploads. When opened with the isFromReg extra, the back control is hidden and a successful
 * upload goes on to MainActivity.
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

import com.talravan.MainActivity;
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

public class SubmitIdCardActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    private Context mContext;
    /**
     * img1 and img2 are the two slots; each delete view is shown only while its slot holds a file.
     */
    ImageView img1, img1Delete, img2, img2Delete;

    /**
     * Camera and storage are both checked before either slot's picker dialog opens.
     */
    String [] perms = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Records which slot, 1 or 2, the next picked image belongs to; the compression callback reads
     * it to choose the view. It is kept in the saved state, since the activity may be recreated
     * while the camera app is open.
     */
    private int currentIndex = 1;
    /**
     * Fixed in onCreate from the launching intent, and read again in the upload success callback.
     */
    private boolean isFromReg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_id_card);
        mContext = this;
        // Restores the slot that was chosen before a recreation, so the returning image goes into
        // the right view.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("currentIndex", 1);
        }

        CustomizeTitleView title = findViewById(R.id.custom_title);
        // Only the presence of the extra counts; its value is never read.
        isFromReg = getIntent().hasExtra("isFromReg");

        // Without a back control, this screen can only be left by a successful upload or the
        // system back action.
        if (isFromReg) {
            title.hideReturn();
        } else {
            title.setReturnListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }


        img1 = findViewById(R.id.img1);
        img2 = findViewById(R.id.img2);
        img1Delete = findViewById(R.id.img1_delete);
        img2Delete = findViewById(R.id.img2_delete);


        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (img1.getTag().toString().equals("0")) {
                    // Set before the permission check, so the choice still holds if the picker
                    // opens later from onPermissionsGranted.
                    currentIndex = 1;
                    if (!EasyPermissions.hasPermissions(mContext, perms)) {
                        EasyPermissions.requestPermissions(SubmitIdCardActivity.this,
                                "请打开相机权限",
                                101, perms);
                    } else {
                        SelectTakePicDialog selectTakePicDialog = new SelectTakePicDialog();
                        selectTakePicDialog.show(getSupportFragmentManager(), "");
                    }
                }
            }
        });
        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (img2.getTag().toString().equals("0")) {
                    // Same flow as slot 1, but it marks slot 2 as the target.
                    currentIndex = 2;
                    if (!EasyPermissions.hasPermissions(mContext, perms)) {
                        EasyPermissions.requestPermissions(SubmitIdCardActivity.this,
                                "请打开相机权限",
                                101, perms);
                    } else {
                        SelectTakePicDialog selectTakePicDialog = new SelectTakePicDialog();
                        selectTakePicDialog.show(getSupportFragmentManager(), "");
                    }
                }
            }
        });
        // Resets slot 1 to empty; each slot has its own placeholder drawable.
        img1Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img1.setTag("0");
                img1.setImageDrawable(getResources().getDrawable(R.drawable.submit_id_icon4));
                view.setVisibility(View.GONE);
            }
        });
        // Resets slot 2 to empty, the same way as slot 1.
        img2Delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                img2.setTag("0");
                img2.setImageDrawable(getResources().getDrawable(R.drawable.submit_id_icon2));
                view.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.img_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks slot 1 before slot 2, so with both empty only the first toast appears.
                if (img1.getTag().toString().equals("0")) {
                    showToast("请上传身份证的人像面");
                } else if (img2.getTag().toString().equals("0")) {
                    showToast("请上传身份证的国微面");
                } else {
                    // Each upload name gets its own currentTimeMillis call and a distinct _id1 or
                    // _id2 suffix, so the two names differ even if the times are equal.
                    HttpManager.submitIdCard(mContext, System.currentTimeMillis() + "_id1.jpg" ,img1.getTag().toString(), System.currentTimeMillis() + "_id2.jpg" ,img2.getTag().toString(), new BasicHttp.IMyCallBack() {
                        @Override
                        public void onResponse(String str) {
                            showToast("上传成功");
                            // From registration, the flow goes on to the main screen, which is
                            // started before this screen closes.
                            if (isFromReg) {
                                Intent intent = new Intent(mContext, MainActivity.class);
                                startActivity(intent);
                            }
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; without it, a recreation would reset the target to
        // slot 1.
        outState.putInt("currentIndex", currentIndex);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result leaves both slots unchanged.
        if (resultCode != RESULT_OK) return;
        String path = "";
        if (requestCode == 100) {
            path = Constant.mCamRequestedUri.getPath();
        } else if (requestCode == 101) {
            path = AppUtil.getRealPathFromURI(this, data.getData());
        }
        // The slot is not picked here; compress reads currentIndex only when the asynchronous
        // result arrives.
        compress(path);
    }

    private void compress(String path) {
        Luban.with(this)
                .load(path)                                   // 传人要压缩的图片
                .ignoreBy(100)                                  // 忽略不压缩图片的大小
                .setTargetDir(Constant.ROOT_DIR + "/DCIM/")                        // 设置压缩后文件存储位置
                .filter(new CompressionPredicate() {
                    @Override
                    public boolean apply(String path) {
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
                        options.inSampleSize = 2;
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                        // Any value other than 1 fills slot 2.
                        if (currentIndex == 1) {
                            img1Delete.setVisibility(View.VISIBLE);
                            img1.setImageBitmap(bitmap);
                            img1.setTag(file.getAbsolutePath());
                        } else {
                            img2Delete.setVisibility(View.VISIBLE);
                            img2.setImageBitmap(bitmap);
                            img2.setTag(file.getAbsolutePath());
                        }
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
        // Opens the picker for whichever slot currentIndex names once the request from a slot tap
        // returns granted permissions.
        SelectTakePicDialog selectTakePicDialog = new SelectTakePicDialog();
        selectTakePicDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * A refusal leaves both slots unchanged.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) { }
}
