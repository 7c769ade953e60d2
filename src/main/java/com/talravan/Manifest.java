/*
 * Holds the package's custom JPush message permission name as a constant.
 */
package com.talravan;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.talravan.parent.permission.JPUSH_MESSAGE";
  }
}
