/*
 * Subtitle download callback for the now playing fragment that, once the base handling accepts a
 * downloaded file, passes the file's URI and extension to
 * NowPlayingFragment.handleChromecastSubtitleUri.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.net.Uri;

import com.evvera.upnp.utils.didl.DIDLItem;

import java.io.File;

class SavedFileHandler extends MainFragmentBase.SubtitleDownloadCallback {
    final NowPlayingFragment owner;

    SavedFileHandler(NowPlayingFragment owner) {
        // The base class is an inner class of MainFragmentBase, so owner.super() binds owner as
        // its enclosing instance.
        owner.super();
        this.owner = owner;
    }

    @Override
    public boolean onSubtitleDownloaded(Activity activity,
                                        DIDLItem item, File subtitleFile,
                                        String extension) {
        if (!super.onSubtitleDownloaded(activity, item, subtitleFile,
                extension))
            return false;
        owner.handleChromecastSubtitleUri(Uri.fromFile(subtitleFile), extension);
        return true;
    }
}
