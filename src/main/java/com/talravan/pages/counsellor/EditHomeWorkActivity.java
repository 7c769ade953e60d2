/*
 * Lets a counsellor attach two sets of pictures and an optional video to an order, then send them
 * together in one multipart request. Pictures come from the intent's string and from camera or
 * gallery results. They are compressed and kept as local paths in two lists, each paired with a
 * list of upload file names. The chosen video's path is held in the tag of imgVideo. On submit, a
 * set video is uploaded first under a progress dialog, and the server path it returns goes into
 * the report request. Both permission requests share one code, so a flag records whether video or
 * picture selection asked for them.
 */
package com.talravan.pages.counsellor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.adapter.MyGridViewAdapter;
import com.talravan.base.BaseActivity;
import com.talravan.dialog.AladingAlertDialog;
import com.talravan.dialog.SelectTakePicDialog;
import com.talravan.dialog.SelectTakeVideoDialog;
import com.talravan.pages.ImageLookingActivity;
import com.talravan.pages.PlayVideoActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.CommonUtil;
import com.talravan.utils.Constant;
import com.talravan.utils.HttpManager;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;
import com.talravan.widgets.FileProgressRequestBody;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pub.devrel.easypermissions.EasyPermissions;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class EditHomeWorkActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks{
    private Context mContext;
    private MyGridViewAdapter mMyGridViewAdapter1;
    private MyGridViewAdapter mMyGridViewAdapter2;

    private CustomizeTitleView customTitle;
    private GridView mGridView1;
    private GridView mGridView2;
    private ImageView imgVideo;
    private ImageView imgVideoDelete;

    /**
     * Chooses which grid a compressed picture joins: 1 adds it to list1, and any other value adds
     * it to list2. It is set just before the picture dialog opens.
     */
    private int currentId = 0;
    private String orderId = "";

    /**
     * Local paths shown in the first and second grids. Each list must stay the same length as its
     * file-name list, because postPGBG reads both with the same index.
     */
    private ArrayList<String> list1 = new ArrayList<>();
    private ArrayList<String> list2 = new ArrayList<>();

    /**
     * Upload names paired by index with list1 and list2. A name is always added and removed
     * together with its path.
     */
    private ArrayList<String> listFileName1 = new ArrayList<>();
    private ArrayList<String> listFileName2 = new ArrayList<>();

    /**
     * Both permission requests use code 101, so this flag tells onPermissionsGranted whether to
     * open the video dialog or the picture dialog.
     */
    private boolean isTakeVideo = false;
    /**
     * Path of the chosen video. onActivityResult sets it, and submit and playback read it again
     * later.
     */
    private String videoDestPath;
    private AladingAlertDialog updataDialog;
    /**
     * Byte size of the video being uploaded. It is shared with the progress listener, which uses
     * it as the divisor of its percentage.
     */
    private long fileSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_home_work);
        mContext = this;
        // The order number is sent as order_id with the report and is also part of the uploaded
        // video's file name.
        orderId = getIntent().getStringExtra("order_no");

        customTitle = findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mGridView1 = findViewById(R.id.gridview_imgs1);
        // These first adapters have no delete listener. Grid 1's adapter is replaced below once
        // the intent's pictures are loaded. Grid 2 keeps this one until its first picture is
        // added.
        mMyGridViewAdapter1 = new MyGridViewAdapter(this, list1,null);
        mGridView1.setAdapter(mMyGridViewAdapter1);


        mGridView2 = findViewById(R.id.gridview_imgs2);
        mMyGridViewAdapter2 = new MyGridViewAdapter(this, list2,null);
        mGridView2.setAdapter(mMyGridViewAdapter2);

        imgVideoDelete = findViewById(R.id.img_video_delete);


        imgVideo = findViewById(R.id.img_video);
        imgVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means no video is set yet, so camera, storage and audio permissions
                // are checked before the video dialog opens. Once a video is set, the tag holds
                // its path and a tap plays it.
                if(v.getTag() == null) {
                    String[] perms = {android.Manifest.permission.CAMERA,  android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(mContext, perms)) {
                        takeVideo();
                    } else {
                        isTakeVideo = true;
                        EasyPermissions.requestPermissions(EditHomeWorkActivity.this, "请打开相机权限",
                                101, perms);
                    }
                } else {
                    Intent intent = new Intent(mContext, PlayVideoActivity.class);
                    intent.putExtra("path", videoDestPath);
                    startActivity(intent);
                }

            }
        });


        imgVideoDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the tag makes submit skip the video upload and makes the next tap pick
                // a video again. videoDestPath itself is left unchanged.
                imgVideo.setTag(null);
                imgVideo.setImageDrawable(getResources().getDrawable(R.drawable.add_image));
                v.setVisibility(View.GONE);
            }
        });



        // imgsStr is a comma-separated list of paths, and empty pieces are skipped. For example,
        // "a,,b" yields two pictures. Each name uses the piece's index in the split array, so here
        // the names end in 0A.jpg and 2A.jpg.
        String imgs = getIntent().getStringExtra("imgsStr");
        String[] imgsBCs = imgs.split(",");
        for(int i =0;i<imgsBCs.length;i++) {
            String imgsBC =  imgsBCs[i];
            if(!StringUtil.isEmpty(imgsBC)) {
                list1.add(imgsBC);
                listFileName1.add(AppUtil.getMemberId(mContext) + "-" + System.currentTimeMillis() + "-" + i + "A.jpg");
            }
        }
        mMyGridViewAdapter1 = new MyGridViewAdapter(mContext, list1,deleteClickListener1);
        mGridView1.setAdapter(mMyGridViewAdapter1);
        mGridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the cell's image view has a tag, picture selection starts for this grid.
                // Any other cell opens the viewer over the whole list at that position, with
                // deletion turned off.
                if (view.findViewById(R.id.imgView).getTag() != null) {
                    currentId = 1;
                    checkPermission();
                } else {
                    Intent intent = new Intent(mContext, ImageLookingActivity.class);
                    intent.putExtra("canNotDelete", true);
                    JSONArray imgArray = new JSONArray();
                    for (String imageUrl : list1) {
                        imgArray.add(imageUrl);
                    }
                    intent.putExtra("imgsStr", imgArray.toJSONString());
                    intent.putExtra("image_index", position);
                    startActivity(intent);
                }
            }
        });
        mGridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same rule as grid 1, but currentId 2 sends the new picture to list2.
                if (view.findViewById(R.id.imgView).getTag() != null) {
                    currentId = 2;
                    checkPermission();
                } else {
                    Intent intent = new Intent(mContext, ImageLookingActivity.class);
                    intent.putExtra("canNotDelete", true);
                    JSONArray imgArray = new JSONArray();
                    for (String imageUrl : list2) {
                        imgArray.add(imageUrl);
                    }
                    intent.putExtra("imgsStr", imgArray.toJSONString());
                    intent.putExtra("image_index", position);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both picture lists must be non-empty before anything is sent; the video is
                // optional.
                if(list1.size() == 0) {
                    showToast("卷面图片不能为空");
                    return;
                }

                if(list2.size() == 0) {
                    showToast("报告图片不能为空");
                    return;
                }

                // With no video set, the report goes out at once with an empty flow_video_url.
                if(imgVideo.getTag() == null) {
                    postPGBG("");
                } else {

                    updataDialog = new AladingAlertDialog(mContext);
                    // The dialog shows only a progress bar, starting at 0. The back key closes it
                    // and touches outside it do not.
                    updataDialog.setTitleText("视频上传中...")
                            .hideButtonLyaout().hideEndtag().setProgress(0).hideContentTv().showProgressLayout()
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                                        dialog.dismiss();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                    updataDialog.setCanceledOnTouchOutside(false);
                    updataDialog.show();

                    // The video goes in its own request with member id and token. The server path
                    // it returns is then passed to postPGBG.
                    MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("member_id", AppUtil.getMemberId(mContext))
                            .addFormDataPart("token", AppUtil.getToken(mContext));
                    File submitFile = new File(videoDestPath);

                    try {
                        fileSize = getFileSize(submitFile);
                    } catch (Exception e) {
                        fileSize = 0;
                    }
                    // A missing or empty video file ends the submit here. The progress dialog
                    // shown above is closed, nothing is sent and the user is told.
                    if(fileSize == 0) {
                        updataDialog.dismiss();
                        showToast("视频上传失败");
                        return;
                    }

                    FileProgressRequestBody fileProgressRequestBody = new FileProgressRequestBody(submitFile, "application/octet-stream", new FileProgressRequestBody.ProgressListener() {
                        @Override
                        public void transferred(long num) {
                            // num is multiplied by 100 before the divide so integer math keeps the
                            // percentage. For example, with 3,000 of 12,000 bytes sent, 300,000 /
                            // 12,000 = 25. Exceptions from the divide or from posting the update
                            // are swallowed.
                            long numLong = num * 100;

                            try {
                                int progress = (int)(numLong /fileSize);
                                // runOnUiThread moves the dialog update onto the main thread,
                                // whichever thread reports progress.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updataDialog.setProgress(progress);
                                    }
                                });
                            } catch (Exception e) {
                            }

                        }
                    });

                    // The part is named flow_video, and its file name joins the member id, the
                    // order id and the current time in milliseconds.
                    multipartBodyBuilder.addFormDataPart("flow_video", AppUtil.getMemberId(mContext) + "-" + orderId + "-" + System.currentTimeMillis() + ".mp4", fileProgressRequestBody);
                    MultipartBody multipartBody = multipartBodyBuilder.build();

                    BasicHttp.upload(mContext, "https://www.app.example/api/counselor/flowVideo", multipartBody, new BasicHttp.IMyCallBack() {
                        @Override
                        public void onResponse(String response) {
                            // Callbacks do nothing once the activity is finishing, so no dialog or
                            // toast touches a closing screen.
                            if(!isFinishing()) {
                                updataDialog.dismiss();
                                JSONObject jObj = JSONObject.parseObject(response);
                                // The response's info.path is the server path of the video, and it
                                // becomes flow_video_url in the report.
                                String path =jObj.getJSONObject("info").getString("path");
                                postPGBG(path);
                            }
                        }
                        @Override
                        public void onFailure(String e){
                            if(!isFinishing()) {
                                updataDialog.dismiss();
                                showToast("视频上传失败");
                            }
                        }
                    }, false);
                }
            }
        });

    }

    /**
     * Sends the order id, the video URL (empty when there is no video) and every picture. list1
     * pictures go in parts named file0_i and list2 pictures in parts named file1_i, each using the
     * name at the same index of its name list. On success it shows a toast, opens MainActivity and
     * finishes; on failure it only hides the loading dialog.
     */
    private void postPGBG(String filesUrl) {
        showLoadingDialog("批改报告上传中...");
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("member_id", AppUtil.getMemberId(mContext))
                .addFormDataPart("token", AppUtil.getToken(mContext))
                .addFormDataPart("order_id", orderId)
                .addFormDataPart("flow_video_url", filesUrl);
        for(int i = 0 ; i < list1.size(); i++) {
            multipartBodyBuilder.addFormDataPart("file0_" + i, listFileName1.get(i), RequestBody.create(MediaType.parse("multipart/form-data"), new File(list1.get(i))));
        }

        for(int i = 0 ; i < list2.size(); i++) {
            multipartBodyBuilder.addFormDataPart("file1_" + i, listFileName2.get(i), RequestBody.create(MediaType.parse("multipart/form-data"), new File(list2.get(i))));
        }

        HttpManager.fixHomeWork(mContext, multipartBodyBuilder.build(), new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                showToast("批改成功");
                dismissLoadingDialog();
                Intent intent = new Intent(mContext, MainActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String e) {
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Throws when the stream cannot be opened. Submit treats a throw as size 0, and
     * onActivityResult returns without changing the video.
     */
    private static long getFileSize(java.io.File f) throws Exception{
        long size = 0;
        if (f.exists()){
            FileInputStream fis = new FileInputStream(f);
            // The size comes from available() on a fresh stream over a local file. A missing file
            // gives 0, and callers treat 0 as "nothing to upload". The stream is closed once read.
            size = fis.available();
            fis.close();
        }
        return size;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results end here, before data is read, so data is only used for RESULT_OK
        // results.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Code 1012 carries a recorded video's path in the "path" extra. An empty path, or a size
        // that cannot be read, leaves the video cell unchanged.
        if(requestCode == 1012) {
            videoDestPath = data.getStringExtra("path");
            if(!StringUtil.isEmpty(videoDestPath)) {
                File f = new File(videoDestPath);
                long size = 0;
                try {
                    size = getFileSize(f);
                } catch (Exception e){return;}

                // videos are limited to 500 MB
                if(size > 500L * 1024 * 1024) {
                    showToast("视频文件太大");
                } else {
                    imgVideo.setImageDrawable(getResources().getDrawable(R.drawable.play));
                    imgVideo.setTag(videoDestPath);
                    imgVideoDelete.setVisibility(View.VISIBLE);
                }
            }
        } else if(requestCode == 1011) {
            // Code 1011 returns a content Uri, which CommonUtil.getPath turns into a file path
            // before its size is checked.
            Uri selectedVideo = data.getData();
            videoDestPath = CommonUtil.getPath(mContext, selectedVideo);
            File f = new File(videoDestPath);
            long size = 0;
            try {
                size = getFileSize(f);
            } catch (Exception e){return;}
            // The limit is 524,288,000 bytes. A 600 MB file gets a toast, and the cell keeps its
            // earlier state.
            if(size > 500L * 1024 * 1024) {
                showToast("选择视频太大");
            } else {
                imgVideo.setImageDrawable(getResources().getDrawable(R.drawable.play));
                imgVideo.setTag(videoDestPath);
                imgVideoDelete.setVisibility(View.VISIBLE);
            }
        } else {
            // Any other code is treated as a picture. Code 100 reads the camera target Uri kept in
            // Constant, and 101 reads the gallery Uri. Other codes leave selPath empty.
            String selPath = "";
            if (requestCode == 100) {
                selPath = Constant.mCamRequestedUri.getPath();
            } else if (requestCode == 101) {
                selPath = AppUtil.getRealPathFromURI(this, data.getData());
            }
            // Luban writes its output to ROOT_DIR/DCIM and leaves files under 100 KB uncompressed.
            // The filter keeps empty paths and GIF files out of compression.
            Luban.with(this).load(selPath).ignoreBy(100).
                    setTargetDir(Constant.ROOT_DIR + "/DCIM/").filter(new CompressionPredicate() {
                @Override
                public boolean apply(String path) {
                    return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                }
            }).setCompressListener(new OnCompressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(File file) {
                    // The path and its name are added together, and the grid gets a fresh adapter
                    // instead of being notified of the change.
                    if (currentId == 1) {
                        list1.add(file.getAbsolutePath());
                        mMyGridViewAdapter1 = new MyGridViewAdapter(mContext, list1, deleteClickListener1);
                        listFileName1.add(AppUtil.getMemberId(mContext) + "-" + System.currentTimeMillis() + "-A.jpg");
                        mGridView1.setAdapter(mMyGridViewAdapter1);
                    } else {
                        list2.add(file.getAbsolutePath());
                        listFileName2.add(AppUtil.getMemberId(mContext) + "-"  + System.currentTimeMillis() + "-B.jpg");
                        mMyGridViewAdapter2 = new MyGridViewAdapter(mContext, list2, deleteClickListener2);
                        mGridView2.setAdapter(mMyGridViewAdapter2);
                    }

                }

                @Override
                public void onError(Throwable e) {
                    showToast("图片压缩失败");
                }
            }).launch();
        }

    }


    /**
     * Removes the path and the upload name at the same index, which keeps the two lists aligned.
     * The grid then gets a new adapter that uses this same listener.
     */
    MyGridViewAdapter.IDeleteClickListener deleteClickListener1 = new MyGridViewAdapter.IDeleteClickListener(){
        @Override
        public void onDelete(int index) {
            list1.remove(index);
            mMyGridViewAdapter1 = new MyGridViewAdapter(mContext, list1,deleteClickListener1);
            listFileName1.remove(index);
            mGridView1.setAdapter(mMyGridViewAdapter1);
        }
    };

    MyGridViewAdapter.IDeleteClickListener deleteClickListener2 = new MyGridViewAdapter.IDeleteClickListener(){
        @Override
        public void onDelete(int index) {
            list2.remove(index);
            mMyGridViewAdapter2 = new MyGridViewAdapter(mContext, list2,deleteClickListener2);
            listFileName2.remove(index);
            mGridView2.setAdapter(mMyGridViewAdapter2);
        }
    };

    /**
     * Pictures need only camera and storage permissions. When either is missing, the flag is
     * cleared so the granted result opens the picture dialog.
     */
    private void checkPermission() {
        String[] perms = {android.Manifest.permission.CAMERA,  android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            SelectTakePicDialog dialog = new SelectTakePicDialog();
            dialog.show(getSupportFragmentManager(), "");
        } else {
            isTakeVideo = false;
            EasyPermissions.requestPermissions(this, "请打开相机权限",
                    101, perms);
        }
    }

    private void takeVideo() {
        SelectTakeVideoDialog dialog = new SelectTakeVideoDialog();
        dialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which reports back through onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Opens the dialog that matches whichever request last set isTakeVideo.
        if(isTakeVideo) {
            takeVideo();
        } else {
            SelectTakePicDialog dialog = new SelectTakePicDialog();
            dialog.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * A denial does nothing here; tapping again asks for the permissions anew.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
    }
}
