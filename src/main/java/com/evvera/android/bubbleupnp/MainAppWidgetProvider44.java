/*
 * Widget provider that extends UpnpWidgetProvider with two hooks: lock-screen widgets are redrawn
 * by AndroidUpnpService when their options change, and deleting widgets can restart remote client
 * control in that service.
 */
package com.evvera.android.bubbleupnp;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import java.util.logging.Logger;

public class MainAppWidgetProvider44 extends UpnpWidgetProvider {
    static private final Logger log = Logger
            .getLogger(MainAppWidgetProvider44.class.getName());

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager
            appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Only lock-screen widget instances are refreshed; other instances keep just the base
        // handling.
        if (!WidgetConfigActivity.isLockScreenWidget(appWidgetId))
            return;

        AndroidUpnpService.updateWidget(context, appWidgetId);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        if (!AndroidUpnpService.isFlagEnabled())
            return;

        Intent intent = new Intent("ACTION_ENABLE_REMOTE_CLIENT_CONTROL");
        intent.setClass(context, AndroidUpnpService.class);
        // ContextCompat calls startForegroundService where the platform requires it and plain
        // startService on older releases.
        ContextCompat.startForegroundService(context, intent);
    }
}
