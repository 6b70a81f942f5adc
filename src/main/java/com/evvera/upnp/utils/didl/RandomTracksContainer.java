/*
 * Container whose children are pulled one at a time from a MediaServer and reported to a browse
 * listener as each arrives. setCount fixes the target and clears current content; loadChildren
 * then waits up to 30000 ms per item until count items arrive or the server supplies none.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.mediaserver.MediaServer;

public class RandomTracksContainer extends VirtualContainer {
	
	int count;
	MediaServer server;

    public RandomTracksContainer(MediaServer server, String title) {
        super("RandomTracks");
        this.server = server;
        setTitle(title);
    }

	@Override
	public void loadChildren(MediaServer.BrowseListener listener) throws org.jupnp.model.action.ActionException, BadXmlException, InterruptedException {
		DIDLLite didl = new DIDLLite();
		
		int receivedCount = 0;
		// With count 0 the loop never runs and the listener gets no callback.
		while (receivedCount < count) {
			DIDLItem item = server.nextItem(30000);
            // Only a timeout before the first item triggers the empty-result callback.
            if (item == null && receivedCount == 0) { // return an empty didl
               listener.onBrowseProgress(this, 0, 0, didl, null);
                break;
            }
			// NullItem, or a later timeout, stops without a final callback.
			if (item == null || item == DIDLItem.NullItem) {
				break;
			}
			didl.clear();
			didl.addObject(item);
			receivedCount++;
			listener.onBrowseProgress(this, receivedCount, count, didl, null);
		}
		setLoaded(true);
	}
	
	public void setCount(int count) {
		this.count = count;
		clear();
	}

}
