/*
 * Turns AVTransport LastChange events into transport-state updates for the owning service. It
 * forwards the renderer's allowed transport actions and picks the state to report. It then starts
 * a one-off background thread that fetches position info before that state is applied. The field
 * lastTransportState keeps the last state read from an event, so a later event can spot a gapless
 * track change.
 */
package com.evvera.upnp.av.service;

import app.audio.ThreadExecutor;

import com.evvera.upnp.common.BadXmlException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jupnp.support.model.TransportAction;

import org.jupnp.model.gena.RemoteGENASubscription;
import org.jupnp.model.meta.Service;

class AVTransportLastChangeCallback extends LastChangeSubscriptionCallback {

    final AVTransportService service;
    String lastTransportState;

    AVTransportLastChangeCallback(AVTransportService service, Service s, org.jupnp.controlpoint.ControlPoint controlPoint) {
        super(s, controlPoint);
        this.service = service;
    }

    static ThreadExecutor getSharedExecutor() {
        return executor;
    }

    @Override
    protected void onLastChangeError(String lastChangeStr, Exception e, String source) {
        // Parse failures are wrapped with the device, source and raw text, and are only logged;
        // the listener is not told.
        BadXmlException mex = new BadXmlException(service.service.getDevice(), e, source, lastChangeStr);
        AVTransportService.logger.warning(mex.toString());
    }

    @Override
    protected void onActionFailed(RemoteGENASubscription invocation, String defaultMsg, Exception operation) {
        service.listener.onDIDLParseException(new BadXmlException(service.service.getDevice(), operation, "AVTransportService event", defaultMsg));
    }

    @Override
    public void onValuesUpdated() {
        // The value is a comma-separated list. It is only forwarded when the event carries it.
        String currentTransportActions = getValue("CurrentTransportActions");
        if(currentTransportActions!=null) {
            TransportAction[] actions = TransportAction.valueOfCommaSeparatedList(currentTransportActions);
            service.listener.onTransportActionsChange(actions);
        }

        boolean simulateStopped = false;
        String newTransportState = null;

        // Example: a next URI "b" is pending and the previous event said PLAYING. This event's
        // CurrentTrackURI is "b", so the renderer has moved on by itself, and STOPPED is reported
        // for the old track.
        if(service.pendingNextURI !=null && "PLAYING".equals(lastTransportState)) {
            // the renderer already plays the pending next URI: report STOPPED for the previous track
            String currentURI = getValue("CurrentTrackURI");
            if(service.pendingNextURI.equals(currentURI)) {
                AVTransportService.logger.info("GAPLESS: Simulate STOPPED on track change (eventing): "+ currentURI);
                simulateStopped = true;
                service.pendingNextURI = null;
                newTransportState = "STOPPED";
            }
        }

        // On a simulated stop, TransportState is not read and lastTransportState stays PLAYING.
        if(newTransportState==null) {
            newTransportState = getValue("TransportState");
            if(newTransportState!=null)
                lastTransportState = newTransportState;
        }

        // Events that carry neither a TransportState nor a simulated stop start no position fetch.
        if(newTransportState == null)
            return;

        // position info is fetched on a separate thread
        org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder threadFactoryBuilder = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
        threadFactoryBuilder.namingPattern("AVTransportService-GetPositionInfo");
        ExecutorService svc = Executors.newSingleThreadExecutor(threadFactoryBuilder.build());

        // The callback goes in both as owner and as the cancellable task, so cancelling the
        // subscription skips both the fetch and the later apply.
        svc.execute(new PositionInfoFetcher(this, newTransportState, this, simulateStopped));
        // Shutdown lets the queued fetcher finish and then ends the thread. Each event gets its
        // own executor.
        svc.shutdown();
    }
}
