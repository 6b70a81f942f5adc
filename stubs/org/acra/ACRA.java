/*
 * Stand-in for ACRA's entry point (the app calls a fork whose init returns whether it took effect).
 * init installs the ErrorReporter as the default uncaught-exception handler when the Application
 * class carries @ReportsCrashes and a configuration is set.
 */
package org.acra;

import android.app.Application;
import android.util.Log;

import org.acra.annotation.ReportsCrashes;

public final class ACRA {
    public static final String LOG_TAG = "ACRA";

    private static ACRAConfiguration config;
    private static ErrorReporter errorReporter;
    private static Application application;

    private ACRA() {
    }

    public static ACRAConfiguration getNewDefaultConfig(Application app) {
        ACRAConfiguration c = new ACRAConfiguration();
        ReportsCrashes annotation = app.getClass().getAnnotation(ReportsCrashes.class);
        if (annotation != null)
            c.formKey = annotation.formKey();
        return c;
    }

    public static void setConfig(ACRAConfiguration c) {
        config = c;
    }

    public static ACRAConfiguration getConfig() {
        return config;
    }

    public static boolean init(Application app) {
        if (app.getClass().getAnnotation(ReportsCrashes.class) == null) {
            Log.e(LOG_TAG, "ACRA.init: no @ReportsCrashes on " + app.getClass().getName());
            return false;
        }
        if (config == null)
            config = getNewDefaultConfig(app);
        // A process has one application; a new one (as tests make) gets its own reporter, chained
        // to the handler that was there before the first.
        if (errorReporter == null || application != app) {
            errorReporter = new ErrorReporter(app, errorReporter != null ? errorReporter.previousHandler : Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(errorReporter);
            application = app;
        }
        return true;
    }

    public static ErrorReporter getErrorReporter() {
        if (errorReporter == null)
            throw new IllegalStateException("ACRA.init was not called");
        return errorReporter;
    }
}
