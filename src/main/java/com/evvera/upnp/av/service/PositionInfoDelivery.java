/*
 * Applies a fetched position and state on the shared executor, unless the subscription has been
 * cancelled.
 */
package com.evvera.upnp.av.service;

class PositionInfoDelivery implements Runnable {
    final PositionInfoFetcher fetcher;
    final AVTransportService.PositionInfo positionInfo;

    PositionInfoDelivery(PositionInfoFetcher fetcher, AVTransportService.PositionInfo positionInfo) {
        this.fetcher = fetcher;
        this.positionInfo = positionInfo;
    }

    @Override
    public void run() {
        if(fetcher.callback.isCancelled())
            return;
        fetcher.callback.service.applyTransportState(fetcher.state, positionInfo, fetcher.task, fetcher.simulateStopped);
        // A simulated stop is applied as STOPPED, then PLAYING, so listeners see the track end and
        // the next one start.
        if(fetcher.simulateStopped) {
            // Set transport state to PLAYING after having forced it to STOPPED
            fetcher.callback.service.applyTransportState("PLAYING", positionInfo, fetcher.task, false);
        }
    }
}
