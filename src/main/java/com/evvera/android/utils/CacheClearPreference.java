/*
 * A dialog preference that shows the size of a directory as its summary and, when the positive
 * button is pressed, deletes that directory's entries in the background. Subclasses supply the
 * path through getDirectoryPath. CacheSizeTask computes the total off the UI thread and then sets
 * the summary and enabled state. ClearCacheTask first cancels any size task and shows a progress
 * dialog, then deletes each filtered entry, then calls refreshCacheSize and onClearFinished.
 * sizeTask holds the one size computation that may be running.
 */
package com.evvera.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import androidx.documentfile.provider.DocumentFile;
import app.audio.StopWatch;

import java.util.Locale;
import java.util.logging.Logger;

public abstract class CacheClearPreference extends DialogPreference {

    private static final Logger log = Logger.getLogger(CacheClearPreference.class.getName());

    /**
     * Returns the byte total, or -1 when there is no directory, -2 when the size cannot be
     * computed, or null when interrupted. entryCount records how many top-level entries were
     * found.
     */
    class CacheSizeTask extends AsyncTask<Void, Void, Long> {
        int entryCount;

        CacheSizeTask() {
        }

        protected Long doInBackground(Void... url) {
            // A positive value runs the thread at slightly below the default priority.
            android.os.Process.setThreadPriority(1);

            StopWatch stopWatch = new StopWatch();
            try {
                DocumentFile[] entries = getCacheDirectories();
                if (entries == null)
                    return -1l;
                long totalSize = FileUtils.getTotalSize(entries);
                stopWatch.logElapsed("computed cache directory");
                entryCount = entries.length;

                return totalSize;
            } catch (InterruptedException e) {
                log.info("CacheSizeTask interrupted");
                return null;
            } catch (IllegalArgumentException e) {
                log.warning("cannot compute directory size: " + e);
                return -2l;
            }
        }

        protected void onPostExecute(Long result) {
            // A cancelled or interrupted computation leaves the previous summary untouched.
            if (isCancelled() || result == null)
                return;

            String summary;

            if(result == -2)
                summary = getContext().getString(AppResources.cacheSizeError);
            else if (result == -1)
                summary = getContext().getString(AppResources.cacheNoDirectory);
            else if (result == 0)
                summary = getContext().getString(AppResources.cacheEmpty);
            else {
                summary = org.apache.commons.io.FileUtils.byteCountToDisplaySize(result);
                if (entryCount != -1) {
                    // Example: 2,500,000 bytes in 3 entries yields "2 MB, 3 files", because
                    // byteCountToDisplaySize rounds down to whole units and a count above one adds
                    // "s".
                    summary += String.format(Locale.ROOT, ", %d %s%s", entryCount, getUnitName(), entryCount > 1 ? "s" : "");
                }
            }
            setSummary(summary);
            // The preference is enabled after a size error or a nonzero size, and disabled when
            // the directory is empty or missing.
            setEnabled(result == -2 || result > 0);
        }
    }


    CacheSizeTask sizeTask;

    public CacheClearPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * cancel(true) may interrupt the background thread, and a cancelled task skips onPostExecute.
     */
    public void cancelSizeTask() {
        if (sizeTask == null)
            return;
        sizeTask.cancel(true);
        sizeTask = null;
    }

    protected abstract String getDirectoryPath();

    protected void deleteEntry(DocumentFile source) {
        FileUtils.deleteQuietly(source);
    }

    /**
     * Returns null when no path is configured, in which case ClearCacheTask deletes nothing.
     */
    protected DocumentFile[] getClearableDirectories() {

        String attachmentsFilePath = getDirectoryPath();
        if (attachmentsFilePath == null)
            return null;

        DocumentFile root = FileUtils.documentFromPath(attachmentsFilePath);
        // Clearing uses the entries kept by NO_MEDIA_FILTER, while the size is computed from the
        // unfiltered root.listFiles().
        return FileUtils.listFiltered(root, FileUtils.NO_MEDIA_FILTER);
    }

    protected DocumentFile[] getCacheDirectories() {

        String attachmentsFilePath = getDirectoryPath();
        if (attachmentsFilePath == null)
            return null;

        DocumentFile root = FileUtils.documentFromPath(attachmentsFilePath);
        return root.listFiles();
    }

    protected String getUnitName() {
        return "file";
    }

    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        ClearCacheTask() {
        }

        protected void onPreExecute() {
            cancelSizeTask();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getContext().getString(AppResources.clearingCache));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            // Cancelling the progress dialog calls cancel(false), which does not interrupt the
            // running deletion. The loop stops before the next entry, and AsyncTask then skips
            // onPostExecute, so the size is not refreshed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    AppUtils.dismissDialog(progressDialog);
                    cancel(false);
                }
            });
            AppUtils.showDialogSafely(progressDialog);
        }

        protected Void doInBackground(Void... params) {

            DocumentFile[] clearableDirectories = getClearableDirectories();
            if (clearableDirectories == null)
                return null;
            for (DocumentFile f : clearableDirectories) {
                // Cancellation is checked only between entries, so an entry already being deleted
                // is finished first.
                if (isCancelled()) {
                    log.info("Clear directory task cancelled");
                    break;
                }
                deleteEntry(f);
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            AppUtils.dismissDialog(progressDialog);
            refreshCacheSize();
            onClearFinished();
        }
    }

    protected void onClearStart() {

    }

    protected void onClearFinished() {

    }

    /**
     * Only the positive button starts clearing, and onClearStart runs on the UI thread before the
     * task is queued.
     */
    @Override
    public void onClick(DialogInterface di, int what) {
        if (what == DialogInterface.BUTTON_POSITIVE) {
            onClearStart();

            AppUtils.executeAsyncTask(new ClearCacheTask(), new Void[0]);
        }
    }

    /**
     * Replaces any running size computation with a new one.
     */
    public void refreshCacheSize() {
        cancelSizeTask();
        sizeTask = new CacheSizeTask();
        AppUtils.executeAsyncTask(sizeTask, new Void[0]);
    }
}
