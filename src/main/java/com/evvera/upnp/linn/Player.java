/*
 * Defines the playback control surface for renderers: transport commands, playlist binding, repeat
 * and shuffle toggles, and access to the current play URL and queue. PlayerAdapter turns each
 * command into a no-op, so subclasses override only what they support. DefaultPlayer builds on the
 * adapter and owns a fresh PlayQueue. DEFAULT exposes one shared DefaultPlayer instance.
 */
package com.evvera.upnp.linn;

import app.album.PlayQueue;
import com.evvera.upnp.utils.didl.DIDLItem;

import org.jupnp.model.action.ActionException;

public interface Player {
    public enum TransportState2 {
        Stopped,
        Playing,
        Paused,
        Transitioning,
        Undefined,
        Recording,
        PausedRecording
    }

    /**
     * Every method body is empty and getPlayURL returns null. getPlaylist is left unimplemented,
     * so subclasses must still supply it.
     */
    public abstract class PlayerAdapter implements Player {
        @Override
        public void pause() {
        };
        @Override
        public void playItem(DIDLItem item, String subtitleUrl, boolean clear) {
        }
        @Override
        public void playNext() {
        }
        @Override
        public void playPrev() {
        }
        @Override
        public void seek(long second) {
        }
        @Override
        public void setNextPlayItem(DIDLItem item, String subtitleUrl) {
        }
        @Override
        public void setPlaylist(PlayQueue playlist) {
        }
        @Override
        public void setRepeat(boolean repeat) {
        }
        @Override
        public void setShuffle(boolean shuffle) {
        }
        @Override
        public void stop() {
        }
        @Override
        public String getPlayURL() { return null; }
    }

    /**
     * Its setPlaylist stays the inherited no-op, so the queue created here is never replaced and
     * getPlaylist always returns that same object.
     */
    static class DefaultPlayer extends PlayerAdapter {
        PlayQueue playlist = new PlayQueue();
        @Override
        public PlayQueue getPlaylist() { return playlist; }
    }

    /**
     * Interface fields are implicitly public static final, so this is a single instance shared by
     * every caller.
     */
    DefaultPlayer DEFAULT = new DefaultPlayer();

    void stop() throws ActionException;
    void pause() throws ActionException;
    void playItem(DIDLItem item, String subtitleURL, boolean fromStoppedState) throws ActionException;
    void playNext() throws ActionException;
    void playPrev() throws ActionException;
    void seek(long second) throws ActionException;
    void setPlaylist(PlayQueue playlist);
    void setNextPlayItem(DIDLItem item, String subtitleUrl) throws ActionException;
    void setRepeat(boolean repeat) throws ActionException;
    void setShuffle(boolean shuffle) throws ActionException;
    String getPlayURL();
    PlayQueue getPlaylist();
}
