/*
 * Talks to the receiver namespace: it queries device status, launches and stops applications and
 * changes volume, each as a request/reply pair through SessionChannel.sendRequest. Each reply is
 * unwrapped to the part the caller asked for: the "status" map, its "applications" list or its
 * "volume" map. Unsolicited RECEIVER_STATUS broadcasts are re-posted as "status" events carrying
 * only the status map, and the listener is removed when the channel closes.
 */
package com.evvera.castv2.channel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.TwoArgCallback;
import com.evvera.castv2.utils.VoidCallback;

import app.chain.ChainRunner;
import app.events.Events.Listener;

public class ReceiverController extends SessionChannel {
    public ReceiverController(CastClient connection,
                              String sender_id,
                              String receiver_id)
    {
        super(connection, sender_id, receiver_id, "urn:x-cast:com.google.cast.receiver");


        final Listener listener = new TwoArgCallback<Map, Boolean>() {
            @Override
            protected void accept(Map data, Boolean broadcast) {
                // Non-broadcast messages are replies to this sender's requests and are left to the
                // request listeners.
                if (!broadcast)
                    return;

                Object type = data.get("type");
                if ("RECEIVER_STATUS".equals(type))
                    ReceiverController.this.post("status", data.get("status"));
            }
        };

        VoidCallback onClose = new VoidCallback() {
            @Override
            protected void run() {
                ReceiverController.this.unsubscribe("message", listener);
            }
        };

        subscribe("message", listener);
        subscribeDeferred("close", onClose);
    }

    /**
     * Shared by setMuted and setVolume. It wraps the given volume fields in a SET_VOLUME request
     * and hands back the "volume" entry of the status in the reply.
     */
    private void sendVolume(Map volume, final ResultCallback<Map> callback)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "SET_VOLUME");
        request.put("volume", volume);

        sendRequest(request, new SessionChannel.RequestCallback() {
            @Override
            protected void onResult(Exception error, Map data) {
                if (error != null) {
                    ChainRunner.run(callback, error);
                    return;
                }

                Map status = (Map)data.get("status");
                ChainRunner.run(callback, null, status.get("volume"));
            }
        });
    }

    /**
     * Reuses getStatus and narrows its result to the "applications" entry, which is passed through
     * as is, or null if the status has no such key.
     */
    public synchronized void getApplications(final ResultCallback<List<Map>> callback) {
        getStatus(new ResultCallback<Map>() {
            @Override
            protected void onResult(Exception error, Map data) {
                if (error != null) {
                    ChainRunner.run(callback, error);
                    return;
                }

                ChainRunner.run(callback, null, data.get("applications"));
            }
        });
    }

    public void getStatus(final ResultCallback<Map> callback) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "GET_STATUS");

        sendRequest(request, new SessionChannel.RequestCallback() {
            @Override
            protected void onResult(Exception error, Map data) {
                if (error != null) {
                    ChainRunner.run(callback, error);
                    return;
                }

                // Returns the whole status map from the reply, not the full reply.
                ChainRunner.run(callback, null, data.get("status"));
            }
        });
    }

    public void launch(String appId, final ResultCallback<List<Map>> callback)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "LAUNCH");
        request.put("appId", appId);

        sendRequest(request, new SessionChannel.RequestCallback() {
            @Override
            protected void onResult(Exception error, Map data) {
                if (error != null) {
                    ChainRunner.run(callback, error);
                    return;
                }

                Object type = data.get("type");
                if ("LAUNCH_ERROR".equals(type)) {
                    // The reply's reason field is appended to the error text; a reply without one
                    // reads as "Launch failed. Reason: null".
                    ChainRunner.run(callback, new Exception("Launch failed. Reason: " + data.get("reason")));
                    return;
                }

                Map status = (Map)data.get("status");
                // On success the caller receives the applications list from the status carried in
                // the reply.
                ChainRunner.run(callback, null, status.get("applications"));
            }
        });
    }

    public void setMuted(boolean muted, final ResultCallback<Map> callback) {
        // The volume map holds only the muted flag; no level is included.
        Map volume = new HashMap();
        volume.put("muted", muted);
        sendVolume(volume, callback);
    }

    public void setVolume(double level, ResultCallback<Map> callback) {
        Map volume = new HashMap();
        // The level is sent as given; no clamping or range check is done here.
        volume.put("level", level);
        sendVolume(volume, callback);
    }

    /**
     * Asks the receiver to stop the session with this id and returns the applications list from
     * the status in the reply.
     */
    public void stop(String sessionId, final ResultCallback<List<Map>> callback)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "STOP");
        request.put("sessionId", sessionId);

        sendRequest(request, new SessionChannel.RequestCallback() {
            @Override
            protected void onResult(Exception error, Map data) {
                if (error != null) {
                    ChainRunner.run(callback, error);
                    return;
                }

                Map status = (Map) data.get("status");
                ChainRunner.run(callback, null, status.get("applications"));
            }
        });
    }
}
