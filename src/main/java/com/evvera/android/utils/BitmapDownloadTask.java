/*
 * AsyncTask that downloads one bitmap on a background thread through a BitmapDownloader limited to
 * maxSize, keeping the URI being fetched in currentUri; cancel() aborts the in-flight request.
 */
package com.evvera.android.utils;

import android.os.AsyncTask;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URI;

public class BitmapDownloadTask extends AsyncTask<URI, Void, Bitmap> {

    cz.msebera.android.httpclient.client.HttpClient client;
    protected int maxSize;
    BitmapDownloader downloader;

    protected URI currentUri;

    public BitmapDownloadTask(Context context, cz.msebera.android.httpclient.client.HttpClient client, int maxSize) {
        this.client = client;
        this.maxSize = maxSize;
        downloader = new BitmapDownloader(context, client);
    }

    public void cancel() {
        downloader.cancel();
    }

    @Override
    protected Bitmap doInBackground(URI... params) {
        // Only the first URI passed to execute is used.
        currentUri = params[0];
        return downloader.download(currentUri, maxSize);
    }
}
