/*
 * Defines the player contract used by the renderer: a MediaPlayer-style lifecycle (set a data
 * source, prepare asynchronously, start, pause, stop, reset, release), listener hooks that reuse
 * Android MediaPlayer callback types, and setNextPlayer for chaining one player to the next.
 */
package com.evvera.android.bubbleupnp.renderer;

import android.media.MediaPlayer;

import java.io.IOException;

import org.jupnp.support.avtransport.AVTransportException;

public interface AudioPlayer {

    /**
     * Rates are in Hz, listed from highest to lowest; as an interface field the array is
     * implicitly public, static and final.
     */
    final int[] SUPPORTED_SAMPLE_RATES = new int[]{384000, 352000, 192000, 176400, 96000, 88200, 48000, 44100};

    interface PlayerPreparedListener {
        void onPrepared(AudioPlayer player);
    }

    boolean isRemote();

    void seekTo(int ms);

    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);

    void setAudioSessionId(int audioSessionId);

    void setNextPlayer(AudioPlayer nextPlayer);

    void setDataSource(String uri) throws IOException;

    int getDuration();

    void setOnPreparedListener(PlayerPreparedListener listener);

    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    int getBitrate();

    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);

    boolean isReady();

    void setVolume(float volume);

    void pause() throws AVTransportException;

    int getCurrentPosition();

    boolean isPlaying();

    void release();

    void prepareAsync();

    void start() throws AVTransportException;

    void stop();

    void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    void reset();

}
