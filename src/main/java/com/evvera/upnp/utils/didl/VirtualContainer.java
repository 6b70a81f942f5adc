/*
 * A DIDL container marked as virtual and not smart-reorderable, whose loadChildren does nothing
 * unless a subclass overrides it. Whether it is playable comes from a settable flag that starts as
 * false.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.upnp.mediaserver.MediaServer;

public class VirtualContainer extends DIDLContainer {
    public VirtualContainer(String id) {
        super(id);
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    protected boolean isSmartReorderable() {
        return false;
    }

    public void loadChildren(MediaServer.BrowseListener browseListener) throws Exception {}

    @Override
    public boolean isPlayable() { return playable; }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    public boolean playable = false;
}
