/*
 * Holds one layout resource id as a constant set at class load.
 */
package com.evvera.android.utils;

final public class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2131492896;
    }
}
