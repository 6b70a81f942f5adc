/*
 * Fixed view ids set at class load; AppBarBottomSheet uses bottomSheetId to find the sheet
 * container.
 */
package com.evvera.android.utils;

final public class ViewIds {
    public static final int contentViewId;
    public static final int bottomSheetId;
    public static final int toolbarId;
    public static final int dialogRootId;

    static {
        contentViewId = 2131296410;
        bottomSheetId = 2131296453;
        toolbarId = 2131296547;
        dialogRootId = 2131296881;
    }
}
