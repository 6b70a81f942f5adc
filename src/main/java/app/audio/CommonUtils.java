/*
 * Static helpers for parsing numbers and dotted IPv4 strings, reading and writing files as bytes
 * or UTF-8 text, hex MD5 digests, file-name and path handling, subtitle lookup, local and private
 * address checks, version comparison and joining. The methods are independent except for state set
 * once at class load: IS_ANDROID from a reflective probe, and IP_VALIDATOR, which stays null if
 * its construction throws and then makes isPrivateIp answer false. Path helpers treat '/' as the
 * separator.
 */
package app.audio;

import app.config.Configuration;

import com.twmacinta.util.MD5;
import com.twmacinta.util.MD5InputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class CommonUtils {

	private final static Logger LOG = Logger.getLogger(CommonUtils.class
			.getName());

	/**
	 * findSubtitleFor tries these in order, so a .srt file wins over a .ssa one.
	 */
	public static final List<String> SUBTITLE_EXTENSIONS = Arrays.asList(
			"srt", "ssa");
	final static List<String> DOCUMENT_EXTENSIONS = Arrays.asList("pdf");
	/**
	 * Computed once when the class loads.
	 */
	public static final boolean IS_ANDROID = detectAndroid();
	/**
	 * Each of these becomes '_' in sanitizeFileName.
	 */
	private static List<Character> ILLEGAL_FILENAME_CHARS = Arrays.asList(':',
			'*', '?', '\"', '<', '>', '/', '\\', '|');
	static IpAddressValidator IP_VALIDATOR;

	static {
		try {
			// Catching Throwable also covers errors such as a class failing to load, leaving
			// IP_VALIDATOR null.
			IP_VALIDATOR = new IpAddressValidator();
		} catch (Throwable e) {
			LOG.warning("cannot create IPAddressValidator");
		}
	}

	/**
	 * Empty, null and the literal text null all yield def, so a property set to null reads as
	 * unset.
	 */
	public static String getPropertyOrDefault(Configuration properties,
			final String key, final String def) {
		final String property = properties.getProperty(key);
		if (org.apache.commons.lang3.StringUtils.isEmpty(property) || "null".equals(property)) {
			return def;
		}
		return property;
	}

	/**
	 * True only when android.os.Build loads through the context class loader and its static ID is
	 * not null; any exception means false.
	 */
	private static boolean detectAndroid() {
		try {
			Class<?> buildClass = Thread.currentThread()
					.getContextClassLoader().loadClass("android.os.Build");
			Field idField = buildClass.getField("ID");
			Object id = idField.get(null);
			if (id != null) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Sizes the buffer from File.length() cast to int and fills it with one read call.
	 */
	public static byte[] readAllBytes(File f) throws IOException {
		BufferedInputStream in = null;
		byte[] buf = null;
		try {
			final int length = (int) f.length();
			buf = new byte[length];
			in = new BufferedInputStream(new FileInputStream(f));
			in.read(buf);
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(in);

		}
		return buf;
	}

	public static String readText(File f) throws IOException {
		// Decodes as UTF-8, matching writeText.
		return new String(readAllBytes(f), "UTF-8");
	}

	/** The text in Unicode composed form (NFC), so equal names compare and store alike. */
	public static String normalize(String text) {
		return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC);
	}

	/**
	 * Cuts at the last dot: a.b.mp3 gives a.b; a name with no dot comes back unchanged.
	 */
	public static String withoutExtension(String fileName) {
		int index = fileName.lastIndexOf('.');
		if (index == -1) {
			return fileName;
		}
		return fileName.substring(0, index);
	}

	public static String stripQuery(String url) {
		int pos = url.indexOf("?");
		if (pos != -1) {
			return url.substring(0, pos);
		}
		return url;
	}

	/**
	 * Null input gives null; unparsable text is logged and gives null.
	 */
	public static Double parseDoubleOrNull(String string) {
		if (string == null) {
			return null;
		}
		try {
			return Double.parseDouble(string);
		} catch (NumberFormatException e) {
			CommonUtils.LOG.warning(String.format(
					"cannot parse double (%s): %s", string, e));
			return null;
		}
	}

	public static Integer parseIntOrNull(String string) {
		return parseIntOrNull(string, true);
	}

	/**
	 * log set to false lets callers probe text without a warning.
	 */
	public static Integer parseIntOrNull(String string, boolean log) {
		if (string == null) {
			return null;
		}
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			if (log) {
				CommonUtils.LOG.warning(String.format(
						"cannot parse int (%s): %s", string, e));
			}
			return null;
		}

	}

	public static Long parseLongOrNull(String string) {
		if (string == null) {
			return null;
		}
		try {
			return Long.parseLong(string);
		} catch (NumberFormatException e) {
			CommonUtils.LOG.warning(String.format("cannot parse long (%s): %s",
					string, e));
			return null;
		}
	}

	/**
	 * Example: a:b?.txt becomes a_b_.txt.
	 */
	public static String sanitizeFileName(String fileName) {

		return removeIllegalChars(fileName, ILLEGAL_FILENAME_CHARS);
	}

	private static String removeIllegalChars(String fileName,
			List<Character> illegalChars) {
		StringBuilder ret = new StringBuilder(fileName.length());
		for (int i = 0; i < fileName.length(); i++) {
			char c = fileName.charAt(i);

			// Listed characters become '_', characters below space are dropped, and the result is
			// trimmed.
			if (illegalChars.contains(c)) {
				ret.append('_');
			} else if (c >= 0x20) {
				ret.append(c);
			}

		}
		return ret.toString().trim();
	}

	public static void writeText(File file, String text) throws IOException {
		writeBytes(file, text.getBytes("UTF-8"));
	}

	/**
	 * On a failed write the partial file is deleted before the exception is rethrown.
	 */
	public static void writeBytes(File file, byte[] buf) throws IOException {
		BufferedOutputStream writer = new BufferedOutputStream(
				new FileOutputStream(file), 8192);
		try {
			writer.write(buf);
		} catch (IOException e) {
			org.apache.commons.io.FileUtils.deleteQuietly(file);
			throw e;
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(writer);
		}
	}

	public static void writeTextToPath(String path, String text)
			throws IOException {
		writeText(new File(path), text);

	}

	/**
	 * Encodes with the platform default charset, unlike md5OfUtf8, so results can differ for
	 * non-ASCII text; returns null if reading fails.
	 */
	public static String md5OfString(String string) {
		String md5 = null;
		InputStream is = new ByteArrayInputStream(string.getBytes());
		byte[] buf = new byte[1024 * 64];
		MD5InputStream md5Is = new MD5InputStream(is);
		try {
			while (md5Is.read(buf) != -1) {
			}
		} catch (IOException e) {
			CommonUtils.LOG.warning("cannot generate md5: " + e);
			return null;
		}
		org.apache.commons.io.IOUtils.closeQuietly(md5Is);
		// The digest is taken only after the stream has been read to its end.
		md5 = MD5.asHex(md5Is.hash());
		return md5;
	}

	/**
	 * Writable if FileUtils.touch succeeds. Otherwise it tries to grow the file by one byte and shrink
	 * it back, leaving the length unchanged. Opening with "rw" creates a missing file.
	 */
	public static boolean checkWritable(File file) {
		boolean success = false;
		RandomAccessFile raf = null;
		try {
			org.apache.commons.io.FileUtils.touch(file);
			success = true;
		} catch (IOException e) {
			try {
				raf = new RandomAccessFile(file, "rw");
				long pos = raf.length();
				raf.setLength(pos + 1);
				raf.setLength(pos);
				success = true;
			} catch (IOException ex) {

			} finally {
				org.apache.commons.io.IOUtils.closeQuietly(raf);
			}
		}
		return success;
	}

	/**
	 * count is in chars: truncate of hello to 3 gives hel; a negative count throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String truncate(String string, int count) {
		if (string.length() <= count) {
			return string;
		}
		return string.substring(0, count);

	}

	/**
	 * The key repeats cyclically: for five bytes and a two-byte key, key indices run 0, 1, 0, 1,
	 * 0. An empty key with a non-empty buffer throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] xorBytes(byte[] buf, byte[] key) {
		byte[] ret = new byte[buf.length];
		int keyPos = 0;
		for (int i = 0; i < buf.length; i++) {

			ret[i] = (byte) (buf[i] ^ key[keyPos]);
			if (++keyPos >= key.length) {
				keyPos = 0;
			}
		}

		return ret;
	}

	public static void appendFormatted(StringBuilder b, String formatString,
			Object value) {
		// Null or empty values add nothing, so no fragment is formatted around a blank value.
		if (value == null || value.toString().length() == 0) {
			return;
		}
		b.append(String.format(formatString, value));
	}

	public static String md5OfFile(final String strFile) throws IOException {
		InputStream is = new FileInputStream(strFile);
		// md5OfStream closes the stream.
		return md5OfStream(is);
	}

	/**
	 * Reads to the end in 64 KiB chunks, closes the stream even on failure, then returns the
	 * digest as hex.
	 */
	public static String md5OfStream(InputStream is) throws IOException {
		byte[] buf = new byte[1024 * 64];
		MD5InputStream md5Is = new MD5InputStream(
				new BufferedInputStream(is));
		try {
			while (md5Is.read(buf) != -1) {
			}
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(md5Is);
		}
		return MD5.asHex(md5Is.hash());
	}

	public static String md5OfUtf8(final String string) throws IOException {
		final InputStream stream = new ByteArrayInputStream(
				string.getBytes("UTF-8"));
		return md5OfStream(stream);

	}

	/**
	 * A null haystack gives false; a null needle throws NullPointerException.
	 */
	public static boolean containsIgnoreCase(final String where,
			final String what) {

		if (where == null) {
			return false;
		}
		return where.toLowerCase().contains(what.toLowerCase());
	}

	public static byte[] parseIpv4(final String url) {
		final String[] parts = url.split("[.]");
		if (parts.length != 4) {
			CommonUtils.LOG.warning("not a dotted ipv4: " + url);
			return null;
		}
		final byte[] ret = new byte[4];
		for (int i = 0; i < 4; i++) {
			try {
				ret[i] = (byte) Integer.parseInt(parts[i]);
			} catch (final NumberFormatException e) {
				CommonUtils.LOG.warning("not a number: " + parts[i]);
				return null;
			}
		}
		return ret;

	}

	/**
	 * Throws on a wrong part count and NumberFormatException on a non-numeric part; values wrap to
	 * a byte as in parseIpv4.
	 */
	public static byte[] parseIpv4Strict(final String url) throws Exception {
		final String[] parts = url.split("[.]");
		if (parts.length != 4) {
			throw new Exception("not a dotted ip: " + url);
		}
		final byte[] ret = new byte[4];
		int cnt = 0;
		for (final String string : parts) {
			final int parseInt = Integer.parseInt(string);
			ret[cnt++] = (byte) parseInt;
		}
		return ret;

	}

	/**
	 * A null first argument gives false; a null second argument with a non-null first throws
	 * NullPointerException.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a != null && a.toLowerCase().equals(b.toLowerCase());
	}

	/**
	 * Returns the first file whose name minus its last extension equals the subtitle's:
	 * movie.en.srt matches movie.en.mkv but not movie.mkv.
	 */
	public static File findSiblingMatch(File subtitle,
			List<File> filesInDirectory) {
		// match by basename
		String needle = baseName(subtitle.getName());
		for (File f : filesInDirectory) {
			String name = baseName(f.getName());
			if (needle.equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * The directory listing only serves to return null early for an empty or unreadable directory;
	 * candidates are then built by name, so film.mkv is looked up as film.srt and then film.ssa.
	 */
	public static File findSubtitleFor(File file, File subtitlesDirectory) {
		if (subtitlesDirectory == null) {
			return null;
		}
		final File[] subtitleFiles = subtitlesDirectory.listFiles();
		if (subtitleFiles == null || subtitleFiles.length == 0) {
			return null;
		}
		// match by basename
		String mediaName = baseName(file.getName());
		for (String ext : SUBTITLE_EXTENSIONS) {
			File subtitleFile = new File(subtitlesDirectory, String.format(
					"%s.%s", mediaName, ext));
			if (subtitleFile.exists()) {
				return subtitleFile;
			}
		}
		return null;
	}

	public static String fixBadEntities(String data) {
		StringBuilder sb = new StringBuilder(data.length());
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (c != '&') {
				sb.append(c);
				continue;
			}
			// Looks up to ten characters ahead. An '&' that does not start a numeric reference or
			// one of the five named XML entities is escaped, so "a & b" becomes "a &amp; b".
			String part = data.substring(i, Math.min(i + 10, data.length()));
			if (part.startsWith("&#") || part.startsWith("&lt;")
					|| part.startsWith("&gt;") || part.startsWith("&amp;")
					|| part.startsWith("&apos;") || part.startsWith("&quot;")) {
				sb.append(c);
			} else {
				LOG.warning("fixed badly encoded entity in XML");
				sb.append("&amp;");
			}
		}
		return sb.toString();

	}

	/**
	 * /a/b/c gives /a/b, /a gives an empty string, and a path without '/' comes back unchanged.
	 */
	public static String parentPath(String fullPath) {
		return beforeLastChar(fullPath, '/');
	}

	public static String beforeLastChar(String fullPath, char delimiter) {
		int pos = fullPath.lastIndexOf(delimiter);
		if (pos == -1) {
			return fullPath;
		}
		return fullPath.substring(0, pos);
	}

	public static String fileNameOf(String fullPath) {

		return afterLastChar(fullPath, '/');
	}

	/**
	 * A trailing delimiter yields an empty string: a/b/ gives an empty name.
	 */
	public static String afterLastChar(String fullPath, char delimiter) {
		int pos = fullPath.lastIndexOf(delimiter);
		if (pos == -1) {
			return fullPath;
		}
		return fullPath.substring(pos + 1);

	}

	/**
	 * Null when there is no dot; archive.tar.gz gives gz and .hidden gives hidden.
	 */
	public static String extensionOf(String fileName) {
		int pos = fileName.lastIndexOf('.');
		if (pos == -1) {
			return null;
		}
		return fileName.substring(pos + 1);
	}

	/**
	 * Strips file extension
	 */
	public static String baseName(String fileName) {
		int pos = fileName.lastIndexOf('.');
		if (pos == -1) {
			return fileName;
		}
		return fileName.substring(0, pos);
	}

	public static boolean isAbsolutePath(String path) {
		return path.startsWith("/");
	}

	public static boolean isLocalAddress(String address) {

		// The literal loopback and the 100.115.92 prefix are accepted without any lookup.
		if ("127.0.0.1".equals(address) || address != null
				&& address.startsWith("100.115.92")) {
			return true;
		}
		try {
			if (isPrivateIp(address)) {
				return true;
			}
			// Reached only for addresses that are not private IPv4; a host name here is resolved
			// by name lookup.
			InetAddress inetAddress = InetAddress.getByName(address);
			return InetAddress.getLocalHost().equals(inetAddress)
					|| inetAddress.isLoopbackAddress()
					|| inetAddress.isSiteLocalAddress()
					|| inetAddress.isLinkLocalAddress();
		} catch (Exception ex) {

			CommonUtils.LOG.warning(String.format(
					"cannot get address by name (%s): %s", address, ex));
			return false;
		}

	}

	/**
	 * Only strings the validator accepts are checked against the ranges; with no validator every
	 * input gives false.
	 */
	public static boolean isPrivateIp(String ip) {
		if (ip != null && IP_VALIDATOR != null) {

			return IP_VALIDATOR.isValid(ip) ? isPrivateAddress(parseIpv4(ip))
					: false;
		} else
			return false;
	}

	/**
	 * Checks private inet address range
	 */
	public static boolean isPrivateAddress(byte[] address) {
		if (address == null) {
			return false;
		}
		if ((address[0] & 0xFF) == 10) {
			return true;
		}
		// The masked top nibble of the second byte is 1 for 16 to 31: 172.20 gives 0x14 & 0xF0 =
		// 0x10 and matches, while 172.32 gives 0x20 and does not.
		if ((address[0] & 0xFF) == 172 && (address[1] & 0xF0) == 16) {
			return true;
		}
		if ((address[0] & 0xFF) == 192 && (address[1] & 0xFF) == 168) {
			return true;
		}
		if ((address[0] & 0xFF) == 100 && (address[1] & 0xFF) == 115
				&& (address[2] & 0xFF) == 92) {
			return true;
		}
		return false;
	}

	/**
	 * True for any string java.net.URL accepts, which needs a protocol it has a handler for.
	 */
	public static boolean isUrl(String data) {
		try {
			new URL(data);
		} catch (MalformedURLException e) {
			return false;
		}

		return true;
	}

	/**
	 * Compares numeric parts left to right, counting missing local parts as 0: 1.10 beats 1.9 and
	 * 1.2.1 beats 1.2. Equal versions, a longer local version such as 1.2 against 1.2.1, and any
	 * non-numeric part give false.
	 */
	public static boolean isVersionNewer(String remoteVersion,
			String localVersion) {

		String[] remote = remoteVersion.split("\\.");
		String[] local = localVersion.split("\\.");
		for (int i = 0; i < remote.length; i++) {
			Integer remotePart = parseIntOrNull(remote[i]);
			if (remotePart == null) {
				return false;
			}
			Integer localPart = i < local.length ? parseIntOrNull(local[i])
					: Integer.valueOf(0);
			if (localPart == null) {
				return false;
			}
			if (remotePart < localPart) {
				return false;
			}
			if (remotePart > localPart) {
				return true;
			}
		}
		return false;
	}

	public static String join(Iterable<?> col, String delimiter) {
		if (col == null) {
			return null;
		}
		return joinIterator(col.iterator(), delimiter);
	}

	/**
	 * Null elements add nothing but keep their delimiters, so a, null, b joined by a comma gives
	 * a,,b; a single element gets no delimiter and a null separator concatenates.
	 */
	private static String joinIterator(Iterator<?> iterator, String separator) {
		if (iterator == null) {
			return null;
		}
		if (!iterator.hasNext()) {
			return "";
		}
		Object first = iterator.next();
		if (!iterator.hasNext()) {
			return first == null ? "" : first.toString();
		}
		StringBuilder buf = new StringBuilder(256);
		if (first != null) {
			buf.append(first);
		}
		while (iterator.hasNext()) {
			if (separator != null) {
				buf.append(separator);
			}
			Object obj = iterator.next();
			if (obj != null) {
				buf.append(obj);
			}
		}
		return buf.toString();
	}

	/**
	 * Decodes UTF-8 in 65536-char chunks until read returns -1, and closes the stream whether or
	 * not decoding succeeds.
	 */
	public static String readStreamAsText(final InputStream is)
			throws Exception {

		final BufferedInputStream bis = new BufferedInputStream(is, 8192);

		try {
			final int bufferSize = 65536;
			final char[] buffer = new char[bufferSize];
			final StringBuilder out = new StringBuilder();
			final Reader in = new InputStreamReader(bis, "UTF-8");
			for (;;) {
				final int rsz = in.read(buffer, 0, buffer.length);
				// A zero-length read appends nothing and the loop keeps reading.
				if (rsz > 0) {
					out.append(buffer, 0, rsz);
				}
				if (rsz < 0) {
					break;
				}
			}
			return out.toString();
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(bis);
		}
	}
}
