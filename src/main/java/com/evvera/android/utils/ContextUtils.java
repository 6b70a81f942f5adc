package com.evvera.android.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * Returns a context whose resources use the given locale, which also becomes the default
     * locale of the process.
     */
    public static Context wrap(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Puts the app's locale (the process default, which wrap sets) into an override configuration.
     */
    public static void applyConfiguration(Configuration configuration) {
        configuration.setLocale(Locale.getDefault());
    }
}
