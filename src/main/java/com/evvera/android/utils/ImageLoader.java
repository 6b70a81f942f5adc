package com.evvera.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's image loader (Universal Image Loader, set up for this app): the image viewer shows
 * through it, and covers are loaded through it as bitmaps for the view they are meant for.
 */
public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {

    /**
     * Gets the loaded bitmap, or null when the image could not be loaded, with the address it was
     * loaded from.
     */
    public interface BitmapListener {
        void onBitmapLoaded(Bitmap bitmap, String uri);
    }

    private final Map<ImageView, String> pendingLoads = new WeakHashMap<>();

    public ImageLoader(Context context) {
        init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).build())
                .build());
    }

    /**
     * Loads uri at most sizePx square for imageView and hands the bitmap to listener. A later load
     * for the same view supersedes this one: the earlier result is then dropped.
     */
    public void loadImage(final String uri, final ImageView imageView, int sizePx, DisplayImageOptions options, final BitmapListener listener) {
        synchronized (pendingLoads) {
            pendingLoads.put(imageView, uri);
        }
        if (uri == null) {
            deliver(uri, imageView, null, listener);
            return;
        }
        loadImage(uri, new ImageSize(sizePx, sizePx), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                deliver(uri, imageView, loadedImage, listener);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                deliver(uri, imageView, null, listener);
            }
        });
    }

    private void deliver(String uri, ImageView imageView, Bitmap bitmap, BitmapListener listener) {
        synchronized (pendingLoads) {
            String latest = pendingLoads.get(imageView);
            if (latest == null ? uri != null : !latest.equals(uri))
                return;
            pendingLoads.remove(imageView);
        }
        if (listener != null)
            listener.onBitmapLoaded(bitmap, uri);
    }
}
