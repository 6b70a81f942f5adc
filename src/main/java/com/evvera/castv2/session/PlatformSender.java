/*
 * Controls one cast device from the sender side. connect() opens the socket and creates the
 * connection, heartbeat and receiver channels, then forwards receiver status and connection errors
 * as "status" and "error" events. launch() asks the receiver to start an app, picks the matching
 * entry from the returned list and builds an Application2 subclass from it through createSession.
 * Most receiver-backed methods return without calling back until connect() has run, or after
 * teardown.
 */
package com.evvera.castv2.session;

import app.chain.ChainRunner;
import app.events.Events;
import com.evvera.castv2.channel.ConnectChannel;
import com.evvera.castv2.channel.HeartbeatChannel;
import com.evvera.castv2.channel.ReceiverController;
import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.ValueCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class PlatformSender extends Session {
	private static final Logger log = Logger.getLogger(PlatformSender.class.getName());
	
	HeartbeatChannel heartbeatChannel;
	ConnectChannel connectionChannel;
	ReceiverController receiverChannel;

	public PlatformSender() {
		// Uses the fixed ids "sender-0" and "receiver-0" as sender and transport for every channel
		// that createChannel builds.
		super(new CastClient(), "sender-0", "receiver-0");
	}
	
	@Override
	public synchronized void close() {
		if (connection == null)
			return;

		// Channel teardown is left to the callback that connect() registers on the connection's
		// "close" event.
		connection.disconnect();
	}


	public synchronized void connect(String host, int port) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		connection.connect(host, port);
		connectionChannel = createChannel(ConnectChannel.class);
		// Built directly on the connection rather than through createChannel, so it is not given
		// this session's sender and transport ids.
		heartbeatChannel = new HeartbeatChannel(connection);
		receiverChannel = createChannel(ReceiverController.class);

		final Events.Listener statusListener = new ValueCallback<Map<String, Object>>() {
			@Override
			protected void accept(Map<String, Object> status) {
				post("status", status);
			}
		};

		final Events.Listener errorListener = new ValueCallback<Exception>() {
			@Override
			protected void accept(Exception e) {
				post("error", e);
			}
		};
		
		
		final VoidCallback closeCallback = new VoidCallback() {
			@Override
			protected void run() {
				synchronized (PlatformSender.this) {
					// receiverChannel doubles as the closed flag: it is nulled along with the
					// other channels, so a repeated "close" only logs.
					if (receiverChannel == null) {
						log.warning("platform sender: already closed");
						return;
					}

					connection.unsubscribe("error", errorListener);
					receiverChannel.unsubscribe("status", statusListener);
					receiverChannel.close();
					heartbeatChannel.close();
					connectionChannel.close();
					receiverChannel = null;
					heartbeatChannel = null;
					connectionChannel = null;
				}
				log.info("platform sender: closed");
			}
		};

		connection.subscribe("error", errorListener);
		receiverChannel.subscribe("status", statusListener);
		connection.subscribeDeferred("close", closeCallback);

		connectionChannel.connect();
	}

	public synchronized void getSessions(final ResultCallback<List<Map>> callback) {
		// With no receiver channel, the callback is never invoked.
		if (receiverChannel == null)
			return;

		receiverChannel.getApplications(callback);
	}
	
	public synchronized <T extends Application2> void createSession(Map options, Class<T> sessionClass, final ResultCallback<T> callback) {
		if (connection == null) {
			ChainRunner.run(callback, new Exception("aborting join: client closed"));
			return;
		}
		
		try {
			// The session class must declare a (CastClient, Map) constructor. options is the
			// receiver's session map, so its "transportId" and "sessionId" reach Application2.
			ChainRunner.run(callback, null, sessionClass.getDeclaredConstructor(CastClient.class, Map.class).newInstance(connection, options));
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | RuntimeException e) {
			// may be thrown by constructor
			ChainRunner.run(callback, e);
		}
	}
	
	public synchronized <T extends Application2> void launch(final String appId, final Class<T> sessionClass, final ResultCallback<T> callback) {
		if (receiverChannel == null) {
			// Unlike getSessions and the volume methods, launch reports a missing connection to
			// the callback.
			ChainRunner.run(callback, new Exception("Not connected"));
			return;
		}
		
		receiverChannel.launch(appId, new ResultCallback<List<Map>>() {
			@Override
			protected void onResult(Exception e, List<Map> sessions) {
				if (e != null) {
					ChainRunner.run(callback, e);
					return;
				}
				
				// Takes the first entry whose "appId" equals appId: for [{appId:"A"},{appId:"B"}]
				// and appId "B", the second map is used.
				Map session = null;
				if (sessions != null && sessions.size() > 0) {
					for (Map s : sessions) {
						if (!appId.equals(s.get("appId")))
							continue;
						session = s;
						break;
					}
				}
				
				// A null or empty list, or one with no matching entry, is reported as an error
				// instead of creating a session.
				if (session == null) {
					ChainRunner.run(callback, new Exception("failed to find receiver session after launch"));
					return;
				}
				
				createSession(session, sessionClass, callback);
			}
		});
	}

	public synchronized void setMuted(boolean muted, final ResultCallback<Map> callback) {
		if (receiverChannel == null)
			return;

		receiverChannel.setMuted(muted, callback);
	}

	public synchronized void setVolume(double level, final ResultCallback<Map> callback) {
		if (receiverChannel == null)
			return;

		receiverChannel.setVolume(level, callback);
	}

	public synchronized void stopSession(Application2 session, final ResultCallback<List<Map>> callback) {
		if (receiverChannel == null)
			return;

		// Options are read before close() because Application2's teardown sets them to null.
		Map options = session.getOptions();
		session.close();
		// A session already closed, or a sender closed in the meantime, ends here without invoking
		// the callback.
		if (receiverChannel == null || options == null)
			return;

		// The receiver stops the app using the "sessionId" from the map that launch() passed in as
		// options.
		receiverChannel.stop((String)options.get("sessionId"), callback);
	}
}
