/*
 * Resolves a page URL into a direct stream URL by running an external extractor process that
 * prints JSON, then either redirects the client to that URL (GET) or writes the JSON or a list of
 * playlist item URLs to the response (POST). Both handlers validate the url parameter through
 * getValidatedURLParameter and end in runExtractor, which builds the argument list, starts the
 * process through the overridable createExtractorProcessBuilder, reads stdout on the request
 * thread and schedules a kill in case the process hangs. Single-item results and expanded playlist
 * items go into a shared expiring cache keyed by URL, quality and audio-only flag, which GET
 * checks before running the extractor. init must run before any request, since it creates the
 * executor that runExtractor and destroy use.
 */
package com.evvera.upnp.servlets;

import java.io.ByteArrayInputStream;
import app.audio.HttpUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import app.audio.ExpiringValue;
import app.audio.CommonUtils;
import app.audio.ProcessOutputReader;
import app.core.common.util.codec.UrlDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.seamless.util.io.IO;

public abstract class ExtractStreamURLServlet extends HttpServlet {
    protected static final Logger log = Logger.getLogger(ExtractStreamURLServlet.class.getName());
    /**
     * Public and non-final, so other code can change it; runExtractor passes it in whole seconds
     * as the socket timeout (120000 gives 120) and schedules the kill 5000 ms after it.
     */
    public static int DEFAULT_TIMEOUT_MS = 120000;

    public static final String SERVLET_PATH = "/extractstreamurl";
    public static final String URL_PARAM = "url";
    public static final String QUALITY_PARAM = "q";
    public static final String AUDIO_ONLY_PARAM = "audio_only";
    public static final String EXPAND_PLAYLIST_PARAM = "expand_playlist";

    /**
     * Passed with -f for audio-only requests on matching hosts, and takes priority over any
     * quality mapping.
     */
    private static final String audioOnlyFormatYP = "140";

    private ExecutorService _executorService;
    /**
     * Shared by all requests; entries expire on their own and are purged lazily by getStreamURL.
     */
    private final Map<String, ExpiringValue<String>> _streamURLCache = new ConcurrentHashMap<String, ExpiringValue<String>>();
    /**
     * Lifetime of cached single-item URLs; expanded playlist items are kept five times as long,
     * 300000 ms.
     */
    private static int CACHE_EXPIRATION_MS = 60000;
    /**
     * Maps the q parameter to an -f selector; a quality not in the table, or a null one, adds no
     * -f argument.
     */
    private static final Map<String, String> qualityToYTParam = new HashMap<String, String>();

    static {
        qualityToYTParam.put("1080p60", "22/18/36/94");
        qualityToYTParam.put("720", "22/18/36/94");
        qualityToYTParam.put("360", "18/22/36/94");
        qualityToYTParam.put("240", "36/18/22/94");
    }

    /**
     * Turns a hex string into bytes and URL-decodes them; the RuntimeException it declares is not
     * caught by getValidatedURLParameter.
     */
    private static String decodeURL(String src) throws RuntimeException {
        return UrlDecoder.decode(org.jupnp.util.io.HexBin.stringToBytes(src));
    }

    /**
     * Returns the url parameter, hex-decoded when it does not start with "http", or null after a
     * 400 has been sent for a missing or unparseable URL; callers must stop on null because the
     * response is already committed.
     */
    protected String getValidatedURLParameter(javax.servlet.http.HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String url = req.getParameter("url");
        if (url == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing url parameter");
            return null;
        }
        // a parameter not starting with http is an encoded URL
        if (!url.startsWith("http")) {
            url = decodeURL(url);
        }
        try {
            // Built only to check the syntax; the object is discarded.
            new URL(url);
        } catch (MalformedURLException e) {
            log.warning("invalid url parameter: " + url);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid url parameter");
            return null;
        }
        log.info(String.format("%s: input URL: %s", req.getMethod(), url));
        return url;
    }

