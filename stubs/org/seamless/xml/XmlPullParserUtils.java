/*
 * Stand-in for the XML pull-parser helpers of the seamless library that the app's build carried
 * (jUPnP dropped them): parser and serializer creation from org.xmlpull, writing of optional
 * elements, and repair and escaping of XML text.
 */
package org.seamless.xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.regex.Pattern;

public class XmlPullParserUtils {

    /** An ampersand that does not start an entity or character reference. */
    private static final Pattern BARE_AMPERSAND = Pattern.compile("&(?!(?:[a-zA-Z][a-zA-Z0-9]*|#[0-9]+|#x[0-9a-fA-F]+);)");

    public static XmlPullParser createParser(String xml) throws XmlPullParserException {
        XmlPullParser parser = createParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }

    public static XmlPullParser createParser(InputStream input) throws XmlPullParserException {
        XmlPullParser parser = createParser();
        parser.setInput(input, null);
        return parser;
    }

    public static XmlSerializer createSerializer() throws XmlPullParserException {
        return XmlPullParserFactory.newInstance().newSerializer();
    }

    /** Writes <tag>value</tag> unless the value is null or empty. */
    public static void serializeIfNotNullOrEmpty(XmlSerializer serializer, String ns, String tag, Object value) throws IOException {
        if (value == null || value.toString().isEmpty()) {
            return;
        }
        serializer.startTag(ns, tag);
        serializer.text(value.toString());
        serializer.endTag(ns, tag);
    }

    /** Writes <tag>value</tag> unless the value equals the one that means "none". */
    public static void serializeIfNotEqual(XmlSerializer serializer, String ns, String tag, Object value, Object forbiddenValue) throws IOException {
        if (value == null || value.equals(forbiddenValue)) {
            return;
        }
        serializeIfNotNullOrEmpty(serializer, ns, tag, value);
    }

    /** Indents the serializer's output by the given number of spaces per level. */
    public static void setSerializerIndentation(XmlSerializer serializer, int spaces) {
        try {
            serializer.setProperty("http://xmlpull.org/v1/doc/properties.html#serializer-indentation", " ".repeat(spaces));
        } catch (RuntimeException e) { // Android's KXmlSerializer: "Unsupported Property"
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        }
    }

    /** Escapes bare ampersands, which broken devices put in their XML. */
    public static String fixXMLEntities(String xml) {
        return xml == null ? null : BARE_AMPERSAND.matcher(xml).replaceAll("&amp;");
    }

    /** Drops the characters that XML 1.0 does not allow, so the text can be serialized. */
    public static String removeInvalidXMLChars(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)) {
                result.appendCodePoint(c);
            }
            i += Character.charCount(c);
        }
        return result.toString();
    }

    private static XmlPullParser createParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newPullParser();
    }
}
