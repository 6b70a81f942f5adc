/*
 * Clears the album art cache directory given by getDirectoryPath. Before clearing, it also empties
 * the image loader's in-memory cache and Glide's disk cache.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.util.AttributeSet;

import com.evvera.android.utils.CacheClearPreference;

import com.bumptech.glide.Glide;

public class ClearAlbumArtFileCache extends CacheClearPreference {

    public ClearAlbumArtFileCache(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getDirectoryPath() {
		return BubbleUpnpApp.getImageCacheDir();
	}
    
	@Override
	protected void onClearStart() {
		BubbleUpnpApp.getInstance2().getImageLoader().clearMemoryCache();
        Glide.get(BubbleUpnpApp.getInstance2()).clearDiskCache();
    }
	
}
