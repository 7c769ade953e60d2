package com.talravan.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.talravan.BuildConfig;

import okhttp3.FormBody;

/**
 * Asks the server for the latest version; when it is newer than the installed one the user is
 * offered the update, which opens the download link in the browser.
 */
public class CheckUpdate {

    /**
     * Asks for the newest version of this build type. A failed request is dropped without telling
     * the user.
     */
    public void checkUpgrade(final Activity activity) {
        FormBody body = new FormBody.Builder()
                .add("type", BuildConfig.build_Type + "")
                .build();
        BasicHttp.postExec(activity, HttpManager.BASE_URL + "app/index/version", body, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                JSONObject info = JSONObject.parseObject(response).getJSONObject("info");
                // A logged-out launch finishes the activity before the reply arrives.
                if (activity.isFinishing() || info.getIntValue("version_code") <= AppUtil.getVersionCode(activity)) {
                    return;
                }
                // Kept final so the dialog's button can still open the link after this callback
                // has returned.
                final String url = info.getString("url");
                String msg = "发现新版本 " + info.getString("version_name") + "\n" + info.getString("content");
                DialogUtils.showOkCancelDialog(activity, msg, "立即更新", "以后再说", new DialogUtils.DialogListener() {
                    @Override
                    public void onOkClick() {
                        // ACTION_VIEW hands the link to whichever app handles it, usually the
                        // browser, to do the download.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }

                    @Override
                    public void onCancelClick() {
                    }
                });
            }

            @Override
            public void onFailure(String errorMsg) {
            }
        }, false);
    }
}
