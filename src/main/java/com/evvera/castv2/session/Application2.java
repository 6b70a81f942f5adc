/*
 * Base for app sessions running on the receiver. The constructor opens a connection channel on the
 * transport named in options and sets up one teardown path. Both a local close() and a channel
 * "disconnect" reach that path by posting "close".
 */
package com.evvera.castv2.session;

import app.events.Events;
import com.evvera.castv2.channel.ConnectChannel;
import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.utils.ValueCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.util.Map;
import java.util.logging.Logger;

public abstract class Application2 extends Session {
	public Application2(CastClient connection, Map options) {
		super(connection, randomClientId(), (String)options.get("transportId"));

		// Re-posts a channel disconnect as this session's "close" event, carrying the exception.
		final Events.Listener closeListener = new ValueCallback<Exception>() {
			@Override
			protected void accept(Exception e) {
				post("close", e);
			}
		};

		final VoidCallback closeCallback = new VoidCallback() {
			@Override
			protected void run() {
				// The null check under this lock makes teardown run once, so a second "close" only
				// logs a warning.
				synchronized (Application2.this) {
					if (connectionChannel == null) {
						log.warning("application already closed");
						return;
					}

					unsubscribe("close", this);
					connectionChannel.unsubscribe("disconnect", closeListener);
					connectionChannel.close();
					connectionChannel = null;
					// getOptions() then returns null, which PlatformSender.stopSession treats as
					// an already stopped session.
					Application2.this.options = null;
					Application2.super.close();
				}
			}
		};

		this.options = options;
		connectionChannel = createChannel(ConnectChannel.class);
		connectionChannel.connect();
		connectionChannel.subscribe("disconnect", closeListener);
		subscribeDeferred("close", closeCallback);
	}

	private static String randomClientId() {
		// Example: Math.random() of 0.1234567 gives "client-123456"; the number ranges from 0 to
		// 999999.
		return "client-" + (int)Math.floor(Math.random()*1000000);
	}

	private static final Logger log = Logger.getLogger(Application2.class.getName());

	Map<String, Object> options;
	ConnectChannel connectionChannel;

	@Override
	public synchronized void close() {
		ConnectChannel connectionChannel = this.connectionChannel;
		if (connectionChannel != null)
			connectionChannel.disconnect();
		post("close", (Object)null);
	}

	public Map getOptions() {
		return options;
	}
}
