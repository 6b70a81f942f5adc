/*
 * Unlike Play services, which routes Cast calls through its own app, this code reaches the device
 * directly from the app's process over the Cast v2 client. Each CastApi method fetches this file's
 * Client from the GoogleApiClient by CLIENT_KEY and hands the call to it, and answers come back as
 * Pending results posted to the client's looper.
 */
package com.google.android.gms.cast;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evvera.castv2.channel.ConnectChannel;
import com.evvera.castv2.channel.HeartbeatChannel;
import com.evvera.castv2.channel.ReceiverController;
import com.evvera.castv2.connection.CastClient;
import com.evvera.castv2.connection.NamespaceChannel;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.TwoArgCallback;
import com.evvera.castv2.utils.ValueCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.gson.Gson;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' Cast API (the Play services app, which holds the Cast connection,
 * can't be had here): Cast.API for a GoogleApiClient (play-services-base's own), and Cast.CastApi
 * over the project's Cast v2 client (com.evvera.castv2): the device's platform connection,
 * receiver applications launched, joined, left and stopped, messages on the application's
 * namespaces, volume and mute. Listener and message callbacks run on the client's looper.
 */
public final class Cast {
    static final Api.ClientKey<Client> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<CastOptions> API = new Api<>("Cast.API", new Api.AbstractClientBuilder<Client, CastOptions>() {
        @Override
        public Client buildClient(Context context, Looper looper, ClientSettings settings, CastOptions options,
                                  ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            return new Client(looper, options, callbacks, listener);
        }
    }, CLIENT_KEY);

    public static final CastApi CastApi = new CastApi() { };

    private Cast() {
    }

    /**
     * Has only these three callbacks; Play services' Cast.Listener also has
     * onApplicationMetadataChanged, onActiveInputStateChanged and onStandbyStateChanged, which
     * nothing in this stub calls.
     */
    public static class Listener {
        public void onApplicationStatusChanged() { }
        public void onApplicationDisconnected(int statusCode) { }
        public void onVolumeChanged() { }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /**
     * Offers only the launch flag and the session id; Play services' result also gives
     * getApplicationMetadata and getApplicationStatus.
     */
    public interface ApplicationConnectionResult extends Result {
        boolean getWasLaunched();
        String getSessionId();
    }

    public static final class CastOptions implements Api.ApiOptions.HasOptions {
        final CastDevice castDevice;
        final Listener listener;

        CastOptions(CastDevice castDevice, Listener listener) {
            this.castDevice = castDevice;
            this.listener = listener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {
            final CastDevice castDevice;
            final Listener listener;

            Builder(CastDevice castDevice, Listener listener) {
                this.castDevice = castDevice;
                this.listener = listener;
            }

            public CastOptions build() {
                return new CastOptions(castDevice, listener);
            }
        }
    }

    public interface CastApi {
        default PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient apiClient, String applicationId) {
            return apiClient.getClient(CLIENT_KEY).startApplication(applicationId, true);
        }

        default PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient apiClient, String applicationId) {
            return apiClient.getClient(CLIENT_KEY).startApplication(applicationId, false);
        }

        /** Closes this sender's connection to the application and leaves it running. */
        default PendingResult<Status> leaveApplication(GoogleApiClient apiClient) {
            return apiClient.getClient(CLIENT_KEY).leaveApplication(false);
        }

        default PendingResult<Status> stopApplication(GoogleApiClient apiClient) {
            return apiClient.getClient(CLIENT_KEY).leaveApplication(true);
        }

        /**
         * Sets success as soon as send returns, so nothing after the hand-off is ever reported,
         * and a send that throws comes out as an exception rather than a status; Play services
         * completes this result once delivery is done and can give a failure status.
         */
        default PendingResult<Status> sendMessage(GoogleApiClient apiClient, String namespace, String message) {
            Pending<Status> result = new Pending<>(apiClient.getClient(CLIENT_KEY).handler);
            apiClient.getClient(CLIENT_KEY).channel(namespace).send(message);
            result.set(Status.RESULT_SUCCESS);
            return result;
        }

        default void setMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace, MessageReceivedCallback callback) throws IOException {
            Client client = apiClient.getClient(CLIENT_KEY);
            client.channel(namespace);
            client.messageCallbacks.put(namespace, callback);
        }

