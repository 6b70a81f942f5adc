/*
 * Models a DIDL-Lite container as a node in an in-memory tree: it keeps its children in a DIDLLite
 * list, reaches ancestors through the parent link, and tracks whether its children are loaded.
 * Children are added through addChildren or addObject, which re-sort when sorted mode is on and
 * can point each child's parent at this container. Path helpers walk parent links upward or child
 * ids downward. smartReorder chooses an order from the children's makeup, and unloading clears
 * children recursively from the leaves up.
 */
package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DIDLContainer extends DIDLObject {
    private static final Logger log = Logger.getLogger(DIDLContainer.class.getName());

    public static final String ID_PREFIX_SEPARATOR = "separator/";


    /**
     * Child objects; emptied by clear, which setLoaded(false) also calls.
     */
    protected DIDLLite _children;
    protected boolean _isLoaded;
    protected boolean _isSorted;
    protected boolean _isDynamic;
    protected boolean _isEditable;
    private boolean _isReversed;
    /**
     * Duration from the container's own metadata; -1 means none, and getDuration then sums item
     * durations instead.
     */
    protected long _duration;
    /**
     * Value of the parsed childCount attribute; stays -1 when the attribute is absent or not an
     * integer.
     */
    public int _childCount;
    private boolean _requiresReadExternaStoragePermission;




    public DIDLContainer() {
        _children = new DIDLLite();
        _isLoaded = false;
        _isSorted = false;
        _duration = -1;
        _childCount = -1;
        _isDynamic = false;
        _isEditable = false;
        _isReversed = false;
    }

    public DIDLContainer(String id) {
        this();
        this._id = id;
        _upnpClassId = 0;
    }

    public DIDLContainer(XmlPullParser parser, MetadataBuffer mdBuffer) throws XmlPullParserException, IOException {
        this();
        parse(parser, mdBuffer, "container");
    }

    public void addChildren(DIDLLite lite) {
        addChildren(lite, true);
    }

    /**
     * Appends all objects, re-sorts when sorted mode is on, then optionally sets each new object's
     * parent to this; with fixParent false the objects keep whatever parent they already had.
     */
    public void addChildren(DIDLLite lite, boolean fixParent) {
        _children.addAll(lite);

        sort();

        if (fixParent) {
            for (DIDLObject obj : lite.getObjects()) {
                obj.setParent(this);
            }
        }
    }

    public void addObject(DIDLObject obj, boolean fixParent) {
        _children.addObject(obj);

        sort();

        if (fixParent) {
            obj.setParent(this);
        }
    }

    public void clear() {
        _children.clear();
        _isLoaded = false;
        _isReversed = false;
    }

    @Override
    public void commit(MetadataBuffer mdBuffer) {
        // Class inference from buffered artists only runs for the generic container class. The
        // first album artist sets the id to 1; a further album artist found once the id equals
        // CONTAINER_ALBUM_MUSICALBUM resets it to 0 and stops the scan. Sorting runs after the
        // base commit.
        if (_upnpClassId == CONTAINER) {
            for (ArtistEntry entry : mdBuffer.artists) {
                if (!entry.isAlbumArtist()) {
                    continue;
                }
                // if there are 2 album artists, we can't infer the container type
                if (_upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
                    _upnpClassId = 0;
                    break;
                }
                _upnpClassId = 1;
            }
        }

        super.commit(mdBuffer);

        sort();
    }

    /**
     * Does it contains only containers ?
     *
     * @return true if it has containers and no items
     */
    public boolean containsContainerOnly() {
        // An empty container returns false, since the container list is checked first.
        List<DIDLContainer> containers = _children.getContainers();

        if (containers.isEmpty()) {
            return false;
        }

        List<DIDLItem> items = _children.getItems();
        if (!items.isEmpty()) {
            return false;
        }

        return true;
    }

    public boolean containsItems() {
        List<DIDLItem> items = _children.getItems();
        return !items.isEmpty();
    }

    public boolean containsItemsOfOnlyClass(int upnpClass) {

        // Containers among the children are ignored here: one container plus items all of the
        // given class still returns true.
        if (!containsItems()) {
            return false;
        }

        for (DIDLItem item : _children.getItems()) {
            if (item.getUpnpClassId() != upnpClass)
                return false;
        }
        return true;
    }

    /**
     * Does it contains only items
     *
     * @return true if it has items and no containers
     */
    public boolean containsItemsOnly() {
        if (!_children.getContainers().isEmpty()) {
            return false;
        }

        return containsItems();
    }

    public boolean containsItemsOnly(int upnpClass) {
        return containsItemsOnly() && containsItemsOfOnlyClass(upnpClass);
    }

    public int getChildCount() {
        return _childCount;
    }

    public DIDLLite getChildren() {
        return _children;
    }

    /**
     * Get Container Duration. If it has its own duration (ie. not -1),
     * return it. If not, return the sum of items duration. If not loaded,
     * return -1.
     *
     * @return the duration, or -1 if not loaded
     */
    public long getDuration() {
        if (!isLoaded()) {
            return -1;
        }
        if (_duration != -1) // container main element has own duration
        {
            return _duration;
        }

        // Fallback sum over items only: items lasting 180 and 240 give 420, while child containers
        // add nothing.
        long duration = 0;
        for (DIDLItem item : _children.getItems()) {
            duration += item.getDuration();
        }
        return duration;
    }

    /**
     * Follows a list of child ids downward from this container: ["a","b"] finds child a, then b
     * inside a. Null, empty, or any id not found returns null; every id but the last must name a
     * container, or the cast fails.
     */
    public DIDLObject getObjectByPath(List<String> path) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        String id = path.get(0);
        List<String> subPath = path.subList(1, path.size());

        DIDLObject obj = _children.getObjectById(id);
        if (obj == null) {
            return null;
        }

        if (subPath.isEmpty()) {
            return obj;
        }

        DIDLContainer container = (DIDLContainer) obj;
        return container.getObjectByPath(subPath);
    }

    public DIDLContainer getParentById(String parentID) {
        // This container is tested first, so passing its own id returns this.
        DIDLContainer c = this;

        while (c != null) {
            if (c.getId().equals(parentID)) {
                return c;
            }
            c = c.getParent();
        }
        return null;
    }

    /**
     * Collects ids from just below the root down to this one, root excluded: for root > A > B, B
     * gives [A, B] and the root itself gives an empty list.
     */
    public ArrayList<String> getPath() {

        ArrayList<String> path = new ArrayList<String>();

        DIDLContainer c = this;
        while (!c.isRoot()) {
            path.add(0, c.getId());
            c = c.getParent();
        }

        return path;
    }

    /**
     * Unlike getPath, includes both the root and this container, root first; each ancestor must be
     * a DIDLContainer for the cast to succeed.
     */
    public ArrayList<DIDLContainer> getPathContainers() {
        ArrayList<DIDLContainer> path = new ArrayList<DIDLContainer>();

        Object obj = this;
        while (obj != null) {
            path.add(0, (DIDLContainer) obj);
            obj = ((DIDLObject) obj).getParent();
        }

        return path;
    }

    public DIDLContainer getRootParent() {
        DIDLContainer c = this;

        while (c.getParent() != null) {
            c = c.getParent();
        }

        return c;
    }

    @Override
    protected void handleAttributes(XmlPullParser parser) {
        super.handleAttributes(parser);

        // A missing or non-integer attribute leaves the previous count, which is -1 after
        // construction.
        String childCount = parser.getAttributeValue(null, "childCount");

        if (childCount != null) {
            try {
                _childCount = Integer.parseInt(childCount);
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    protected boolean handleDescTag(XmlPullParser parser, String name) throws XmlPullParserException, IOException {

        if (super.handleDescTag(parser, name)) {
            return true;
        }
        // The desc tag's presence alone sets the flag; returning true marks the tag as handled.
        if ("requiresReadExternaStoragePermission".equals(name)) {
            _requiresReadExternaStoragePermission = true;
            return true;
        }

        return false;
    }

    /**
     * Compares by identity and starts at this object, so a container counts as its own parent:
     * c.hasParent(c) is true.
     */
    public boolean hasParent(DIDLContainer hasParent) {
        DIDLObject obj = this;
        while (obj != null) {
            if (obj == hasParent)
                return true;
            obj = obj.getParent();
        }

        return false;
    }

    /**
     * Try to guess if this container is a music album. Return if inference
     * succeeded.
     *
     * @return true if the container must be considered a music album, false
     * otherwise
     */
    public boolean inferIsMusicAlbum() {
        if (_upnpClassId == CONTAINER_ALBUM_MUSICALBUM) {
            log.info("inferIsMusicAlbum: already a music album");
            return true;
        }

        if (_upnpClassId != CONTAINER) {
            // container type is specific
            log.info("inferIsMusicAlbum: has a specific container type");
            return false;
        }

        // not a music album if the container is not containing items only or if
        // empty
        if (!containsItemsOnly()) {
            log.info("inferIsMusicAlbum: not containing items only");
            return false;
        }

        // Items of other classes are dropped here, so they neither block nor support the
        // inference.
        List<DIDLItem> musicItems = DIDLUtils.filterByUpnpClass(_children.getItems(), 100);
        if (musicItems.isEmpty()) {
            log.info("inferIsMusicAlbum: no music items");
            return false;
        }

        String baseAlbumKey = musicItems.get(0).getAlbumKey();

        // A null key on the first item skips the comparison entirely, so the album is inferred
        // even if later items carry different keys.
        if (baseAlbumKey != null) {
            // if the first music item has an album key
            // all music items must have the same album key
            for (DIDLItem item : musicItems) {
                if (!baseAlbumKey.equals(item.getAlbumKey()))
                    return false;

            }
        }

        log.info("inferIsMusicAlbum: inferred music album");
        return true;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    public final boolean isDynamic() {
        return _isDynamic;
    }

    public final boolean isEditable() {
        return _isEditable;
    }

    public boolean isEmpty() {
        if (_children.getCount() == 0) {
            return true;
        }
        return false;
    }

    public boolean isLoaded() {
        return _isLoaded;
    }


    /**
     * True once fully loaded, or as soon as any child is present even before loading finishes.
     */
    public boolean isPartiallyLoaded() {
        return isLoaded() || _children.getCount() > 0;
    }

    public boolean isRoot() {
        return _parent == null;
    }

    public boolean isSeparator() {
        return _id.startsWith(ID_PREFIX_SEPARATOR);
    }

    protected boolean isSmartReorderable() {
        return true;
    }

    public boolean isVirtual() {
        return false;
    }

    public void moveObject(int from, int to) {
        _children.moveObject(from, to);
    }

    public void removeObject(DIDLObject ref) {
        _children.removeObject(ref);
    }

    public void removeObjectAtPosition(int position) {
        _children.removeObjectAtPosition(position);
    }

    public void reparentChildren() {
        for (DIDLObject obj : _children.getObjects()) {
            obj.setParent(this);
        }
    }

    public boolean requiresReadExternaStoragePermission() {
        return _requiresReadExternaStoragePermission;
    }

    public boolean reverse(boolean reverse) {
        // Returns false without touching the list when already in the requested orientation; clear
        // resets the flag to unreversed.
        if (reverse == _isReversed)
            return false;


        _isReversed = reverse;
        Collections.reverse(getChildren().getObjects());
        return true;
    }

    /**
     * Builds a loaded virtual container with this container's class holding the matches;
     * addChildren with fixParent true sets their parent to the result.
     */
    public DIDLContainer search(String query) {
        VirtualContainer result = new VirtualContainer(query);
        result.setUpnpClassId(_upnpClassId);

        result.addChildren(_children.search(query));

        result.setLoaded(true);
        return result;
    }

    @Override
    public void serialize(XmlSerializer xs, DIDLLite.SerializeOptions options) throws Exception {
        xs.startTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "container");
        super.serialize(xs, options);
        xs.endTag("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/", "container");
    }

    public void setAlbumArtist(String albumArtist) {
        _albumArtist = albumArtist;
    }

    public void setDynamic(boolean isDynamic) {
        _isDynamic = isDynamic;
    }

    public void setEditable(boolean isEditable) {
        _isEditable = isEditable;
    }

    public void setLoaded(boolean isLoaded) {
        _isLoaded = isLoaded;

        // Unloading also drops all children and the reversed flag via clear.
        if (!isLoaded)
            clear();
    }

    public void setSorted(boolean isSorted) {
        // Turning sorting on sorts immediately; turning it off keeps the current order.
        _isSorted = isSorted;
        sort();
    }

    public void setUnloadedRec() {
        // Recursion must come first: setLoaded(false) clears this container's children, after
        // which the child containers could no longer be reached.
        for (DIDLContainer child : _children.getContainers()) {
            child.setUnloadedRec();
        }

        setLoaded(false);
    }

    /**
     * Playlists and non-reorderable containers keep their order. Container-only folders are sorted
     * alphabetically except at the root; item-only folders are sorted by track number when
     * inferred as a music album, alphabetically when all items are class 100 or all class 101, and
     * otherwise left alone; mixed or empty folders stay unsorted.
     */
    public void smartReorder() {
        if (!isSmartReorderable()) {
            log.info("smartReorder: not smart reorderable: no sorting");
            return;
        }
        if (_upnpClassId == CONTAINER_PLAYLIST) {
            log.info("smartReorder: playlist: no sorting");
            return;
        }
        if (containsContainerOnly()) {
            if (!isRoot()) {
                _children.sort();
                log.info("smartReorder: containers only, alpha sort");
            } else {
                log.info("smartReorder: containers only, not sorting root folder");
            }
        } else if (containsItemsOnly()) {
            if (inferIsMusicAlbum()) {
                // When sortByTrackNumber reports false, the existing order is kept.
                if (_children.sortByTrackNumber()) {
                    log.info("smartReorder: inferred music album: tracknumber sort");
                } else {
                    log.info("smartReorder: inferred music album, no track numbers or duplicate track numbers: no sorting");
                }
            } else if (DIDLUtils.allHaveUpnpClass(_children.getItems(), 100)) {
                log.info("smartReorder: non-playlist, music items only: alpha sort");
                _children.sort();
            } else if (DIDLUtils.allHaveUpnpClass(_children.getItems(), 101)) {
                log.info("smartReorder: non-playlist, video items only: alpha sort");
                _children.sort();
            } else {
                log.info("smartReorder: items only: no sorting");
            }
        } else {
            log.info("smartReorder: mixed items and containers: no sorting");
        }
    }

    /**
     * Applies only in sorted mode, so adds and commits leave the order untouched otherwise.
     */
    protected void sort() {
        if (_isSorted) {
            _children.sort();
        }
    }
}
