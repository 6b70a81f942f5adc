/*
 * Clears the media cache. The cached media entries are listed as the directories to clear, and
 * deleteEntry removes each one from storage and, where needed, from the cache database.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.util.AttributeSet;

import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerMediaCache;
import com.evvera.android.utils.CacheClearPreference;
import com.evvera.android.utils.FileUtils;

import androidx.documentfile.provider.DocumentFile;

import java.util.List;
import java.util.Locale;

public class ClearMediaCachePreference extends CacheClearPreference {

	public ClearMediaCachePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getDirectoryPath() {
		return BubbleUpnpApp.getMediaCacheDir();
	}

    @Override
    protected DocumentFile[] getCacheDirectories() {
        List<DocumentFile> cachedMediaFiles = BubbleUPnPServerMediaCache.getAllCachedMediaFiles();
        // The null from the cache lookup is passed on to the base class unchanged.
        if (cachedMediaFiles == null)
            return null;

        return cachedMediaFiles.toArray(new DocumentFile[0]);
    }

    @Override
    protected void deleteEntry(DocumentFile fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (DocumentFile f : fileOrDirectory.listFiles()) {
                // Non-.jpg files also have their database record removed; .jpg files are only
                // deleted from storage. Lower-casing with Locale.US makes ".JPG" match too.
                if (f.isFile() && !f.getName().toLowerCase(Locale.US).endsWith(".jpg")) {
                    BubbleUPnPServerMediaCache.removeCachedFileFromDb(f);
                }
                FileUtils.deleteQuietly(f);
            }
        }

        // The entry itself is deleted last, after its children; for a plain file this is the only
        // step.
        FileUtils.deleteQuietly(fileOrDirectory);
    }
}
