/*
 * Widget provider that only inherits UpnpWidgetProvider's behaviour, adding nothing.
 */
package com.evvera.android.bubbleupnp;

public class MainAppWidgetProvider42 extends UpnpWidgetProvider {
}
