// Stand-in for the Amazon Fling SDK (served by no registry): a plain stand-in for a Fire TV player.
// It reaches no device: it keeps the media source, state and position it is told and reports each
// change to its status listeners; the media's length is what this device's media player finds.
// A new source is reported preparing at once, then playing (or ready to play) once the media is
// ready (its length found): that later report reaches the app on its main thread, after the first.
package com.amazon.whisperplay.fling.media.controller;

import com.amazon.whisperplay.fling.media.service.CustomMediaPlayer;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus;
import com.amazon.whisperplay.fling.media.service.MediaPlayerStatus.MediaState;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class RemoteMediaPlayer {
    private final List<CustomMediaPlayer.StatusListener> listeners = new CopyOnWriteArrayList<>();
    private final String name;
    private final String uniqueIdentifier;
    private String source;
    private MediaState state = MediaState.NoSource;
    private long position;

    public RemoteMediaPlayer(String name, String uniqueIdentifier) {
        this.name = name;
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getName() {
        return name;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public Future<Void> addStatusListener(CustomMediaPlayer.StatusListener listener) {
        listeners.add(listener);
        return done(null);
    }

    public Future<Void> removeStatusListener(CustomMediaPlayer.StatusListener listener) {
        listeners.remove(listener);
        return done(null);
    }

    /** The media's length in ms, as this device's media player finds it (0 when it can't tell). */
    public Future<Long> getDuration() {
        android.media.MediaPlayer media = new android.media.MediaPlayer();
        try {
            synchronized (this) {
                media.setDataSource(source);
            }
            media.prepare();
            return done((long) media.getDuration());
        } catch (Exception e) {
            return done(0L);
        } finally {
            media.release();
        }
    }

    public Future<Void> setMediaSource(String url, String metadataJson, boolean autoPlay, boolean playInBackground) {
        synchronized (this) {
            source = url;
            position = 0;
        }
        change(MediaState.PreparingMedia);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            getDuration();
            synchronized (this) {
                if (!url.equals(source))
                    return;
            }
            change(autoPlay ? MediaState.Playing : MediaState.ReadyToPlay);
        });
        return done(null);
    }

    public Future<Void> play() {
        change(source == null ? MediaState.NoSource : MediaState.Playing);
        return done(null);
    }

    public Future<Void> pause() {
        change(source == null ? MediaState.NoSource : MediaState.Paused);
        return done(null);
    }

    public Future<Void> stop() {
        synchronized (this) {
            source = null;
            position = 0;
        }
        change(MediaState.NoSource);
        return done(null);
    }

    public Future<Void> seek(CustomMediaPlayer.PlayerSeekMode mode, long positionMillis) {
        synchronized (this) {
            position = Math.max(0, mode == CustomMediaPlayer.PlayerSeekMode.Absolute ? positionMillis : position + positionMillis);
        }
        change(state);
        return done(null);
    }

    private void change(MediaState newState) {
        MediaPlayerStatus status;
        long at;
        synchronized (this) {
            state = newState;
            status = new MediaPlayerStatus(newState);
            at = position;
        }
        for (CustomMediaPlayer.StatusListener listener : listeners)
            listener.onStatusChange(status, at);
    }

    private static <T> Future<T> done(T value) {
        return CompletableFuture.completedFuture(value);
    }
}
