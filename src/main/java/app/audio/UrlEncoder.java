/*
 * Percent-encodes strings against character sets held as BitSets, and rewrites the host and port
 * of URLs. The static blocks fill the sets in textual order, and later sets are unions of earlier
 * ones with characters added or cleared, so a block must follow every set it reads. encode keeps
 * each character whose bit is set and turns any other into percent-escaped bytes of the given
 * charset; encodeUtf8 applies it with UTF-8 and ENCODE_SAFE.
 */
package app.audio;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.BitSet;
import java.util.logging.Logger;

public class UrlEncoder {

	private static final Logger LOG = Logger.getLogger(UrlEncoder.class
			.getName());

	public static final BitSet GEN_DELIMS = new BitSet();

	public static final BitSet SUB_DELIMS = new BitSet();

	public static final BitSet RESERVED = new BitSet();

	public static final BitSet LOWALPHA = new BitSet();

	public static final BitSet UPALPHA = new BitSet();

	public static final BitSet ALPHA = new BitSet();

	public static final BitSet DIGIT = new BitSet();

	public static final BitSet ALPHANUM = new BitSet();

	public static final BitSet UNRESERVED = new BitSet();

	public static final BitSet URIC = new BitSet();

	/**
	 * URIC without ';', used by encodeUtf8: '/', '?', '#' and space get encoded while '&' and '='
	 * stay.
	 */
	public static final BitSet ENCODE_SAFE = new BitSet();

	/**
	 * Also clears '=', so both matrix separators get encoded.
	 */
	public static final BitSet MATRIX_SAFE = new BitSet();

	/**
	 * Holds the same characters as ENCODE_SAFE; '/' is not in URIC, so a slash passed through this
	 * set is encoded.
	 */
	public static final BitSet PATH_SAFE = new BitSet();

	/**
	 * Example: a=b&c encodes to a%3Db%26c, while '/' and '?' pass through.
	 */
	public static final BitSet QUERY_SAFE = new BitSet();

	public static final BitSet FRAGMENT_SAFE = new BitSet();

	static {
		// gen-delims = ":" / "/" / "?" / "#" / "[" / "]" / "@"
		GEN_DELIMS.set(':');
		GEN_DELIMS.set('/');
		GEN_DELIMS.set('?');
		GEN_DELIMS.set('#');
		GEN_DELIMS.set('[');
		GEN_DELIMS.set(']');
		GEN_DELIMS.set('@');
	}
	static {
		// sub-delims = "!" / "$" / "&" / "'" / "(" / ")"
		// / "*" / "+" / "," / ";" / "="
		SUB_DELIMS.set('!');
		SUB_DELIMS.set('$');
		SUB_DELIMS.set('&');
		SUB_DELIMS.set('\'');
		SUB_DELIMS.set('(');
		SUB_DELIMS.set(')');
		SUB_DELIMS.set('*');
		SUB_DELIMS.set('+');
		SUB_DELIMS.set(',');
		SUB_DELIMS.set(';');
		SUB_DELIMS.set('=');
	}
	static {
		// reserved = gen-delims / sub-delims
		RESERVED.or(GEN_DELIMS);
		RESERVED.or(SUB_DELIMS);
	}
	static {
		LOWALPHA.set('a');
		LOWALPHA.set('b');
		LOWALPHA.set('c');
		LOWALPHA.set('d');
		LOWALPHA.set('e');
		LOWALPHA.set('f');
		LOWALPHA.set('g');
		LOWALPHA.set('h');
		LOWALPHA.set('i');
		LOWALPHA.set('j');
		LOWALPHA.set('k');
		LOWALPHA.set('l');
		LOWALPHA.set('m');
		LOWALPHA.set('n');
		LOWALPHA.set('o');
		LOWALPHA.set('p');
		LOWALPHA.set('q');
		LOWALPHA.set('r');
		LOWALPHA.set('s');
		LOWALPHA.set('t');
		LOWALPHA.set('u');
		LOWALPHA.set('v');
		LOWALPHA.set('w');
		LOWALPHA.set('x');
		LOWALPHA.set('y');
		LOWALPHA.set('z');
	}

	// upalpha = "A" / "B" / "C" / "D" / "E" / "F" / "G" / "H" / "I" / "J"
	// / "K" / "L" / "M" / "N" / "O" / "P" / "Q" / "R" / "S" / "T"
	// / "U" / "V" / "W" / "X" / "Y" / "Z"
	static {
		UPALPHA.set('A');
		UPALPHA.set('B');
		UPALPHA.set('C');
		UPALPHA.set('D');
		UPALPHA.set('E');
		UPALPHA.set('F');
		UPALPHA.set('G');
		UPALPHA.set('H');
		UPALPHA.set('I');
		UPALPHA.set('J');
		UPALPHA.set('K');
		UPALPHA.set('L');
		UPALPHA.set('M');
		UPALPHA.set('N');
		UPALPHA.set('O');
		UPALPHA.set('P');
		UPALPHA.set('Q');
		UPALPHA.set('R');
		UPALPHA.set('S');
		UPALPHA.set('T');
		UPALPHA.set('U');
		UPALPHA.set('V');
		UPALPHA.set('W');
		UPALPHA.set('X');
		UPALPHA.set('Y');
		UPALPHA.set('Z');
	}

