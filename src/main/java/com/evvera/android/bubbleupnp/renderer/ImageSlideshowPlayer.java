/*
 * Shows a single image through the player interface. setDataSource, setMimeType and setImageTitle
 * store the image, prepareAsync reports ready at once, and start() opens ImagePagerActivity in a
 * new task with one-element lists. stop() does not close the viewer right away; it schedules
 * stopActivity 2000 ms later, and a start() in that window cancels it. Seeking, volume, listeners
 * and the other player calls do nothing or return 0 or false.
 */
package com.evvera.android.bubbleupnp.renderer;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;

import com.evvera.android.bubbleupnp.ImagePagerActivity;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A player adapter for displaying images. This player accepts only a single image.
 */
public class ImageSlideshowPlayer implements AudioPlayer {

    /**
     * Kept only so start() can copy them into the intent; each holds the latest value set and may
     * still be null if its setter was never called.
     */
    String imageUrl;
    String imageMimeType;
    String imageTitle;
    /**
     * True from start() until stopActivity() runs; stopActivity checks it to skip a second stop.
     */
    boolean playing;
    AudioPlayer.PlayerPreparedListener callback;

    Context context;
    /**
     * A Handler built with no Looper binds to the constructing thread's looper, so stopRunnable
     * later runs on that thread.
     */
    Handler handler = new Handler();

    public ImageSlideshowPlayer(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void reset() {
        // do nothing.
    }

    @Override
    public boolean isReady() {
        return false;
    }


    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        // does nothing
    }

    @Override
    public void seekTo(int msec) {

    }

    @Override
    public void setNextPlayer(AudioPlayer nextPlayer) {
        // not supported
    }

    @Override
    public void setDataSource(String imageUrl) throws IOException {
        this.imageUrl = imageUrl;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public void setOnPreparedListener(AudioPlayer.PlayerPreparedListener callback) {
        this.callback = callback;
    }

    public void setMimeType(String mimeType) {
        imageMimeType = mimeType;
    }

    public void setImageTitle(String title) {
        imageTitle = title;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        // does nothing
    }

    /**
     * One fixed instance, so removeCallbacks in start() matches exactly what stop() posted.
     */
    Runnable stopRunnable = this::stopActivity;

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        // does nothing
    }

    @Override
    public void setAudioSessionId(int percent) {

    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public void setVolume(float speed) {
        // does nothing
    }

    @Override
    public void pause() {

    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void release() {

    }

    @Override
    public void prepareAsync() {
        // setOnPreparedListener must have been called first, because callback is used without a null check.
        callback.onPrepared(this);
    }

    @Override
    public void start() {
        // Cancels a pending delayed stop, so an image started within 2000 ms of stop() keeps the
        // viewer open instead of having it closed by the older stop.
        handler.removeCallbacks(stopRunnable);
        // The three lists run in parallel: index 0 of each describes the same image, which matches
        // the "position" extra of 0.
        ArrayList<String> urls = new ArrayList<>();
        urls.add(imageUrl);
        ArrayList<String> mimes = new ArrayList<>();
        mimes.add(imageMimeType);
        ArrayList<String> titles = new ArrayList<>();
        titles.add(imageTitle);
        Intent slideshowIntent = new Intent(context, ImagePagerActivity.class);
        // NEW_TASK is needed because the context is not necessarily an Activity, and starting an
        // activity from any other context requires it.
        slideshowIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        slideshowIntent.putStringArrayListExtra("imageUrls", urls);
        slideshowIntent.putStringArrayListExtra("imageMimeTypes", mimes);
        slideshowIntent.putStringArrayListExtra("imageTitles", titles);
        slideshowIntent.putExtra("position", 0);
        slideshowIntent.putExtra("fromMediaPlayer", true);
        context.startActivity(slideshowIntent);
        playing = true;
    }

    @Override
    public void stop() {
        handler.postDelayed(stopRunnable, 2000);
    }

    public void stopActivity() {
        if (!isPlaying()) return;

        // The stop intent is sent only while the viewer runs; otherwise only the playing flag is
        // cleared.
        if (ImagePagerActivity.isRunning()) {
            Intent intent = new Intent(context, ImagePagerActivity.class);
            intent.setAction("ACTION_STOP_TRACK");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        playing = false;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        // does nothing
    }

    @Override
    public int getBitrate() {
        return 0;
    }
}