    /**
     * Hook for subclasses to turn the argument list, which starts with the input URL, into the
     * process to run; the default runs the list as given.
     */
    protected ProcessBuilder createExtractorProcessBuilder(List<String> processArgs) {
        return new ProcessBuilder(processArgs);
    }

    @Override
    public void destroy() {
        // Interrupts any output readers still running.
        _executorService.shutdownNow();
    }

    @Override
    public void init(ServletConfig servletConfig) {
        org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder threadFactoryBuilder = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
        threadFactoryBuilder.namingPattern("ExtractStreamURLServlet-ProcessErrorStreamReader-%d");
        // One reader thread per concurrent extractor run, reused once idle.
        _executorService = Executors.newCachedThreadPool(threadFactoryBuilder.build());
    }

    @Override
    public void doGet(javax.servlet.http.HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String url = getValidatedURLParameter(req, resp);
        if (url == null) {
            return;
        }

        // No response is passed, so runExtractor only returns and caches the URL; null means the
        // extractor could not start or failed with a recognised error, while other failures arrive
        // here as IOException.
        String ytUrl = getStreamURL(url, req.getParameter(QUALITY_PARAM), JettyUtils.getBooleanRequestParameter(req, AUDIO_ONLY_PARAM, false));

        if (ytUrl == null) {
            if (org.jupnp.model.ModelUtil.ANDROID_RUNTIME) {
                // fall back to the remote extraction server, keeping the request path
                URL localURL = new URL(org.jupnp.http.RequestInfo.getRequestFullURL(req));

                // getFile keeps both path and query, so the remote service receives the same url,
                // q and audio_only parameters.
                URL gaeURL = new URL("https", "extract-service.example", 58052, localURL.getFile());

                ytUrl = gaeURL.toString();
            }
        }

        log.info("redirecting to " + ytUrl);
        resp.sendRedirect(ytUrl);
    }

    @Override
    public void doPost(javax.servlet.http.HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String url = getValidatedURLParameter(req, resp);
        if (url == null) {
            return;
        }
        // POST writes the extractor result to the body instead of redirecting, and only POST can
        // ask for playlist expansion.
        runExtractor(resp, url, DEFAULT_TIMEOUT_MS, req.getParameter("q"), JettyUtils.getBooleanRequestParameter(req, AUDIO_ONLY_PARAM, false), JettyUtils.getBooleanRequestParameter(req, "expand_playlist", false));
    }

    /**
     * Purges expired entries on each call, then returns a live cached URL or runs the extractor;
     * the synchronized block only serializes purges, while gets and puts rely on the concurrent
     * map.
     */
    private String getStreamURL(String url, String quality, boolean audioOnly) throws IOException {
        // remove expired cache entries
        synchronized (_streamURLCache) {
            for (Map.Entry<String, ExpiringValue<String>> entry : _streamURLCache.entrySet()) {
                if (entry.getValue().isExpired()) {
                    _streamURLCache.remove(entry.getKey());
                }
            }
        }

        ExpiringValue<String> streamURL = _streamURLCache.get(makeCacheKey(url, quality, audioOnly));
        if (streamURL == null) {
            return runExtractor(null, url, DEFAULT_TIMEOUT_MS, quality, audioOnly, false);
        }

        log.info("got cache entry for " + url);
        return streamURL.getValue();
    }

    /**
     * One element of the formats array; optInt turns a missing abr into 0, so such formats sort
     * last.
     */
    static class MediaFormat {
        public MediaFormat(JSONObject jsonObject) throws org.json.JSONException {
            url = jsonObject.getString("url");
            abr = jsonObject.optInt("abr");
        }
        public String url;
        Integer abr;
    }

