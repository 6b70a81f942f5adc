/*
 * Groups a run of queue items under one album name and sums their durations once, when the album
 * is built. Key and artist come from the first item, so an album with no items gives a null key
 * and an empty artist.
 */
package app.album;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;

import java.util.List;

public class Album2 {
    /**
     * Filled in only by the constructor, so items added to the list later are not counted.
     */
    private int    totalDuration = 0;

    private String name;
    private List<DIDLItem> items;

    public Album2(String name, List<DIDLItem> items) {
        this.name = name;
        this.items = items;
        for(DIDLItem item : items)
            totalDuration += item.getDuration();

        DIDLUtils.getCommonComposer(items);
    }

    public String getKey() {
        if(items.isEmpty())
            return null;
        return items.get(0).getAlbumKey();
    }

    public String getArtist() {
        if(items.isEmpty())
            return "";
        return items.get(0).getAlbumArtist();
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public List<DIDLItem> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public int getItemCount() {
        return items.size();
    }
}
