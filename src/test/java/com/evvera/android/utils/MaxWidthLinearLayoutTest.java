/*
 * Inflates the buy_license layout under the app's light theme, measures it at a given exact width,
 * and reads the measured width of the MaxWidthLinearLayout found as the parent of the list view. A
 * 900 dp root must give 600 dp, the cap, and a 400 dp root must give 400 dp unchanged.
 */
package com.evvera.android.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The buy_license layout sets app:maxWidth="600dp" on its MaxWidthLinearLayout, which reads it
 * through the fixed attr id in ResourceIds.ATTRS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MaxWidthLinearLayoutTest {

    private static int measureContentWidth(int rootWidthPx) {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppThemeLight_Custom);
        View root = LayoutInflater.from(context).inflate(R.layout.buy_license, null);
        // The content layout has no id of its own here, so it is reached as the parent of the view
        // with id list.
        MaxWidthLinearLayout content = (MaxWidthLinearLayout) root.findViewById(R.id.list).getParent();
        // The exact width spec fixes the width under test; the 1000 px height only has to be some
        // definite value for the measure pass.
        root.measure(MeasureSpec.makeMeasureSpec(rootWidthPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
        return content.getMeasuredWidth();
    }

    private static int dpToPx(float dp) {
        // Converts with the test display's density and truncates to int, so both sides of each
        // assertion round the same way.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    @Test
    public void widerParentIsCappedAtTheMaxWidth() {
        assertEquals(dpToPx(600), measureContentWidth(dpToPx(900)));
    }

    @Test
    public void narrowerParentKeepsItsWidth() {
        assertEquals(dpToPx(400), measureContentWidth(dpToPx(400)));
    }
}
