/*
 * Holds one side-data block's type and recognises replay gain.
 */
package com.evvera.upnp.bubbleupnpserver;

public class SideData {
    public String sideDataType;

    public boolean isReplayGain() {
        return "Replay Gain".equals(sideDataType);
    }
}
