package com.evvera.android.utils;

import java.io.IOException;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The app's HTTP client for the hosts of remote networks: it holds the login of each remote
 * server (host and port) it is told of, and answers that server's authentication challenges with
 * it, so the links to a remote network and the app's own requests reach it alike.
 */
public class PortForwarder extends CloseableHttpClient {
    private final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
    private final CloseableHttpClient client;

    public PortForwarder(RequestConfig config, int maxConnTotal, int maxConnPerRoute) {
        client = HttpClients.custom().setDefaultRequestConfig(config).setDefaultCredentialsProvider(credentials)
                .setMaxConnTotal(maxConnTotal).setMaxConnPerRoute(maxConnPerRoute).build();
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
