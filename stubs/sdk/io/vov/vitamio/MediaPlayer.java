// Stand-in for Vitamio's io.vov.vitamio.MediaPlayer (not served by Maven Central): only its listener.
package io.vov.vitamio;

public class MediaPlayer {
    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }
}
