// Stand-in for android-xmlrpc (org.xmlrpc.android, served by no registry) in the form the code
// calls, whose constructor takes the app's HTTP client: posts an XML-RPC methodCall to the server
// and reads the methodResponse (struct -> Map, array -> Object[], base64 -> byte[],
// dateTime.iso8601 -> Date).
package org.xmlrpc.android;

import android.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

public class XMLRPCClient {
    private final URI uri;
    private final HttpClient client;

    public XMLRPCClient(URI uri, HttpClient client) {
        this.uri = uri;
        this.client = client;
    }

    /** Calls a method that takes no parameters. */
    public Object call(String method) throws XMLRPCException {
        // Only methods without parameters can be called here, whereas the android-xmlrpc client
        // also has call overloads that take parameters and send them as XML-RPC values.
        HttpPost post = new HttpPost(uri);
        try {
            post.setEntity(new StringEntity("<?xml version=\"1.0\"?><methodCall><methodName>" + escape(method)
                    + "</methodName><params></params></methodCall>", "UTF-8"));
            post.setHeader("Content-Type", "text/xml; charset=utf-8");
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            if (status != 200) {
                EntityUtils.consumeQuietly(entity);
                throw new XMLRPCException("HTTP status code: " + status + " != 200");
            }
            try (InputStream in = entity.getContent()) {
                return readResponse(in);
            }
        } catch (IOException | XmlPullParserException | ParseException | RuntimeException e) {
            post.abort();
            throw new XMLRPCException(e);
        }
    }

    private static Object readResponse(InputStream in) throws XmlPullParserException, IOException, ParseException, XMLRPCException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "methodResponse");
        parser.nextTag();
        if ("fault".equals(parser.getName())) {
            parser.nextTag();
            Object fault = readValue(parser);
            if (fault instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) fault;
                // A fault answer becomes a plain XMLRPCException with the code and string in its
                // message, whereas android-xmlrpc throws its XMLRPCFault subclass, from which the
                // fault code and fault string can be read separately.
                throw new XMLRPCException("XMLRPC fault " + map.get("faultCode") + ": " + map.get("faultString"));
            }
            throw new XMLRPCException("XMLRPC fault: " + fault);
        }
        parser.require(XmlPullParser.START_TAG, null, "params");
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "param");
        parser.nextTag();
        return readValue(parser);
    }

    /** Reads a <value> element; leaves the parser on its end tag. */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
        parser.require(XmlPullParser.START_TAG, null, "value");
        int event = parser.next();
        if (event == XmlPullParser.TEXT) {
            String text = parser.getText();
            event = parser.next();
            if (event == XmlPullParser.END_TAG)
                return text; // <value>text</value> is a string
        }
        if (event == XmlPullParser.END_TAG)
            return "";
        String type = parser.getName();
        Object result;
        switch (type) {
            case "struct": {
                Map<String, Object> map = new HashMap<>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    parser.require(XmlPullParser.START_TAG, null, "member");
                    String name = null;
                    Object value = null;
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if ("name".equals(parser.getName()))
                            name = parser.nextText();
                        else
                            value = readValue(parser);
                    }
                    map.put(name, value);
                }
                result = map;
                break;
            }
            case "array": {
                List<Object> list = new ArrayList<>();
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "data");
                while (parser.nextTag() == XmlPullParser.START_TAG)
                    list.add(readValue(parser));
                parser.nextTag();
                result = list.toArray();
                break;
            }
            case "nil":
                parser.nextTag();
                result = null;
                break;
            default: {
                String text = parser.nextText().trim();
                switch (type) {
                    case "i4":
                    case "int":
                        result = Integer.valueOf(text);
                        break;
                    case "i8":
                        result = Long.valueOf(text);
                        break;
                    case "boolean":
                        result = "1".equals(text);
                        break;
                    case "double":
                        result = Double.valueOf(text);
                        break;
                    case "dateTime.iso8601":
                        result = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", Locale.ROOT).parse(text);
                        break;
                    case "base64":
                        result = Base64.decode(text, Base64.DEFAULT);
                        break;
                    default:
                        result = text;
                        break;
                }
            }
        }
        parser.nextTag(); // </value>
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