    /**
     * Probes formats from highest bitrate down, e.g. abr 128 before 64, and returns the first that
     * answers HTTP 200 within 5000 ms; formats without a url are dropped with a warning, and null
     * comes back when none answers.
     */
    private String getTuneInStreamURL(JSONObject player) {
        org.json.JSONArray formats = player.optJSONArray("formats");

        if (formats == null) {
            log.warning("TuneIn: cannot get 'formats' key in json");
            return null;
        }

        List<MediaFormat> l = new ArrayList<MediaFormat>();
        for (int i = 0; i < formats.length(); i++) {
            try {
                l.add(new MediaFormat(formats.getJSONObject(i)));
            } catch (org.json.JSONException e) {
                log.warning("TuneIn: skipping media format: " +e);
            }
        }

        // sort in descending order
        Collections.sort(l, new Comparator<MediaFormat>() {
            @Override
            public int compare(MediaFormat a, MediaFormat b) {
                return b.abr.compareTo(a.abr);
            }
        });

        // return first working stream

        for (MediaFormat f : l) {
            log.info(String.format(Locale.ROOT, "TuneIn: examining: %s / %d", f.url, f.abr));
            try {
                if (HttpUtils.getStatusCode(Config.INSTANCE.getHttpClient(), f.url, 5000, false) == 200) {
                    return f.url;
                }
            } catch (IOException e1) {
                log.warning("TuneIn: failed to get http response code from: " + f.url);
            }
        }
        log.warning("TuneIn: no stream with http response 200 found");
        return null;
    }

    private static boolean isYoutubeHost(String host) {
        if (host == null) {
            return false;
        }
        // Suffix match, so hosts such as m.youtube.com also count.
        return host.equals("youtu.be") || host.endsWith("youtube.com");
    }

    private static void logProcessOutput(Future<String> processOutputFuture) throws InterruptedException {
        log.warning(String.format("extractor output: \n\n%s\n", ProcessOutputReader.awaitOutput(processOutputFuture)));
    }

    private static String makeCacheKey(String url, String quality, boolean audioOnly) {
        return url + quality + audioOnly;
    }

