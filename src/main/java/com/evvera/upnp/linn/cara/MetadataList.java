/*
 * Parses ReadList metadata into a TrackList, giving the base parser the name MetaDataList.
 */
package com.evvera.upnp.linn.cara;

import com.evvera.upnp.linn.davaar.TrackList;

public class MetadataList extends TrackList {

    public MetadataList(String metadata) throws Exception {
        super("MetaDataList", metadata);
    }
}
