package app.audio;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * URLs as web services hand them out, made fit to request: characters a URL may not hold (spaces,
 * non-ASCII letters) percent-encoded, "." and ".." path segments resolved.
 */
public class UrlUtils {

	public static String normalizeUrl(String url) {
		StringBuilder escaped = new StringBuilder(url.length());
		for (byte b : url.trim().getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xFF;
			if (c <= 0x20 || c >= 0x7F || c == '"' || c == '<' || c == '>' || c == '\\' || c == '^' || c == '`' || c == '{' || c == '|' || c == '}')
				escaped.append(String.format("%%%02X", c));
			else
				escaped.append((char) c);
		}
		try {
			return new URI(escaped.toString()).normalize().toString();
		} catch (URISyntaxException e) {
			return escaped.toString();
		}
	}
}
