package com.evvera.upnp.bubbleupnpserver;

import com.evvera.upnp.servlets.ChromecastTranscodeServlet;
import com.evvera.upnp.servlets.FFProbeServlet;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.HttpUtils;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Client of a media server's FFmpeg services: this device's own server (LocalMediaServer) or one
 * on another machine. It probes media through /ffprobe, builds the Chromecast transcode URLs
 * (/chromecast/transcode) and reaches the PCM decode REST service (/ffmpegpcmdecode). The base
 * URL is the server's root, e.g. "http://127.0.0.1:58050".
 */
public class BubbleUPnPServer {
    private static final Logger log = Logger.getLogger(BubbleUPnPServer.class.getName());

    public static final String TRANSCODE_PATH = ChromecastTranscodeServlet.CONTEXT_PATH + ChromecastTranscodeServlet.SERVLET_PATH;

    /** What fetchWithApiKey makes of the value it is given. */
    public enum FetchMode {
        /** A JSON object of strings, as a Map. */
        JSON_MAP
    }

    /** The PCM decode service of FfmpegPCMDecodeServlet. */
    public interface FFmpegPCMDecodeREST {
        /** Probes params.url and returns the decoded format and the URL that streams it. */
        @POST(FfmpegPCMDecodeServlet.DECODE_INFO_PATH)
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo getFFmpegDecodeInfo(@Body FfmpegPCMDecodeServlet.FFmpegPCMDecodeParams params);

        /**
         * The decode being streamed for a renderer (its UDN) or a URL (the decode URL or the
         * source URL) and an item; HTTP 404 while none has started.
         */
        @GET(FfmpegPCMDecodeServlet.CURRENT_DECODE_INFO_PATH)
        FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo getFFmpegCurrentDecodeInfo(@Query("renderer") String rendererUdnOrUrl, @Query("itemId") String itemId);
    }

    private final HttpClient httpClient;
    private final String baseUrl;
    private final RendererCapabilities serverInfo;
    private boolean forceTranscode;
    // transcode URLs ask for the trial cut until the app says it is licensed
    private boolean trialMode = true;
    private FFmpegPCMDecodeREST ffmpegPCMDecodeREST;

