/*
 * Controls playback on the media namespace by keeping the receiver's latest media status in
 * mediaStatus. Broadcast MEDIA_STATUS messages and every successful request reply overwrite it
 * with the first entry of the status list, and broadcasts are also re-posted as a "status" event.
 * getStatus and load need no stored state. pause, play, seek and stop go through sendMediaRequest,
 * which takes the mediaSessionId from the stored status, so a status must have arrived before they
 * can be sent. Closing the channel drops the listener and issues a STOP.
 */
package com.evvera.castv2.channel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.TwoArgCallback;
import com.evvera.castv2.utils.VoidCallback;

import app.chain.ChainRunner;
import app.events.Events.Listener;

public class MediaController extends SessionChannel
{
    private final static Logger logger = Logger.getLogger(MediaController.class.getName());

    public MediaController(CastClient connection,
                           String sender_id,
                           String receiver_id)
    {
        super(connection, sender_id, receiver_id, "urn:x-cast:com.google.cast.media");

        final Listener listener = new TwoArgCallback<Map, Boolean>() {
            @Override
            protected void accept(Map data, Boolean broadcast) {
                // Replies to this sender's own requests are not broadcasts and are matched by the
                // per-request listeners in SessionChannel, so only unsolicited status updates get
                // past this check.
                if (!broadcast)
                    return;

                Object type = data.get("type");
                if ("MEDIA_STATUS".equals(type)) {
                    List<Map> statuses = (List<Map>) data.get("status");
                    // An empty status list leaves the stored status untouched and posts no event.
                    if (statuses.isEmpty()) return;

                    Map status = statuses.get(0);
                    mediaStatus = status;

                    MediaController.this.post("status", status);
                }
            }
        };

        VoidCallback onClose = new VoidCallback() {
            @Override
            protected void run() {
                MediaController.this.unsubscribe("message", listener);
                // Passes no callback. The STOP is only sent when a media status is stored;
                // otherwise sendMediaRequest just logs a warning.
                stop(null);
            }
        };

        subscribe("message", listener);
        subscribeDeferred("close", onClose);
    }

    /**
     * Latest known media status, shared by the broadcast listener and all request callbacks. It is
     * null until the first status arrives and supplies the session id for control requests.
     */
    Map mediaStatus;

    /**
     * Stamps the current mediaSessionId onto the request and sends it. A reply with a non-empty
     * status list replaces the stored status and is returned; an error, or a missing or empty
     * list, reaches the callback as an exception instead.
     */
    private void sendMediaRequest(Map<String, Object> request,
                                  final ResultCallback<Map> callback) {
        Map status;

        status = mediaStatus;

        if (status == null) {
            logger.warning("sessionRequest: ignoring request: current session is null");
            ChainRunner.run(callback, new Exception("No media session"));
            return;
        }

        // Gson parses JSON numbers into Double, so the id is narrowed back to an int before it is
        // sent, e.g. 1.0 becomes 1.
        request.put("mediaSessionId", ((Double) status.get("mediaSessionId")).intValue());

        sendRequest(request, new SessionChannel.RequestCallback() {
            @Override
            protected void onResult(Exception error, Map data) {
                if (error != null) {
                    ChainRunner.run(callback, error);
                    return;
                }

                List<Map> statuses = (List<Map>)data.get("status");
                if (statuses == null || statuses.isEmpty()) {
                    ChainRunner.run(callback, new Exception("No media status"));
                    return;
                }

                mediaStatus = statuses.get(0);
                ChainRunner.run(callback, null, mediaStatus);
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

                List<Map> statuses = (List<Map>)data.get("status");
                if (statuses == null || statuses.isEmpty()) {
                    ChainRunner.run(callback, new Exception("No media status"));
                    return;
                }

                mediaStatus = statuses.get(0);

                ChainRunner.run(callback, null, mediaStatus);
            }
        });
    }

    public void load(Map<String, Object> media, final ResultCallback<Map> callback)
    {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "LOAD");
        request.put("media", media);
        // Asks the receiver to start playback as soon as the media has loaded.
        request.put("autoplay", Boolean.TRUE);

        sendRequest(request, new SessionChannel.RequestCallback() {
            @Override
            protected void onResult(Exception error, Map data) {
                if (error != null) {
                    ChainRunner.run(callback, error);
                    return;
                }

                Object type = data.get("type");

                // LOAD_FAILED and LOAD_CANCELLED replies carry the same requestId as a success, so
                // they reach this callback and are turned into errors before the status list is
                // examined.
                if ("LOAD_FAILED".equals(type)) {
                    ChainRunner.run(callback, new Exception("Load failed"));
                    return;
                }

                if ("LOAD_CANCELLED".equals(type)) {
                    ChainRunner.run(callback, new Exception("Load cancelled"));
                    return;
                }

                List<Map> statuses = (List<Map>)data.get("status");
                if (statuses == null || statuses.isEmpty()) {
                    ChainRunner.run(callback, new Exception("No media status"));
                    return;
                }

                mediaStatus = (Map) statuses.get(0);
                ChainRunner.run(callback, null, mediaStatus);
            }
        });
    }

    public void pause(ResultCallback<Map> callback) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "PAUSE");

        sendMediaRequest(request, callback);
    }

    public void play(ResultCallback<Map> callback) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "PLAY");

        sendMediaRequest(request, callback);
    }

    public void seek(double currentTime, ResultCallback<Map> callback) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "SEEK");
        // The position is sent as the given double without range checks.
        request.put("currentTime", currentTime);

        sendMediaRequest(request, callback);
    }

    public void stop(ResultCallback<Map> callback) {
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "STOP");

        sendMediaRequest(request, callback);
    }
}
