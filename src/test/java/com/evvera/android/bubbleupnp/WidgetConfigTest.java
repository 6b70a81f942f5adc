/*
 * Creates a MainAppWidgetProvider41 widget in Robolectric's AppWidgetManager and writes widget
 * settings to the default shared preferences. It opens WidgetConfigActivity41 for that widget id
 * and presses OK. It checks the activity's result, the layout and volume step saved for the
 * widget, and the widget view drawn from them.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** A widget added and configured gets its settings, drawn as they say, and its player controls. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {

    @Test
    public void configuredWidgetIsSavedAndDrawn() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(MainAppWidgetProvider41.class, R.layout.appwidget41);
        // The background alpha is stored as a string and the colour as an int. The assertions
        // below show both reaching this widget's drawing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("widget_volume_step", "0")
                .putString("widget_background_alpha", "128").putInt("widget_background_color", 0xFF3366CC).commit();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WidgetConfigActivity41.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity41 activity = Robolectric.buildActivity(WidgetConfigActivity41.class, intent).setup().get();
        // Clicking OK is what saves the settings and sets the result. Every check below reads
        // state it left.
        activity.findViewById(R.id.ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent has to carry the same widget id the activity was started with.
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(R.layout.appwidget41, WidgetConfigActivity.getSavedLayoutId(activity, id));
        assertEquals(0, WidgetConfigActivity.getVolumeStep(activity, id));
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.play_pause_button));
        // drawn in its background, its volume buttons gone with a step of 0
        assertEquals(0x803366CC, ((ColorDrawable) widgets.getViewFor(id).getBackground()).getColor());
        // A volume step of 0 hides the volume buttons instead of drawing buttons that would change
        // nothing.
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.volume_up_button).getVisibility());
    }
}