    /**
     * Runs the extractor once and returns the stream URL for single items, or null for playlists
     * and recognised failures; when resp is non-null it also writes the result or sets 503. An
     * exit code 1 with expandPlaylist set retries once with expansion off, so the recursion stops
     * after one level.
     */
    private String runExtractor(HttpServletResponse resp, String url, int timeoutMs, String quality, boolean audioOnly, boolean expandPlaylist) throws IOException {
        List<String> args = new ArrayList<>();

        args.addAll(Arrays.asList(url, "--no-cache-dir", "-J", "--no-check-certificate", "--socket-timeout", String.valueOf(timeoutMs / 1000)));
        // Without expansion, --flat-playlist makes the extractor list playlist entries instead of
        // resolving each one.
        if (!expandPlaylist) {
            args.add("--flat-playlist");
        }

        String URLHost = new URL(url).getHost();
        if (isYoutubeHost(URLHost)) {
            // audioOnly wins over quality; for example quality "720" adds "-f 22/18/36/94", while
            // "480" finds no mapping and adds nothing.
            String yp = audioOnly ? audioOnlyFormatYP : qualityToYTParam.get(quality);
            if (yp != null) {
                args.addAll(Arrays.asList("-f", yp));
            }
        }

        ProcessBuilder pb = createExtractorProcessBuilder(args);
        Process process = null;
        try {
            process = pb.start();
        } catch (IOException e) {
            log.warning(String.format("extractor args: %s\nextractor exception: %s\n", CommonUtils.join(args, " "), e));
            if (resp != null) {
                resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
            // Null makes GET fall back or redirect with what it has.
            return null;
        }

        log.info(String.format(Locale.ROOT, "extractor process started, timeout: %d ms: %s", timeoutMs, CommonUtils.join(pb.command(), " ")));

        ProcessOutputReader processOutputReader = new ProcessOutputReader(process);
        // Submitted before stdout is read, so this reader runs alongside the copy and its output
        // can be logged on failure.
        Future<String> processOutputFuture = _executorService.submit(processOutputReader);

        // kill the process after a delay in case it is unresponsive
        org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder threadFactoryBuilder = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
        threadFactoryBuilder.namingPattern("ExtractStreamURLServlet-KillProcess");
        // A fresh scheduler per run; shutdown only refuses new tasks, so the kill below still
        // fires unless the finally block cancels it.
        ScheduledExecutorService processDestroyScheduler = Executors.newSingleThreadScheduledExecutor(threadFactoryBuilder.build());
        final Process fp = process;
        // The delay timeoutMs + 5000 leaves the extractor's own socket timeout a 5 s margin, e.g.
        // 125000 ms for the default.
        ScheduledFuture<?> processDestroyTask = processDestroyScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                fp.destroy();
                // Also closes stdout so the copy on the request thread stops reading.
                IOUtils.closeQuietly(fp.getInputStream());
                log.warning("force killed unresponding extractor process");
            }
        }, timeoutMs + 5000, TimeUnit.MILLISECONDS);
        processDestroyScheduler.shutdown();

        // read process stdout and wait for process to finish
        ByteArrayOutputStream extractorOutputStream = new ByteArrayOutputStream();

        String streamURL = null;

        try {
            // All of stdout is read before waitFor, so large JSON output cannot fill the pipe and
            // stall the process.
            IO.copy(process.getInputStream(), extractorOutputStream);
            int exitCode = process.waitFor();

            if (exitCode != 0) {
                String errMsg = String.format(Locale.ROOT, "extractor error exit code=%d", exitCode);
                log.warning(errMsg);

                String extractorOutput = ProcessOutputReader.awaitOutput(processOutputFuture);
                log.warning(String.format("extractor output: \n\n%s\n", extractorOutput));

                // Expansion can fail where a flat listing succeeds, so the same request is
                // repeated without it.
                if (exitCode == 1 && expandPlaylist) {
                    log.warning("retrying with --flat-playlist");
                    return runExtractor(resp, url, timeoutMs, quality, audioOnly, false);
                }

                // exit code 1 without a known error marker in the output is thrown as an exception,
                // any other failure answers with http code 503
                if (exitCode == 1 && (extractorOutput == null || (!extractorOutput.contains("Traceback") && !extractorOutput.contains("HTTP Error 301: Moved Permanently") && !extractorOutput.contains("CANNOT LINK EXECUTABLE")))) {
                } else {
                    if (resp != null) {
                        resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    }
                    return null;
                }

                throw new IOException(errMsg);
            }

            log.info("extractor finished");

            // With -J the whole of stdout is one JSON document.
            String jsonString = extractorOutputStream.toString("UTF-8");

            try {
                JSONObject playerJSON = new JSONObject(jsonString);

                JSONObject entry = playerJSON;
                String entryType = entry.optString("_type");

                byte[] streamContent = null;

                // A flat playlist yields a list of item URLs; an expanded one yields cache entries
                // and the raw JSON.
                if ("playlist".equals(entryType)) {
                    log.info("playlist found: extracting item URLs");
                    org.json.JSONArray urlList = new org.json.JSONArray();

                    org.json.JSONArray entries = entry.optJSONArray("entries");
                    if (entries != null) {
                        for (int i = 0; i < entries.length(); i++) {
                            entry = entries.getJSONObject(i);

                            if (expandPlaylist) {
                                String title = entry.optString("title");

                                String itemStreamURL = entry.optString("url");
                                if (org.apache.commons.lang3.StringUtils.isEmpty(itemStreamURL)) {
                                    log.warning(String.format("runExtractor: discarding entry with no stream URL in playlist: %s", title));
                                    continue;
                                }

                                String webpageUrl = entry.optString("webpage_url");
                                if (org.apache.commons.lang3.StringUtils.isEmpty(webpageUrl)) {
                                    log.warning(String.format("runExtractor: discarding entry with no webpage_url in playlist: %s", title));
                                    continue;
                                }

                                // Cached under each item's webpage URL so a later GET for that
                                // page skips the extractor; streamURL stays null for playlists.
                                _streamURLCache.put(makeCacheKey(webpageUrl, quality, audioOnly), new ExpiringValue<String>(itemStreamURL, CACHE_EXPIRATION_MS * 5));

                            } else {
                                // Prefers webpage_url, falls back to url, and skips entries whose
                                // only address is empty or equal to the playlist URL itself.
                                String entryURL = entry.optString("webpage_url");
                                if (org.apache.commons.lang3.StringUtils.isEmpty(entryURL) || entryURL.equals(url)) {
                                    entryURL = entry.optString("url");
                                    if (org.apache.commons.lang3.StringUtils.isEmpty(entryURL) || entryURL.equals(url)) {
                                        continue;
                                    }
                                }

                                if (!entryURL.startsWith("http")) {
                                    try {
                                        URI uri = new URI(entryURL);
                                        if (uri.getScheme() == null) {
                                            // a YouTube entry without scheme holds the video id
                                            if ("Youtube".equals(entry.optString("ie_key"))) {
                                                entryURL = String.format("https://%s.youtube.com/watch?v=%s", audioOnly ? "music" : "www", entryURL);
                                            } else {
                                                log.warning("skipping playlist entry with no specified URL scheme: " + entryURL);
                                                continue;
                                            }
                                        }
                                    } catch (URISyntaxException e) {
                                        // Uses the servlet's own log method rather than the
                                        // Logger.
                                        log("discarding malformed URL: " + e);
                                        continue;
                                    }
                                }
                                urlList.put(entryURL);
                            }
                        }
                    }

                    if (expandPlaylist) {
                        streamContent = extractorOutputStream.toByteArray();
                    } else {
                        streamContent = urlList.toString().getBytes("UTF-8");
                    }
                } else {
                    String extractor = entry.optString("extractor");
                    // optString returns an empty string for a missing key, so the prefix check
                    // alone decides the branch.
                    if (extractor != null && extractor.startsWith("tunein")) {
                        streamURL = getTuneInStreamURL(entry);
                        if (streamURL == null) {
                            throw new IOException("stream URL is empty");
                        }
                        // The probed URL replaces url in the JSON sent to the client.
                        entry.put("url", streamURL);
                        streamContent = entry.toString().getBytes("UTF-8");
                    } else {
                        streamURL = entry.optString("url");
                        streamContent = extractorOutputStream.toByteArray();
                    }

                    if (org.apache.commons.lang3.StringUtils.isEmpty(streamURL)) {
                        throw new IOException("stream URL is empty");
                    }

                    // Only single items are cached under the requested URL, which is what
                    // getStreamURL looks up.
                    _streamURLCache.put(makeCacheKey(url, quality, audioOnly), new ExpiringValue<String>(streamURL, CACHE_EXPIRATION_MS));
                }

                // if a response is given, write the extractor result to it
                if (resp != null) {
                    resp.setContentType("text/plain;charset=utf-8");
                    IO.copy(new ByteArrayInputStream(streamContent), resp.getOutputStream());
                }
            } catch (org.json.JSONException e1) {
                throw new IOException("failed to parse JSON: " + jsonString, e1);
            }

        } catch (InterruptedException e) {
            throw new IOException("extractor interrupted");
        } finally {
            // Runs on every exit path, cancelling the pending kill and releasing the process and
            // its three streams.
            processDestroyTask.cancel(true);
            process.destroy();
            IOUtils.closeQuietly(process.getInputStream());
            IOUtils.closeQuietly(process.getOutputStream());
            IOUtils.closeQuietly(process.getErrorStream());
        }

        // Null for playlists, the extracted URL for single items.
        return streamURL;
    }
}
