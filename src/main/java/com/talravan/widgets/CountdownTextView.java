package com.talravan.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counts down once a second, showing the remaining time as "mm:ss" through the format. The
 * callback runs at zero; the count stops when the view leaves its window.
 */
public class CountdownTextView extends TextView {

    private String mFormat = "%s";
    private long mSeconds;
    private long mRemain;
    private ICompleter mCallback;
    /**
     * Created on the thread that builds the view, which is the main thread, so ticks can update
     * the text directly.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The count drops before it is shown. With 90 s set and 30 elapsed, start shows
            // "01:00" and the first tick shows "00:59".
            mRemain--;
            showRemain();
            // The callback runs once, at the first tick that reaches zero or below, and no further
            // tick is posted after it.
            if (mRemain <= 0) {
                if (mCallback != null) {
                    mCallback.callback();
                }
            } else {
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    public CountdownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before start. format needs exactly one %s for the "mm:ss" text.
     */
    public void init(String format, long seconds) {
        mFormat = format;
        mSeconds = seconds;
    }

    /** Starts counting from the given number of seconds already elapsed. */
    public void start(long elapsedSeconds) {
        // Removes any pending tick first, so calling start again never runs two countdowns at
        // once.
        mHandler.removeCallbacks(mTick);
        mRemain = mSeconds - elapsedSeconds;
        showRemain();
        mHandler.postDelayed(mTick, 1000);
    }

    public void setCallback(ICompleter callback) {
        mCallback = callback;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticks so the handler no longer holds the view. Attaching the view again does
        // not restart the count.
        mHandler.removeCallbacks(mTick);
    }

    private void showRemain() {
        // Minutes are not capped at 59: 3725 s shows "62:05".
        setText(String.format(mFormat, String.format("%02d:%02d", mRemain / 60, mRemain % 60)));
    }

    public interface ICompleter {
        void callback();
    }
}
