/*
 * Holds the custom permission name used for JPush messages.
 */
package com.melnetor.hz.amusedface;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE="com.melnetor.hz.amusedface.permission.JPUSH_MESSAGE";
  }
}
