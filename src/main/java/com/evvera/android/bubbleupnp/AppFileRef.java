/*
 * Pairs a stored file name with an alias and resolves the sanitized name to a file in the app's
 * private storage.
 */
package com.evvera.android.bubbleupnp;

import com.evvera.android.utils.AppUtils;

import java.io.File;

import app.audio.CommonUtils;

public class AppFileRef {
    public String fileName;
    public String alias;

    public AppFileRef() {}

    public AppFileRef(String fileName, String alias) {
        this.fileName = fileName;
        this.alias = alias;
    }

    public File getFile() {
        // On Lollipop and later the no-backup directory is used, otherwise the ordinary files
        // directory.
        return new File(AppUtils.isLollipopOrLater() ? BubbleUpnpApp.getInstance().getNoBackupFilesDir() : BubbleUpnpApp.getInstance().getFilesDir(), CommonUtils.sanitizeFileName(fileName));
    }
}
