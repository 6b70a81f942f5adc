// Stand-in for the opensub4j fork (OpenSubtitles XML-RPC client; no registry serves the fork, whose
// members opensub4j 0.1.2 lacks): a session with the OpenSubtitles XML-RPC API, handing the
// XML-RPC work on to the Apache XML-RPC client. The system property "opensubtitles.url", when set,
// replaces the address the caller gives.
package com.github.wtekiela.opensub4j.impl;

import com.github.wtekiela.opensub4j.file.URIHashCalculator;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.github.wtekiela.opensub4j.response.UserInfo;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.client.HttpClient;

public class OpenSubtitlesImpl {
    private final XmlRpcClient client = new XmlRpcClient();
    private String token;
    private UserInfo userInfo;

    public OpenSubtitlesImpl(URL url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        String override = System.getProperty("opensubtitles.url");
        try {
            config.setServerURL(override != null ? new URL(override) : url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        config.setConnectionTimeout(15000);
        config.setReplyTimeout(30000);
        client.setConfig(config);
    }

    public synchronized boolean isLogged() {
        return token != null;
    }

    /** Empty user name and password sign in anonymously. */
    public synchronized void login(String user, String password, String language, String userAgent) throws XmlRpcException {
        Map<?, ?> response = call("LogIn", user, password, language, userAgent);
        token = (String) response.get("token");
        userInfo = null;
    }

    public synchronized void logout() throws XmlRpcException {
        try {
            call("LogOut", loggedToken());
        } finally {
            token = null;
            userInfo = null;
        }
    }

    public synchronized UserInfo userInfo() throws XmlRpcException {
        Object data = call("GetUserInfo", loggedToken()).get("data");
        if (!(data instanceof Map))
            return null;
        Map<?, ?> map = (Map<?, ?>) data;
        userInfo = new UserInfo(string(map.get("IdUser")), string(map.get("UserNickName")), string(map.get("UserPreferedLanguages")));
        return userInfo;
    }

    /** The user info of the last userInfo() call of this session, or null. */
    public synchronized UserInfo userInfoCached() {
        return userInfo;
    }

    public URIHashCalculator.HashResult calculateHash(HttpClient httpClient, URI uri) throws IOException {
        return URIHashCalculator.calculate(httpClient, uri);
    }

    public List<SubtitleInfo> searchSubtitles(String language, String hash, String size) throws XmlRpcException {
        Map<String, Object> query = new HashMap<>();
        query.put("sublanguageid", language);
        query.put("moviehash", hash);
        query.put("moviebytesize", size);
        return search(query);
    }

    public List<SubtitleInfo> searchSubtitles(String language, String imdbId) throws XmlRpcException {
        Map<String, Object> query = new HashMap<>();
        query.put("sublanguageid", language);
        query.put("imdbid", imdbId);
        return search(query);
    }

    public List<SubtitleInfo> searchSubtitles(String language, String text, String season, String episode) throws XmlRpcException {
        Map<String, Object> query = new HashMap<>();
        query.put("sublanguageid", language);
        query.put("query", text);
        if (season != null && !season.isEmpty())
            query.put("season", season);
        if (episode != null && !episode.isEmpty())
            query.put("episode", episode);
        return search(query);
    }

    private List<SubtitleInfo> search(Map<String, Object> query) throws XmlRpcException {
        String session;
        synchronized (this) {
            session = loggedToken();
        }
        Object data = call("SearchSubtitles", session, new Object[]{query}).get("data");
        List<SubtitleInfo> result = new ArrayList<>();
        if (data instanceof Object[]) {
            for (Object entry : (Object[]) data) {
                Map<?, ?> map = (Map<?, ?>) entry;
                int downloads;
                try {
                    downloads = Integer.parseInt(string(map.get("SubDownloadsCnt")));
                } catch (NumberFormatException e) {
                    downloads = 0;
                }
                result.add(new SubtitleInfo(string(map.get("SubFileName")), string(map.get("LanguageName")),
                        string(map.get("ISO639")), string(map.get("SubFormat")), downloads, string(map.get("SubDownloadLink"))));
            }
        }
        return result;
    }

    private String loggedToken() {
        if (token == null)
            throw new IllegalStateException("Not logged in");
        return token;
    }

    /** Calls a method; an answer whose status is not "200 ..." is an error. */
    private Map<?, ?> call(String method, Object... parameters) throws XmlRpcException {
        Object response = client.execute(method, parameters);
        if (!(response instanceof Map))
            throw new XmlRpcException("unexpected answer to " + method);
        Map<?, ?> map = (Map<?, ?>) response;
        String status = string(map.get("status"));
        if (status == null || !status.startsWith("200"))
            throw new XmlRpcException(method + ": " + status);
        return map;
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }
}
