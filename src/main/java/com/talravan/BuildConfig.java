package com.talravan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talravan.parent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Parent";
  public static final int VERSION_CODE = 140;
  public static final String VERSION_NAME = "1.4.0";
  public static final String QQID = "YOUR_QQ_APP_ID";
  public static final Integer build_Type = 1;
}
