/*
 * Checks that PlayVideoActivity plays whatever the "path" extra holds, using Robolectric's
 * ShadowVideoView to read what the VideoView received. An http address is recorded as a video path
 * and set to START, while a file: address is recorded as a URI.
 */
package com.talravan.pages;

import android.content.Intent;

import com.talravan.AppTest;
import com.talravan.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PlayVideoActivityTest extends AppTest {

    @Test
    public void playsWebAndLocalPathsFromExtra() {
        ShadowVideoView web = shadowOf((android.widget.VideoView) play("http://127.0.0.1/v/1.mp4").findViewById(R.id.video_view));
        assertEquals("http://127.0.0.1/v/1.mp4", web.getVideoPath());
        assertEquals(ShadowVideoView.START, web.getCurrentVideoState());
        ShadowVideoView local = shadowOf((android.widget.VideoView) play("file:///sdcard/v.mp4").findViewById(R.id.video_view));
        // For the local file only the URI is asserted; its playback state is not checked.
        assertEquals("file:///sdcard/v.mp4", local.getVideoURIString());
    }

    /**
     * Builds an explicit intent carrying the "path" extra and launches the activity with it.
     */
    private static PlayVideoActivity play(String path) {
        return launch(PlayVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class).putExtra("path", path));
    }
}
