/*
 * Base activity that logs each of the six lifecycle callbacks under the subclass's tag before
 * passing it to the superclass, so a subclass that overrides one must call super to keep it
 * logged.
 */
package com.evvera.android.utils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.logging.Logger;

/**
 * Base of the app's activities: logs each lifecycle step under the tag the subclass gives.
 */
public abstract class LifecycleLoggingActivity extends AppCompatActivity {

    private static final Logger log = Logger.getLogger(LifecycleLoggingActivity.class.getName());

    /**
     * Called from every step, starting in onCreate before any subclass setup runs, so the tag must
     * be available from construction.
     */
    protected abstract String getLifecycleLoggingTag();

    private void logStep(String step) {
        log.info(getLifecycleLoggingTag() + ": " + step);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logStep("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        logStep("onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        logStep("onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        logStep("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        logStep("onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        logStep("onDestroy");
        super.onDestroy();
    }
}
