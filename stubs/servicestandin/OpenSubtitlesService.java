/*
 * Answers XML-RPC POSTs to /xml-rpc. Each call is parsed with the JDK DOM parser into a method
 * name and Java values, logged in calls, and run by call against the sessions and subtitles maps.
 * The result is written back as a methodResponse, or as a fault struct if anything throws. Search
 * hits carry a download link to a gzipped temporary file that serveAudio registers, and every
 * method reply is a struct with a status text.
 */
package servicestandin;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the OpenSubtitles XML-RPC API (it can't be had here): LogIn (the account it is
 * given, or anonymous with an empty user name and password), LogOut, GetUserInfo, SearchSubtitles
 * (by moviehash and moviebytesize, by imdbid, or by query text with season and episode) over the
 * subtitles it is given, and their gzipped files (download links under /audio/). It records the calls it gets
 * ("Method arg, ...", structs as maps). Address: {@link #xmlRpcUrl()} (system property
 * "opensubtitles.url").
 */
public class OpenSubtitlesService extends JsonService {
    final String username, password;
    final Map<String, String> sessions = new LinkedHashMap<>();
    final List<Map<String, String>> subtitles = new ArrayList<>();
    public final List<String> calls = new ArrayList<>();

    public OpenSubtitlesService(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String xmlRpcUrl() { return getBaseUrl() + "/xml-rpc"; }

    /**
     * A subtitle found by the searches whose fields all match keys ("moviehash", "moviebytesize",
     * "imdbid", "query" (a word of the title), "season", "episode").
     */
    public synchronized void addSubtitle(Map<String, String> keys, String fileName, String iso639, String language, String text) {
        Map<String, String> s = new LinkedHashMap<>(keys);
        String id = String.valueOf(subtitles.size() + 1);
        s.put("IDSubtitleFile", id);
        s.put("SubFileName", fileName);
        s.put("ISO639", iso639);
        s.put("LanguageName", language);
        s.put("SubFormat", fileName.substring(fileName.lastIndexOf('.') + 1));
        s.put("SubDownloadsCnt", "0");
        s.put("text", text);
        subtitles.add(s);
    }

    @Override
    protected synchronized Object answer(Request r) {
        if (!r.path.equals("/xml-rpc") || !r.method.equals("POST"))
            return null;
        try {
            Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(r.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
            List<Object> params = new ArrayList<>();
            for (Node p = first(call, "params") == null ? null : first((Element) first(call, "params"), "param"); p != null; p = next(p, "param"))
                params.add(value((Element) first((Element) p, "value")));
            calls.add(method + " " + java.util.Arrays.deepToString(params.toArray()).replaceAll("^\\[|\\]$", ""));
            return new Raw(200, "text/xml", "<?xml version=\"1.0\"?><methodResponse><params><param>"
                    + xml(call(method, params)) + "</param></params></methodResponse>", null);
        } catch (Exception e) {
            return new Raw(200, "text/xml", "<?xml version=\"1.0\"?><methodResponse><fault>" + xml(obj("faultCode", 1, "faultString", e.toString()))
                    + "</fault></methodResponse>", null);
        }
    }

    Map<String, Object> call(String method, List<Object> params) {
        switch (method) {
            case "LogIn": {
                // The real LogIn also takes a language and a user agent, and the real service
                // refuses unknown agents; here the third and fourth parameters are never read, so
                // any agent logs in.
                boolean anonymous = "".equals(params.get(0)) && "".equals(params.get(1));
                if (!anonymous && !(username.equals(params.get(0)) && password.equals(params.get(1))))
                    return obj("status", "401 Unauthorized", "seconds", 0.01);
                String token = UUID.randomUUID().toString();
                sessions.put(token, anonymous ? "" : username);
                return obj("status", "200 OK", "token", token, "seconds", 0.01);
            }
            case "LogOut":
                sessions.remove(params.get(0));
                return obj("status", "200 OK", "seconds", 0.01);
            case "GetUserInfo":
                if (!sessions.containsKey(params.get(0)) || sessions.get(params.get(0)).isEmpty())
                    return obj("status", "406 No session", "seconds", 0.01);
                return obj("status", "200 OK", "data", obj("IdUser", "1", "UserNickName", username, "UserPreferedLanguages", ""), "seconds", 0.01);
            case "SearchSubtitles": {
                if (!sessions.containsKey(params.get(0)))
                    return obj("status", "406 No session", "seconds", 0.01);
                List<Object> found = new ArrayList<>();
                // Only the second parameter, the array of query structs, is read here; the real
                // call's optional third struct, such as its result limit, is ignored, so every
                // match is returned.
                for (Object q : (Object[]) params.get(1))
                    for (Map<String, String> s : subtitles)
                        if (matches((Map<?, ?>) q, s)) {
                            Map<String, Object> entry = new LinkedHashMap<>(s);
                            entry.remove("text");
                            entry.put("SubDownloadLink", serveAudio("sub" + s.get("IDSubtitleFile"), gzip(s.get("text"))));
                            found.add(entry);
                        }
                return obj("status", "200 OK", "data", found.isEmpty() ? Boolean.FALSE : found.toArray(), "seconds", 0.01);
            }
            default:
                return obj("status", "405 Unknown method", "seconds", 0.01);
        }
    }

    static boolean matches(Map<?, ?> query, Map<String, String> s) {
        for (Map.Entry<?, ?> e : query.entrySet()) {
            String key = e.getKey().toString(), value = e.getValue().toString();
            if (key.equals("sublanguageid")) {
                if (!value.equals("all") && !value.contains(s.get("ISO639")))
                    return false;
            } else if (key.equals("query")) {
                if (s.get("query") == null || !(" " + value.toLowerCase(Locale.ROOT) + " ").contains(" " + s.get("query").toLowerCase(Locale.ROOT) + " "))
                    return false;
            } else if (!value.equals(s.get(key)))
                return false;
        }
        return true;
    }

    static Node first(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (name.equals(n.getNodeName()))
                return n;
        return null;
    }

    static Node next(Node node, String name) {
        for (Node n = node.getNextSibling(); n != null; n = n.getNextSibling())
            if (name.equals(n.getNodeName()))
                return n;
        return null;
    }

    /** An XML-RPC value: string (also untyped), int/i4, double, boolean, struct -> Map, array -> Object[]. */
    static Object value(Element value) {
        Element typed = null;
        for (Node n = value.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                typed = (Element) n;
        if (typed == null)
            return value.getTextContent();
        switch (typed.getNodeName()) {
            case "int": case "i4": return Integer.parseInt(typed.getTextContent().trim());
            case "double": return Double.parseDouble(typed.getTextContent().trim());
            case "boolean": return "1".equals(typed.getTextContent().trim());
            case "struct": {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Node m = first(typed, "member"); m != null; m = next(m, "member"))
                    map.put(first((Element) m, "name").getTextContent(), value((Element) first((Element) m, "value")));
                return map;
            }
            case "array": {
                List<Object> list = new ArrayList<>();
                Element data = (Element) first(typed, "data");
                for (Node v = first(data, "value"); v != null; v = next(v, "value"))
                    list.add(value((Element) v));
                return list.toArray();
            }
            default: return typed.getTextContent();
        }
    }

    static String xml(Object o) {
        StringBuilder sb = new StringBuilder("<value>");
        if (o instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                sb.append("<member><name>").append(e.getKey()).append("</name>").append(xml(e.getValue())).append("</member>");
            sb.append("</struct>");
        } else if (o instanceof Object[]) {
            sb.append("<array><data>");
            for (Object v : (Object[]) o)
                sb.append(xml(v));
            sb.append("</data></array>");
        } else if (o instanceof Integer) {
            sb.append("<int>").append(o).append("</int>");
        } else if (o instanceof Double) {
            sb.append("<double>").append(o).append("</double>");
        } else if (o instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
        } else {
            sb.append("<string>").append(String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
        }
        return sb.append("</value>").toString();
    }

    /** The subtitle's file as the service hands it out: gzipped. */
    static File gzip(String text) {
        try {
            File file = File.createTempFile("subtitle", ".gz");
            file.deleteOnExit();
            try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(file))) {
                gz.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
