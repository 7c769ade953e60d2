// Stand-in for the QQ SDK's com.tencent.connect.UserInfo (not served by Maven Central). Answers
// only for a valid session and only once a test has called setAnswer.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {
    private static String sNickname, sFigureUrl;

    private final QQToken mToken;

    public UserInfo(Context context, QQToken token) {
        mToken = token;
    }

    /** For tests: the profile QQ would give for the signed-in user. Null nickname clears it. */
    public static void setAnswer(String nickname, String figureUrl) {
        sNickname = nickname;
        sFigureUrl = figureUrl;
    }

    public void getUserInfo(final IUiListener listener) {
        final boolean known = mToken.isSessionValid() && sNickname != null;
        final Map<String, Object> reply = new HashMap<>();
        reply.put("ret", 0);
        reply.put("nickname", sNickname);
        reply.put("figureurl_qq", sFigureUrl);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (known) {
                    listener.onComplete(new JSONObject(reply));
                } else {
                    listener.onError(new UiError(-1, "未登录QQ", "no QQ session"));
                }
            }
        });
    }
}
