package com.google.android.gms.cast;

/** Stand-in for Play services' CastMediaControlIntent: the MediaRouter category of Cast routes. */
public final class CastMediaControlIntent {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastMediaControlIntent() {
    }

    /** The category of the routes to Cast devices able to run the receiver application. */
    public static String categoryForCast(String applicationId) {
        return CATEGORY_CAST + "/" + applicationId;
    }
}
