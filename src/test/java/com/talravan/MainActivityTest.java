/*
 * Drives the logged-in main screen under Robolectric against canned server replies. open() queues
 * answers for the startup requests, launches the screen and waits through settle(); the tests then
 * check which tab fragment is visible, which dialogs appeared and what activity was started. The
 * ad dialog's twelve-hour rule rests on a millisecond timestamp stored under the IsShowAd_1.4.0
 * preference, which the tests read and rewind. The update offer depends on the replied
 * version_code: 140 brings no offer and 141 does. Shown dialogs add up across open() calls within
 * one test, so the counts are cumulative.
 */
package com.talravan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.talravan.dialog.ActivityDialog;
import com.talravan.pages.FirstFragment;
import com.talravan.pages.LoginActivity;
import com.talravan.pages.MineFragment;
import com.talravan.pages.SecondFragment;
import com.talravan.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /** Launches the logged-in main screen and waits until its five requests are answered. */
    private MainActivity open(int versionCode) {
        // Cleared first so that settle() counts only this launch's requests, since one test may
        // call open() several times.
        requests.clear();
        login();
        reply("app/member/member_info", "{\"id\":\"7\",\"token\":\"tk7\",\"nick_name\":\"小明妈妈\"}");
        reply("app/member/isComplete", "{\"isComplete\":1}");
        reply("app/index/share_config", "[{\"show_type\":1,\"url\":\"http://x.example/ad\",\"title\":\"活动\",\"img\":\"\"}]");
        reply("app/index/version", "{\"version_code\":" + versionCode + ",\"version_name\":\"2.0.0\",\"content\":\"更快\",\"url\":\"http://x.example/app.apk\"}");
        reply("app/notice/notice_list", "[]");
        reply("app/notice/unread_num", "{\"count\":0}");
        MainActivity activity = launch(MainActivity.class);
        settle(5);
        return activity;
    }

    /** Waits until the server got this many requests and the app's callbacks for them have run. */
    private void settle(final int count) {
        // Polls until at least count requests have reached the server and httpIdle() holds. The
        // main looper is then drained so callbacks posted from the responses run before the caller
        // asserts.
        waitFor(() -> requests.size() >= count && httpIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the one unhidden fragment in the content container, or null. The assertNull fails
     * the test if two unhidden fragments share that container, so a tab switch must hide the
     * previous fragment.
     */
    private static Fragment shown(MainActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.fragment_content1 && !f.isHidden()) {
                assertNull(visible);
                visible = f;
            }
        }
        return visible;
    }

    /** The dialogs shown, less the loading dialogs. */
    private static List<Dialog> dialogs() {
        // The shown-dialog list keeps growing across launches within one test, which is why the ad
        // test's count goes from 1 to 2 rather than resetting.
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!(d instanceof ProgressDialog)) shown.add(d);
        }
        return shown;
    }

    @Test
    public void tabsSwitchFragmentsAndBackTwiceLeaves() {
        MainActivity activity = open(140);
        assertTrue(shown(activity) instanceof FirstFragment);
        activity.findViewById(R.id.linear_tab_2).performClick();
        // Makes the tab click's fragment transaction take effect before shown() inspects the
        // manager.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof SecondFragment);
        activity.findViewById(R.id.linear_tab_3).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof MineFragment);
        activity.findViewById(R.id.linear_tab_1).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof FirstFragment);

        // The first back press only shows the hint toast and keeps the activity; the second one
        // finishes it.
        activity.onBackPressed();
        assertEquals("再按一次退出应用", lastToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedScreenTakesUpItsTabs() {
        login();
        // Built through a controller so the activity can be recreated. Tab 2 is chosen before
        // recreating, yet the recreated screen must show the first tab again.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.linear_tab_2).performClick();
        settle(5);
        MainActivity activity = controller.recreate().get();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(activity) instanceof FirstFragment);
    }

    @Test
    public void adShowsOncePerTwelveHours() {
        MainActivity activity = open(140);
        // Version 140 brings no update offer, so the single dialog is the ad.
        assertEquals(1, dialogs().size());
        assertTrue(dialogs().get(0) instanceof ActivityDialog);
        // The stored show time is epoch milliseconds kept as a string, and it must lie within a
        // minute of now.
        String shownAt = PrefUtils.getSharedPrefString(activity, "IsShowAd_1.4.0");
        assertTrue(System.currentTimeMillis() - Long.parseLong(shownAt) < 60000);

        // A second launch inside the twelve-hour window shows no new ad, so the cumulative count
        // stays at 1.
        open(140);
        assertEquals(1, dialogs().size());

        // Rewinding the stamp by 13 * 3600 * 1000 = 46,800,000 ms moves it past the 43,200,000 ms
        // twelve-hour window, so the next launch shows the ad again.
        PrefUtils.setSharedPrefStringData(activity, "IsShowAd_1.4.0", System.currentTimeMillis() - 13 * 3600 * 1000L + "");
        open(140);
        assertEquals(2, dialogs().size());
        assertTrue(dialogs().get(1) instanceof ActivityDialog);
    }

    @Test
    public void adConfigAfterFinishOrWithoutEntriesShowsNothing() {
        // No login() has happened yet, so the screen heads to login and finishes. Its entry also
        // lacks a url and title, and no dialog may follow.
        reply("app/index/share_config", "[{\"show_type\":1,\"img\":\"\"}]");
        launch(MainActivity.class);
        settle(2);
        assertTrue(dialogs().isEmpty());

        login();
        // Logged in this time, but the list is empty, so there is no ad entry to show.
        reply("app/index/share_config", "[]");
        launch(MainActivity.class);
        settle(4);
        assertTrue(dialogs().isEmpty());
    }

    @Test
    public void newerVersionOffersUpdateCurrentShowsNothing() {
        // Stamping the ad time as now suppresses the ad, so only an update offer could produce a
        // dialog.
        PrefUtils.setSharedPrefStringData(RuntimeEnvironment.getApplication(), "IsShowAd_1.4.0", System.currentTimeMillis() + "");
        open(140);
        assertTrue(dialogs().isEmpty());

        MainActivity activity = open(141);
        AlertDialog offer = (AlertDialog) dialogs().get(0);
        // The offer message is the version name followed by the reply's content on a new line.
        assertEquals("发现新版本 2.0.0\n更快", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the button click run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://x.example/app.apk", view.getDataString());
    }

    @Test
    public void loggedOutLaunchGoesToLogin() {
        // Without login(), the screen redirects to login and finishes itself.
        MainActivity activity = launch(MainActivity.class);
        started(activity, LoginActivity.class);
        assertTrue(activity.isFinishing());
    }
}
