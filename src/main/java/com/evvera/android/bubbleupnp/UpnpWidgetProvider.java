package com.evvera.android.bubbleupnp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * On each system update request, after the base update, resets the home-screen widgets through
 * AndroidUpnpService unless AndroidUpnpService.isFlagEnabled() returns true.
 */
public class UpnpWidgetProvider extends AppWidgetProvider
{
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		if (AndroidUpnpService.isFlagEnabled()) {
			return;
		}
		AndroidUpnpService.resetWidgets(context);
	}

}
