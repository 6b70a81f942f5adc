package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Job 24: a widget added and configured gets its settings and its player controls. */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {

    @Test
    public void configuredWidgetIsSavedAndDrawn() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int id = widgets.createWidget(MainAppWidgetProvider41.class, R.layout.appwidget41);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("widget_volume_step", "3").commit();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WidgetConfigActivity41.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigActivity41 activity = Robolectric.buildActivity(WidgetConfigActivity41.class, intent).setup().get();
        activity.findViewById(R.id.ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(R.layout.appwidget41, WidgetConfigActivity.getSavedLayoutId(activity, id));
        assertEquals(3, WidgetConfigActivity.getVolumeStep(activity, id));
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.play_pause_button));
    }
}