        default void removeMessageReceivedCallbacks(GoogleApiClient apiClient, String namespace) throws IOException {
            Client client = apiClient.getClient(CLIENT_KEY);
            client.messageCallbacks.remove(namespace);
            NamespaceChannel channel = client.channels.remove(namespace);
            if (channel != null)
                channel.close();
        }

        default String getApplicationStatus(GoogleApiClient apiClient) {
            Map app = apiClient.getClient(CLIENT_KEY).application;
            return app == null ? null : (String) app.get("statusText");
        }

        /**
         * Returns the last level read from a receiver status (1 before any) and checks no
         * connection; Play services' getVolume throws IllegalStateException when there is no
         * active connection.
         */
        default double getVolume(GoogleApiClient apiClient) {
            return apiClient.getClient(CLIENT_KEY).volume;
        }

        /**
         * Likewise gives the last muted flag seen (false before any status), with no connection
         * check.
         */
        default boolean isMute(GoogleApiClient apiClient) {
            return apiClient.getClient(CLIENT_KEY).muted;
        }

        /**
         * Passes the level on unchecked; Play services throws IllegalArgumentException for an
         * infinite or NaN volume.
         */
        default void setVolume(GoogleApiClient apiClient, double volume) throws IOException {
            apiClient.getClient(CLIENT_KEY).checkConnected().setVolume(volume, null);
        }

