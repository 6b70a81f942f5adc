/*
 * Controls a UPnP AVTransport service (play, pause, seek, stop, URIs, play mode) and tracks the
 * renderer's transport state. While enabled, state comes from a GENA LastChange subscription.
 * Otherwise a TransportStateTask polls the renderer every two seconds. Both paths end in
 * applyTransportState, which updates the play queue and reports details of the playing resource.
 * The field pendingNextURI is set by setNextAVTransportURI and cleared by setAVTransportURI. Both
 * the event path and the polling path read it to detect gapless track changes, and clear it when
 * they do.
 */
package com.evvera.upnp.av.service;

import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.service.LinnService;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.Resource;

import java.util.Locale;
import java.util.logging.Logger;

import app.album.PlayQueue;
import app.audio.CancellableTask;
import app.audio.PeriodicTask;
import app.audio.TimeUtils;
import app.upnp.avrenderer.UPnPAVRenderer;
import app.upnp.dlna.action.ReflectiveOutputAction;
import app.upnp.dlna.action.UpnpAction;

import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;

public class AVTransportService extends LinnService {
    /**
     * Package-visible so the event callback, fetcher and delivery classes log under this service's
     * name.
     */
    static final Logger logger = Logger.getLogger(AVTransportService.class.getName());

    TransportStateTask stateTask;

    public static class TransportSettings {
        public static final String[] fieldNames = {"playMode", " reqQualityMode"};
        public String playMode;
        public String reqQualityMode;
    }

    public static class PositionInfo {
        public static final String[] fieldNames = {"track", "trackDuration", "trackMetadata", "trackURI", "relTime", "absTime", "relCount", "absCount"};
        /**
         * The -1 default stays when a response never sets the track number.
         */
        public long track = -1;
        public String trackDuration;
        public String trackMetadata;
        public String trackURI;
        public String relTime;
        public String absTime;
        public int relCount;
        public long absCount;
    }

    public static class TransportInfo {
        public static final String[] fieldNames = {"transportState", "transportStatus", "speed"};
        public String transportState;
        public String transportStatus;
        public String speed;
    }

    /**
     * The position info applied last. unsubscribe resets it to null.
     */
    PositionInfo positionInfo;
    /**
     * volatile because control calls write it while event and polling threads read and clear it.
     */
    volatile String pendingNextURI = null;
    final boolean gaplessSupported;
    final UPnPAVRenderer device;

