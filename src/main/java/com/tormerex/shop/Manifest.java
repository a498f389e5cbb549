/*
 * Collects permission names as string constants: one platform permission and one app-scoped
 * push-message permission.
 */
package com.tormerex.shop;

/** Permission information */
public final class Manifest {
  public static final class permission {
    public static final String WRITE_APN_SETTINGS="android.permission.WRITE_APN_SETTINGS";
    public static final String JPUSH_MESSAGE="com.tormerex.shop.permission.JPUSH_MESSAGE";
  }
}
