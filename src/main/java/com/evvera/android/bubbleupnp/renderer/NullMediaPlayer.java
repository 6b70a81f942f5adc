/*
 * Implements AudioPlayer with no behaviour: every command and setter does nothing and every query
 * returns false or 0, so it can fill any place that needs a player without touching media.
 * Listeners handed to it are dropped, so no prepared, completion, seek, buffering or error
 * callback ever fires.
 */
package com.evvera.android.bubbleupnp.renderer;

import android.media.MediaPlayer;

import java.io.IOException;

public class NullMediaPlayer implements AudioPlayer {

	@Override
	public void prepareAsync() {
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void setOnBufferingUpdateListener(final MediaPlayer.OnBufferingUpdateListener listener) {
	}

	@Override
	public void setAudioSessionId(int bufferSize) {
	}

	@Override
	public void setNextPlayer(AudioPlayer nextMediaPlayer) {
	}

	@Override
	public void setDataSource(String url) throws IOException {
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public void setOnPreparedListener(AudioPlayer.PlayerPreparedListener playerListener) {

	}

	@Override
	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public void setOnSeekCompleteListener(final MediaPlayer.OnSeekCompleteListener listener) {
	}

	@Override
	public void seekTo(int msec) {
	}

	/**
	 * Stays false even after prepareAsync and start, since no method here changes any state.
	 */
	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void setVolume(float gain) {
	}

	@Override
	public void pause() {
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public void release() {
	}

	@Override
	public void reset() {
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {

	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {

	}

	/**
	 * Like getDuration and getCurrentPosition, this is a constant 0 whatever data source was
	 * given.
	 */
	@Override
	public int getBitrate() {
		return 0;
	}

}
