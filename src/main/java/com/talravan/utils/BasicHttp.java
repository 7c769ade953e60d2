/*
 * Every call funnels into exec. exec shows the loading dialog on a calling BaseActivity, queues
 * the request on one shared OkHttp client, and passes either the raw body or a built error body to
 * deliver. deliver moves to the main thread, closes the dialog, then routes by the JSON code
 * field. Every url first passes through serverUrl, so the app.server override applies to every
 * request.
 */
package com.talravan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.talravan.base.BaseActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Every request to the app's server. Replies are {"code":200,"msg":..,"info":..}: code 200 goes to
 * onResponse, anything else (and a network error, as {"code":..,"msg":..}) is toasted and goes to
 * onFailure. Callbacks run on the main thread.
 */
public class BasicHttp {

    /**
     * onResponse receives the full reply text, not just info, so callers parse it themselves.
     * onFailure receives a reply that always has a code field.
     */
    public interface IMyCallBack {
        void onResponse(String response);

        void onFailure(String errorMsg);
    }

    /**
     * One client is shared by the whole app, so connections and threads are pooled across
     * requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper so deliver can touch views and dialogs from OkHttp's worker
     * threads.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * With the system property app.server set (e.g. http://127.0.0.1:8080) the url keeps its path
     * and query but takes that scheme, host and port; otherwise it is returned as written.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("app.server");
        // When the property is unset or empty, nothing is rewritten and the url is not parsed at
        // all.
        if (StringUtil.isEmpty(server)) return url;
        HttpUrl target = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder()
                .scheme(target.scheme()).host(target.host()).port(target.port())
                .build().toString();
    }

    public static void postExec(Context context, String url, RequestBody body, IMyCallBack callBack) {
        // The short overload always asks for the loading dialog.
        postExec(context, url, body, callBack, true);
    }

    public static void postExec(Context context, String url, RequestBody body, IMyCallBack callBack, boolean showLoading) {
        exec(context, new Request.Builder().url(serverUrl(url)).post(body).build(), callBack, showLoading);
    }

    public static void getExec(Context context, String url, IMyCallBack callBack) {
        getExec(context, url, callBack, true);
    }

    public static void getExec(Context context, String url, IMyCallBack callBack, boolean showLoading) {
        exec(context, new Request.Builder().url(serverUrl(url)).build(), callBack, showLoading);
    }

    public static void upload(Context context, String url, MultipartBody body, IMyCallBack callBack, boolean showLoading) {
        // To OkHttp a multipart body is an ordinary request body, so an upload is a plain POST
        // with the caller's choice of dialog.
        postExec(context, url, body, callBack, showLoading);
    }

    private static void exec(final Context context, Request request, final IMyCallBack callBack, final boolean showLoading) {
        // Only a BaseActivity context gets the dialog; any other context runs without one. deliver
        // repeats the same check to dismiss it.
        if (showLoading && context instanceof BaseActivity) {
            ((BaseActivity) context).showLoadingDialog("加载中...");
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network error becomes a code -1 body, so deliver handles it like a server
                // failure: a toast, then onFailure.
                deliver(context, errorBody(-1, "网络连接失败"), callBack, showLoading);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body on OkHttp's thread. The HTTP status is not
                // checked; only the JSON code decides the outcome.
                deliver(context, response.body().string(), callBack, showLoading);
            }
        });
    }

    private static String errorBody(int code, String msg) {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        return json.toJSONString();
    }

    private static void deliver(final Context context, final String body, final IMyCallBack callBack, final boolean showLoading) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is closed before either callback runs, so a callback that starts
                // another request gets a fresh dialog.
                if (showLoading && context instanceof BaseActivity) {
                    ((BaseActivity) context).dismissLoadingDialog();
                }
                JSONObject json;
                try {
                    // A body that is not a JSON object, such as an HTML error page, throws here
                    // and is treated as null.
                    json = JSONObject.parseObject(body);
                } catch (Exception e) {
                    json = null;
                }
                // Only code 200 counts as success. getIntValue reads a missing code as 0, so a
                // body like {"msg":"x"} fails.
                if (json != null && json.getIntValue("code") == 200) {
                    callBack.onResponse(body);
                    return;
                }
                // The server's own failure body is kept when it has a code, e.g.
                // {"code":500,"msg":"busy"}. Anything without a code is replaced by a code -1
                // body, so the parse below always gets JSON.
                String reply = json != null && json.containsKey("code") ? body : errorBody(-1, "服务器返回错误");
                String msg = JSONObject.parseObject(reply).getString("msg");
                // An empty or missing msg skips the toast, but onFailure still runs.
                if (!StringUtil.isEmpty(msg)) {
                    DialogUtils.showToast(context, msg);
                }
                callBack.onFailure(reply);
            }
        });
    }
}
