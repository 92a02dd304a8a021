/*
 * Holds the name string of the app's custom JPUSH_MESSAGE permission.
 */
package com.ixrilia.master;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.ixrilia.master.permission.JPUSH_MESSAGE";
  }
}
