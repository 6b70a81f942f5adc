/*
 * Drives a receiver-style UPnP service by sending Play, Stop and SetSender actions, and follows it
 * through an event subscription. Events reach TransportSubscription, which writes transport state
 * changes into the PlayQueue that getPlaylist returns and keeps the latest Uri for getSenderUri.
 * Player calls with no counterpart here, such as seek, next, previous, repeat and shuffle, send
 * nothing to the device. Pause is carried out as a stop.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.service.LinnService;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.Map;

import app.album.PlayQueue;
import app.upnp.dlna.action.UpnpAction;
import org.jupnp.model.meta.Service;

public class DavaarPlayerService extends LinnService implements Player {

    /**
     * Created here and never replaced, because setPlaylist ignores its argument, so getPlaylist
     * always returns this same queue.
     */
    protected PlayQueue playlist = new PlayQueue();

    private class TransportSubscription extends ServiceSubscription {
        /**
         * Starts as an empty string so the first real state always differs and is pushed to the
         * playlist.
         */
        private String transportState = "";
        private String uri;

        public TransportSubscription(Service service, org.jupnp.controlpoint.ControlPoint controlPoint) {
            super(service, controlPoint);
        }

        @Override
        protected void updateState(Map<String, org.jupnp.model.state.StateVariableValue> varsMap) {
            if (!hasVariables(varsMap, "TransportState", "Metadata", "Uri"))
                return;
            if (varsMap.containsKey("TransportState")) {

                String transportState = (String) varsMap.get("TransportState").getValue();
                // Waiting is reported as Stopped, and because the comparison uses the mapped
                // value, a change from Stopped to Waiting does not call setState again.
                if (transportState.equals("Waiting"))
                    transportState = "Stopped";
                if (!transportState.equals(this.transportState))
                    playlist.setState(LinnDS.parseTransportState(transportState));
                this.transportState = transportState;
            }

            // Overwritten on every accepted event, so it always holds the Uri from the latest one.
            uri = (String) varsMap.get("Uri").getValue();
        }

        public String getUri() {
            return uri;
        }

    }

    public DavaarPlayerService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS linnDs) {
        super(controlPoint, service, linnDs);
    }

    private void sendStop() throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Stop");
        action.awaitResult();
    }

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
        return new TransportSubscription(service, controlPoint);
    }

    /**
     * Returns null until a subscription exists, and null while no event has set the Uri yet.
     */
    public String getSenderUri() {
        if (subscription == null)
            return null;
        return ((TransportSubscription) subscription).getUri();
    }

    public void sendPlay() throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "Play");
        action.awaitResult();
    }

    @Override
    public String getPlayURL() {
        return null;
    }

    @Override
    public PlayQueue getPlaylist() {
        return playlist;
    }

    @Override
    public void seek(long position) throws org.jupnp.model.action.ActionException {
    }

    /**
     * Pausing is carried out as a full stop through the Stop action.
     */
    @Override
    public void pause() throws org.jupnp.model.action.ActionException {
        stop();
    }

    @Override
    public void playNext() throws org.jupnp.model.action.ActionException {
    }

    @Override
    public void playPrev() throws org.jupnp.model.action.ActionException {
    }

    @Override
    public void setRepeat(boolean repeat) throws org.jupnp.model.action.ActionException {
    }

    @Override
    public void setShuffle(boolean shuffle) throws org.jupnp.model.action.ActionException {
    }

    @Override
    public void stop() throws org.jupnp.model.action.ActionException {
        sendStop();
    }

    @Override
    public void playItem(DIDLItem item, String senderId, boolean isRadio) throws org.jupnp.model.action.ActionException {
        sendPlay();
    }

    @Override
    public void setNextPlayItem(DIDLItem item, String senderId) {
    }

    @Override
    public void setPlaylist(PlayQueue playlist) {
    }

    /**
     * Uri and Metadata go out in one SetSender call; getSenderUri reflects the device's later
     * events, not this argument.
     */
    public void setSender(String uri, String metadata) throws org.jupnp.model.action.ActionException {
        UpnpAction action = new UpnpAction(controlPoint, service, "SetSender");
        action.addArgument("Uri", uri);
        action.addArgument("Metadata", metadata);
        action.awaitResult();
    }

}
