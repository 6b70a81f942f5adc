/*
 * Holds a default value of 0 and a single-entry attribute ID array.
 */
package com.evvera.android.utils;

public final class ResourceIds {
  public static final int DEFAULT_VALUE = 0;

  public static final int[] ATTRS = new int[] {2130969080};
}
