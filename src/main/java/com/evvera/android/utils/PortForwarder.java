package com.evvera.android.utils;

import java.io.IOException;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.impl.conn.DefaultHttpResponseParserFactory;
import cz.msebera.android.httpclient.impl.conn.ManagedHttpClientConnectionFactory;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;
import cz.msebera.android.httpclient.message.BasicLineParser;
import cz.msebera.android.httpclient.message.ParserCursor;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.CharArrayBuffer;

/**
 * The app's HTTP client for the hosts of remote networks: it holds the login of each remote
 * server (host and port) it is told of, and answers that server's authentication challenges with
 * it, so the links to a remote network and the app's own requests reach it alike.
 */
public class PortForwarder extends CloseableHttpClient {
    private final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
    private final CloseableHttpClient client;

    /** Reads a SHOUTcast v1 server's "ICY" status line as HTTP/1.0; other status lines as before. */
    private static final BasicLineParser ICY = new BasicLineParser() {
        @Override
        public boolean hasProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {
            return buffer.substring(cursor.getPos(), cursor.getUpperBound()).startsWith("ICY ") || super.hasProtocolVersion(buffer, cursor);
        }

        @Override
        public ProtocolVersion parseProtocolVersion(CharArrayBuffer buffer, ParserCursor cursor) {
            if (!buffer.substring(cursor.getPos(), cursor.getUpperBound()).startsWith("ICY "))
                return super.parseProtocolVersion(buffer, cursor);
            cursor.updatePos(cursor.getPos() + 3);
            return HttpVersion.HTTP_1_0;
        }
    };

    public PortForwarder(RequestConfig config, int maxConnTotal, int maxConnPerRoute) {
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                new ManagedHttpClientConnectionFactory(null, new DefaultHttpResponseParserFactory(ICY, null)));
        connections.setMaxTotal(maxConnTotal);
        connections.setDefaultMaxPerRoute(maxConnPerRoute);
        client = HttpClients.custom().setDefaultRequestConfig(config).setDefaultCredentialsProvider(credentials)
                .setConnectionManager(connections).build();
    }

    /** A remote server reached through this client; a port of -1 stands for any port of the host. */
    public void add(String host, int port, String login, String password) {
        setCredentials(host, port, login, password);
    }

    public void setCredentials(String host, int port, String login, String password) {
        credentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(login, password));
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return client.execute(target, request, context);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    @Override
    @SuppressWarnings("deprecation")
    public HttpParams getParams() {
        return client.getParams();
    }

    @Override
    @SuppressWarnings("deprecation")
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }
}
