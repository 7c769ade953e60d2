package com.talravan.base;

import android.app.Application;
import android.os.StrictMode;

import com.talravan.BuildConfig;
import com.talravan.utils.Constant;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;

/**
 * Creates, once, what every screen shares: the WeChat API, the QQ instance and the app folder.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The same app id creates and registers the API. Constant.setApis keeps this instance and
        // the QQ one for every screen.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, Constant.wxAppId, true);
        wxApi.registerApp(Constant.wxAppId);
        Constant.setApis(wxApi, Tencent.createInstance(BuildConfig.QQID, this));
        // Compressed images are written under ROOT_DIR/DCIM/, which must exist beforehand.
        Constant.ROOT_DIR = getExternalFilesDir(null).getPath();
        // mkdirs returns false when the folder already exists; the result is not needed.
        new File(Constant.ROOT_DIR + "/DCIM/").mkdirs();
        // The camera writes to Constant.mCamRequestedUri, a file Uri whose path the screens read back.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
