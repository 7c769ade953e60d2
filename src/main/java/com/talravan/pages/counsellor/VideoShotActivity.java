package com.talravan.pages.counsellor;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.widgets.CountdownTextView;
import com.talravan.widgets.CustomizeTitleView;

import java.io.File;
import java.io.IOException;

/**
 * Records one video into the external cache dir and returns its absolute path as the "path" extra
 * with RESULT_OK. The same button starts recording and then stops it.
 */
public class VideoShotActivity extends BaseActivity {

    private SurfaceView surfaceView;
    private MediaRecorder recorder;
    private Camera camera;
    private File saveFile;
    private Button btn;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_shot);

        mContext = this;

        CustomizeTitleView titleView = findViewById(R.id.custom_title);
        titleView.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btn = findViewById(R.id.btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The tag is set only after start(), so the first press always takes this branch.
                // If start() threw IOException, recorder is null and the next press starts again.
                if (btn.getTag() == null || recorder == null) {

                    final CountdownTextView counDown = findViewById(R.id.txt_time);
                    // The countdown is set up before start(). On completion its callback runs the
                    // same stop-and-return path as the second button press.
                    counDown.init("%s", 480L);
                    counDown.start(0);
                    counDown.setCallback(new CountdownTextView.ICompleter() {
                        @Override
                        public void callback() {
                            // If the button already stopped the recorder, this runs on a null
                            // recorder, unless finish() has already stopped the countdown.
                            recorder.stop();
                            recorder.release();
                            recorder = null;

                            Intent intent = new Intent();
                            intent.putExtra("path", saveFile.getAbsolutePath());
                            setResult(RESULT_OK, intent);

                            finish();
                        }
                    });

                    start();
                    // A recorder that could not be prepared leaves the button in start mode, and the
                    // countdown then stops nothing.
                    if (recorder == null) {
                        counDown.setCallback(null);
                        return;
                    }

                    btn.setText("结束并返回");
                    btn.setTag("1");
                } else {
                    recorder.stop();
                    recorder.release();
                    recorder = null;

                    Intent intent = new Intent();
                    intent.putExtra("path", saveFile.getAbsolutePath());
                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        });
        surfaceView = this.findViewById(R.id.surView);
    }

    private void start() {
        try {
            recorder = new MediaRecorder();

            // Camera.open() takes the first back-facing camera. It must be unlocked before
            // MediaRecorder.setCamera can use it.
            camera = Camera.open();
            Camera.Parameters previewParams = camera.getParameters();
            previewParams.setPreviewSize(640, 480);
            previewParams.setPictureSize(640, 480);

            camera.setParameters(previewParams);
            camera.setDisplayOrientation(90);
            camera.unlock();

            // reset() runs before setCamera here, since it would detach the camera, and the sources
            // and profile are set after it. The order source, then profile, then output, then
            // prepare is what MediaRecorder requires.
            recorder.reset();
            recorder.setCamera(camera);

            recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

            CamcorderProfile cProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            // setProfile fixes the output format and encoders. The frame rate and bit rate set
            // after it override the profile's values.
            recorder.setProfile(cProfile);

            recorder.setVideoFrameRate(20);
            // 6220800 bps is 640*480*20*1.0125 bits. That is roughly 6.2 Mbit/s at the 20 fps set
            // above.
            recorder.setVideoEncodingBitRate(6220800);

            //存放录像文件的目录

            saveFile = new File(mContext.getExternalCacheDir().getPath() + "/" + System.currentTimeMillis() + "_myvideo.mp4");

            // The file name is a millisecond timestamp, so each recording gets its own file.
            // getExternalCacheDir() can return null when no external storage is mounted.
            recorder.setOutputFile(saveFile.getAbsolutePath());//这里传递文件路径，而不是一个file对象
            recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops a recording still running (the return control was tapped), then locks and releases the
     * camera opened in start().
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
            camera.release();
            camera = null;
        }
    }
}
