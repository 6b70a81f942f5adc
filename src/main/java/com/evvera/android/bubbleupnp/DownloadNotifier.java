/*
 * Shows the progress of a download queue in one Android notification, then replaces it with a
 * summary and asks the media scanner to index the files that downloaded. The base class drives the
 * callbacks in order. onQueueStarted builds the notification and resets the counters.
 * onRequestStarted moves to the next file and forces an update. onProgress rewrites the text as
 * bytes arrive. onRequestFinished sorts each result. onQueueFinished starts the scan and posts the
 * summary. onQueueStarted must run first, since it creates downloadedItems and the stopwatch.
 * notificationsEnabled gates only the notification work, not the counters or the scan.
 */
package com.evvera.android.bubbleupnp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.FileUtils;
import com.real1.bebin2tv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.StopWatch;

public class DownloadNotifier extends DownloadWorker
{
    private static final Logger logger = Logger.getLogger(DownloadNotifier.class.getName());
    /**
     * The progress, summary and cancel calls all use this one id, so each replaces or removes the
     * same notification.
     */
    private static final int NOTIFICATION_ID = 42;
    /**
     * Holds requests that finished with result 0; onQueueStarted recreates it, and onQueueFinished
     * hands it to the media scanner.
     */
    List<DownloadWorker.DownloadRequest> downloadedItems;
    private int existingCount;
    int totalFiles;
    int currentIndex;

    /**
     * Sums increments across every file in the queue; with stopwatch it gives the average rate
     * shown in the summary.
     */
    long totalBytes;
    StopWatch stopwatch;
    float lastMb;
    /**
     * lastPercent and lastMb hold the values last shown; forceUpdate makes the first progress call
     * of each file post at once.
     */
    int lastPercent;
    boolean forceUpdate;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Context context;
    private boolean notificationsEnabled = true;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so delayed posts run
     * there.
     */
    private Handler handler = new Handler();

