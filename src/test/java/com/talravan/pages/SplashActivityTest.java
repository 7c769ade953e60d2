/*
 * Tests the splash screen's routing. After a delay of more than 1400 ms and at most 1500 ms it
 * opens the intro on first run, the login screen once the intro has been seen, and the main screen
 * after login. The intro opens again after the app's versionCode is bumped. route launches a fresh
 * splash for each check and reports which activity it started.
 */
package com.talravan.pages;

import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.talravan.AppTest;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.pages.parent.IntroAppActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    @Test
    public void showsIntroOncePerVersionThenLoginOrMain() {
        SplashActivity splash = launch(SplashActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1400));
        // At 1400 ms nothing has started yet; 100 ms more reaches 1500 ms and the intro starts.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        IntroAppActivity intro = launch(IntroAppActivity.class, started(splash, IntroAppActivity.class));
        assertTrue(splash.isFinishing());

        View enter = intro.findViewById(R.id.btn_enter);
        assertEquals(View.GONE, enter.getVisibility());
        ((ViewPager) intro.findViewById(R.id.v_view_pager)).setCurrentItem(2);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        started(intro, LoginActivity.class);

        // The intro has been seen but no one is logged in, so the splash goes to login.
        assertEquals(LoginActivity.class.getName(), route());
        login();
        assertEquals(MainActivity.class.getName(), route());

        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Bumping versionCode in the shadow package manager makes the splash treat the intro as
        // unseen.
        info.versionCode++;
        assertEquals(IntroAppActivity.class.getName(), route());
    }

    /**
     * Advances 1500 ms, the same total that first started the intro, and returns the started
     * activity's class name; throws NullPointerException if nothing was started.
     */
    private String route() {
        SplashActivity splash = launch(SplashActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
