/*
 * Plays one video full screen with Vitamio's VideoView, using the location given in the "path"
 * intent extra. The window is made title-less and full screen before the layout is set. Playback
 * starts at once with a media controller attached and the video stretched to the view. When
 * playback completes, the player returns to the start.
 */
package com.talravan.pages;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.widgets.CustomizeTitleView;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class PlayVideoActivity extends BaseActivity  {

    private VideoView mVideoViewPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        isDarkfont = false;
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //初始化
        Vitamio.isInitialized(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);

        CustomizeTitleView titleView = findViewById(R.id.custom_title);
        titleView.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String path = getIntent().getStringExtra("path");

        mVideoViewPlay = findViewById(R.id.video_view);
        // Strings starting with "http" (which also matches "https") are passed as a path; anything
        // else is parsed into a Uri first.
        if (path.startsWith("http")){
            mVideoViewPlay.setVideoPath(path);
        }else {
            mVideoViewPlay.setVideoURI(Uri.parse(path));
        }
        mVideoViewPlay.setMediaController(new MediaController(this));
        // Stretch layout fills the view, with 0 passed as the aspect-ratio argument.
        mVideoViewPlay.setVideoLayout(VideoView.VIDEO_LAYOUT_STRETCH,0);
        mVideoViewPlay.requestFocus();
        // 开始播放视频
        mVideoViewPlay.start();

        //播放结束后回到开头
        mVideoViewPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Seeks back to the start without calling start() again.
                mVideoViewPlay.seekTo(0);
            }
        });
    }
}
