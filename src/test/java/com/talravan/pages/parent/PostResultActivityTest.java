/*
 * Checks the post-result screen's countdown. It starts at 15:00, ticks once a second on the main
 * looper, stops at 00:00 and calls its completion callback exactly once. The back button must
 * finish the screen.
 */
package com.talravan.pages.parent;

import android.os.Looper;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.R;
import com.talravan.widgets.CountdownTextView;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PostResultActivityTest extends AppTest {

    @Test
    public void countsDownFifteenMinutesThenCallsBack() {
        PostResultActivity screen = launch(PostResultActivity.class);
        CountdownTextView time = screen.findViewById(R.id.txt_time);
        // An AtomicInteger counts callback runs, so a repeated call would show as 2.
        final AtomicInteger done = new AtomicInteger();
        time.setCallback(new CountdownTextView.ICompleter() {
            @Override
            public void callback() {
                done.incrementAndGet();
            }
        });
        assertEquals("15:00", text(time));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("14:59", text(time));
        assertEquals(0, done.get());
        // Idling 16 minutes runs past the remaining 14:59. The count must still be 1 and the text
        // must stay at 00:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertEquals("00:00", text(time));
        assertEquals(1, done.get());
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }
}
