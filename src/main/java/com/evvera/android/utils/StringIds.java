/*
 * Holds one string resource id as a constant set at class load.
 */
package com.evvera.android.utils;

final public class StringIds {
    public static final int resourceId;

    static {
        resourceId = 2131755009;
    }
}