    public AVTransportService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, UPnPAVRenderer listener) {
        super(controlPoint, service, listener);
        device = listener;
        // Gapless is offered only when the service description lists SetNextAVTransportURI.
        gaplessSupported = service.getAction("SetNextAVTransportURI") != null;
    }

    /**
     * The state name is mapped to a play-queue state, unless the caller's task is cancelled. The
     * track metadata from the position info is then parsed to report the playing resource's
     * details. An unknown state name is logged, but the metadata is still processed.
     */
    final void applyTransportState(String stateText, PositionInfo positionInfo, CancellableTask cancellable, boolean simulateStopped) {
        this.positionInfo = positionInfo;
        PlayQueue playQueue = ((UPnPAVRenderer)listener).getPlaylist();
        // Upper-casing with Locale.ROOT maps "Playing" to "PLAYING" on every device locale.
        Player.TransportState2 newState = UPnPAVRenderer.stateFromName(stateText.toUpperCase(Locale.ROOT));

        ((UPnPAVRenderer)listener).setGaplessTransportStateChange(simulateStopped);

        if(newState == null)
            logger.warning("unmanaged TransportState: "+ stateText);
        else {
            if(cancellable.isCancelled())
                return;
            playQueue.setState(newState);
        }

        // Without usable metadata only the state is applied. Some renderers answer
        // "NOT_IMPLEMENTED".
        if(positionInfo == null || positionInfo.trackMetadata == null || positionInfo.trackMetadata.equals("NOT_IMPLEMENTED"))
            return;

        try {
            DIDLLite didl = DIDLLite.create(positionInfo.trackMetadata);
            if(didl.getCount() > 0) {
                DIDLItem playItem = (DIDLItem)didl.getObjectAtPosition(0);

                // When the renderer plays and the local queue is empty, the renderer's item is
                // selected so the queue reflects what is playing.
                if(Player.TransportState2.Playing == newState) {
                    if(playQueue.isEmpty()) {
                        playQueue.setSelectedItem(playItem);
                    }
                }

                DIDLItem item;

                // Non-Bubble renderers are matched against the queue's selected item. Bubble
                // renderers use the item taken from the renderer's own metadata.
                if(!((UPnPAVRenderer)listener).isBubbleUPnPRenderer()) {
                    item = playQueue.getSelectedItem();
                } else {
                    item = playItem;
                }

                // Only the resource whose URI equals the reported track URI yields details; no
                // match reports nothing.
                Resource resource = item.getResourceFromURI(positionInfo.trackURI);
                if(resource!=null) {
                    listener.onPlayingItemDetailsChange(resource.getDetails());
                }
            } else {
                logger.warning("getPositionInfo: empty TrackMetadata");
            }
        }
        catch (Exception e) {
            logger.warning("cannot parse DIDLite: "+positionInfo.trackMetadata);
        }
    }


    @Override
    protected SubscriptionCallback createCallback() {
        return new AVTransportLastChangeCallback(this, service, controlPoint);
    }

    @Override
    public void subscribe() {
        if(enabled)
            super.subscribe();
        else {
            // Prevents a second polling task while one is running.
            if(stateTask!=null && stateTask.isRunning())
                logger.warning("GetTransportStateTask already started");
            else {
                stateTask = new TransportStateTask();
                stateTask.startTask();
            }
        }
    }

    @Override
    public void unsubscribe() {
        // Cleared first so stale position data is not served after unsubscribing.
        positionInfo = null;
        if(enabled)
            super.unsubscribe();
        else {
            if(stateTask==null)
                logger.warning("GetTransportStateTask already stopped");
            else {
                stateTask.stopTask();
                stateTask = null;
            }
        }
    }

    public PositionInfo getPositionInfo() {
        return positionInfo;
    }

    public PositionInfo requestPositionInfo(int timeoutMs) throws ActionException {
        ReflectiveOutputAction<PositionInfo> action = new ReflectiveOutputAction<PositionInfo>(controlPoint, service, "GetPositionInfo", PositionInfo.class);
        action.addArgument("InstanceID", "0");
        // A timeout of zero or less keeps the action's default timeout.
        if(timeoutMs > 0)
            action.setTimeoutMs(timeoutMs);
        return action.getReturnValue();
    }

    public TransportInfo requestTransportInfo(int timeoutMs) throws ActionException {
        ReflectiveOutputAction<TransportInfo> action = new ReflectiveOutputAction<TransportInfo>(controlPoint, service, "GetTransportInfo", TransportInfo.class);
        action.addArgument("InstanceID", "0");
        if(timeoutMs > 0)
            action.setTimeoutMs(timeoutMs);
        return action.getReturnValue();
    }


    public void pause() throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Pause");
        action.addArgument("InstanceID", "0");
        action.awaitResult();
    }

    public void play() throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Play");
        action.addArgument("InstanceID", "0");
        action.addArgument("Speed", "1");
        action.awaitResult();
    }

    public void seek(long timeMs) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Seek");
        action.addArgument("InstanceID", "0");
        action.addArgument("Unit", "REL_TIME");
        // The target is a relative position within the current track, formatted from milliseconds.
        action.addArgument("Target", TimeUtils.formatTime(timeMs, true, true));

        action.awaitResult();
    }

    public void setAVTransportURI(String uri, String metadata) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetAVTransportURI");
        // One retry with a 20-second timeout. Once the call succeeds, pendingNextURI is cleared,
        // since a new current URI replaces any queued next one. If the call throws, it stays.
        action.setRetries(1);

        action.setTimeoutMs(20000);
        action.addArgument("InstanceID", "0");
        action.addArgument("CurrentURI", uri);
        action.addArgument("CurrentURIMetaData", metadata);
        action.awaitResult();
        pendingNextURI = null;
    }


    public void setNextAVTransportURI(String uri, String metadata) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetNextAVTransportURI");
        action.addArgument("InstanceID", "0");
        action.addArgument("NextURI", uri);
        action.addArgument("NextURIMetaData", metadata);
        action.awaitResult();
        logger.info("GAPLESS: setNextAVTransportURIAction: "+uri);
        // Recorded only after the renderer accepts the call, so gapless detection waits for
        // exactly this URI.
        pendingNextURI = uri;
    }

    public void setPlayMode(String playMode) throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetPlayMode");
        action.addArgument("InstanceID", "0");
        action.addArgument("NewPlayMode", playMode);
        action.awaitResult();
    }


    public void stopTransport() throws ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Stop");
        action.addArgument("InstanceID", "0");
        action.awaitResult();
    }

    public boolean isGaplessSupported() {
        return gaplessSupported;
    }

    /**
     * Polls the renderer instead of events. doWork returns true only when there is something new
     * to apply: a changed state or a simulated stop. onTick applies the fields that doWork stored.
     */
    private class TransportStateTask extends PeriodicTask {
        private String state = null;
        private PositionInfo positionInfo = null;
        private boolean simulateStopped = false;

        public TransportStateTask() {
            super(String.format("GetTransportStateTask: %s", device.getDisplayName()));
            // Polls every 2 s, allowing up to 5 failures.
            setMaxFailures(5);
            setIntervalMillis(2000L);
        }

        @Override
        protected boolean doWork() throws Exception {
            // Reset on each poll so a simulated stop is reported once, and the next poll reports
            // the real state.
            simulateStopped = false;
            try {
                // the renderer already plays the pending next URI: report STOPPED for the previous track
                if (pendingNextURI != null && "PLAYING".equals(state)) {
                    positionInfo = requestPositionInfo(6000);
                    if (pendingNextURI != null && pendingNextURI.equals(positionInfo.trackURI)) {
                        logger.info("GAPLESS: Simulate STOPPED on track change");
                        state = "STOPPED";
                        simulateStopped = true;
                        pendingNextURI = null;
                        return true;
                    }
                }

                TransportInfo transportInfo = requestTransportInfo(6000);

                String newState = transportInfo.transportState;

                // Bose workaround: when the elapsed time is one unit short of a known duration,
                // the state is forced to STOPPED. For example, dur 200000 and posMs 199999 give
                // STOPPED.
                if (device.isBoseSoundTouch()) {
                    if ("PLAYING".equals(newState)) {
                        long dur = device.getTrackDuration();
                        if (dur > 0) {
                            long posMs = device.getTrackElapsed();
                            if (dur - posMs == 1) {
                                logger.warning("Bose track advance workaround: force STOPPED");
                                newState = "STOPPED";
                            }
                        }
                    }
                }

                if (newState == null)
                    return false;

                // An unchanged state returns false, so nothing is re-applied.
                if (state != null && state.equals(newState))
                    return false;

                state = newState;
                if (ModelUtil.ANDROID_RUNTIME)
                    logger.info("TransportState polling: " + state);
            } catch (UpnpAction.InterruptedActionException e) {
                // Rethrown as InterruptedException so the task sees an interruption rather than an
                // ordinary failure.
                throw new InterruptedException();
            }
            // A failed position query does not block the state change. A null positionInfo makes
            // applyTransportState skip the metadata.
            try {
                positionInfo = requestPositionInfo(6000);
            } catch (Exception ex) {
                logger.warning("getPositionInfo: " + ex);
                positionInfo = null;
            }
            return true;
        }

        @Override
        public boolean isReady() {
            // The task is always ready to run.
            return true;
        }

        @Override
        protected void onTick() {
            // Applies the state and position that the last doWork stored.
            applyTransportState(state, positionInfo, this, simulateStopped);
        }
    }

}
