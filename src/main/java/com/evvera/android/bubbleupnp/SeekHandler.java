/*
 * Receives the delayed message from SeekBarListener and ends the seeking state, unless a new drag
 * cleared pendingMessage in the meantime.
 */
package com.evvera.android.bubbleupnp;

import android.os.Handler;
import android.os.Message;

class SeekHandler extends Handler {
    final SeekBarListener listener;

    SeekHandler(SeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(final Message msg) {
        if (listener.pendingMessage == null)
            return;

        listener.owner.seeking = false;
    }

}
