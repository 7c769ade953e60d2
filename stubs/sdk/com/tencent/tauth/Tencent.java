// Stand-in for the QQ SDK's com.tencent.tauth.Tencent (not served by Maven Central). No QQ here:
// login and sharing answer "not signed in" unless a test has called setSignedInAnswer.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Tencent {
    private static Tencent sInstance;
    private static String sOpenId, sAccessToken, sExpiresIn;

    private final QQToken mToken;

    private Tencent(String appId) {
        mToken = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (sInstance == null || !sInstance.mToken.getAppId().equals(appId)) {
            sInstance = new Tencent(appId);
        }
        return sInstance;
    }

    /** For tests: the answer a login gives, as if QQ had signed this user in. Null openId clears it. */
    public static void setSignedInAnswer(String openId, String accessToken, String expiresIn) {
        sOpenId = openId;
        sAccessToken = accessToken;
        sExpiresIn = expiresIn;
    }

    public boolean isSessionValid() {
        return mToken.isSessionValid();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("ret", 0);
        answer.put("openid", sOpenId);
        answer.put("access_token", sAccessToken);
        answer.put("expires_in", sExpiresIn);
        answer(listener, answer);
    }

    public void logout(Context context) {
        mToken.setOpenId(null);
        mToken.setAccessToken(null, null);
    }

    /** The login answer is given to the listener at once; no QQ activity ever returns a result. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void setOpenId(String openId) {
        mToken.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        mToken.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return mToken;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("ret", 0);
        answer(listener, answer);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        shareToQQ(activity, params, listener);
    }

    /** Answers on the main thread: the given reply when signed in, else "not signed in". */
    private static void answer(final IUiListener listener, final Map<String, Object> reply) {
        final boolean signedIn = sOpenId != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    listener.onComplete(new JSONObject(reply));
                } else {
                    listener.onError(new UiError(-1, "未登录QQ", "QQ is not available"));
                }
            }
        });
    }
}
