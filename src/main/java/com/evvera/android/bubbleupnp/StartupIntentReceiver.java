package com.evvera.android.bubbleupnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.logging.Logger;

/**
 * Starts the engine service, and with it the local renderer, when the device has booted. The
 * component is enabled only while the "start on boot" preference is set (ControlPrefsActivity).
 */
public class StartupIntentReceiver extends BroadcastReceiver {
    private static final Logger logger = Logger.getLogger(StartupIntentReceiver.class.getName());

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            return;
        if (!ControlPrefsActivity.isLocalRendererStartOnBoot(context)) {
            logger.info("start on boot disabled");
            return;
        }
        logger.info("boot completed: starting the service");
        // named, not referenced, so that this receiver builds apart from the service
        Intent serviceIntent = new Intent().setClassName(context, "com.evvera.android.bubbleupnp.AndroidUpnpService");
        ContextCompat.startForegroundService(context, serviceIntent);
    }
}
