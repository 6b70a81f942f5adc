/*
 * Receives bitmaps from ImageLoader and starts one CoverLoadTask for each, which computes a
 * palette off the main thread and then posts CoverApplyRunnable to show it.
 */
package com.evvera.android.bubbleupnp;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.evvera.android.utils.ImageLoader;

class CoverLoadCallback implements ImageLoader.BitmapListener {
    final NowPlayingFragment owner;
    final ImageView imageView;

    CoverLoadCallback(NowPlayingFragment owner, ImageView imageView) {
        this.owner = owner;
        this.imageView = imageView;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, String coverKey) {
        // Skips all further work once the fragment is detached.
        if (!owner.isAdded())
            return;

        CoverLoadTask task = new CoverLoadTask(this, coverKey, bitmap);
        task.execute();
    }
}
