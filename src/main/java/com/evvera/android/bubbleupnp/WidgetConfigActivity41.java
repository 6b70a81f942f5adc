/*
 * Tells the inherited widget configuration screen to use the appwidget41 layout; everything else
 * comes from WidgetConfigActivity.
 */
package com.evvera.android.bubbleupnp;

import com.real1.bebin2tv.R;

/**
 * Configuration screen of MainAppWidgetProvider41's widgets.
 */
public class WidgetConfigActivity41 extends WidgetConfigActivity {
    @Override
    protected int getWidgetLayoutId() {
        return R.layout.appwidget41;
    }
}
