/*
 * Exposes the app's custom JPUSH_MESSAGE permission name as a string constant.
 */
package com.welretra.taojibijiashenqi;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.welretra.taojibijiashenqi.permission.JPUSH_MESSAGE";
  }
}
