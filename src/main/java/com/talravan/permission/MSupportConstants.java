package com.talravan.permission;

import android.os.Build;

/**
 * Constants for MSupport
 */
public class MSupportConstants {

    /**
     * Permission request code
     */
    public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 0x03e8;

    /**
     * android device sdk version standard
     */
    public static final int SDK_VERSION=Build.VERSION_CODES.M;


}