    /**
     * serverInfo is what the server reported of itself, null when not known (a server found only
     * from a transcode URL).
     */
    public BubbleUPnPServer(HttpClient httpClient, String baseUrl, RendererCapabilities serverInfo) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.serverInfo = serverInfo;
    }

    /** The server a transcode URL points at, or null when the URL is not one. */
    public static BubbleUPnPServer create2(HttpClient httpClient, String transcodeUrl) {
        if (!isTranscodeUrl(transcodeUrl))
            return null;
        URI uri = URI.create(transcodeUrl);
        return new BubbleUPnPServer(httpClient, String.format("%s://%s", uri.getScheme(), uri.getRawAuthority()), null);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public RendererCapabilities getServerInfo() {
        return serverInfo;
    }

    /** True for this device's own server, which transcodes whatever the renderer can't play. */
    public boolean isForceTranscode() {
        return forceTranscode;
    }

    public void setForceTranscode(boolean forceTranscode) {
        this.forceTranscode = forceTranscode;
    }

    /** Unlicensed, the transcode URLs built here ask the server for the trial cut. */
    public void setTrialMode(boolean trialMode) {
        this.trialMode = trialMode;
    }

    /** The server runs on this device. */
    public boolean isLocal() {
        InetAddress address = getAddress();
        return address != null && address.isLoopbackAddress();
    }

    /** The server is reached over the internet rather than on this device or its network. */
    public boolean isStandalone() {
        InetAddress address = getAddress();
        return address != null && !(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress());
    }

    private InetAddress getAddress() {
        try {
            return InetAddress.getByName(URI.create(baseUrl).getHost());
        } catch (IOException | IllegalArgumentException e) {
            log.warning("cannot resolve server address: " + baseUrl + ": " + e);
            return null;
        }
    }

    /** The decode service, or null when the server has none. */
    public synchronized FFmpegPCMDecodeREST getFFmpegPCMDecodeREST() {
        if (serverInfo == null || !serverInfo.isFFmpegPcmDecodeSupported())
            return null;
        if (ffmpegPCMDecodeREST == null) {
            ffmpegPCMDecodeREST = new RestAdapter.Builder()
                    .setEndpoint(baseUrl + FfmpegPCMDecodeServlet.CONTEXT_PATH)
                    .build()
                    .create(FFmpegPCMDecodeREST.class);
        }
        return ffmpegPCMDecodeREST;
    }

    /**
     * The server's ffprobe result for url; ext (may be null) is the file extension telling its
     * format. A status other than 2xx throws HttpResponseException.
     */
    public MediaInfo2 getProbeInfo(String url, String ext, int timeoutMs) throws IOException {
        List<String> params = new ArrayList<>();
        params.add("url");
        params.add(url);
        if (ext != null) {
            params.add("ext");
            params.add(ext);
        }
        HttpGet request = new HttpGet(buildUrl(FFProbeServlet.SERVLET_PATH, params));
        HttpUtils.setTimeout(request, timeoutMs);
        String probeOutput = httpClient.execute(request, new BasicResponseHandler());
        return new MediaInfo2(url, probeOutput, false, null, false);
    }

    /**
     * The URL the server transcodes url (of the given extension) from, for the Cast device
     * deviceUDN. maxVideoKbits, x264Preset and httpHeaders (sent with each request for url) may be
     * null for the server's defaults; a video within maxVideoKbits is copied unless
     * enforceMaxVideoKbits, and the server's GPU is used unless enableGPUTranscoding is false.
     * E-AC3 passthrough is given apart only to a server that takes start positions (its settings
     * show an E-AC3 entry of their own); elsewhere the server follows AC3's.
     */
    public String buildTranscodeUrl(String deviceUDN, String itemId, String url, String ext,
                                    boolean preserveMultichannelAudio, boolean enableAC3Passthrough, boolean enableEAC3Passthrough, boolean forceVideoTranscode,
                                    Integer maxVideoKbits, boolean enforceMaxVideoKbits, boolean enableGPUTranscoding,
                                    String x264Preset, Map<String, String> httpHeaders) {
        List<String> params = new ArrayList<>();
        // the server cuts a stream given as streamUrl to the trial duration
        params.add(trialMode ? "streamUrl" : "url");
        params.add(url);
        addParam(params, "ext", ext);
        addParam(params, "deviceUDN", deviceUDN);
        addParam(params, "itemId", itemId);
        if (preserveMultichannelAudio)
            addParam(params, "preserveMultichannelAudio", "true");
        if (enableAC3Passthrough)
            addParam(params, "enableAC3Passthrough", "true");
        if (serverInfo != null && serverInfo.isVideoTranscodingStartPosSupported())
            addParam(params, "enableEAC3Passthrough", String.valueOf(enableEAC3Passthrough));
        if (forceVideoTranscode)
            addParam(params, "forceVideoTranscode", "true");
        addParam(params, "maxVideoKbits", maxVideoKbits == null ? null : maxVideoKbits.toString());
        if (enforceMaxVideoKbits)
            addParam(params, "enforceMaxVideoKbits", "true");
        if (!enableGPUTranscoding)
            addParam(params, "enableGPUTranscoding", "false");
        addParam(params, "x264preset", x264Preset);
        if (httpHeaders != null && !httpHeaders.isEmpty())
            addParam(params, "httpHeaders", new Gson().toJson(httpHeaders));
        return buildUrl(TRANSCODE_PATH, params);
    }

    private static void addParam(List<String> params, String name, String value) {
        if (value != null) {
            params.add(name);
            params.add(value);
        }
    }

    // params: name, value, name, value...
    private String buildUrl(String path, List<String> params) {
        try {
            URIBuilder builder = new URIBuilder(baseUrl + path);
            for (int i = 0; i < params.size(); i += 2)
                builder.addParameter(params.get(i), params.get(i + 1));
            return builder.build().toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("bad server URL: " + baseUrl, e);
        }
    }

    private static String getQueryParameter(String url, String name) {
        try {
            for (NameValuePair param : URLEncodedUtils.parse(new URI(url), StandardCharsets.UTF_8)) {
                if (param.getName().equals(name))
                    return param.getValue();
            }
        } catch (URISyntaxException e) {
            log.warning("bad URL: " + url);
        }
        return null;
    }

    public static boolean isTranscodeUrl(String url) {
        if (url == null)
            return false;
        try {
            String path = new URI(url).getPath();
            return path != null && path.endsWith(TRANSCODE_PATH);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** The stream a transcode URL transcodes, or null. */
    public static String getStreamUrl(String transcodeUrl) {
        if (!isTranscodeUrl(transcodeUrl))
            return null;
        String url = getQueryParameter(transcodeUrl, "url");
        return url != null ? url : getQueryParameter(transcodeUrl, "streamUrl");
    }

    /** The extension a transcode URL gives its stream, or null. */
    public static String getExtension(String transcodeUrl) {
        return getQueryParameter(transcodeUrl, "ext");
    }

    /**
     * The media a URL stands for: a transcode URL stands for the stream it transcodes (followed
     * through nested transcode URLs), any other URL for itself.
     */
    public static String resolveUrl(String url) {
        String streamUrl;
        while ((streamUrl = getStreamUrl(url)) != null)
            url = streamUrl;
        return url;
    }

    /**
     * True when url plays through the PCM decode service: a decode URL, or a transcode URL the
     * server redirects to one (as it does for audio).
     */
    public static boolean isFfmpegPcmDecodeUrl(HttpClient httpClient, String url) throws IOException {
        if (url == null)
            return false;
        if (url.contains(FfmpegPCMDecodeServlet.CONTEXT_PATH + "/"))
            return true;
        if (!isTranscodeUrl(url))
            return false;

        HttpHead request = new HttpHead(url);
        request.setConfig(RequestConfig.custom().setRedirectsEnabled(false).setConnectTimeout(10000).setSocketTimeout(30000).build());
        try {
            HttpResponse response = httpClient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            Header location = response.getFirstHeader("Location");
            return status >= 300 && status < 400 && location != null
                    && location.getValue().contains(FfmpegPCMDecodeServlet.CONTEXT_PATH + "/");
        } finally {
            request.abort();
        }
    }

    /**
     * Reads a value carried in a URL parameter: JSON text, or the same as Base64 (URL-safe or
     * not). Throws IOException when it is neither.
     */
    public static Object fetchWithApiKey(String value, FetchMode mode) throws IOException {
        String json = value.trim();
        if (!json.startsWith("{")) {
            try {
                json = new String(Base64.getUrlDecoder().decode(json.replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new IOException("neither JSON nor Base64: " + value);
            }
        }
        try {
            switch (mode) {
                case JSON_MAP:
                    Map<String, String> map = new Gson().fromJson(json, new TypeToken<Map<String, String>>() {
                    }.getType());
                    if (map == null)
                        throw new IOException("no JSON object: " + value);
                    return map;
                default:
                    throw new IllegalArgumentException("unknown fetch mode: " + mode);
            }
        } catch (JsonParseException e) {
            throw new IOException("bad JSON: " + value, e);
        }
    }
}
