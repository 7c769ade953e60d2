package com.talravan.utils;

import android.net.Uri;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

/**
 * Global keys and shared state, read and written from anywhere as plain statics with no
 * synchronization.
 */
public class Constant {

    /** Placeholders: the real WeChat keys are not part of the sources. */
    public static final String wxAppId = "YOUR_WX_APP_ID";
    public static final String wxSecret = "YOUR_WX_SECRET";

    /** Result code of the last JPush alias call. */
    public static int JpushAliasResult;

    /** Where the camera writes its photo: a file Uri, so getPath() is the file path. */
    public static Uri mCamRequestedUri;

    /** The app's folder on external storage (no trailing slash); set by BaseApplication. */
    public static String ROOT_DIR;

    /**
     * Both are null until setApis has run, and the getters return that null.
     */
    private static IWXAPI wxApi;
    private static Tencent qqApi;

    /** Called once by BaseApplication with the SDK objects it created. */
    public static void setApis(IWXAPI wx, Tencent qq) {
        wxApi = wx;
        qqApi = qq;
    }

    public static IWXAPI getWxApi() {
        return wxApi;
    }

    public static Tencent getQQApi() {
        return qqApi;
    }
}