        default void setMute(GoogleApiClient apiClient, boolean mute) throws IOException {
            apiClient.getClient(CLIENT_KEY).checkConnected().setMuted(mute, null);
        }
    }

    /** A result that comes later, handed to its callback on the client's looper. */
    static class Pending<R extends Result> extends PendingResult<R> {
        final Handler handler;
        final CountDownLatch done = new CountDownLatch(1);
        volatile R result;
        com.google.android.gms.common.api.ResultCallback<? super R> callback;
        volatile boolean canceled;

        Pending(Handler handler) {
            this.handler = handler;
        }

        synchronized void set(R r) {
            if (result != null)
                return;
            result = r;
            done.countDown();
            if (callback != null && !canceled)
                deliver(callback);
        }

        void deliver(com.google.android.gms.common.api.ResultCallback<? super R> cb) {
            R r = result;
            handler.post(() -> cb.onResult(r));
        }

        /**
         * Blocks on any thread in this stub; Play services' await throws IllegalStateException
         * when called on the main thread.
         */
        @Override
        public R await() {
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            try {
                if (!done.await(time, unit))
                    return failed(new Status(CastStatusCodes.TIMEOUT));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return failed(new Status(CastStatusCodes.INTERRUPTED));
            }
            return result;
        }

        /** The result standing for a failure; for a plain Status, the status itself. */
        @SuppressWarnings("unchecked")
        R failed(Status status) {
            return (R) status;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public synchronized void setResultCallback(com.google.android.gms.common.api.ResultCallback<? super R> cb) {
            callback = cb;
            if (result != null)
                deliver(cb);
        }

        /**
         * Ignores time and unit, so the callback waits for as long as the result takes; Play
         * services hands the callback a timeout status once the time runs out.
         */
        @Override
        public void setResultCallback(com.google.android.gms.common.api.ResultCallback<? super R> cb, long time, TimeUnit unit) {
            setResultCallback(cb);
        }
    }

    static class ApplicationResult extends Pending<ApplicationConnectionResult> {
        ApplicationResult(Handler handler) {
            super(handler);
        }

        void set(Status status, boolean wasLaunched, String sessionId) {
            set(new ApplicationConnectionResult() {
                public Status getStatus() { return status; }
                public boolean getWasLaunched() { return wasLaunched; }
                public String getSessionId() { return sessionId; }
            });
        }

        @Override
        ApplicationConnectionResult failed(Status status) {
            return new ApplicationConnectionResult() {
                public Status getStatus() { return status; }
                public boolean getWasLaunched() { return false; }
                public String getSessionId() { return null; }
            };
        }
    }

    /** The connection to one Cast device, as the GoogleApiClient's Cast client. */
    static class Client implements Api.Client {
        static final String SENDER_ID = "sender-0";
        final Handler handler;
        final CastOptions options;
        final Gson gson = new Gson();
        final Map<String, NamespaceChannel> channels = new ConcurrentHashMap<>();
        final Map<String, MessageReceivedCallback> messageCallbacks = new ConcurrentHashMap<>();
        CastClient connection;
        ReceiverController receiver;
        ConnectChannel platformConnection, appConnection;
        HeartbeatChannel heartbeat;
        volatile boolean connected, connecting;
        volatile double volume = 1;
        volatile boolean muted;
        /** The receiver application this sender is connected to: its status entry. */
        volatile Map application;

        final ConnectionCallbacks connectionCallbacks;
        final OnConnectionFailedListener failedListener;

        Client(Looper looper, CastOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener failedListener) {
            handler = new Handler(looper);
            this.options = options;
            this.connectionCallbacks = connectionCallbacks;
            this.failedListener = failedListener;
        }

        /** As a Play services client: bound at once, then connected (or failed) once the device answers. */
        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connecting = true;
            handler.post(() -> callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS));
            Thread t = new Thread(() -> {
                try {
                    openConnection();
                    connected = true;
                    connecting = false;
                    handler.post(() -> connectionCallbacks.onConnected(null));
                } catch (Exception e) {
                    connecting = false;
                    handler.post(() -> failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR)));
                }
            }, "Cast-connect");
            t.setDaemon(true);
            t.start();
        }

        synchronized void openConnection() throws Exception {
            CastDevice device = options.castDevice;
            connection = new CastClient();
            connection.connect(device.getInetAddress().getHostAddress(), device.getServicePort());
            platformConnection = new ConnectChannel(connection, SENDER_ID, "receiver-0");
            heartbeat = new HeartbeatChannel(connection);
            receiver = new ReceiverController(connection, SENDER_ID, "receiver-0");
            receiver.subscribe("status", new ValueCallback<Map>() {
                @Override
                protected void accept(Map status) {
                    onReceiverStatus(status);
                }
            });
            connection.subscribe("close", new ValueCallback<Object>() {
                @Override
                protected void accept(Object ignored) {
                    onConnectionClosed();
                }
            });
            platformConnection.connect();
            // the device's volume, as the Play services connection knows it once connected
            CountDownLatch statusDone = new CountDownLatch(1);
            receiver.getStatus(new ResultCallback<Map>() {
                @Override
                protected void onResult(Exception error, Map status) {
                    if (status != null)
                        readVolume(status);
                    statusDone.countDown();
                }
            });
            statusDone.await(10, TimeUnit.SECONDS);
        }

        void readVolume(Map status) {
            Map v = (Map) status.get("volume");
            if (v == null)
                return;
            if (v.get("level") != null)
                volume = ((Number) v.get("level")).doubleValue();
            if (v.get("muted") != null)
                muted = (Boolean) v.get("muted");
        }

        void onReceiverStatus(Map status) {
            double oldVolume = volume;
            boolean oldMuted = muted;
            readVolume(status);
            Listener listener = options.listener;
            if (listener != null && (oldVolume != volume || oldMuted != muted))
                handler.post(listener::onVolumeChanged);
            Map app = application;
            if (app == null)
                return;
            Map current = findApplication((List<Map>) status.get("applications"), (String) app.get("appId"));
            if (current == null || !current.get("sessionId").equals(app.get("sessionId"))) {
                closeApplication();
                if (listener != null)
                    handler.post(() -> listener.onApplicationDisconnected(CastStatusCodes.APPLICATION_NOT_RUNNING));
            } else if (!String.valueOf(current.get("statusText")).equals(String.valueOf(app.get("statusText")))) {
                application = current;
                if (listener != null)
                    handler.post(listener::onApplicationStatusChanged);
            }
        }

        void onConnectionClosed() {
            boolean hadApplication = application != null, wasConnected = connected;
            closeApplication();
            connected = false;
            Listener listener = options.listener;
            if (hadApplication && listener != null)
                handler.post(() -> listener.onApplicationDisconnected(CastStatusCodes.NETWORK_ERROR));
            if (wasConnected)
                handler.post(() -> connectionCallbacks.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST));
        }

        static Map findApplication(List<Map> applications, String appId) {
            if (applications != null)
                for (Map app : applications)
                    if (appId.equals(app.get("appId")))
                        return app;
            return null;
        }

        ReceiverController checkConnected() {
            ReceiverController r = receiver;
            if (!connected || r == null)
                throw new IllegalStateException("not connected to the Cast device");
            return r;
        }

        /**
         * Launches the application (or joins it when it runs already) or, for a join, only joins
         * the one running; this sender then connects to its transport.
         */
        PendingResult<ApplicationConnectionResult> startApplication(String appId, boolean launch) {
            ReceiverController r = checkConnected();
            ApplicationResult result = new ApplicationResult(handler);
            r.getApplications(new ResultCallback<List<Map>>() {
                @Override
                protected void onResult(Exception error, List<Map> applications) {
                    Map running = findApplication(applications, appId);
                    if (running != null) {
                        joined(running, false, result);
                    } else if (!launch) {
                        result.set(new Status(CastStatusCodes.APPLICATION_NOT_RUNNING), false, null);
                    } else {
                        r.launch(appId, new ResultCallback<List<Map>>() {
                            @Override
                            protected void onResult(Exception error, List<Map> launched) {
                                Map app = error == null ? findApplication(launched, appId) : null;
                                if (app == null)
                                    result.set(new Status(CastStatusCodes.APPLICATION_NOT_FOUND), false, null);
                                else
                                    joined(app, true, result);
                            }
                        });
                    }
                }
            });
            return result;
        }

        synchronized void joined(Map app, boolean wasLaunched, ApplicationResult result) {
            // the session this sender is connected to already: its channels stay
            if (application != null && app.get("sessionId").equals(application.get("sessionId"))) {
                result.set(Status.RESULT_SUCCESS, wasLaunched, (String) app.get("sessionId"));
                return;
            }
            closeApplication();
            application = app;
            appConnection = new ConnectChannel(connection, SENDER_ID, (String) app.get("transportId"));
            appConnection.connect();
            result.set(Status.RESULT_SUCCESS, wasLaunched, (String) app.get("sessionId"));
        }

        synchronized void closeApplication() {
            for (NamespaceChannel channel : channels.values())
                channel.close();
            channels.clear();
            if (appConnection != null) {
                appConnection.disconnect();
                appConnection.close();
            }
            appConnection = null;
            application = null;
        }

        PendingResult<Status> leaveApplication(boolean stop) {
            ReceiverController r = checkConnected();
            Pending<Status> result = new Pending<>(handler);
            Map app = application;
            closeApplication();
            if (app == null) {
                result.set(new Status(CastStatusCodes.INVALID_REQUEST));
            } else if (!stop) {
                result.set(Status.RESULT_SUCCESS);
            } else {
                r.stop((String) app.get("sessionId"), new ResultCallback<List<Map>>() {
                    @Override
                    protected void onResult(Exception error, List<Map> applications) {
                        result.set(error == null ? Status.RESULT_SUCCESS : new Status(CastStatusCodes.FAILED));
                    }
                });
            }
            return result;
        }

        /** The channel of this sender to the application on a namespace; its messages go to the callback set for it. */
        synchronized NamespaceChannel channel(String namespace) {
            Map app = application;
            if (!connected || app == null)
                throw new IllegalStateException("no application connected");
            return channels.computeIfAbsent(namespace, ns -> {
                NamespaceChannel channel = connection.openChannel(SENDER_ID, (String) app.get("transportId"), ns);
                channel.subscribe("message", new TwoArgCallback<Object, Boolean>() {
                    @Override
                    protected void accept(Object data, Boolean broadcast) {
                        String message = gson.toJson(data);
                        handler.post(() -> {
                            MessageReceivedCallback callback = messageCallbacks.get(ns);
                            if (callback != null)
                                callback.onMessageReceived(options.castDevice, ns, message);
                        });
                    }
                });
                return channel;
            });
        }

        @Override
        public synchronized void disconnect() {
            closeApplication();
            connected = false;
            if (connection != null) {
                platformConnection.disconnect();
                connection.disconnect();
            }
            connection = null;
            receiver = null;
        }

        @Override
        public void disconnect(String reason) { disconnect(); }
        @Override
        public boolean isConnected() { return connected; }
        @Override
        public boolean isConnecting() { return connecting; }
        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) { }
        @Override
        public boolean requiresSignIn() { return false; }
        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override
        public boolean requiresAccount() { return false; }
        /**
         * These fixed answers hold because this client opens its own socket and binds no service,
         * so it needs no Play services app and no minimum APK version and has no broker binder,
         * whereas the Play services Cast client is bound to that app.
         */
        @Override
        public boolean requiresGooglePlayServices() { return false; }
        @Override
        public boolean providesSignIn() { return false; }
        @Override
        public Intent getSignInIntent() { return null; }
        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override
        public IBinder getServiceBrokerBinder() { return null; }
        @Override
        public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override
        public Feature[] getAvailableFeatures() { return new Feature[0]; }
        @Override
        public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override
        public int getMinApkVersion() { return 0; }
        @Override
        public String getLastDisconnectMessage() { return null; }
        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() { return Collections.emptySet(); }
    }
}
