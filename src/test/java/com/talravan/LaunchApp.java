package com.talravan;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talravan.pages.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test (the suite does not pick it up): launches the app's launcher activity under
 * Robolectric, follows the screens it opens (entering through the intro) and prints each screen's
 * activity and visible texts. Run it as the README says, with -Dapp.server pointing at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At most six screens are followed. The loop stops early once a screen starts no other
        // activity.
        for (int step = 0; step < 6 && activity != null; step++) {
            // Each screen gets 30 rounds of 100 ms of looper time, about 3 s, so delayed posts
            // such as timers can fire. The short real sleep gives background threads time to
            // deliver their results.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            View enter = activity.findViewById(R.id.btn_enter);
            if (enter != null) {
                // This assumes any screen with btn_enter also has v_view_pager with an adapter. If
                // it does not, this line throws.
                ViewPager pager = activity.findViewById(R.id.v_view_pager);
                pager.setCurrentItem(pager.getAdapter().getCount() - 1);
                enter.performClick();
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint. A field with empty text and no hint prints nothing.
            if (text.length() > 0) System.out.println("  " + text);
            else if (hint != null) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
