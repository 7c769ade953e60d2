/*
 * Groups stateless static helpers. The only shared input is the USER_INFO preference, written by
 * the profile refresh and cleared at logout, which the member id and token lookups parse again on
 * every call. The other helpers cover input checks, a countdown for a code button, system UI
 * flags, package and media queries, and small display formats.
 */
package com.talravan.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.request.RequestOptions;

import java.lang.ref.WeakReference;

import me.leolin.shortcutbadger.ShortcutBadger;

public class AppUtil {

    public static String getMemberId(Context context) {
        return getUserInfoField(context, "id");
    }

    public static String getToken(Context context) {
        return getUserInfoField(context, "token");
    }

    /** Reads info.KEY from the USER_INFO preference (the whole login reply); "" when absent. */
    private static String getUserInfoField(Context context, String key) {
        // Parsed again on every call, so a value written by the profile refresh or cleared by
        // logout is seen at once. Each null check turns a missing preference, a missing info
        // object or a missing key into "".
        JSONObject json = JSONObject.parseObject(PrefUtils.getSharedPrefString(context, "USER_INFO"));
        JSONObject info = json == null ? null : json.getJSONObject("info");
        String value = info == null ? null : info.getString(key);
        return value == null ? "" : value;
    }

    /** 11-digit mainland mobile number. */
    public static boolean isPhoneNumValid(String phone) {
        // matches has to fit the whole string: a leading 1, then a second digit from 3 to 9, then
        // nine more digits. E.g. 13812345678 passes and 12812345678 fails.
        return phone.matches("1[3-9]\\d{9}");
    }

    public static boolean isPasswordValid(String password) {
        // Checks length only, 6 to 30 characters inclusive; any characters are accepted.
        return password.length() >= 6 && password.length() <= 30;
    }

    /**
     * Counts the get-code button down from the given seconds, unclickable meanwhile, then shows
     * text again and makes it clickable.
     */
    public static void startTimer(final WeakReference<TextView> ref, final String text, int seconds, int step) {
        TextView tv = ref.get();
        // The TextView is held weakly so a running countdown does not keep a closed screen alive.
        // If the reference is cleared, the next tick cancels the timer and onFinish does nothing.
        if (tv == null) return;
        tv.setClickable(false);
        tv.setText(seconds + "s");
        // Durations are widened to long before multiplying, e.g. 60 seconds with step 1 gives
        // 60000 ms in total and a tick every 1000 ms.
        new CountDownTimer(seconds * 1000L, step * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                TextView tv = ref.get();
                if (tv == null) {
                    cancel();
                    return;
                }
                // Rounds up to whole seconds, e.g. 59001 ms left shows "60s" and 1 ms left shows
                // "1s".
                tv.setText((millisUntilFinished + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                TextView tv = ref.get();
                if (tv == null) return;
                tv.setText(text);
                tv.setClickable(true);
            }
        }.start();
    }

    public static void hideBottomUIMenu(Activity activity) {
        // Setting these flags replaces all earlier visibility flags on the window, including the
        // light status bar flag set by BaseActivity. With IMMERSIVE_STICKY, a swipe shows the bars
        // briefly before they hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives 0 only when the package lookup fails.
            return 0;
        }
    }

    /** A file Uri gives its path; a content Uri (gallery pick) gives the MediaStore DATA column. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // A file Uri, such as the camera output kept in Constant.mCamRequestedUri, already carries
        // the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = "";
        // Any other Uri is queried for the DATA column. A null cursor or an empty result leaves
        // the "" default.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    /** Round avatars. */
    public static RequestOptions getGlideOptions() {
        return RequestOptions.circleCropTransform();
    }

    /** Launcher badge with the unread count; 0 removes it. */
    public static void setBadge(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    /** 13812345678 -> 138****5678 */
    public static String hideNum(String phone) {
        // Only runs of three, four and four digits are masked. A string with no 11 digits in a row
        // comes back unchanged.
        return phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }
}