	// alpha = lowalpha / upalpha
	static {
		ALPHA.or(LOWALPHA);
		ALPHA.or(UPALPHA);
	}

	// digit = "0" / "1" / "2" / "3" / "4" / "5" / "6" / "7" / "8" / "9"
	static {
		DIGIT.set('0');
		DIGIT.set('1');
		DIGIT.set('2');
		DIGIT.set('3');
		DIGIT.set('4');
		DIGIT.set('5');
		DIGIT.set('6');
		DIGIT.set('7');
		DIGIT.set('8');
		DIGIT.set('9');
	}

	// alphanum = alpha / digit
	static {
		ALPHANUM.or(ALPHA);
		ALPHANUM.or(DIGIT);
	}

	// unreserved = alpha / digit / "-" / "." / "_" / "~"
	static {
		UNRESERVED.or(ALPHA);
		UNRESERVED.or(DIGIT);
		UNRESERVED.set('-');
		UNRESERVED.set('.');
		UNRESERVED.set('_');
		UNRESERVED.set('~');
	}

	// unreserved / sub-delims / ":" / "@"
	static {
		URIC.or(UNRESERVED);
		URIC.or(SUB_DELIMS);
		URIC.set(':');
		URIC.set('@');
	}
	static {
		ENCODE_SAFE.or(URIC);
		ENCODE_SAFE.clear(';');
	}
	static {
		MATRIX_SAFE.or(URIC);
		MATRIX_SAFE.clear(';');
		MATRIX_SAFE.clear('=');
	}
	static {
		PATH_SAFE.or(URIC);
		PATH_SAFE.clear(';');
	}

	// query = *( pchar / "/" / "?" ), without "=", "&" and "+"
	static {
		QUERY_SAFE.or(URIC);
		QUERY_SAFE.set('/');
		QUERY_SAFE.set('?');
		QUERY_SAFE.clear('=');
		QUERY_SAFE.clear('&');
		QUERY_SAFE.clear('+');
	}

	// fragment = *( pchar / "/" / "?" )
	static {
		FRAGMENT_SAFE.or(URIC);
		FRAGMENT_SAFE.set('/');
		FRAGMENT_SAFE.set('?');
	}

	public static String encode(String s, String enc, BitSet safechars)
			throws UnsupportedEncodingException {
		if (s == null) {
			return null;
		}
		// Room for three output characters per input char; characters needing several bytes can
		// still grow the buffer.
		StringBuffer buf = new StringBuffer(s.length() * 3);

		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// BitSet.get is false for any index never set, so every character outside the set,
			// including all non-ASCII ones, is encoded.
			if (safechars.get(ch)) {
				buf.append(ch);
			} else {
				// A surrogate pair is encoded as one code point and i skips its low half; é in
				// UTF-8 gives %C3%A9.
				int n = Character.charCount(s.codePointAt(i));
				byte[] b = s.substring(i, i + n).getBytes(enc);
				i += n - 1;
				for (byte element : b) {

					// The mask stops sign extension, so byte 0xC3 prints as C3; %% emits the
					// literal percent sign.
					buf.append(String.format("%%%1$02X", (int) element & 0xff));
				}
			}
		}
		return buf.toString();
	}

	public static String encodeUtf8(String s) {
		try {
			// Example: a b/c becomes a%20b%2Fc, since space and '/' are outside ENCODE_SAFE; null
			// stays null.
			return encode(s, "UTF-8", ENCODE_SAFE);
		} catch (UnsupportedEncodingException e) {
			// Reached only if the runtime lacks UTF-8, which every Java platform must support.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rebuilds the URL from its protocol, the new host, a port and getFile, which is path plus
	 * query, so user info and fragment are dropped. A newPort of zero or less keeps the old port,
	 * which is -1 when none was given and then leaves the port out. Malformed input and null come
	 * back unchanged.
	 */
	public static String replaceHostPort(String url, String newHost,
			int newPort, boolean onlyLocalhost) {

		if (url == null) {
			return null;
		}
		try {
			URL oldUrl = new URL(url);
			if (onlyLocalhost && !"127.0.0.1".equals(oldUrl.getHost())) {
				return url;
			}
			return new URL(oldUrl.getProtocol(), newHost, newPort <= 0 ? oldUrl
					.getPort() : newPort, oldUrl.getFile()).toString();
		} catch (MalformedURLException e) {
			LOG.warning("replaceURLHostPort failed: " + e);

			return url;
		}
	}
}
