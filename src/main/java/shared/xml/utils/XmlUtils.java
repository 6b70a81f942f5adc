package shared.xml.utils;

import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * XmlPull helpers for reading and writing DIDL-Lite: parsers, serializers, text fit for XML.
 */
public class XmlUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** A namespace-aware parser over the text. */
	public static XmlPullParser createParser(String xml) throws XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}

	public static XmlSerializer createSerializer() throws XmlPullParserException {
		return XmlPullParserFactory.newInstance().newSerializer();
	}

	/** Turns on indented output when indent is above 0 and the serializer can do it. */
	public static void setIndent(XmlSerializer serializer, int indent) {
		if (indent <= 0)
			return;
		try {
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		} catch (RuntimeException e) {
			// this serializer writes without indentation
		}
	}

	/** Writes <name>value</name>, or nothing when the value is null or empty. */
	public static void writeElement(XmlSerializer serializer, String namespace, String name, String value) throws IOException {
		if (isEmpty(value))
			return;
		serializer.startTag(namespace, name);
		serializer.text(value);
		serializer.endTag(namespace, name);
	}

	/**
	 * Skips the element the parser stands on (a start tag named name), its content included; the
	 * parser is left on its end tag. Where a reader of the element has already read part of it
	 * (a desc's metadata), the parser is moved on to the element's end tag.
	 */
	public static void skipElement(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG || !name.equals(parser.getName())) {
			while (parser.getEventType() != XmlPullParser.END_TAG || !name.equals(parser.getName())) {
				if (parser.next() == XmlPullParser.END_DOCUMENT)
					throw new XmlPullParserException("unexpected end of document in " + name);
			}
			return;
		}
		parser.require(XmlPullParser.START_TAG, null, name);
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.START_TAG:
					depth++;
					break;
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.END_DOCUMENT:
					throw new XmlPullParserException("unexpected end of document in " + name);
			}
		}
	}

	/**
	 * Drops the characters XML 1.0 does not allow (control characters, lone surrogates, U+FFFE and
	 * U+FFFF), so the text can be written; the serializer escapes the rest. Null stays null.
	 */
	public static String escape(String s) {
		if (s == null)
			return null;
		StringBuilder out = null;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean valid;
			if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
				if (out != null)
					out.append(c).append(s.charAt(i + 1));
				i++;
				continue;
			}
			valid = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD);
			if (!valid && out == null)
				out = new StringBuilder(s.substring(0, i));
			else if (valid && out != null)
				out.append(c);
		}
		return out == null ? s : out.toString();
	}

	/** Replaces XML entities (&amp;lt; &amp;#38; ...) by the characters they stand for. */
	@SuppressWarnings("deprecation")
	public static String unescape(String s) {
		return StringEscapeUtils.unescapeXml(s);
	}
}
