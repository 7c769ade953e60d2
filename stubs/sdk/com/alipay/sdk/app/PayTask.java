// Stand-in for the Alipay SDK's PayTask (billing): the real SDK reaches Alipay's servers even under
// Robolectric. It never pays: payV2 answers "cancelled" (6001) unless a test's own call set an answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> answer;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer the next payV2 calls hand back; null restores "cancelled". */
    public static void setAnswer(Map<String, String> result) {
        answer = result;
    }

    /**
     * Ignores orderInfo, unlike Alipay's PayTask, which pays the order it describes.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        HashMap<String, String> result = new HashMap<>();
        if (answer != null) {
            result.putAll(answer);
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "用户取消");
            result.put("result", "");
        }
        return result;
    }
}
