/*
 * Maps between MIME types, format names and file extensions using static tables filled once at
 * class load. mimeToFormat and formatToExtension are written out by hand, and the other three maps
 * are derived from them in the static block. MIME lookups through getFormatForMimeType drop
 * parameters after ';' and lower-case the type, and an unknown type becomes the string "Unknown".
 */
package app.audio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class MediaFormats {
    private static final Logger LOGGER = Logger.getLogger(MediaFormats.class.getName());

    /**
     * Keeps insertion order, so the reverse fill leaves the last MIME listed for each format in
     * formatToMime, e.g. MP4 maps to video/mp4 and AVI to video/x-msvideo.
     */
    static Map<String, String> mimeToFormat = new LinkedHashMap<>();
    static Map<String, String> formatToExtension = new HashMap<>();
    static Map<String, String> extensionToFormat = new HashMap<>();
    static Map<String, String> formatToMime = new HashMap<>();
    static Map<String, List<String>> formatToMimes = new HashMap<>();

    static {
        mimeToFormat.put("video/vnd.dlna.mpeg-tts", "MPEG2");
        mimeToFormat.put("video/mpeg2", "MPEG2");
        mimeToFormat.put("video/mpeg", "MPEG");
        mimeToFormat.put("application/vnd.apple.mpegurl", "HLS");
        mimeToFormat.put("application/x-mpegurl", "HLS");
        mimeToFormat.put("video/x-m4v", "M4V");
        mimeToFormat.put("video/mp4v-es", "MP4");
        mimeToFormat.put("video/mp4", "MP4");
        mimeToFormat.put("video/mp2t", "TS");
        mimeToFormat.put("video/quicktime", "MOV");
        mimeToFormat.put("video/x-ms-wmv", "WMV");
        mimeToFormat.put("video/x-ms-asf", "ASF");
        mimeToFormat.put("video/x-ms-video", "AVI");

        mimeToFormat.put("video/divx", "DIVX");
        mimeToFormat.put("video/vnd.divx", "DIVX");
        mimeToFormat.put("video/x-divx", "DIVX");

        mimeToFormat.put("video/x-ms-avi", "AVI");
        mimeToFormat.put("video/avi", "AVI");
        mimeToFormat.put("video/x-msvideo", "AVI");

        mimeToFormat.put("video/x-mkv", "MKV");
        mimeToFormat.put("video/mkv", "MKV");

        mimeToFormat.put("video/x-matroska", "MKV");
        mimeToFormat.put("video/ogg", "OGG");
        mimeToFormat.put("video/3gpp", "3GP");
        mimeToFormat.put("video/webm", "WEBM");
        mimeToFormat.put("application/flv", "FLV");
        mimeToFormat.put("video/x-flv", "FLV");
        mimeToFormat.put("video/flv", "FLV");
        mimeToFormat.put("video/wtv", "WTV");
        mimeToFormat.put("application/vnd.rn-realmedia-vbr", "RMVB");
        mimeToFormat.put("video/vnd.rn-realvideo", "RV");
        mimeToFormat.put("application/vnd.rn-realmedia", "RM");

        formatToExtension.put("MPEG", "mpg");
        formatToExtension.put("MPEG2", "m2v");
        formatToExtension.put("HLS", "m3u8");
        formatToExtension.put("MP4", "mp4");
        formatToExtension.put("M4V", "m4v");
        formatToExtension.put("TS", "ts");
        formatToExtension.put("MOV", "mov");
        formatToExtension.put("WMV", "wmv");
        formatToExtension.put("ASF", "asf");
        formatToExtension.put("AVI", "avi");
        formatToExtension.put("MKV", "mkv");
        formatToExtension.put("OGG", "ogv");
        formatToExtension.put("WEBM", "webm");
        formatToExtension.put("FLV", "flv");
        formatToExtension.put("WTV", "wtv");
        // M2TS has an extension here but no MIME entry, so it gets no value in formatToMime or
        // formatToMimes.
        formatToExtension.put("M2TS", "m2ts");
        formatToExtension.put("3GP", "3gp");
        formatToExtension.put("DIVX", "divx");
        formatToExtension.put("RMVB", "rmvb");
        formatToExtension.put("RV", "rv");
        formatToExtension.put("RM", "rm");

        // fill reverse maps
        for (Map.Entry<String, String> entry : mimeToFormat.entrySet()) {
            formatToMime.put(entry.getValue(), entry.getKey());
        }
        // Each extension value is distinct, so this reverse map is one-to-one.
        for (Map.Entry<String, String> entry : formatToExtension.entrySet()) {
            extensionToFormat.put(entry.getValue(), entry.getKey());
        }

        // Runs after the reverse fill, so m2ts now resolves to TS instead of the M2TS it just
        // received.
        extensionToFormat.put("m2ts", "TS");
        extensionToFormat.put("mts", "TS");

        // Groups the MIME types of each format in insertion order; AVI, for example, gets four.
        for (Map.Entry<String, String> entry : mimeToFormat.entrySet()) {
            String mime = entry.getKey();
            String format = entry.getValue();
            List<String> list = formatToMimes.get(format);
            if (list == null) {
                list = new ArrayList<String>();
                formatToMimes.put(format, list);
            }
            list.add(mime);
        }
        // Must run after the grouping loop has created the MP4 list. video/3gpp also remains under
        // 3GP.
        formatToMimes.get("MP4").add("video/3gpp");
    }

    /**
     * Returns a view backed by the static map rather than a copy.
     */
    public static Set<String> getSupportedExtensions() {
        return extensionToFormat.keySet();
    }

    /**
     * The lookup is case-sensitive and returns null for an unlisted extension.
     */
    public static String getFormatForExtension(String extension) {
        if ("m4v".equals(extension)) {
            // Map 'm4v' to MP4 instead of M4V
            return "MP4";
        }

        return extensionToFormat.get(extension);
    }

    /**
     * Example: "Video/MP4; codecs=avc1" splits into "Video/MP4" and " codecs=avc1", lower-cases
     * the first part to video/mp4 and yields MP4. An empty string gives no parts and therefore
     * "Unknown".
     */
    public static String getFormatForMimeType(String mime) {
        String[] parts = org.apache.commons.lang3.StringUtils.split(mime, ';');
        if (parts.length == 0) return "Unknown";
        String v = mimeToFormat.get(parts[0].toLowerCase(Locale.ROOT));
        return v == null ? "Unknown" : v;
    }

    private static String getExtensionForFormat(String videoFormat) {
        return formatToExtension.get(videoFormat);
    }

    /**
     * An unknown type yields "Unknown", which has no extension entry, so the result is null.
     */
    public static String getExtensionForMimeType(String mimeType) {
        return getExtensionForFormat(getFormatForMimeType(mimeType));
    }

    public static boolean isTransportStreamMimeType(String mime) {
        return false;
    }

    /**
     * Returns the stored list itself, or null when the format has no list, as with "Unknown".
     */
    public static List<String> getEquivalentMimeTypes(String mimeType) {
        String format = getFormatForMimeType(mimeType);
        return formatToMimes.get(format);
    }

    private static String getMimeTypeForFormat(String format) {
        String mime = formatToMime.get(format);
        if (mime == null) {
            return null;
        } else {
            return mime;
        }
    }

    /**
     * Goes from extension to format to a single MIME type, e.g. mts to TS to video/mp2t. Returns
     * null for an unlisted extension.
     */
    public static String getMimeTypeForExtension(String extension) {
        String format = getFormatForExtension(extension);
        if (format == null) {
            return null;
        } else {
            return getMimeTypeForFormat(format);
        }
    }

    /**
     * The array follows the insertion order of mimeToFormat.
     */
    public static String[] getSupportedMimeTypes() {
        String[] result = new String[MediaFormats.mimeToFormat.keySet().size()];
        MediaFormats.mimeToFormat.keySet().toArray(result);
        return result;
    }

    /**
     * Lower-cases the type but keeps any parameters, so "video/mp4; codecs=x" is not matched here.
     */
    public static boolean isSupportedMimeType(String mimeType) {
        return mimeToFormat.containsKey(mimeType.toLowerCase(Locale.ROOT));
    }

    /**
     * Matches by prefix, so trailing parameters are allowed.
     */
    public static boolean isHlsMimeType(String mime) {
        if (mime == null) return false;
        mime = mime.toLowerCase(Locale.US);
        if (mime.startsWith("application/vnd.apple.mpegurl")) return true;
        if (mime.startsWith("application/x-mpegurl")) return true;
        return false;
    }

    /**
     * The "video/" prefix test is case-sensitive, while the supported-type check lower-cases
     * first.
     */
    public static boolean isVideoMimeType(String type) {
        if (type == null) return false;
        return MediaFormats.isSupportedMimeType(type) || type.startsWith("video/");
    }

}
