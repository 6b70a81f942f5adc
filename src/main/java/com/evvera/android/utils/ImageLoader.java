package com.evvera.android.utils;

import android.graphics.Bitmap;

/**
 * Loading of album art into views.
 */
public class ImageLoader {

    /** Told when a picture has loaded (bitmap null when it could not be) for the given key. */
    public interface BitmapListener {
        void onBitmapLoaded(Bitmap bitmap, String key);
    }
}
