/*
 * Bottom sheet dialog that opens fully expanded and, when given an app bar, pushes the sheet down
 * by a fixed top margin. On start it looks up the sheet container by id and takes its behavior. It
 * applies the margin at once, or after the app bar's first layout if the bar's height is still
 * zero. A layout listener on the sheet then keeps asking for the expanded state until the sheet is
 * seen settling after an earlier pass.
 */
package com.evvera.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.logging.Logger;

public class AppBarBottomSheet extends com.google.android.material.bottomsheet.BottomSheetDialog {
    private static final Logger LOG = Logger.getLogger(AppBarBottomSheet.class.getName());

    /**
     * Set in onStart and stays null if the sheet container is not found, which expandSheet
     * tolerates.
     */
    BottomSheetBehavior behavior;
    final int topMargin;
    final AppBarLayout appBar;

    public AppBarBottomSheet(Context context, int theme, AppBarLayout appBar, int topMargin) {
        super(context, theme);
        this.appBar = appBar;
        this.topMargin = topMargin;
    }

    private void applyTopMargin(View sheetInternal) {
        // The cast assumes the sheet's parent is a CoordinatorLayout.
        ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams)sheetInternal.getLayoutParams();
        params.topMargin = topMargin;
        sheetInternal.setLayoutParams(params);
    }

    public void expandSheet() {
        if(behavior != null) {
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Becomes true after the first layout pass, so the listener is never removed on that pass even
     * if the sheet is already settling.
     */
    boolean sheetShown;

    @Override
    protected void onStart() {
        super.onStart();
        final FrameLayout sheetInternal = (FrameLayout) findViewById(ViewIds.bottomSheetId);
        if (sheetInternal != null) {
            behavior = BottomSheetBehavior.from(sheetInternal);
            if(appBar != null) {
                if(appBar.getHeight() == 0) {
                    // app bar not laid out yet: apply the margin once layout happens
                    appBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            applyTopMargin(sheetInternal);
                        }
                    } );
                } else {
                    applyTopMargin(sheetInternal);
                }
            }
            final ViewTreeObserver vto = sheetInternal.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    expandSheet();
                    if (behavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                        if(sheetShown)
                            sheetInternal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    sheetShown = true;
                }
            });
        }
    }
}
