/*
 * Holds a DIDL-Lite document in memory as UPnP items and containers, and builds it from XML, sorts
 * it, searches it and serializes it back to XML. Parsing goes from create through createPull to
 * the XmlPullParser constructor, which adds each element through addObject; create repairs
 * malformed input and retries once if the first parse throws. Four collections share the state:
 * _objects keeps display order, containers and items split the same objects by kind, and
 * _objectsById indexes them by id. Sorting can insert year separator containers, which the count
 * and search methods skip. The static LastChange methods only parse and log.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.upnp.mediaserver.MediaServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.audio.CollatorWrapper;
import app.audio.CommonUtils;
import app.audio.NullSafeComparator;
import app.audio.StopWatch;
import app.main.AppMain;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import shared.core.lang.launch.AppLauncher;
import shared.xml.utils.XmlUtils;

public class DIDLLite {

    /**
     * Passed unchanged to each object's serialize call; a fresh instance asks for the defaults set
     * on these fields.
     */
    public static class SerializeOptions {
        public boolean includeTitle = true;
        public boolean includeArtist = false;
        public boolean includeAlbum = false;
        public boolean includeDate = false;
        public boolean includeGenre = false;
        public boolean includeResources = false;
        public List<String> filterProperties = null;
        public boolean includeDescription = false;
        public String parentId = null;
        public boolean includeAlbumArt = false;
        public boolean includeTrackNumber = true;
        public boolean includeRestricted = false;
        public Map<String, String> extraAttributes = null;
        public boolean includeSearchable = true;
        public boolean includeClass = true;
        public boolean includeLanguage = true;
        public boolean includeIcon = false;
        public boolean includeExtendedMetadata = true;
        public String albumArtProfileId = null;
        public boolean includeAppMetadata = true;
    }

    /**
     * Orders by year with the sign set by direction: 1 gives ascending years, -1 descending
     * (compare(2001, 1999) returns -1, so 2001 comes first). Equal years fall back to title order.
     */
    public static class YearComparator implements Comparator<DIDLObject> {

        final int direction;

        public YearComparator(int direction) {
            this.direction = direction;
        }

        /**
         * Field initializers run before the constructor body, but direction is read on each
         * compare call, so the value set by the constructor is always the one used.
         */
        NullSafeComparator<Integer> integerComparator = new NullSafeComparator<Integer>(new Comparator<Integer>() {

            @Override
            public int compare(Integer first, Integer second) {

                // Comparison on the unboxed values; the equality test below uses intValue because
                // == on two Integer objects compares references.
                if (first > second) {
                    return direction;
                }

                if (first.intValue() == second.intValue()) {
                    return 0;
                }

                return -direction;
            }
        });

        @Override
        public int compare(DIDLObject first, DIDLObject second) {
            int result = integerComparator.compare(first.getYear(), second.getYear());

            if (result == 0) {
                result = TITLE_COLLATOR.compare(first, second);
            }
            return result;
        }
    }

    /**
     * Orders by composer with the default-locale collator, and by title when composers compare
     * equal.
     */
    private static class ComposerComparator implements Comparator<DIDLObject> {

        NullSafeComparator<String> collator = new NullSafeComparator<String>(new CollatorWrapper(Collator.getInstance()));

        @Override
        public int compare(DIDLObject first, DIDLObject second) {

            int result = collator.compare(first.getComposer(), second.getComposer());

            if (result == 0) {
                result = TITLE_COLLATOR.compare(first, second);
            }
            return result;

        }
    }

    /**
     * Orders by artist with the default-locale collator, and by title when artists compare equal.
     */
    private static class ArtistComparator implements Comparator<DIDLObject> {

        NullSafeComparator<String> collator = new NullSafeComparator<String>(new CollatorWrapper(Collator.getInstance()));

        @Override
        public int compare(DIDLObject first, DIDLObject second) {

            int result = collator.compare(first.getArtist(), second.getArtist());

            if (result == 0) {
                result = TITLE_COLLATOR.compare(first, second);
            }
            return result;
        }
    }

    /**
     * Orders by title with a collator for the default locale at construction time; the private
     * constructor leaves outside code with the shared TITLE_COLLATOR instance.
     */
    public static class TitleComparator implements Comparator<DIDLObject> {

        CollatorWrapper collator = new CollatorWrapper(Collator.getInstance());

        private TitleComparator() {
        }

        @Override
        public int compare(DIDLObject first, DIDLObject second) {

            return collator.compare(first.getTitle(), second.getTitle());
        }
    }

    /**
     * Namespace URIs that serialize binds to prefixes before it writes the root tag.
     */
    public static final String NS_DIDLLITE = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/";
    public static final String NS_UPNP = "urn:schemas-upnp-org:metadata-1-0/upnp/";
    public static final String NS_DC = "http://purl.org/dc/elements/1.1/";
    public static final String NS_DLNA = "urn:schemas-dlna-org:metadata-1-0/";
    public static final String NS_PV = "http://www.pv.com/pvns/";
    public static final String NS_SEC = "http://www.sec.co.kr/";


    /**
     * Opening root tag with the namespace declarations; create puts it in front of bare item or
     * container fragments so they parse as a full document.
     */
    private static String DIDLprefix = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:av=\"urn:schemas-sony-com:av\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:sec=\"http://www.sec.co.kr/dlna\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\" xmlns:ocap=\"urn:schemas-cablelabs-org:metadata-1-0/\" xmlns:srs=\"urn:schemas-upnp-org:av:srs\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:dvb=\"urn:dvb:ipi:sdns:2006\" xmlns:epgrec=\"http://www.epgrec.com/epgrec/\" xmlns:pxn=\"http://www.pxn.com/pxn/\" xmlns:arib=\"http://www.arib.or.jp\" xmlns:vli=\"urn:schemas-panasonic-com:vli\" xmlns:jr=\"http://www.jriver.com\" xmlns:x_csco=\"http://www.cisco.com\" xmlns:awox.com=\"http://awox.com\" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\" xmlns:microsoft=\"urn:schemas-microsoft-com:WMPNSS-1-0/\" xmlns:pv=\"http://www.pv.com/pvns/\">";
    private static String DIDLsuffix = "</DIDL-Lite>";
    private static final Logger log = Logger.getLogger(DIDLLite.class.getName());

    public static final TitleComparator TITLE_COLLATOR = new TitleComparator();

    public static final Comparator<DIDLObject> ARTIST_COLLATOR = new ArtistComparator();
    public static final Comparator<DIDLObject> COMPOSER_COLLATOR = new ComposerComparator();

    /**
     * If creation fails, the error is only logged and the field stays null.
     */
    static XmlPullParserFactory xmlPullParserFactory;

    static {
        try {
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
        } catch (Throwable e) {
            log.warning("cannot create XmlPullParserFactory instance: " + e);
            log.info(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Objects in display order; containers and items below hold the same objects split by kind,
     * and _objectsById indexes all of them by id.
     */
    protected List<DIDLItem> items = new ArrayList<DIDLItem>();
    protected List<DIDLContainer> containers = new ArrayList<DIDLContainer>();
    protected List<DIDLObject> _objects = new ArrayList<DIDLObject>();

    protected HashMap<String, DIDLObject> _objectsById = new HashMap<String, DIDLObject>();
    /**
     * Null until hasChildWithAlbumArt first runs; after that it holds the computed answer.
     */
    Boolean _hasChildWithAlbumArt = null;


    /**
     * Cached result of getCountExcludeSeparators; methods that change the object lists set it to
     * null so it is recomputed.
     */
    Integer _objectCountExcludeSeparators;

    /**
     * Puts each object into the id index without checking for duplicates, so a later object with
     * the same id replaces the earlier entry.
     */
    private void addItemsById(List<? extends DIDLObject> objects) {

        for (DIDLObject object : objects) {
            _objectsById.put(object.getId(), object);
        }
    }


    /**
     * Expects _objects to be sorted by year already. It records the index where each new year
     * starts and adds one "Unknown Year" separator at the first null year. Example: years [2001,
     * 2001, 1999, null, null] give separators at 0, 2 and 3, and the result is [S2001, a, b,
     * S1999, c, SUnknown, d, e].
     */
    private void addYearSeparators() {

        List<Integer> separatorItems = new ArrayList<Integer>();
        List<Integer> separatorYears = new ArrayList<Integer>();

        Integer previousYear = null;

        int index = 0;

        for (DIDLObject object : _objects) {

            Integer year = object.getYear();
            if (year == null) {
                separatorYears.add(null);
                separatorItems.add(index);
                // Scanning stops here, so every object after the first null year falls under the
                // single Unknown Year separator.
                break;
            }

            if (!year.equals(previousYear)) {
                separatorYears.add(year);
                separatorItems.add(index);
                previousYear = year;
            }

            index++;
        }

        // Inserting from the last index back to the first keeps the recorded indices valid,
        // because each insertion shifts only the elements after it.
        for (int i = separatorItems.size() - 1; i >= 0; i--) {

            int insertionIndex = separatorItems.get(i);

            Integer year = separatorYears.get(i);

            String title = year == null ? "Unknown Year" : year.toString();

            DIDLContainer container = new SeparatorContainer(title);
            addObject(container, insertionIndex);
        }
    }

    // resolve no external entities while parsing
    private static void disableExternalEntities(DocumentBuilderFactory domFactory) {
        // If the parser does not support these features, the failure is only logged and parsing
        // goes on with the factory defaults.
        try {
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            log.warning("cannot disable external entities: " + e);
        }
    }

    /**
     * Parses the XML with DOM and only logs the outcome. On failure it tries
     * CommonUtils.fixBadEntities and recurses only when the text changed, so the recursion ends
     * once the fix no longer changes the input.
     */
    static void badXMLEventLastChangeTest(String xml) {

        try {
            InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));

            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            disableExternalEntities(domFactory);
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            builder.parse(stream);

            log.info("XML parse OK");
        } catch (Exception e) {
            log.warning("cannot parse: " + xml + ": " + e);
            String fixedXML = CommonUtils.fixBadEntities(xml);
            if (fixedXML != null && !fixedXML.equals(xml)) {
                badXMLEventLastChangeTest(fixedXML);
            }
        }
    }

    /**
     * Parses the XML with namespaces on and only logs the outcome. On a SAXException it rebuilds
     * the document with fixBrokenLastChangeXML and parses that version once; any other exception
     * goes straight to the final warning.
     */
    static void badXMLEventTest(String xml) {

        try {
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true);
            disableExternalEntities(domFactory);
            DocumentBuilder builder = domFactory.newDocumentBuilder();
            builder.parse(new InputSource(new StringReader(xml)));

            log.warning("XML parse OK");
        } catch (Exception e) {
            if (e instanceof SAXException) {
                log.warning("bad GENA XML: " + xml);

                String fixedXML = fixBrokenLastChangeXML(xml);
                if (fixedXML != null) {

                    log.warning("fixed GENA XML: " + fixedXML);

                    // test fixed XML
                    try {
                        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                        domFactory.setNamespaceAware(true);
                        disableExternalEntities(domFactory);

                        DocumentBuilder builder = domFactory.newDocumentBuilder();
                        builder.parse(new InputSource(new StringReader(fixedXML)));

                        log.warning("sucessfully fixed bad GENA XML");
                        return;

                    } catch (Exception e1) {
                        log.warning("Can't transform message payload (after fix)");
                    }
                }
            }
            log.warning("Can't transform message payload");
        }
    }

    /**
     * Reads the whole file as text and hands it to the String overload.
     */
    public static DIDLLite create(File file) throws Exception {
        return create(CommonUtils.readText(file));
    }

    /**
     * Throws on null or empty input. Otherwise it runs up to two parse attempts, with text repairs
     * between them. A failure on the second attempt reaches the caller.
     */
    public static DIDLLite create(String input) throws Exception {

        if (XmlUtils.isEmpty(input)) {
            throw new Exception("null or empty input string");
        }

        // Input that starts escaped is unescaped first; a bare item or container fragment is
        // wrapped in the root tags so the first parse attempt sees a whole document.
        if (input.startsWith("&lt;")) {
            log.warning("bad XML found: unescaping XML: " + input);
            input = XmlUtils.unescape(input);
        } else if (input.startsWith("<item") || input.startsWith("<container")) {
            log.warning("bad XML found: missing <DIDL-Lite> tag");
            input = DIDLprefix + input + DIDLsuffix;
        }

        // Any exception from the first attempt is dropped, and the repaired text below gets a
        // second attempt.
        try {
            return createPull(input);
        } catch (Exception e) {
            // retry below after repairing the XML
        }

        if (input.contains("</Pv:")) {
            log.warning("fixing bad pv end tag");
            input = input.replaceAll("</Pv:", "</pv:");
        }

        input = CommonUtils.fixBadEntities(input);

        // Keeps the text from the first item or container tag to the end and puts a fresh root tag
        // in front. Any closing root tag at the end of the input is kept and closes the new
        // prefix. The loop runs at most once because of the break.
        Pattern pattern = Pattern.compile("<(item|container).*", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            input = matcher.group(0);
            input = DIDLprefix + input;

            log.warning("bad XML found: replaced DIDLLite prefix");
            break;
        }

        return createPull(input);
    }

    /**
     * nextTag moves to the first start tag, which the DIDLLite constructor expects to be the root
     * element.
     */
    private static DIDLLite createPull(String input) throws XmlPullParserException, IOException {

        XmlPullParser parser = XmlUtils.createParser(input);

        parser.nextTag();

        return new DIDLLite(parser);
    }

    /**
     * Pulls the greedily matched LastChange body and removes tag-like text from it. Returns null
     * if there is no LastChange element or the body has no tags. The rebuilt document holds only
     * the LastChange property, so any other property in the original is dropped.
     */
    private static String fixBrokenLastChangeXML(String xml) {

        Pattern pattern = Pattern.compile("<LastChange>(.*)</LastChange>", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(xml);

        if (!matcher.find() || matcher.groupCount() != 1) {
            log.warning("LastChange tag not found in GENA XML");
            return null;
        }

        log.warning("detected LastChange tag in GENA XML");

        String lastChangeBody = matcher.group(1);

        // Without DOTALL the pattern works line by line, removing from the first '<' to the last
        // '>' on each line; for example "a<b>c</b>d" becomes "ad".
        String fixedLastChangeBody = lastChangeBody.replaceAll("<.*>", "");

        if (fixedLastChangeBody.equals(lastChangeBody)) {
            log.warning("LastChange text does not contains invalid XML tags");
            return null;
        }

        log.warning("LastChange tag contains invalid XML tags");

        String fixedXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">" +
                "<e:property>" +
                "<LastChange>" + fixedLastChangeBody + "</LastChange>" +
                "</e:property>" +
                "</e:propertyset>";

        return fixedXML;
    }

    /**
     * Starts the application through AppLauncher; it uses nothing else in this class.
     */
    public static void main(String[] args) throws Exception {
        AppLauncher.launch(new AppMain());
    }

    /**
     * Goes backwards so that removing a separator does not shift the next container to be checked
     * out of the loop's path.
     */
    private void removeSeparators() {

        for (int i = containers.size() - 1; i >= 0; i--) {

            DIDLContainer container = containers.get(i);
            if (container.isSeparator()) {
                removeObject(container);
            }
        }
    }

    public DIDLLite() {
    }

    /**
     * A root element that is not DIDL-Lite is only logged, and its children are still read. The
     * loop handles one child element per pass and ends when nextTag reaches an end tag. One
     * metadata buffer is reused and cleared for each element.
     */
    public DIDLLite(XmlPullParser parser) throws XmlPullParserException, IOException {
        try {
            parser.require(XmlPullParser.START_TAG, NS_DIDLLITE, "DIDL-Lite");
        } catch (XmlPullParserException e) {
            log.warning(e.toString());
        }

        DIDLObject.MetadataBuffer buffer = new DIDLObject.MetadataBuffer();

        while (parser.nextTag() == XmlPullParser.START_TAG) {

            String tagName = parser.getName();
            buffer.clear();

            if (tagName.equals("item")) {
                DIDLItem item = new DIDLItem(parser, buffer);

                // skip items of unknown class
                if (item.getUpnpClassId() == DIDLObject.INVALID_CLASS_ID) {
                    continue;
                }
                addObject(item);
            } else if (tagName.equals("container")) {
                DIDLContainer container = new DIDLContainer(parser, buffer);
                addObject(container);
            } else {
                log.warning("unmanaged DIDL-Lite tag: " + tagName);
                // Skips an unknown element by reading its text. Under the XmlPullParser contract,
                // nextText throws if the element has child elements, and that exception reaches
                // the caller.
                parser.nextText();
            }
        }

        try {
            parser.require(XmlPullParser.END_TAG, NS_DIDLLITE, "DIDL-Lite");
        } catch (XmlPullParserException e) {
            log.warning(e.toString());
        }
    }

    /**
     * Appends the other document's objects directly and does not check for duplicate ids the way
     * addObject does. In the id index, the other document's entries replace any with the same id.
     */
    public void addAll(DIDLLite didlLite) {

        _objects.addAll(didlLite._objects);
        addItemsById(didlLite._objects);

        containers.addAll(didlLite.getContainers());
        items.addAll(didlLite.getItems());

        _objectCountExcludeSeparators = null;
    }

    /**
     * Goes through addObject, so an object whose id is already present is dropped with a warning.
     */
    public void addAll(List<? extends DIDLObject> _objects) {

        for (DIDLObject object : _objects) {
            addObject(object);
        }
    }

    /**
     * Keeps the first object seen for an id; a later one with the same id is logged and ignored.
     * New objects go to the end of _objects and of their kind list.
     */
    public void addObject(DIDLObject object) {

        if (_objectsById.containsKey(object.getId())) {
            DIDLObject existingObject = _objectsById.get(object.getId());
            log.warning(String.format("addObject: discarding existing object (id: %s, new title: %s, existing title: %s)",
                    object.getId(), object.getTitle(), existingObject.getTitle()));
            return;
        }

        if (object.isContainer()) {
            containers.add((DIDLContainer) object);
        } else {
            items.add((DIDLItem) object);
        }

        _objects.add(object);

        _objectsById.put(object.getId(), object);

        _objectCountExcludeSeparators = null;
    }

    /**
     * Inserts at a position in _objects and silently ignores duplicate ids. Containers are always
     * appended to containers. An item is inserted at the same position in items only when there
     * are no containers, because only then do the two lists line up. For example, items [a, b]
     * with c at 1 gives [a, c, b].
     */
    public void addObject(DIDLObject object, int position) {
        if (_objectsById.containsKey(object.getId()))
            return;

        if (object.isContainer()) {
            containers.add((DIDLContainer) object);
        } else {
            if (containers.isEmpty()) {
                items.add(position, (DIDLItem) object);
            } else {
                items.add((DIDLItem) object);
            }
        }

        _objects.add(position, object);
        _objectsById.put(object.getId(), object);

        _objectCountExcludeSeparators = null;
    }

    /**
     * Empties all four collections; the album-art flag keeps its cached value.
     */
    public void clear() {

        _objectsById.clear();

        _objects.clear();
        containers.clear();
        items.clear();

        _objectCountExcludeSeparators = null;
    }

    /**
     * Appends the containers, then the items, to the ordered list of objects and to the id index.
     */
    protected void commit() {

        // initialize the ordered list of objects {containers, items} and by
        // id {containers, items}
        _objects.addAll(containers);
        _objects.addAll(items);

        // Entries are appended, so _objects should be empty before this is called; otherwise
        // objects appear twice in display order.
        addItemsById(containers);
        addItemsById(items);

        _objectCountExcludeSeparators = null;
    }

    /**
     * Returns the internal list itself, so changes made through it skip _objects and the id index.
     */
    public List<DIDLContainer> getContainers() {
        return containers;
    }

    public int getCount() {
        return _objects.size();
    }

    /**
     * Separators are subtracted only when the first container is one. After a year sort that is
     * the case, because a separator always goes in at index 0. Example: 10 objects including 3
     * separators give 7.
     */
    public int getCountExcludeSeparators() {
        if (_objectCountExcludeSeparators == null) {
            _objectCountExcludeSeparators = getCount();

            if (!containers.isEmpty()) {
                if (containers.get(0).isSeparator()) {

                    for (DIDLContainer container : containers) {
                        if (container.isSeparator()) {
                            _objectCountExcludeSeparators--;
                        }
                    }
                }
            }
        }

        return _objectCountExcludeSeparators;
    }

    public List<DIDLItem> getItems() {
        return items;
    }

    public DIDLObject getObjectAtPosition(int position) {
        return _objects.get(position);
    }

    public DIDLObject getObjectById(String id) {
        return _objectsById.get(id);
    }

    public List<DIDLObject> getObjects() {
        return _objects;
    }

    /**
     * Looks only at containers and stops at the first one with album art; the answer is computed
     * once and then cached.
     */
    public boolean hasChildWithAlbumArt() {

        if (_hasChildWithAlbumArt == null) {
            _hasChildWithAlbumArt = Boolean.FALSE;

            for (DIDLContainer container : containers) {

                if (container.getHighestResolutionAlbumArtURI() != null) {
                    _hasChildWithAlbumArt = Boolean.TRUE;
                    break;
                }
            }
        }
        return _hasChildWithAlbumArt;
    }

    /**
     * The target index applies to the list after removal. For example, moving from 0 to 2 in [a,
     * b, c] removes a and then inserts it at the end, giving [b, c, a].
     */
    public void moveObject(int from, int to) {

        DIDLObject object = removeObjectAtPosition(from);

        if (object == null) {
            return;
        }

        addObject(object, to);
    }

    public void removeObject(DIDLObject object) {

        if (object.isContainer()) {
            containers.remove(object);
        } else {
            items.remove(object);
        }

        _objects.remove(object);
        _objectsById.remove(object.getId());

        _objectCountExcludeSeparators = null;
    }

    /**
     * An index out of range throws from ArrayList.get; null comes back only if the stored element
     * is null.
     */
    public DIDLObject removeObjectAtPosition(int position) {

        DIDLObject object = getObjectAtPosition(position);

        if (object == null) {
            return null;
        }

        removeObject(object);

        return object;
    }

    /**
     * The text is quoted, so it matches as a literal, case-insensitive substring of the title, the
     * artist or (for items only) the album. For example, "bea" matches the title "The Beatles".
     * Separators are skipped, each object is added at most once, and the result shares the same
     * object instances.
     */
    public DIDLLite search(String regexp) {

        DIDLLite result = new DIDLLite();

        String regexRE = "(?i:.*" + Pattern.quote(regexp) + ".*)";

        try {
            for (DIDLObject object : _objects) {

                if (object instanceof DIDLContainer) {
                    DIDLContainer container = (DIDLContainer) object;
                    if (container.isSeparator())
                        continue;
                }
                if (object.getTitle().matches(regexRE)) {
                    result.addObject(object);
                    continue;
                }
                if (object.getArtist() != null && object.getArtist().matches(regexRE)) {
                    result.addObject(object);
                    continue;
                }
                if (object instanceof DIDLItem && ((DIDLItem) object).getAlbum().matches(regexRE)) {
                    result.addObject(object);
                    continue;
                }
            }
        } catch (PatternSyntaxException e) {
            log.warning("bad regexp: " + regexRE);
        }

        return result;
    }


    /**
     * Writes into an in-memory UTF-8 buffer with optional indentation and an optional XML
     * declaration; endDocument flushes the serializer before the buffer is turned into a string.
     */
    public String serialize(int indent, boolean withDeclaration, SerializeOptions serializeOptions) throws Exception {

        XmlSerializer serializer = XmlUtils.createSerializer();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        serializer.setOutput(outputStream, "UTF-8");
        XmlUtils.setIndent(serializer, indent);

        if (withDeclaration) {
            serializer.startDocument("UTF-8", null);
        }

        serialize(serializer, serializeOptions);

        serializer.endDocument();

        return outputStream.toString("UTF-8");


    }

    /**
     * Compact form with no indentation and no XML declaration.
     */
    public String serialize(SerializeOptions serializeOptions) throws Exception {
        return serialize(0, false, serializeOptions);
    }

    /**
     * Prefixes are bound before the root start tag so they are declared on it. Objects are written
     * in _objects order, separators included.
     */
    public void serialize(XmlSerializer serializer, SerializeOptions serializeOptions) throws Exception {

        serializer.setPrefix("", DIDLLite.NS_DIDLLITE);
        serializer.setPrefix("upnp", NS_UPNP);
        serializer.setPrefix("dc", NS_DC);
        serializer.setPrefix("dlna", NS_DLNA);
        serializer.setPrefix("sec", NS_SEC);
        serializer.setPrefix("pv", NS_PV);

        serializer.startTag(DIDLLite.NS_DIDLLITE, "DIDL-Lite");

        for (DIDLObject object : _objects) {
            object.serialize(serializer, serializeOptions);
        }

        serializer.endTag(DIDLLite.NS_DIDLLITE, "DIDL-Lite");
    }

    /**
     * Sets the server's UDN string only on items; containers are not touched.
     */
    public void setOwner(MediaServer mediaServer) {

        for (DIDLItem item : items) {
            item.setOwnerUdn(mediaServer.getDevice().getIdentity().getUdn().getIdentifierString());
        }
    }

    /**
     * Sorts by title and inserts no year separators.
     */
    public void sort() {
        sort(TITLE_COLLATOR);
    }

    /**
     * Removes old separators so they are not sorted as ordinary objects, and adds year separators
     * back only for a YearComparator. Because that can add and remove containers, the container
     * and item lists are then rebuilt in the new order. The id index does not depend on order, so
     * it stays as it is.
     */
    public void sort(Comparator<? super DIDLObject> comparator) {

        StopWatch stopWatch = new StopWatch();

        removeSeparators();

        Collections.sort(_objects, comparator);
        if (comparator instanceof YearComparator) {
            addYearSeparators();
        }

        containers.clear();
        items.clear();

        _objectCountExcludeSeparators = null;

        // refresh container and items lists

        for (DIDLObject object : _objects) {

            if (object.isContainer()) {
                containers.add((DIDLContainer) object);

            } else {
                items.add((DIDLItem) object);
            }
        }

        stopWatch.logElapsed(String.format(Locale.US, "sort %d items", _objects.size()));
    }

    // returns true if sorting by track number is possible.
    public boolean sortByTrackNumber() {

        List<Integer> trackNumbers = new ArrayList<Integer>();
        for (DIDLItem item : items) {

            int trackNumber = item.inferTrackNumber();
            if (trackNumber == -1 || trackNumbers.contains(trackNumber))
                return false;

            trackNumbers.add(trackNumber);
        }
        Collections.sort(items, TRACKNUMBER_COMPARATOR);
        int next = 0;
        for (int i = 0; i < _objects.size() && next < items.size(); i++) {
            if (!_objects.get(i).isContainer()) {
                _objects.set(i, items.get(next++));
            }
        }
        return true;

    }

    /**
     * Ascending order by original track number.
     */
    public static Comparator<DIDLItem> TRACKNUMBER_COMPARATOR = new Comparator<DIDLItem>() {

        @Override
        public int compare(DIDLItem arg0, DIDLItem arg1) {

            if (arg0.getOriginalTrackNumber() > arg1.getOriginalTrackNumber())
                return 1;
            if (arg0.getOriginalTrackNumber() == arg1.getOriginalTrackNumber())
                return 0;
            return -1;
        }
    };
}
