// Stand-in for the Box Java/Android SDK v2 (served by no registry in the form the code calls): sends one HTTP request to Box.
package com.box.restclientv2;

import com.box.restclientv2.exceptions.BoxRestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class BoxRESTClient {
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    public BoxRESTClient(int connectTimeoutMillis, int readTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /** An answer: its status and, to be read once, its body. */
    public static class Response {
        public final int status;
        private final HttpURLConnection connection;

        Response(int status, HttpURLConnection connection) {
            this.status = status;
            this.connection = connection;
        }

        public InputStream body() throws IOException {
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in != null ? in : new java.io.ByteArrayInputStream(new byte[0]);
        }

        public String text() throws BoxRestException {
            try (InputStream in = body()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new BoxRestException(e);
            } finally {
                connection.disconnect();
            }
        }
    }

    /** form, when not null, is sent as an URL-encoded POST body. */
    public Response execute(String method, String url, Map<String, String> query, Map<String, String> form, String authorization) throws BoxRestException {
        try {
            String target = query == null || query.isEmpty() ? url : url + "?" + encode(query);
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestMethod(method);
            if (authorization != null)
                connection.setRequestProperty("Authorization", authorization);
            if (form != null) {
                byte[] body = encode(form).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            return new Response(connection.getResponseCode(), connection);
        } catch (IOException e) {
            throw new BoxRestException(e);
        }
    }

    private static String encode(Map<String, String> parameters) throws IOException {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (s.length() > 0)
                s.append('&');
            s.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return s.toString();
    }
}
