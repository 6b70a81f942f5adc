/*
 * Adds request/reply matching on top of BaseChannel. Each request gets a fresh requestId and a
 * one-shot listener that waits for the reply carrying the same id, then hands that reply to the
 * callback. Subclasses build the request maps and interpret the replies.
 */
package com.evvera.castv2.channel;

import java.util.Map;

import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.TwoArgCallback;

import app.chain.ChainRunner;
import com.google.gson.Gson;

public class SessionChannel extends BaseChannel {
    /**
     * Last id handed out. Ids for each channel start at 1 and rise by one per request, and are
     * only changed inside the synchronized sendRequest.
     */
    int requestCounter;

    public SessionChannel(CastClient connection, String sender_id, String receiver_id, String namespace) {
        super(connection, sender_id, receiver_id, namespace);

        new Gson();
    }

    protected abstract static class RequestCallback extends ResultCallback<Map> {}

    public synchronized void sendRequest(Map<String, Object> request, final RequestCallback callback)
    {
        requestCounter++;
        final int id = requestCounter;

        // The listener is registered before the request goes out, so even an immediate reply finds
        // it. It stays subscribed until a message with its id arrives.
        subscribe("message", new TwoArgCallback<Map, Boolean>() {
            @Override
            protected void accept(Map data, Boolean broadcast) {
                Double currentRequestId = (Double)data.get("requestId");
                // Gson yields the id as a Double, so a reply carrying 3.0 matches request 3 after
                // intValue. Messages with no requestId, such as broadcasts, are skipped.
                if (currentRequestId == null || currentRequestId.intValue() != id)
                    return;
                SessionChannel.this.unsubscribe("message", this);

                // An INVALID_REQUEST reply ends the request with an error carrying the reply's
                // reason, and the callback gets no data.
                if ("INVALID_REQUEST".equals(data.get("type")))
                {
                    ChainRunner.run(callback, new Exception("Invalid request: " + data.get("reason")));
                    return;
                }

                // the reply is handed to the callback without the correlation id
                data.remove("requestId");

                ChainRunner.run(callback, null, data);
            }
        });

        // The caller's map is modified in place to carry the id.
        request.put("requestId", id);

        send(request);
    }
}
