/*
 * Media playback session built on Application2's connection. It opens a MediaController on the
 * same transport and republishes that channel's status updates as "status" events. Playback
 * commands go straight to the channel, and each result arrives through the given callback.
 */
package com.evvera.castv2.session;

import app.events.Events;
import com.evvera.castv2.channel.MediaController;
import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.ValueCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.util.Map;
import java.util.logging.Logger;

public class DefaultMediaReceiver extends Application2 {
	private static final Logger log2 = Logger.getLogger(DefaultMediaReceiver.class.getName());

	MediaController mediaChannel;

	public DefaultMediaReceiver(CastClient connection, Map options) {
		super(connection, options);

		// Created after super() returns, so the channel is addressed with the sender and transport
		// ids Application2 set.
		mediaChannel = createChannel(MediaController.class);

		final Events.Listener statusListener = new ValueCallback<Map>() {
			@Override
			protected void accept(Map status) {
				post("status", status);
			}
		};

		final Events.Listener closeCallback = new VoidCallback() {
			@Override
			protected void run() {
				// Locks the same object as Application2's teardown; a null mediaChannel means this
				// cleanup already ran.
				synchronized (DefaultMediaReceiver.this) {
					if (mediaChannel == null) {
						log2.warning("DefaultMediaReceiver already closed");
						return;
					}
					mediaChannel.unsubscribe("status", statusListener);
					mediaChannel.close();
					mediaChannel = null;
				}
			}
		};

		mediaChannel.subscribe("status", statusListener);
		subscribeDeferred("close", closeCallback);
	}

	/**
	 * Each command below passes its arguments unchanged to the media channel, which reports the
	 * outcome through the callback.
	 */
	public void getStatus(final ResultCallback<Map> callback) {
		mediaChannel.getStatus(callback);
	}

	public void load(Map<String, Object> media, ResultCallback<Map> callback) {
		mediaChannel.load(media, callback);
	}

	public void play(ResultCallback<Map> callback) {
		mediaChannel.play(callback);
	}

	public void pause(ResultCallback<Map> callback) {
		mediaChannel.pause(callback);
	}

	public void seek(double currentTime, ResultCallback<Map> callback) {
		mediaChannel.seek(currentTime, callback);
	}

	public void stop(ResultCallback<Map> callback) {
		mediaChannel.stop(callback);
	}
}
