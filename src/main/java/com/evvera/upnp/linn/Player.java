package com.evvera.upnp.linn;

import app.album.PlayQueue;
import com.evvera.upnp.utils.didl.DIDLItem;

import s.c.a.i.q.c;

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

    static class DefaultPlayer extends PlayerAdapter {
        PlayQueue playlist = new PlayQueue();
        @Override
        public PlayQueue getPlaylist() { return playlist; }
    }

    DefaultPlayer DEFAULT = new DefaultPlayer();

    void stop() throws c;
    void pause() throws c;
    void playItem(DIDLItem item, String subtitleURL, boolean fromStoppedState) throws c;
    void playNext() throws c;
    void playPrev() throws c;
    void seek(long second) throws c;
    void setPlaylist(PlayQueue playlist);
    void setNextPlayItem(DIDLItem item, String subtitleUrl) throws c;
    void setRepeat(boolean repeat) throws c;
    void setShuffle(boolean shuffle) throws c;
    String getPlayURL();
    PlayQueue getPlaylist();
}
