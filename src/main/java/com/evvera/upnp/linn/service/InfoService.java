/*
 * Subscribes to a track-details service and turns each event into a Details record and a DIDLItem
 * for the playing track, both passed to the inherited listener. The same subscription parses the
 * Metadata variable and, when it changes, appends that item to the attached PlayQueue and selects
 * it. setPlaylist attaches the queue and at once replays the last stored metadata, so a queue
 * attached after events have arrived still receives the current item.
 */
package com.evvera.upnp.linn.service;

import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;

import java.util.Collections;
import java.util.Map;

import app.album.PlayQueue;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class InfoService extends LinnService {
    public static class Details {
        public long duration;
        public long bitrate;
        public long bitdepth;
        public long samplerate;
        public boolean lossless;
        public String codec;

        public static final String fieldNames[] = {"duration", "bitrate", "bitdepth", "samplerate", "lossless", "codec"};

        /**
         * Uses -1 to mark bitrate, bit depth and sample rate as unknown; duration starts at 0,
         * lossless at false and codec at null.
         */
        public Details() {
            duration = 0;
            bitrate = -1;
            bitdepth = -1;
            samplerate = -1;
        }
    }


    public static class Counters {
        public long trackCount;
        public long detailsCount;
        public long metatextCount;

        public static final String fieldNames[] = {"trackCount", "detailsCount", "metatextCount"};

        public Counters() {
            trackCount = 0;
            detailsCount = 0;
            metatextCount = 0;
        }
    }

    class DetailsSubscription extends ServiceSubscription {
        private String metatext;
        private DIDLItem currentItem;
        /**
         * Created once and changed in place on every event, so the listener receives the same
         * Details object each time.
         */
        private Details details = new Details();
        private String metadata;

        public DetailsSubscription(Service service, org.jupnp.controlpoint.ControlPoint controlPoint) {
            super(service, controlPoint);
        }

        @Override
        protected void failed(org.jupnp.model.gena.GENASubscription invocation, UpnpResponse operation, Exception exception, String defaultMsg) {
            LinnService.logger.warning(defaultMsg);
        }

        @Override
        public void updateState(Map<String, org.jupnp.model.state.StateVariableValue> varsMap) {
            if (!hasVariables(varsMap, "Duration", "BitRate", "BitDepth", "SampleRate", "Lossless", "CodecName", "Metatext", "Metadata"))
                return;

            // Each numeric value is copied only when present; a missing value keeps the figure
            // from the previous event.
            Long duration = ((UnsignedIntegerFourBytes) varsMap.get("Duration").getValue()).getValue();
            if (duration != null)
                details.duration = duration;

            Long bitrate = ((UnsignedIntegerFourBytes) varsMap.get("BitRate").getValue()).getValue();
            if (bitrate != null)
                details.bitrate = bitrate;

            Long bitdepth = ((UnsignedIntegerFourBytes) varsMap.get("BitDepth").getValue()).getValue();
            if (bitdepth != null) {
                details.bitdepth = bitdepth;
                // A bit depth of 0 is stored as -1, the same unknown marker the constructor uses.
                if (details.bitdepth == 0)
                    details.bitdepth = -1;
            }

            Long samplerate = ((UnsignedIntegerFourBytes) varsMap.get("SampleRate").getValue()).getValue();
            if (samplerate != null)
                details.samplerate = samplerate;

            Boolean lossless = (Boolean) varsMap.get("Lossless").getValue();
            if (lossless != null)
                details.lossless = lossless;

            details.codec = (String) varsMap.get("CodecName").getValue();
            if (details.codec == null)
                details.codec = "";

            // Divides the bitrate by 1000, so 320000 becomes 320, and forces bit depth to 16 for
            // MP3 whatever the device reported.
            details.bitrate = details.bitrate / 1000;
            if (details.codec.equals("MP3"))
                details.bitdepth = 16;

            listener.onPlayingItemDetailsChange(details);

            // Falls back to DIDLItem.NullItem when metatext is null, has no items or cannot be
            // parsed, so the title comparison below always has an item to read.
            DIDLItem item = DIDLItem.NullItem;
            metatext = (String) varsMap.get("Metatext").getValue();
            if (metatext != null) {
                try {
                    DIDLLite didl = DIDLLite.create(metatext);
                    if (!didl.getItems().isEmpty())
                        item = didl.getItems().get(0);
                } catch (Exception e) {
                    LinnService.logger.warning(e + ": could not deserialize metatext: " + metatext);
                }
            }

            String newMetadata = (String) varsMap.get("Metadata").getValue();
            // A null Metadata never counts as a change, but it is still stored, and updatePlaylist
            // then skips the playlist while metadata stays null.
            boolean metadataChanged = newMetadata != null && !newMetadata.equals(metadata);
            metadata = newMetadata;
            // Runs before the title check, so the playlist is updated even when the metatext
            // listener is not, but only when the metadata changes.
            if (metadataChanged)
                updatePlaylist();

            // Fires on the first event and afterwards only when the title differs from the last
            // item reported; a change that keeps the same title is not passed on.
            if (currentItem == null || !item.getTitle().equals(currentItem.getTitle())) {
                logger.info("onPlayingItemMetatextChange: " + metatext);
                currentItem = item;
                listener.onPlayingItemMetatextChange(item);
            }
        }

        /**
         * Needs both a playlist and stored metadata. If parsing fails, NullItem is still appended
         * and selected.
         */
        public void updatePlaylist() {
            if (playlist != null && metadata != null) {
                DIDLItem didlItem = DIDLItem.NullItem;
                try {
                    didlItem = DIDLItem.fromDIDL(metadata);
                } catch (Exception e1) {
                    LinnService.logger.warning("cannot create DIDL item from: " + metadata);
                }
                playlist.appendItems(Collections.singletonList(didlItem));
                playlist.setSelectedItem(didlItem);
            }
        }
    }

    /**
     * Null until setPlaylist is called; the subscription reads it through the enclosing instance.
     */
    PlayQueue playlist;

    public InfoService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS linnDs) {
        super(controlPoint, service, linnDs);
    }

    @Override
    protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
        return new DetailsSubscription(service, controlPoint);
    }

    public void setPlaylist(PlayQueue playlist) {
        // The stored metadata is replayed only if a subscription exists and the new queue is not
        // null.
        this.playlist = playlist;
        if (subscription != null && playlist != null)
            ((DetailsSubscription) subscription).updatePlaylist();
    }

}
