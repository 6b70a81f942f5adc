/*
 * Runs a JDK HttpServer on the loopback address and hands every request to the subclass's answer,
 * with its query fields and any url-encoded form fields merged into params. Files registered by
 * serveAudio are served under /audio/ before answer is asked. A Raw result is written as given, a
 * Status or any other object is written as Gson JSON, a null result gives a 404, and a
 * RuntimeException gives a 500 carrying its text.
 */
package servicestandin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the stand-ins for the web services the app talks to (they can't be had here): an HTTP
 * server on loopback (the JDK's) that hands each request, with its query and form fields, to
 * {@link #answer}, writes the JSON it returns, serves audio files under /audio/, and records the
 * requests it got ("METHOD /path").
 */
public abstract class JsonService {
    protected final Gson gson = new Gson();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    protected final Map<String, File> audio = new LinkedHashMap<>();
    HttpServer server;

    /** Thrown by answer for an error status with a JSON body. */
    public static class Status extends Exception {
        final int code;
        final Object body;
        public Status(int code, Object body) { this.code = code; this.body = body; }
    }

    /** A reply that is not JSON (a page, a redirect). */
    public static class Raw {
        final int code;
        final String type;
        final String body;
        final String location;
        final Map<String, String> headers = new LinkedHashMap<>();
        public Raw(int code, String type, String body, String location) {
            this.code = code; this.type = type; this.body = body; this.location = location;
        }
        public Raw header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static class Request {
        public String method, path;
        public Map<String, String> params = new LinkedHashMap<>();
        public Map<String, List<String>> headers;
        public String body;
        public String header(String name) {
            List<String> v = headers.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }
    }

    /** Starts on a free loopback port; returns the base address (http://127.0.0.1:port). */
    public synchronized String start() throws IOException {
        return start(0);
    }

    /** Starts on the given loopback port (0: a free one); returns the base address. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An audio file served at the returned address. */
    public String serveAudio(String id, File file) {
        audio.put(id, file);
        return getBaseUrl() + "/audio/" + id;
    }

    protected abstract Object answer(Request r) throws Status;

    void handle(HttpExchange ex) throws IOException {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            r.headers = ex.getRequestHeaders();
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parse(ex.getRequestURI().getRawQuery(), r.params);
            String type = r.header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(r.body, r.params);
            requests.add(r.method + " " + r.path);
            if (r.path.startsWith("/audio/") && audio.containsKey(r.path.substring(7))) {
                File f = audio.get(r.path.substring(7));
                ex.getResponseHeaders().set("Content-Type", Files.probeContentType(f.toPath()) != null ? Files.probeContentType(f.toPath()) : "audio/mpeg");
                write(ex, 200, Files.readAllBytes(f.toPath()));
                return;
            }
            Object o;
            int code = 200;
            try {
                o = answer(r);
            } catch (Status s) {
                code = s.code;
                o = s.body;
            }
            if (o instanceof Raw) {
                Raw raw = (Raw) o;
                if (raw.location != null) ex.getResponseHeaders().set("Location", raw.location);
                if (raw.type != null) ex.getResponseHeaders().set("Content-Type", raw.type);
                for (Map.Entry<String, String> h : raw.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
                write(ex, raw.code, raw.body == null ? new byte[0] : raw.body.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (o == null && code == 200) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            write(ex, code, gson.toJson(o).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            write(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void write(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static void parse(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            into.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** A JSON object from key/value pairs. */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static int intParam(Request r, String name, int def) {
        String v = r.params.get(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }
}