    public DownloadNotifier(Context context)
    {
        super(BubbleUpnpApp.getInstance2().getImageCache());
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // From Oreo on, a notification needs a channel; the "downloads" id here must match the one
        // the builder uses in onQueueStarted.
        if (AppUtils.isOreoOrLater()) {
            NotificationChannel channel = new NotificationChannel("downloads", context.getString(R.string.downloads), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onCancelled()
    {
        // A delay of 0 removes the notification on the handler's next turn, unless notifications
        // are disabled.
        cancelNotificationDelayed(0);
    }

    @Override
    protected void onRequestFinished(DownloadRequest request, int downloadResult)
    {
        // Results other than 0 and 2 are not recorded here; onQueueFinished counts them as
        // failures by subtraction.
        if (downloadResult == 0) {
            downloadedItems.add(request);
        } else if (downloadResult == 2) {
            existingCount++;
        }
    }

    @Override
    protected void onProgress(long bytesIncrement, long current, long total)
    {
        // The early return also skips adding to totalBytes, so the summary rate counts only bytes
        // seen while enabled.
        if (!notificationsEnabled)
            return;

        totalBytes += bytesIncrement;

        float currentMb = current / 1048576.0f;

        String text = null;
        if (total > 0) {
            // For example, current 3,500,000 of total 10,000,000 gives 35. The text is rebuilt
            // only when the percent rises by at least 1, so a file posts about 100 updates at
            // most.
            int percent = (int) Math.floor(current * 100.0f / total);
            if (forceUpdate || (percent - lastPercent) >= 1) {
                lastPercent = percent;
                text = String.format(Locale.US, "%s %d/%d (%d%%, %.2f Mb)", BubbleUpnpApp.getInstance2().getString(R.string.file), currentIndex, totalFiles, percent, currentMb);
            }
        } else {
            // With an unknown total, the text updates once more than 1 Mb has passed since it was
            // last shown: after lastMb 2.0, 3.05 posts but 2.9 does not.
            if (forceUpdate || (currentMb - lastMb) > 1) {
                lastMb = currentMb;
                text = String.format(Locale.US, "%s %d/%d (%.2f Mb)", BubbleUpnpApp.getInstance2().getString(R.string.file), currentIndex, totalFiles, lastMb);
            }
        }

        if (text != null) {
            notificationBuilder.setContentTitle(context.getString(R.string.downloading));
            notificationBuilder.setContentText(text);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        // Cleared after every call, so the forced update applies only to the first progress
        // callback of a file.
        forceUpdate = false;
    }

    @Override
    protected void onRequestStarted(DownloadRequest request)
    {
        // currentIndex starts at 0 each queue, so the first file shows as 1 of totalFiles.
        currentIndex++;
        lastPercent = 0;
        lastMb = 0.0f;
        forceUpdate = true;
    }

    private class MediaScanTrigger implements MediaScannerConnection.MediaScannerConnectionClient
    {
        private List<DownloadRequest> items;
        private MediaScannerConnection connection;
        private final AtomicInteger pendingScans = new AtomicInteger();

        public MediaScanTrigger(List<DownloadRequest> items)
        {
            this.items = items;

            // Once bound, the connection calls onMediaScannerConnected.
            connection = new MediaScannerConnection(context, this);
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected()
        {
            logger.info("connected to media scanner");
            List<String> paths = new ArrayList<>();
            for (final DownloadRequest item : items) {
                if (!item.shouldScan())
                    continue;

                String path = item.getPath();
                if (path.startsWith("/content:/")) {
                    // turn a content URI stored as a path back into a local file path
                    File realPath = FileUtils.toLocalFile(Uri.parse(path.replaceFirst("/content:/", "content://")));
                    if (realPath == null)
                        continue;
                    path = realPath.getPath();
                }

                logger.info("trigger scan: " + path + ", " + item.getDescription());
                paths.add(path);
            }
            // The count is set before any scan is requested, so early completions cannot reach
            // zero while later scans are still to start.
            pendingScans.set(paths.size());
            for (String p : paths)
                connection.scanFile(p, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri)
        {
            // The connection is dropped when the last pending scan completes; the isConnected
            // check avoids a second disconnect.
            if (pendingScans.decrementAndGet() <= 0 && connection.isConnected())
                connection.disconnect();
        }
    }

    @Override
    protected void onQueueFinished()
    {
        // The scan runs even when notifications are disabled.
        if (!downloadedItems.isEmpty())
            new MediaScanTrigger(downloadedItems);

        if (!notificationsEnabled)
            return;

        int cancelledCount = downloadedItems.size();
        // cancelledCount holds the number of downloaded items. For example, totalFiles 5 with 3
        // downloaded and 1 existing gives 1 failed.
        int failedCount = totalFiles - cancelledCount - existingCount;
        List<String> text = new ArrayList<>();
        boolean hasErrors = false;

        text.add(String.format(Locale.ROOT, "%s: %d/%d", BubbleUpnpApp.getInstance2().getString(R.string.downloads), cancelledCount, totalFiles));
        if (failedCount > 0) {
            text.add(String.format(Locale.ROOT, "%s: %d", BubbleUpnpApp.getInstance2().getString(R.string.failed), failedCount));
            hasErrors = true;
        }

        if (existingCount > 0)
            text.add(String.format(Locale.ROOT, "%s: %d", BubbleUpnpApp.getInstance2().getString(R.string.existing), existingCount));
        String textString = CommonUtils.join(text, ", ");

        String message = context.getString(R.string.downloads_complete);
        if (cancelledCount > 0)
            message = String.format(Locale.ROOT, "%s (%.2f Mb/s)", message, totalBytes / 1048576.0f / (stopwatch.getElapsed() / 1000.0f));

        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainTabActivity.class), PendingIntent.FLAG_IMMUTABLE));
        notificationBuilder.setOngoing(false);
        notificationBuilder.setContentTitle(message);
        notificationBuilder.setContentText(textString);
        notificationBuilder.setTicker(message);
        // This removes the cancel action that onQueueStarted added, so the summary shows no cancel
        // button.
        notificationBuilder.mActions.clear();

        if (hasErrors)
            notificationBuilder.setCategory("err");

        // post the final notification after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }, 1000);
    }

    @Override
    protected void onQueueStarted(int length)
    {
        if (notificationsEnabled) {
            String message = BubbleUpnpApp.getInstance2().getResources().getQuantityString(R.plurals.downloading_number_of_files, length, length);

            // The intent targets the context's own class and is delivered by getService, so the
            // cancel button works only if that context is a service handling
            // ACTION_CANCEL_DOWNLOADS.
            Intent serviceIntent = new Intent(context, context.getClass());
            serviceIntent.setAction("ACTION_CANCEL_DOWNLOADS");

            notificationBuilder = new NotificationCompat.Builder(BubbleUpnpApp.getInstance2(), "downloads");

            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            // A visibility of 0 is the private level, and a badge icon type of 0 means no badge.
            notificationBuilder.setVisibility(0);
            notificationBuilder.setBadgeIconType(0);
            notificationBuilder.setCategory("progress");
            notificationBuilder.setShowWhen(false);
            notificationBuilder.setOngoing(true);
            // notify is called repeatedly for progress, so this keeps each update from alerting
            // again.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setTicker(message);
            notificationBuilder.setContentTitle(context.getString(R.string.downloading));
            notificationBuilder.addAction(R.drawable.ic_close_white_24dp, context.getString(R.string.cancel_downloads), PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE));
            if (AppUtils.isNougatOrLater())
                notificationBuilder.setColor(ContextCompat.getColor(context, R.color.colorAccent));
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        // These are reset whether or not notifications are enabled, so the counts and the scan
        // list are valid for every queue.
        downloadedItems = new ArrayList<>();
        currentIndex = 0;
        existingCount = 0;
        totalFiles = length;

        totalBytes = 0;
        stopwatch = new StopWatch();
    }

    public void cancelNotificationDelayed(int delay)
    {
        if (!notificationsEnabled)
            return;

        // The delay is in milliseconds and runs on the handler's looper.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        }, delay);
    }

    public void setEnabled(boolean enabled)
    {
        // The flag is read at each later callback and leaves a queue's counters untouched.
        notificationsEnabled = enabled;
    }

    public void stop()
    {
        // stop only removes the notification right away, through the same path as cancellation.
        onCancelled();
    }
}
