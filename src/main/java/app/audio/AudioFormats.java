/*
 * Lookup tables that map between audio format names, file extensions and MIME types, plus a
 * lossless flag per format. Four tables are filled by hand in the static initializer. The
 * extension-to-format table and the per-format alias lists are then derived from them, so those
 * two loops must stay after the hand-written entries. Lookups by MIME type first strip any
 * parameters after ';', resolve the base type to a format name, and then read the other tables
 * with that name. An unknown MIME type resolves to the string "Unknown", which has no entry in any
 * table, so the follow-on lookups return null or false.
 */
package app.audio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AudioFormats {

	/**
	 * Many-to-one: several spellings of each MIME type, with audio/ and application/ prefixes and
	 * x- variants, map to one format name. Keys are matched exactly, case included, which is why
	 * audio/L16 and audio/l16 both appear.
	 */
	static Map<String, String> mimeToFormat = new HashMap<String, String>();
	/**
	 * Formats missing here, such as WMA, count as lossy because isLosslessFormat turns a null into
	 * false.
	 */
	static Map<String, Boolean> losslessByFormat = new HashMap<String, Boolean>();
	/**
	 * The extensions are all distinct, so inverting this table at the end of the static block
	 * loses nothing. They are lower case except L16 and L24, and lookups are case sensitive.
	 */
	static Map<String, String> extensionByFormat = new HashMap<String, String>();
	static Map<String, String> formatByExtension = new HashMap<String, String>();
	/**
	 * Holds one MIME type per format. This is the value that getMimeTypes lists and that
	 * getMimeByExtension returns.
	 */
	static Map<String, String> mimeByFormat = new HashMap<String, String>();
	/**
	 * Built from mimeToFormat. Each format name maps to every MIME string that resolves to it, for
	 * example "WavPack" to eight entries. List order follows HashMap iteration and is unspecified.
	 */
	static Map<String, List<String>> mimeAliases = new HashMap<String, List<String>>();

	static {
		losslessByFormat.put("MKA", false);
		losslessByFormat.put("AC3", false);
		losslessByFormat.put("AIFF", true);
		losslessByFormat.put("FLAC", true);
		losslessByFormat.put("M4A", false);
		losslessByFormat.put("Monkey's Audio", true);
		losslessByFormat.put("AAC", false);
		losslessByFormat.put("MP1", false);
		losslessByFormat.put("MP2", false);
		losslessByFormat.put("MP3", false);
		losslessByFormat.put("Musepack", false);
		losslessByFormat.put("OGG", false);
		losslessByFormat.put("WAV", true);
		losslessByFormat.put("L16", true);
		losslessByFormat.put("L24", true);
		losslessByFormat.put("WavPack", true);
		losslessByFormat.put("TAK", true);
		losslessByFormat.put("AMR", false);
		losslessByFormat.put("RA", false);
		losslessByFormat.put("OPUS", false);
		losslessByFormat.put("DFF", true);
		losslessByFormat.put("DSF", true);
		losslessByFormat.put("DSD", true);
		losslessByFormat.put("MPEG-DASH", false);

		extensionByFormat.put("MKA", "mka");
		extensionByFormat.put("AC3", "ac3");
		extensionByFormat.put("AIFF", "aiff");
		extensionByFormat.put("FLAC", "flac");
		extensionByFormat.put("M4A", "m4a");
		extensionByFormat.put("Monkey's Audio", "ape");
		extensionByFormat.put("AAC", "aac");
		extensionByFormat.put("MP1", "mp1");
		extensionByFormat.put("MP2", "mp2");
		extensionByFormat.put("MP3", "mp3");
		extensionByFormat.put("Musepack", "mpc");
		extensionByFormat.put("OGG", "ogg");
		extensionByFormat.put("WAV", "wav");
		extensionByFormat.put("L16", "L16");
		extensionByFormat.put("L24", "L24");
		extensionByFormat.put("WavPack", "wv");
		extensionByFormat.put("TAK", "tak");
		extensionByFormat.put("AMR", "amr");
		extensionByFormat.put("WMA", "wma");
		extensionByFormat.put("RA", "ra");
		extensionByFormat.put("OPUS", "opus");
		extensionByFormat.put("DFF", "dff");
		extensionByFormat.put("DSF", "dsf");
		extensionByFormat.put("DSD", "dsd");
		extensionByFormat.put("MPEG-DASH", "mpd");

		mimeByFormat.put("MKA", "audio/x-matroska");
		mimeByFormat.put("AC3", "audio/ac3");
		mimeByFormat.put("AIFF", "audio/x-aiff");
		mimeByFormat.put("FLAC", "audio/x-flac");
		mimeByFormat.put("M4A", "audio/m4a");
		mimeByFormat.put("Monkey's Audio", "audio/x-ape");
		mimeByFormat.put("AAC", "audio/aac");
		mimeByFormat.put("MP1", "audio/mp1");
		mimeByFormat.put("MP2", "audio/mpeg");
		mimeByFormat.put("MP3", "audio/mpeg");
		mimeByFormat.put("Musepack", "audio/x-musepack");
		mimeByFormat.put("OGG", "audio/x-ogg");
		mimeByFormat.put("WAV", "audio/x-wav");
		mimeByFormat.put("L16", "audio/L16");
		mimeByFormat.put("L24", "audio/L24");
		mimeByFormat.put("WavPack", "audio/x-wavpack");
		mimeByFormat.put("TAK", "audio/x-tak");
		mimeByFormat.put("AMR", "audio/amr");
		mimeByFormat.put("WMA", "audio/x-ms-wma");
		mimeByFormat.put("RA", "audio/vnd.rn-realaudio");
		mimeByFormat.put("OPUS", "audio/opus");
		mimeByFormat.put("DFF", "audio/x-dff");
		mimeByFormat.put("DSF", "audio/x-dsf");
		mimeByFormat.put("DSD", "audio/x-dsd");
		mimeByFormat.put("MPEG-DASH", "application/dash+xml");

		// Every value here must be a format name spelled exactly as in the tables above, such as
		// "Monkey's Audio" with its apostrophe. Otherwise the later lookups by that name return
		// null.
		mimeToFormat.put("audio/x-matroska", "MKA");
		mimeToFormat.put("audio/ac3", "AC3");
		mimeToFormat.put("audio/aiff", "AIFF");
		mimeToFormat.put("audio/aifc", "AIFF");
		mimeToFormat.put("audio/x-aifc", "AIFF");
		mimeToFormat.put("application/aiff", "AIFF");
		mimeToFormat.put("audio/x-aiff", "AIFF");
		mimeToFormat.put("application/x-aiff", "AIFF");
		mimeToFormat.put("audio/aif", "AIFF");
		mimeToFormat.put("application/aif", "AIFF");
		mimeToFormat.put("audio/x-aif", "AIFF");
		mimeToFormat.put("application/x-aif", "AIFF");
		mimeToFormat.put("audio/flac", "FLAC");
		mimeToFormat.put("application/flac", "FLAC");
		mimeToFormat.put("audio/x-flac", "FLAC");
		mimeToFormat.put("application/x-flac", "FLAC");
		mimeToFormat.put("audio/ape", "Monkey's Audio");
		mimeToFormat.put("application/ape", "Monkey's Audio");
		mimeToFormat.put("audio/x-ape", "Monkey's Audio");
		mimeToFormat.put("application/x-ape", "Monkey's Audio");
		mimeToFormat.put("audio/monkeysaudio", "Monkey's Audio");
		mimeToFormat.put("application/monkeysaudio", "Monkey's Audio");
		mimeToFormat.put("audio/x-monkeysaudio", "Monkey's Audio");
		mimeToFormat.put("application/x-monkeysaudio", "Monkey's Audio");
		mimeToFormat.put("audio/monkeys-audio", "Monkey's Audio");
		mimeToFormat.put("application/monkeys-audio", "Monkey's Audio");
		mimeToFormat.put("audio/x-monkeys-audio", "Monkey's Audio");
		mimeToFormat.put("application/x-monkeys-audio", "Monkey's Audio");
		mimeToFormat.put("audio/3gpp", "AAC");
		mimeToFormat.put("audio/3gpp2", "AAC");
		mimeToFormat.put("audio/aac", "AAC");
		mimeToFormat.put("audio/aacp", "AAC");
		mimeToFormat.put("audio/x-aac", "AAC");
		mimeToFormat.put("audio/mp4", "M4A");
		mimeToFormat.put("audio/m4a", "M4A");
		mimeToFormat.put("audio/x-mp4", "M4A");
		mimeToFormat.put("application/x-mp4", "M4A");
		mimeToFormat.put("audio/x-m4a", "M4A");
		mimeToFormat.put("application/x-m4a", "M4A");
		mimeToFormat.put("audio/x-m4b", "M4A");
		mimeToFormat.put("application/x-m4b", "M4A");
		mimeToFormat.put("audio/x-m4p", "M4A");
		mimeToFormat.put("application/x-m4p", "M4A");
		mimeToFormat.put("audio/mpeg4", "M4A");
		mimeToFormat.put("application/mpeg4", "M4A");
		mimeToFormat.put("audio/mp1", "MP1");
		mimeToFormat.put("application/mp1", "MP1");
		mimeToFormat.put("audio/mp2", "MP2");
		mimeToFormat.put("application/mp2", "MP2");
		mimeToFormat.put("audio/x-mpegaudio", "MP3");
		mimeToFormat.put("audio/mp3", "MP3");
		mimeToFormat.put("application/mp3", "MP3");
		mimeToFormat.put("audio/x-mp3", "MP3");
		mimeToFormat.put("application/x-mp3", "MP3");
		mimeToFormat.put("audio/x-mpeg", "MP3");
		mimeToFormat.put("audio/mpeg", "MP3");
		mimeToFormat.put("application/mpeg", "MP3");
		mimeToFormat.put("audio/mpeg3", "MP3");
		mimeToFormat.put("audio/x-mpeg3", "MP3");
		mimeToFormat.put("application/mpeg3", "MP3");
		mimeToFormat.put("audio/mpg", "MP3");
		mimeToFormat.put("audio/x-mpg", "MP3");
		mimeToFormat.put("audio/musepack", "Musepack");
		mimeToFormat.put("application/musepack", "Musepack");
		mimeToFormat.put("audio/x-musepack", "Musepack");
		mimeToFormat.put("application/x-musepack", "Musepack");
		mimeToFormat.put("audio/mpc", "Musepack");
		mimeToFormat.put("application/mpc", "Musepack");
		mimeToFormat.put("audio/x-mpc", "Musepack");
		mimeToFormat.put("application/x-mpc", "Musepack");
		mimeToFormat.put("audio/vorbis", "OGG");
		mimeToFormat.put("audio/ogg", "OGG");
		mimeToFormat.put("application/ogg", "OGG");
		mimeToFormat.put("audio/x-ogg", "OGG");
		mimeToFormat.put("application/x-ogg", "OGG");
		mimeToFormat.put("audio/wav", "WAV");
		mimeToFormat.put("application/wav", "WAV");
		mimeToFormat.put("audio/x-wav", "WAV");
		mimeToFormat.put("application/x-wav", "WAV");
		mimeToFormat.put("audio/wave", "WAV");
		mimeToFormat.put("application/wave", "WAV");
		mimeToFormat.put("audio/x-wave", "WAV");
		mimeToFormat.put("application/x-wave", "WAV");
		mimeToFormat.put("audio/wavpack", "WavPack");
		mimeToFormat.put("application/wavpack", "WavPack");
		mimeToFormat.put("audio/x-wavpack", "WavPack");
		mimeToFormat.put("application/x-wavpack", "WavPack");
		mimeToFormat.put("audio/wv", "WavPack");
		mimeToFormat.put("application/wv", "WavPack");
		mimeToFormat.put("audio/x-wv", "WavPack");
		mimeToFormat.put("application/x-wv", "WavPack");
		mimeToFormat.put("audio/x-ms-wma", "WMA");
		mimeToFormat.put("application/x-ms-wma", "WMA");
		mimeToFormat.put("audio/wma", "WMA");
		mimeToFormat.put("application/wma", "WMA");
		mimeToFormat.put("audio/lpcm", "L16");
		mimeToFormat.put("audio/L16", "L16");
		mimeToFormat.put("audio/l16", "L16");
		mimeToFormat.put("audio/L24", "L24");
		mimeToFormat.put("audio/l24", "L24");
		mimeToFormat.put("audio/tak", "TAK");
		mimeToFormat.put("audio/x-tak", "TAK");
		mimeToFormat.put("audio/amr", "AMR");
		mimeToFormat.put("audio/vnd.rn-realaudio", "RA");
		mimeToFormat.put("audio/x-pn-realaudio", "RA");
		mimeToFormat.put("audio/opus", "OPUS");
		mimeToFormat.put("audio/x-dff", "DFF");
		mimeToFormat.put("audio/dff", "DFF");
		mimeToFormat.put("audio/x-dsf", "DSF");
		mimeToFormat.put("audio/dsf", "DSF");
		mimeToFormat.put("audio/x-dsd", "DSD");
		mimeToFormat.put("audio/dsd", "DSD");
		mimeToFormat.put("application/dash+xml", "MPEG-DASH");

		// Inverts extensionByFormat. If two formats ever shared an extension, whichever came later
		// in HashMap order would win without notice.
		for (Map.Entry<String, String> entry : extensionByFormat.entrySet()) {
			formatByExtension.put(entry.getValue(), entry.getKey());
		}

		// Groups the MIME keys by their format, creating each list the first time that format is
		// seen.
		for (Map.Entry<String, String> entry : mimeToFormat.entrySet()) {
			String mime = entry.getKey();
			String format = entry.getValue();
			List<String> aliases = mimeAliases.get(format);

			if (aliases == null) {
				aliases = new ArrayList<String>();
				mimeAliases.put(format, aliases);
			}

			aliases.add(mime);
		}
	}

	/**
	 * Returns the key-set view of the map rather than a copy, so removing from it removes
	 * mappings. "oga" is not in it, even though getFormatByExtension accepts it.
	 */
	public static Set<String> getExtensions() {
		return formatByExtension.keySet();
	}

	/**
	 * A values view that may hold duplicates: MP2 and MP3 both contribute audio/mpeg.
	 */
	public static Collection<String> getMimeTypes() {
		return mimeByFormat.values();
	}

	/**
	 * "oga" has no table entry and is special-cased as OGG. Other unknown extensions return null,
	 * as does any case variant such as "MP3".
	 */
	public static String getFormatByExtension(String extension) {
		if ("oga".equals(extension)) {
			return "OGG";
		}

		return formatByExtension.get(extension);
	}

	/**
	 * StringUtils.split drops empty tokens. So "audio/flac; rate=1" gives "audio/flac", which
	 * resolves to FLAC, while "" or ";" give an empty array and "Unknown". Nothing is trimmed, so
	 * "audio/flac ;x" leaves a trailing space and misses the table.
	 */
	public static String getFormatByMime(String mime) {
		String[] a = org.apache.commons.lang3.StringUtils.split(mime, ';');

		if (a.length == 0) {
			return "Unknown";
		}

		String ret = mimeToFormat.get(a[0]);

		return ret != null ? ret : "Unknown";
	}

	private static String getExtensionByFormat(String format) {
		return extensionByFormat.get(format);
	}

	/**
	 * Example: "audio/x-wav" goes to WAV and then to "wav". Unknown types give null, because no
	 * extension is stored for "Unknown".
	 */
	public static String getExtensionByMime(String mime) {
		String format = getFormatByMime(mime);
		return getExtensionByFormat(format);
	}

	/**
	 * A null from the map means the format has no lossless entry (WMA, "Unknown"), and it is
	 * treated as lossy.
	 */
	private static boolean isLosslessFormat(String format) {
		Boolean ret = losslessByFormat.get(format);
		return ret == null ? false : ret;
	}

	/**
	 * Example: "audio/x-flac" goes to FLAC and gives true; "audio/x-ms-wma" goes to WMA and gives
	 * false.
	 */
	public static boolean isLosslessMime(String mime) {
		String format = getFormatByMime(mime);
		return isLosslessFormat(format);
	}

	/**
	 * Returns every spelling that shares the given type's format, the given type included;
	 * "audio/x-m4a" yields the twelve M4A keys. Unknown types get null, not an empty list. The
	 * stored list itself is returned, so a caller that changes it changes the table.
	 */
	public static List<String> getMimeAliases(String mime) {
		String format = getFormatByMime(mime);

		return mimeAliases.get(format);
	}

	/**
	 * Takes a format name, not a MIME type. Names are case sensitive, so "flac" gives null.
	 */
	public static String getMimeByFormat(String format) {
		return mimeByFormat.get(format);
	}

	/**
	 * Two-step lookup through the format name. For example, "ape" goes to Monkey's Audio and then
	 * audio/x-ape, and "oga" goes to OGG and then audio/x-ogg.
	 */
	public static String getMimeByExtension(String extension) {
		String format = getFormatByExtension(extension);

		if (format == null) {
			return null;
		}

		return getMimeByFormat(format);
	}

	/**
	 * Strips parameters the same way getFormatByMime does, but null and empty input return false.
	 */
	public static boolean isKnownMime(String mime) {
		if (mime == null) {
			return false;
		}

		String[] a = org.apache.commons.lang3.StringUtils.split(mime, ';');

		if (a.length == 0) {
			return false;
		}

		return mimeToFormat.containsKey(a[0]);
	}
}
