package app.audio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the URLs the media server proxies into path tokens and back. A remembered token is a short
 * key into a table this object keeps (with the MIME type); any other token carries the URL itself,
 * encoded by the subclass. A token may be followed by a file extension, which is ignored when it is
 * looked up.
 */
public abstract class StringTransformer {

	/** A URL a token stands for, with the MIME type it is served as (null when not known). */
	public static class Mapping {
		private final String url;
		private final String mimeType;

		public Mapping(String url, String mimeType) {
			this.url = url;
			this.mimeType = mimeType;
		}

		public String getUrl() {
			return url;
		}

		public String getMimeType() {
			return mimeType;
		}
	}

	private final Map<String, Mapping> remembered = new ConcurrentHashMap<>();

	public abstract String fromEncoded(String encoded) throws IOException;

	public abstract String toEncoded(String decoded) throws IOException;

	public String decode(String encoded) throws IOException {
		return fromEncoded(encoded);
	}

	/**
	 * The path token for a URL. With remember, the token is a key kept here with the MIME type;
	 * otherwise it is the encoded URL.
	 */
	public String encodeUrl(String url, String mimeType, boolean remember) throws IOException {
		return remember ? remember(url, mimeType) : toEncoded(url);
	}

	/**
	 * The proxy URL on host:port for a URL, as "http://host:port/proxy/<token>.<extension>". The
	 * MIME type comes from the extension (an audio type for a music track).
	 */
	public String encodeUrl(String host, int port, String url, String basename, String extension, boolean isMusicTrack) {
		String mimeType = isMusicTrack ? AudioFormats.getMimeByExtension(extension) : MimeTypeUtils.getMimeTypeFromExtension(extension);
		return String.format(Locale.ROOT, "http://%s:%d/proxy/%s.%s", host, port, remember(url, mimeType), extension);
	}

	private String remember(String url, String mimeType) {
		String key = keyOf(url, mimeType);
		remembered.put(key, new Mapping(url, mimeType));
		return key;
	}

	/**
	 * What a token stands for: a remembered key (remembered true) or an encoded URL. Null when the
	 * key is unknown or the token cannot be decoded.
	 */
	public Mapping findMapping(String token, boolean remembered) {
		if (token == null)
			return null;
		String extension = null;
		int dot = token.indexOf('.');
		if (dot != -1) {
			extension = token.substring(dot + 1);
			token = token.substring(0, dot);
		}
		if (remembered)
			return this.remembered.get(token);
		try {
			return new Mapping(fromEncoded(token), MimeTypeUtils.getMimeTypeFromExtension(extension));
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static String keyOf(String url, String mimeType) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((url + '\n' + mimeType).getBytes(StandardCharsets.UTF_8));
			StringBuilder key = new StringBuilder();
			for (byte b : digest)
				key.append(String.format(Locale.ROOT, "%02x", b));
			return key.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
