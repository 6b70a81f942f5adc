/*
 * Static helpers over DIDL objects: class tests, reading numbers from titles, removing duplicates,
 * filtering by class, building display titles, finding a common composer, building container paths
 * and reading the first item of a DIDL-Lite string. parseNumberBeforeSeparator feeds
 * parseNumberBeforeAny, which serves both parseTrackNumber and formatTitle's prefix check.
 */
package com.evvera.upnp.utils.didl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import org.apache.commons.lang3.StringUtils;

public class DIDLUtils {
    private static final Logger logger = Logger.getLogger(DIDLUtils.class.getName());

    public static boolean hasUpnpClass(List<DIDLObject> objects, int upnpClass) {
        for (DIDLObject object : objects) {
            if (object.getUpnpClassId() == upnpClass) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list gives false, so true means there is at least one object and every one of them
     * matches.
     */
    public static boolean allHaveUpnpClass(List<? extends DIDLObject> objects, int upnpClass) {
        if (objects.isEmpty()) {
            return false;
        }

        for (DIDLObject object : objects) {
            if (object.getUpnpClassId() != upnpClass) {
                return false;
            }
        }
        return true;
    }   public static Integer parseTrackNumber(String title) {
        return  parseNumberBeforeAny(title, new String[]{"-", " ", ".", "_"});
    }

    /**
     * Parses the trimmed text before the first occurrence of separator with
     * CommonUtils.parseIntOrNull; a null or empty title, or a title without the separator, gives
     * null.
     */
    public static Integer parseNumberBeforeSeparator(String title, String separator) {
        if(StringUtils.isEmpty(title)) {
            return null;
        }

        int pos = title.indexOf(separator);

        if(pos == -1) {
            return null;
        }
        String s = title.substring(0, pos).trim();
        return CommonUtils.parseIntOrNull(s, false);
    }

    /**
     * The first separator giving a non-null number wins, so order matters: parseTrackNumber tries
     * the dash first, so for "12 - a.b" the text "12" is what gets parsed.
     */
    public static Integer parseNumberBeforeAny(String title, String[] separators) {
        for (String separator : separators) {
            Integer track = parseNumberBeforeSeparator(title, separator);
            if (track != null)
                return track;
        }
        return null;
    }

    /**
     * Keeps the first item for each getHashCode value, in input order; items count as duplicates
     * only by that code.
     */
    public static ArrayList<DIDLItem> removeDuplicates(List<DIDLItem> items) {
        ArrayList<DIDLItem> list = new ArrayList<DIDLItem>();
        Map<Integer, Boolean> hashmap = new HashMap<Integer, Boolean>();

        for (DIDLItem item : items) {
            int hashCode = item.getHashCode();
            if (hashmap.containsKey(hashCode)) {
                logger.info(String.format(Locale.ROOT, "found duplicate: title=%s, hashCode=%d", item.getTitle(), hashCode));
            } else {
                hashmap.put(hashCode, true);
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Items of the wanted class that have no resource are dropped before the protocol check, so
     * resources.get(0) always has an element to read.
     */
    public static List<DIDLItem> filterByUpnpClass(List<DIDLItem> items, int upnpClass) {
        List<DIDLItem> filtered = new ArrayList<DIDLItem>();

        for (DIDLItem item : items) {
            if (item.getUpnpClassId() == upnpClass) {
                List<Resource> resources = item.getResources();

                if (resources.isEmpty()) {
                    logger.warning(String.format("filtered out item with no resource: %s", item.getTitle()));
                    continue;
                }

                if (upnpClass == 100) {
                    // skip items whose first resource is an M3U playlist
                    String contentFormat = resources.get(0).getProtocolInfo();
                    if (contentFormat != null && contentFormat.contains("audio/x-mpegurl")) {
                        logger.warning(String.format("filtered out item with mime-type audio/x-mpegurl: %s", item.getTitle()));
                        continue;
                    }
                }
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * The original track number packs the disc into the thousands: 2005 gives "2-5. Title" and 7
     * gives "7. Title". The title comes back unchanged when numbering is off, the item is not
     * ITEM_MUSIC, or the track is -1, which stays -1 under % 1000.
     */
    public static String formatTitle(DIDLItem item, boolean includeTrackNumber) {
        final String[] separators = new String[]{"-", ".", "_"};
        String title = item.getTitle();
        int track = item.getOriginalTrackNumber() % 1000;

        StringBuilder sb = new StringBuilder();
        if (!includeTrackNumber || item.getUpnpClassId() != DIDLObject.ITEM_MUSIC || track == -1) {
            return sb.append(title).toString();
        }

        // no prefix if the title already starts with the same track number
        Integer t = parseNumberBeforeAny(title, separators);
        if (t != null && track == t) {
            return sb.append(title).toString();
        }

        int discNumber = item.getOriginalTrackNumber() / 1000;
        if (discNumber > 0) {
            sb.append(discNumber).append("-");
        }
        sb.append(track).append(". ").append(title);

        return sb.toString();
    }   static public boolean isSameAlbum(DIDLItem a, DIDLItem b) {
        return ((a.getAlbumKey() != null) && a.getAlbumKey().equals(b.getAlbumKey()));
    }

    /**
     * The loop rechecks the first item too; any item whose composer differs, including a null
     * composer, yields null.
     */
    public static String getCommonComposer(List<DIDLItem> items) {
        if(items.isEmpty()) {
            return null;
        }
        String commonComposer = items.get(0).getComposer();

        if(StringUtils.isEmpty(commonComposer)) {
            return null;
        }

        for (DIDLItem item : items) {
            if(!commonComposer.equals(item.getComposer())) {
                return null;
            }
        }

        return commonComposer;
    }

    /**
     * Prepends "/" and each sanitized title while walking up, stopping before the top container
     * that has no parent: Rock under Music under a root gives "/Music/Rock". A container passed in
     * with no parent still adds its own title once.
     */
    public static String getPath(DIDLContainer container) {
        StringBuilder path = new StringBuilder();

        do {
            path.insert(0, CommonUtils.sanitizeFileName(container.getTitle()));
            path.insert(0, "/");
            container = container.getParent();
        } while(container != null && container.getParent() != null);

        return path.toString();
    }

    /**
     * Any exception during parsing and an empty document both return null; otherwise the first
     * object is cast to DIDLItem.
     */
    public static DIDLItem parseFirstItem(String didl) {
        DIDLLite lite;
        try {
            lite = DIDLLite.create(didl);
        } catch (Exception e) {
            logger.warning("cannot parse DIDL-Lite: " + didl);
            return null;
        }
        if(lite.getCount() == 0) {
            logger.warning("no item found in DIDL-Lite");
            return null;
        }
        return (DIDLItem) lite.getObjectAtPosition(0);
    }
}
