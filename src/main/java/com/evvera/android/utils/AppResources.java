/*
 * Each constant copies one string id from the generated R class, so the code in this package
 * refers to AppResources instead of R; the private constructor stops the class from being
 * instantiated.
 */
package com.evvera.android.utils;

import com.real1.bebin2tv.R;

/**
 * The app's resource ids that the classes of this package use, under the names they use.
 */
public final class AppResources {
    public static final int app_name = R.string.app_name;
    public static final int app_expired = R.string.app_expired;
    public static final int cannotStartActivity = R.string.cannot_start_activity;
    public static final int cacheSizeError = R.string.cache_size_error;
    public static final int cacheNoDirectory = R.string.cache_no_directory;
    public static final int cacheEmpty = R.string.cache_empty;
    public static final int clearingCache = R.string.clearing_cache;
    public static final int logging_enabled = R.string.logging_enabled;
    public static final int warning = R.string.warning;
    public static final int crash_toast_text = R.string.crash_toast_text;

    private AppResources() {
    }
}
