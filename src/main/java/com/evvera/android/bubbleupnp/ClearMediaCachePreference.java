package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.util.AttributeSet;

import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerMediaCache;
import com.evvera.android.utils.CacheClearPreference;
import com.evvera.android.utils.FileUtils;

import i.j.a.b;

import java.util.List;
import java.util.Locale;

/**
 * Media cache clearing, where entries come from BubbleUPnPServerMediaCache rather than only the
 * cache directory.
 */
public class ClearMediaCachePreference extends CacheClearPreference {

	public ClearMediaCachePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getDirectoryPath() {
		return BubbleUpnpApp.getMediaCacheDir();
	}

    @Override
    protected b[] getCacheDirectories() {
        List<b> cachedMediaFiles = BubbleUPnPServerMediaCache.getAllCachedMediaFiles();
        // Null passes through unchanged. An empty list yields an empty array.
        if (cachedMediaFiles == null)
            return null;

        return cachedMediaFiles.toArray(new b[0]);
    }

    @Override
    protected void deleteEntry(b fileOrDirectory) {
        if (fileOrDirectory.o()) {
            for (b f : fileOrDirectory.s()) {
                // The suffix test ignores case, so "ART.JPG" counts as .jpg. Other names where p()
                // holds have their database record removed before the file goes.
                if (f.p() && !f.k().toLowerCase(Locale.US).endsWith(".jpg")) {
                    BubbleUPnPServerMediaCache.removeCachedFileFromDb(f);
                }
                FileUtils.deleteQuietly(f);
            }
        }

        // The entry itself is deleted last, after its children.
        FileUtils.deleteQuietly(fileOrDirectory);
    }
}
