/*
 * Runs on the per-event thread. It requests position info with a 5-second timeout and queues a
 * PositionInfoDelivery on the shared executor. A failed request is logged and delivered as null,
 * so the state is still applied. A cancelled subscription skips both the request and the delivery.
 */
package com.evvera.upnp.av.service;

import app.audio.CancellableTask;

class PositionInfoFetcher implements Runnable {
    final AVTransportLastChangeCallback callback;
    final String state;
    final CancellableTask task;
    final boolean simulateStopped;

    PositionInfoFetcher(AVTransportLastChangeCallback callback, String state, CancellableTask task, boolean simulateStopped) {
        this.callback = callback;
        this.state = state;
        this.task = task;
        this.simulateStopped = simulateStopped;
    }

    @Override
    public void run() {
        if(callback.isCancelled())
            return;
        AVTransportService.PositionInfo positionInfo = null;
        try {
            positionInfo = callback.service.requestPositionInfo(5000);
        } catch (Exception e) {
            AVTransportService.logger.warning("getPositionInfo: "+e);
        }

        AVTransportLastChangeCallback.getSharedExecutor().execute(new PositionInfoDelivery(this, positionInfo));
    }
}
