/*
 * Publishes a UPnP MediaServer device with connection-manager, content-directory and
 * media-receiver-registrar services, and runs the embedded Jetty HTTP server that streams, proxies
 * and transcodes the media those services advertise. The constructor binds the services and builds
 * the device. It then registers for preference changes and starts Jetty, retrying on successive
 * ports; the port that finally binds feeds every URL this class builds. Jetty starts with one
 * loopback connector, and updateConnectors adds or drops one connector per network address as
 * interfaces change. Renderer-facing methods pick the connector a given renderer can reach and
 * build or rewrite URLs against that host and the shared port. shutdown stops Jetty, shuts the
 * content directory down and unregisters the preference listeners.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.ControlPrefsActivity;
import com.evvera.android.bubbleupnp.GoogleCastDiscovery;
import com.evvera.android.bubbleupnp.fling.FireTV;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.AudioCastServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.BoxServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerCacheDefaultServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerProxyServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.DropboxServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.ExportServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.ExternalProxyServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.ExtractStreamURLServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.GetApiAvailablilityServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.GoogleDriveServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.GooglePhotosServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.QobuzServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.RedirectOrProxyForwardServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.RequestLogFilter;
import com.evvera.android.bubbleupnp.mediaserver.servlet.RequestWatchdogFilter;
import com.evvera.android.bubbleupnp.mediaserver.servlet.ShortenServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.ShoutcastProxyServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.SkyDriveServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.StreamServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.TidalServlet;
import com.evvera.android.bubbleupnp.mediaserver.servlet.TransparentProxyServlet;
import com.evvera.android.utils.BaseApplication;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.bubbleupnpserver.RendererCapabilities;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.googlecast.GoogleCastMediaRenderer;
import com.evvera.upnp.servlets.ChromecastTranscodeServlet;
import com.evvera.upnp.servlets.ExtractAllSubtitlesServlet;
import com.evvera.upnp.servlets.ExtractSubtitleServlet;
import com.evvera.upnp.servlets.FFProbeServlet;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.evvera.upnp.servlets.GenWAVServlet;

import app.audio.CommonUtils;
import app.audio.MediaFormats;
import app.audio.MimeTypeUtils;
import app.audio.ImageFormats;
import app.audio.StringTransformer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.model.ProtocolInfos;

import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.jupnp.UpnpService;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.types.UDN;

/**
 * Registered on both the default preferences and the audio-cast preferences, so
 * onSharedPreferenceChanged receives keys from either file.
 */
public class LocalMediaServer implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final static Logger LOG = Logger.getLogger(LocalMediaServer.class.getName());

    /**
     * Servlet-context attribute names. The content directory is stored under the first in the
     * default context, and this object under the second in the /proxy context, so servlets there
     * can read them back with the same keys.
     */
    public final static String ATTR_CONTENT_DIRECTORY = ContentDirectoryServiceImpl.class.getName();
    public final static String ATTR_LOCAL_MEDIA_SERVER = LocalMediaServer.class.getName();

    /**
     * Built from the annotated ContentDirectoryServiceImpl class; getContentDirectoryService()
     * reads the live implementation through this binding's manager.
     */
    protected final LocalService<ContentDirectoryServiceImpl> contentDirectoryBinding;

    protected final LocalDevice localDevice;

    protected final AndroidUpnpService upnpService;
    private org.eclipse.jetty.server.Server server;
    protected final int iconResId;
    /**
     * Starts as the requested port and is raised by startJettyWithRetry on each bind failure;
     * every connector created later and every URL built use the final value.
     */
    protected int port;
    /**
     * Shared with the servlets: it is passed to the ffmpeg servlets' constructors and published as
     * the ATTR_URL_ENCODER attribute of several contexts.
     */
    StringTransformer stringTransformer;
    private org.eclipse.jetty.server.Connector loopbackConnector;

    /**
     * Set only when audio cast was available at startup; stopServer aborts it before stopping
     * Jetty.
     */
    private AudioCastServlet audioCastServlet;
    BubbleUPnPServer bubbleUpnpServer;
    /**
     * Cleared by stopServer along with server.
     */
    private org.eclipse.jetty.servlet.ServletContextHandler bubbleUpnpContext;
    ExportServlet exportServlet;
    /**
     * When false, account preference changes still invalidate cached searches but fire no
     * root-content change.
     */
    boolean notifyRootChanges = true;

    /**
     * Stream path to subtitle URL, filled by addSubtitleProxy. The same map object is published as
     * a /proxy context attribute, so entries added at any time are visible to servlets there.
     */
    Map<String, String> subtitleUrlProxyCache = new HashMap<String, String>();
    private ShortenServlet shortenServlet;
    private GooglePhotosServlet googlePhotosServlet;

    /**
     * Service manager whose execute runs each command directly on the calling thread, taking no
     * lock in this override. The lock timeouts the anonymous subclasses return apply to the
     * manager's other locked operations.
     */
    class ServiceCreator<T> extends org.jupnp.model.DefaultServiceManager<T> {

        protected ServiceCreator(LocalService<T> serviceBinding) {
            super(serviceBinding);
        }

        @Override
        public void execute(org.jupnp.model.Command<T> action) throws Exception {
            action.execute(this);
        }

    }

    /**
     * Order matters here. Config is set first, then the three service bindings and the device are
     * built and the listeners registered. Jetty logging is routed before the server starts. The
     * port is final only after Jetty binds. Any failure, including the icon not loading or every
     * tried port being taken, propagates out of the constructor.
     */
    public LocalMediaServer(final AndroidUpnpService service, UpnpService upnpConfig, String mediaServerUSN, int iconResId, int port, UDN localDeviceIdentity, StringTransformer stringTransformer) throws Exception {
        this.upnpService = service;
        this.iconResId = iconResId;
        this.port = port;
        this.stringTransformer = stringTransformer;
        // the ffmpeg servlets this server mounts read their settings from Config
        com.evvera.upnp.servlets.Config.INSTANCE = new AndroidConfig(this);

        // The annotation binder reads each service class's UPnP actions and state variables into a
        // LocalService.
        org.jupnp.binding.LocalServiceBinder factory = new org.jupnp.binding.annotations.AnnotationLocalServiceBinder();

        LocalService<ConnectionManagerService> connectionManagerBinding = factory.read(ConnectionManagerService.class);
        connectionManagerBinding.setManager(new ServiceCreator<ConnectionManagerService>(connectionManagerBinding) {

            @Override
            protected int getLockTimeoutMillis() {
                // The connection manager waits up to 10 seconds for its lock; the content
                // directory below allows 60 seconds.
                return 10000;
            }

            @Override
            protected ConnectionManagerService createServiceInstance() throws Exception {
                // Advertises the source protocols from getProtocolInfos and an empty sink list, so
                // the device offers media but declares nothing it can play.
                return new ConnectionManagerService(getProtocolInfos(), new ProtocolInfos());
            }
        });

        contentDirectoryBinding = factory.read(ContentDirectoryServiceImpl.class);
        contentDirectoryBinding.setManager(new ServiceCreator<ContentDirectoryServiceImpl>(contentDirectoryBinding) {
            @Override
            protected int getLockTimeoutMillis() {
                return 60000;
            }

            @Override
            protected ContentDirectoryServiceImpl createServiceInstance() throws Exception {
                // Created when the manager is first asked for the implementation. It receives this
                // server and the current content flags, excluded remote dirs and full-version
                // flag; onSharedPreferenceChanged later updates the first two in place.
                ContentDirectoryServiceImpl cds = new ContentDirectoryServiceImpl(upnpService, LocalMediaServer.this);
                cds.setContentFlags(MediaServerPrefsActivity.getContentFlags(upnpService));
                cds.setExcludedRemoteDirs(MediaServerPrefsActivity.getExcludedRemoteDirs(upnpService));
                cds.setFSL(BubbleUpnpApp.getInstance2().isFullVersion());
                return cds;
            }
        });

        LocalService<MediaReceiverRegistrarServiceImpl> mediaReceiverRegistrarBinding = factory.read(MediaReceiverRegistrarServiceImpl.class);
        mediaReceiverRegistrarBinding.setManager(new ServiceCreator<MediaReceiverRegistrarServiceImpl>(mediaReceiverRegistrarBinding) {

            @Override
            protected int getLockTimeoutMillis() {
                return 10000;
            }

            @Override
            protected MediaReceiverRegistrarServiceImpl createServiceInstance() throws Exception {
                return new MediaReceiverRegistrarServiceImpl();
            }
        });

        // The details provider from createDeviceRouter decides which device details each client
        // sees; ServerDevice makes getDetails return the default ones.
        localDevice = new ServerDevice(
                new org.jupnp.model.meta.DeviceIdentity(localDeviceIdentity),
                new org.jupnp.model.types.UDADeviceType("MediaServer", 1),
                createDeviceRouter(service, mediaServerUSN),
                createDeviceIcon(),
                new LocalService[]{
                        connectionManagerBinding,
                        contentDirectoryBinding,
                        mediaReceiverRegistrarBinding
                });

        // Both preference files route changes to onSharedPreferenceChanged; shutdown unregisters
        // both.
        PreferenceManager.getDefaultSharedPreferences(service).registerOnSharedPreferenceChangeListener(this);
        AudioCastPrefsActivity.getPreferences(service).registerOnSharedPreferenceChangeListener(this);

        // Jetty logging goes to JettyAndroidLog before any server exists: the system property
        // covers loggers Jetty creates later, and setLog covers the current one.
        System.setProperty("org.eclipse.jetty.util.log.class", JettyAndroidLog.class.getName());
        org.eclipse.jetty.util.log.Log.setLog(new JettyAndroidLog());

        System.setProperty("org.mortbay.jetty.NO_PROGRESS_INFO", "10000");
        System.setProperty("org.mortbay.jetty.NO_PROGRESS_CLOSE", "20000");

        // This call may raise this.port; everything below reads the port only after it returns.
        startJettyWithRetry();

        bubbleUpnpServer = new BubbleUPnPServer(BubbleUpnpApp.getInstance2().getImageCache(), buildUrl("127.0.0.1", ""),
                new RendererCapabilities(this.port, AppUtils.ensureFfmpegReady()));
        bubbleUpnpServer.setForceTranscode(true);
    }

    /**
     * Gives a servlet a timeout init parameter of 12 * 3600000 = 43,200,000 ms (12 hours) and init
     * order 1, so Jetty instantiates and initializes it when its context starts rather than on
     * first request.
     */
    private void configureHolder(org.eclipse.jetty.servlet.ServletHolder holder) {
        holder.setInitParameter("timeout", String.valueOf(12 * 3600000));
        holder.setInitOrder(1);
    }

    /**
     * Builds a Jetty server that listens only on loopback, with one servlet context per path
     * prefix, and starts it. startJettyWithRetry calls it once per attempt; each call replaces
     * server and the servlet fields, and the retry loop recovers only from a BindException.
     */
    private void startServer() throws Exception {
        loopbackConnector = createConnector("127.0.0.1");

        server = new org.eclipse.jetty.server.Server();
        // Lets Jetty's shutdown hook stop this server when the JVM exits.
        server.setStopAtShutdown(true);
        server.addConnector(loopbackConnector);

        // Default context: streaming and helper servlets
        org.eclipse.jetty.servlet.ServletContextHandler defaultContext = new org.eclipse.jetty.servlet.ServletContextHandler();
        defaultContext.setContextPath("/");
        defaultContext.setInitParameter("gzip", "false");
        defaultContext.setInitParameter("dirAllowed", "false");
        // Mapped to "/", StreamServlet is the default servlet of the root context and receives
        // every path that no other servlet or context claims.
        defaultContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new StreamServlet()), "/");

        // Calling getContentDirectoryService() here makes the manager create the content directory
        // now, during construction, if nothing has asked for it yet.
        defaultContext.getServletContext().setAttribute(ATTR_CONTENT_DIRECTORY, getContentDirectoryService());

        defaultContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new FFProbeServlet(stringTransformer)), "/ffprobe");
        defaultContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new ExtractStreamURLServlet()), "/extractstreamurl");
        defaultContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new GetApiAvailablilityServlet()), "/getapiavailability");
        defaultContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new ExtractSubtitleServlet(stringTransformer)), "/extractsub");
        defaultContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new ExtractAllSubtitlesServlet(stringTransformer)), "/extractallsubs");
        // Kept in exportServlet so setExportAllowed can reach this instance.
        defaultContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder((exportServlet = new ExportServlet())), "/export");

        // For proxy servlets
        org.eclipse.jetty.servlet.ServletContextHandler proxyContext = new org.eclipse.jetty.servlet.ServletContextHandler();
        proxyContext.setContextPath("/proxy");
        org.eclipse.jetty.servlet.ServletHolder transparentProxyHolder = new org.eclipse.jetty.servlet.ServletHolder(new ExternalProxyServlet());
        configureHolder(transparentProxyHolder);
        proxyContext.addServlet(transparentProxyHolder, "/*");
        // The /proxy servlets get the URL transformer, this server and the shared subtitle map
        // through these attributes.
        proxyContext.getServletContext().setAttribute("ATTR_URL_ENCODER", stringTransformer);
        proxyContext.getServletContext().setAttribute(ATTR_LOCAL_MEDIA_SERVER, this);
        proxyContext.getServletContext().setAttribute("ATTR_SUBTITLE_URL_PROXY_CACHE", subtitleUrlProxyCache);
        proxyContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new QobuzServlet()), String.format("%s/*", "/qobuz"));
        proxyContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new TidalServlet()), String.format("%s/*", "/tidal"));
        proxyContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new GoogleDriveServlet()), String.format("%s/*", "/gdrive"));

        // Kept in googlePhotosServlet so getGooglePhotosServlet can hand out this instance.
        proxyContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder((googlePhotosServlet = new GooglePhotosServlet())), String.format("%s/*", "/gphotos"));
        proxyContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new DropboxServlet()), String.format("%s/*", "/dropbox"));
        proxyContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new SkyDriveServlet()), String.format("%s/*", "/skydrive"));
        proxyContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new BoxServlet()), String.format("%s/*", "/box"));
        proxyContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder(new RedirectOrProxyForwardServlet()), String.format("%s/*", "/redirectorproxy"));
        // Kept in shortenServlet because getShortenedUrl registers URLs with this exact instance.
        proxyContext.addServlet(new org.eclipse.jetty.servlet.ServletHolder((shortenServlet = new ShortenServlet())), String.format("%s/*", "/shrtn"));

        // For shoutcast proxy servlet
        org.eclipse.jetty.servlet.ServletContextHandler shoutcastProxyContext = new org.eclipse.jetty.servlet.ServletContextHandler();
        shoutcastProxyContext.setContextPath("/shoutcast");
        org.eclipse.jetty.servlet.ServletHolder shoutcastProxyHolder = new org.eclipse.jetty.servlet.ServletHolder(new ShoutcastProxyServlet());
        shoutcastProxyHolder.setInitOrder(1);
        shoutcastProxyContext.addServlet(shoutcastProxyHolder, "/*");
        shoutcastProxyContext.getServletContext().setAttribute("ATTR_URL_ENCODER", stringTransformer);

        // For Audio Cast servlet
        org.eclipse.jetty.servlet.ServletContextHandler audioCastContext = null;
        // A null status string means audio cast can run. Any other value is the reason it cannot,
        // and the /cast context is then left out entirely.
        String castErrorMsg = AudioCastPrefsActivity.getAudioCastStatusString();
        if (castErrorMsg == null) {
            audioCastContext = new org.eclipse.jetty.servlet.ServletContextHandler();
            audioCastContext.setContextPath("/cast");
            audioCastServlet = new AudioCastServlet();
            org.eclipse.jetty.servlet.ServletHolder audioServletHolder = new org.eclipse.jetty.servlet.ServletHolder(audioCastServlet);
            audioServletHolder.setInitOrder(1);
            audioCastContext.addServlet(audioServletHolder, "/*");
        } else {
            LOG.info("not starting Audio Cast servlet: " + castErrorMsg);
        }

        // For BubbleUPnP Server servlet
        bubbleUpnpContext = new org.eclipse.jetty.servlet.ServletContextHandler();
        bubbleUpnpContext.setContextPath("/bubbleupnpserver");
        org.eclipse.jetty.servlet.ServletHolder bubbleUpnpServerServletHolder = new org.eclipse.jetty.servlet.ServletHolder(new BubbleUPnPServerProxyServlet());
        configureHolder(bubbleUpnpServerServletHolder);
        bubbleUpnpContext.addServlet(bubbleUpnpServerServletHolder, "/*");
        bubbleUpnpContext.getServletContext().setAttribute("ATTR_URL_ENCODER", stringTransformer);

        // cache servlet is mounted in the same context as the BubbleUPnP Server servlet
        org.eclipse.jetty.servlet.ServletHolder bubbleUpnpServerCacheServletHolder = new org.eclipse.jetty.servlet.ServletHolder(new BubbleUPnPServerCacheDefaultServlet());
        bubbleUpnpServerCacheServletHolder.setInitParameter("dirAllowed", "false");
        bubbleUpnpServerCacheServletHolder.setInitParameter("gzip", "false");
        bubbleUpnpContext.addServlet(bubbleUpnpServerCacheServletHolder, "/media/*");

        // For Transparent proxy servlet
        org.eclipse.jetty.servlet.ServletContextHandler transparentProxyContext = new org.eclipse.jetty.servlet.ServletContextHandler();
        transparentProxyContext.setContextPath("/transparentproxy");
        org.eclipse.jetty.servlet.ServletHolder transparentProxyServletHolder = new org.eclipse.jetty.servlet.ServletHolder(new TransparentProxyServlet());
        configureHolder(transparentProxyServletHolder);
        transparentProxyContext.addServlet(transparentProxyServletHolder, "/*");
        transparentProxyContext.getServletContext().setAttribute("ATTR_URL_ENCODER", stringTransformer);

        // For Chromecast transcoding servlet
        org.eclipse.jetty.servlet.ServletContextHandler chromecastTranscodeContext = new org.eclipse.jetty.servlet.ServletContextHandler(0);
        chromecastTranscodeContext.setContextPath("/chromecast");
        ChromecastTranscodeServlet chromecastTranscodeServlet = new ChromecastTranscodeServlet(stringTransformer);
        org.eclipse.jetty.servlet.ServletHolder chromecastTranscodeServletHolder = new org.eclipse.jetty.servlet.ServletHolder(chromecastTranscodeServlet);
        chromecastTranscodeServletHolder.setInitOrder(1);
        chromecastTranscodeContext.addServlet(chromecastTranscodeServletHolder, "/transcode");

        // For ffmpeg pcm decoding servlet
        org.eclipse.jetty.servlet.ServletContextHandler ffmpegPCMDecodeContext = new org.eclipse.jetty.servlet.ServletContextHandler();
        ffmpegPCMDecodeContext.setContextPath("/ffmpegpcmdecode");
        org.eclipse.jetty.servlet.ServletHolder ffmpegHolder = new org.eclipse.jetty.servlet.ServletHolder(new FfmpegPCMDecodeServlet());
        ffmpegHolder.setInitOrder(1);
        ffmpegPCMDecodeContext.addServlet(ffmpegHolder, "/*");

        // For gen wav servlet
        org.eclipse.jetty.servlet.ServletContextHandler genWavContext = new org.eclipse.jetty.servlet.ServletContextHandler();
        genWavContext.setContextPath("/genwav");
        org.eclipse.jetty.servlet.ServletHolder genWavHolder = new org.eclipse.jetty.servlet.ServletHolder(new GenWAVServlet());
        genWavHolder.setInitOrder(1);
        genWavContext.addServlet(genWavHolder, "/*");

        org.eclipse.jetty.server.handler.ContextHandlerCollection contextHandlerCollection = new org.eclipse.jetty.server.handler.ContextHandlerCollection();

        // NOTE: make sure more specific servlets come before more generic one (e.g. cast context before default context)
        contextHandlerCollection.addHandler(proxyContext);
        contextHandlerCollection.addHandler(shoutcastProxyContext);
        if (audioCastContext != null)
            contextHandlerCollection.addHandler(audioCastContext);
        contextHandlerCollection.addHandler(bubbleUpnpContext);
        contextHandlerCollection.addHandler(transparentProxyContext);
        contextHandlerCollection.addHandler(chromecastTranscodeContext);
        contextHandlerCollection.addHandler(ffmpegPCMDecodeContext);
        contextHandlerCollection.addHandler(genWavContext);
        contextHandlerCollection.addHandler(defaultContext);

        // Request logging is decided once, when the server is built; changing the log-to-file
        // preference later has no effect on this server.
        org.eclipse.jetty.servlet.FilterHolder requestLogHolder = null;
        if (ControlPrefsActivity.isLogToFileEnabled(upnpService)) {
            RequestLogFilter requestLog = new RequestLogFilter(BubbleUpnpApp.getInstance2().getAppName());
            requestLogHolder = new org.eclipse.jetty.servlet.FilterHolder(requestLog);
        }

        // Only contexts of type org.eclipse.jetty.servlet.ServletContextHandler receive the filters. With the current list that covers
        // every context added above.
        for (Handler context : contextHandlerCollection.getHandlers()) {
            if (context instanceof org.eclipse.jetty.servlet.ServletContextHandler) {
                org.eclipse.jetty.servlet.ServletContextHandler sctx = (org.eclipse.jetty.servlet.ServletContextHandler) context;
                if (requestLogHolder != null)
                    sctx.addFilter(requestLogHolder, "/*", 1);
                sctx.addFilter(RequestWatchdogFilter.class, "/*", 1);
            }
        }

        server.setHandler(contextHandlerCollection);

        // Starting opens the loopback connector, so a port already in use fails here and reaches
        // startJettyWithRetry.
        server.start();
        LOG.info("started Jetty");

    }

    /**
     * Tries startServer on the current port and, after each BindException, on the next one, for up
     * to 11 attempts. Starting at 58050 with 58050 to 58052 taken, it ends on 58053. If 58050
     * through 58060 are all taken, the eleventh failure is rethrown. Other exceptions are not
     * retried.
     */
    private void startJettyWithRetry() throws Exception {
        LOG.info("starting Jetty...");
        int retryCount = 0;

        while (true) {
            try {
                startServer();
                return;
            } catch (BindException e) {
                if (retryCount == 10)
                    throw e;

                String warning = String.format(Locale.ROOT, "could not start Jetty on port %d. Trying port %d...", port, port + 1);
                LOG.warning(warning);
                port++;
                retryCount++;
            }
        }

    }

    /**
     * Returns at once when no server is running, so repeated calls do nothing. Audio cast is
     * aborted before the server stops. A ConcurrentModificationException from stop is swallowed
     * without logging and anything else is logged. In both cases server is cleared, after which
     * getConnectors returns an empty list.
     */
    private void stopServer() {
        if (server == null)
            return;

        if (audioCastServlet != null)
            audioCastServlet.abort();

        LOG.info("stopping Jetty...");

        try {
            server.stop();
            LOG.info("stopped Jetty");
        } catch (Exception e) {
            if (!(e instanceof ConcurrentModificationException))
                BaseApplication.logError(e);
        }

        server = null;

        bubbleUpnpContext = null;
    }

    /**
     * Creates but does not start a non-blocking connector on address and the current port. Address
     * reuse lets a restart rebind while old sockets linger, and the idle timeout is 3 * 3600000 =
     * 10,800,000 ms (3 hours). Callers start it, through server.start() or explicitly in
     * updateConnectors.
     */
    private Connector createConnector(String address) {
        SelectChannelConnector connector;

        connector = new SelectChannelConnector();
        connector.setUseDirectBuffers(false);
        connector.setReuseAddress(true);
        connector.setHost(address);
        connector.setPort(port);
        connector.setServer(server);
        connector.setMaxIdleTime(3 * 3600000);

        return connector;
    }

    /**
     * A 72x72 PNG at 32-bit depth, read from the raw resource iconResId; failure to open it aborts
     * construction with a RuntimeException.
     */
    private org.jupnp.model.meta.Icon createDeviceIcon() {
        try {
            return new org.jupnp.model.meta.Icon(
                    "image/png",
                    72, 72, 32,
                    "icon.png",
                    upnpService.getResources().openRawResource(iconResId)
            );
        } catch (IOException e) {
            LOG.warning("Could not load icon: " + e);
            throw new RuntimeException("Could not load icon", e);
        }

    }

    /**
     * Builds a details provider that answers with mainDevice by default and with windowsDevice
     * when a request header matches one of the regular-expression keys in dClients.
     */
    private org.jupnp.model.profile.DeviceDetailsProvider createDeviceRouter(Context context, String mediaServerUSN) {
        ManufacturerDetails manufacturerDetails = new ManufacturerDetails("Mediacast", "http://mediacast.example/");
        org.jupnp.model.meta.ModelDetails modelDetails = new org.jupnp.model.meta.ModelDetails("Mediacast Media Server", "Mediacast Media Server", com.evvera.android.utils.AppUtils.getVersionName(context), "");

        org.jupnp.model.types.DLNADoc[] dlnaClasses = new org.jupnp.model.types.DLNADoc[] {
                org.jupnp.model.types.DLNADoc.valueOf("DMS-1.50"),
                org.jupnp.model.types.DLNADoc.valueOf("M-DMS-1.50")
        };

        org.jupnp.model.types.DLNACaps dlnaDoc = new org.jupnp.model.types.DLNACaps(new String[]{"smi", "getCaptionInfo.sec"});
        org.jupnp.model.meta.DeviceDetails mainDevice = new org.jupnp.model.meta.DeviceDetails(
                mediaServerUSN,
                manufacturerDetails,
                modelDetails,
                dlnaClasses,
                null,
                dlnaDoc);

        // Xbox clients are served a device that presents itself as "Windows Media Player Sharing".
        String windowsDeviceUSN = mediaServerUSN.contains(":") ? mediaServerUSN : mediaServerUSN + ": 1";
        // Only the model name and number change; the description and model URI are copied from the
        // default model details.
        modelDetails = new org.jupnp.model.meta.ModelDetails(
                "Windows Media Player Sharing", modelDetails.getModelDescription(),
                "12.0",
                modelDetails.getModelURI());

        org.jupnp.model.meta.DeviceDetails windowsDevice = new org.jupnp.model.meta.DeviceDetails(
                windowsDeviceUSN,
                manufacturerDetails,
                modelDetails,
                dlnaClasses,
                null,
                dlnaDoc);
        // Each key pairs a header name with a regular expression on its value; all three keys map
        // to the same windowsDevice.
        Map<org.jupnp.model.profile.HeaderDeviceDetailsProvider.Key, org.jupnp.model.meta.DeviceDetails> dClients = new HashMap<org.jupnp.model.profile.HeaderDeviceDetailsProvider.Key, org.jupnp.model.meta.DeviceDetails>();
        dClients.put(new org.jupnp.model.profile.HeaderDeviceDetailsProvider.Key("User-Agent", ".*Xbox.*"), windowsDevice);
        dClients.put(new org.jupnp.model.profile.HeaderDeviceDetailsProvider.Key("User-Agent", ".*Xenon.*"), windowsDevice);
        dClients.put(new org.jupnp.model.profile.HeaderDeviceDetailsProvider.Key("Server", ".*Xenon.*"), windowsDevice);

        return new org.jupnp.model.profile.HeaderDeviceDetailsProvider(mainDevice, dClients);
    }

    /**
     * Returns the first address whose textual form equals the connector's host, or null;
     * updateConnectors uses it to tell whether a connector's address still exists.
     */
    private InetAddress findMatchingAddress(InetAddress[] addresses, Connector connector) {
        for (InetAddress address : addresses) {
            if (connector.getHost().equals(address.getHostAddress()))
                return address;
        }

        return null;
    }

    /**
     * Exact string match on the connector host; null if the list is null or nothing matches.
     */
    private Connector findConnectorByHost(List<Connector> connectors, String host) {
        if (connectors != null) {
            for (Connector connector : connectors) {
                if (connector.getHost().equals(host)) {
                    return connector;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first connector, in the server's order, that is not loopback and whose host
     * CommonUtils.isPrivateIp accepts; null when there is none.
     */
    private Connector findFirstNonLocalConnector(List<Connector> connectors) {
        if (connectors != null) {
            for (Connector connector : connectors) {
                if (connector != loopbackConnector && CommonUtils.isPrivateIp(connector.getHost()))
                    return connector;
            }
        }

        return null;
    }

    private Connector findRoutableConnector(org.jupnp.android.AndroidNetworkAddressFactory networkFactory, String remoteHost) {
        InetAddress bindAddress = null;
        List<Connector> connectors = getConnectors();

        if (remoteHost != null) {
            byte[] serverOrGatewayAddressBytes = null;
            try {
                serverOrGatewayAddressBytes = CommonUtils.parseIpv4Strict(remoteHost);
            } catch (Exception e) {
                LOG.warning(String.format("findRoutableConnector: not an ipv4 numeric ip address: %s: %s", remoteHost, e));
                try {
                    serverOrGatewayAddressBytes = InetAddress.getByName(remoteHost).getAddress();
                } catch (UnknownHostException e1) {
                    LOG.warning(String.format("findRoutableConnector: failed to get address by name: %s: %s", remoteHost, e1));
                    return null;
                }
            }

            bindAddress = networkFactory.getBindAddressInSubnetOf(serverOrGatewayAddressBytes);
        }

        if (bindAddress == null) {
            LOG.warning(String.format("findRoutableConnector: cannot get bind address for host: %s. Fallback to first non-local connector", remoteHost));
            return findFirstNonLocalConnector(connectors);
        }

        Connector connector = findConnectorByHost(connectors, bindAddress.getHostAddress());
        if (connector == null) {
            LOG.warning(String.format("findRoutableConnector: cannot find connector for bindAddress: %s", bindAddress));
            return null;
        }
        return connector;
    }

    /**
     * Reads server once into a local, so a concurrent stopServer clearing the field cannot cause a
     * null dereference between the check and the use. It returns a copy, so callers can iterate it
     * while adding or removing the server's connectors. The result is empty when the server is
     * stopped or has no connectors.
     */
    private List<Connector> getConnectors() {
        org.eclipse.jetty.server.Server server = this.server;
        if (server == null) {
            LOG.warning("getConnectors: web server not started");
            return Collections.emptyList();
        }

        Connector[] connectorArray = server.getConnectors();

        if (connectorArray == null)
            return Collections.emptyList();

        return new ArrayList<Connector>(Arrays.asList(connectorArray));
    }

    /**
     * Source protocol info for the connection manager. It lists fixed DLNA profiles for MP3, AAC,
     * PNG and JPEG, then wildcard entries for common audio types, then one wildcard entry per MIME
     * type from ImageFormats and MediaFormats, all joined with commas. Entries are not
     * de-duplicated, so a type may appear more than once.
     */
    private ProtocolInfos getProtocolInfos() {
        List<String> protocolInfoString = new ArrayList<String>();

        protocolInfoString.add("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3");
        protocolInfoString.add("http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO");
        protocolInfoString.add("http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320");

        protocolInfoString.add("http-get:*:audio/wav:*");
        protocolInfoString.add("http-get:*:audio/wave:*");
        protocolInfoString.add("http-get:*:audio/x-wav:*");
        protocolInfoString.add("http-get:*:audio/mpeg:*");
        protocolInfoString.add("http-get:*:audio/x-mpeg:*");
        protocolInfoString.add("http-get:*:audio/mp1:*");
        protocolInfoString.add("http-get:*:audio/aac:*");
        protocolInfoString.add("http-get:*:audio/flac:*");
        protocolInfoString.add("http-get:*:audio/x-flac:*");
        protocolInfoString.add("http-get:*:audio/m4a:*");
        protocolInfoString.add("http-get:*:audio/mp4:*");
        protocolInfoString.add("http-get:*:audio/x-m4a:*");
        protocolInfoString.add("http-get:*:audio/x-scpls:*");
        protocolInfoString.add("http-get:*:audio/vorbis:*");
        protocolInfoString.add("http-get:*:audio/ogg:*");
        protocolInfoString.add("http-get:*:audio/x-ogg:*");
        protocolInfoString.add("http-get:*:audio/x-ms-wma:*");
        protocolInfoString.add("http-get:*:application/x-ms-wma:*");
        protocolInfoString.add("http-get:*:audio/wma:*");
        protocolInfoString.add("http-get:*:application/wma:*");

        protocolInfoString.add("http-get:*:image/png:DLNA.ORG_PN=PNG_TN");
        protocolInfoString.add("http-get:*:image/png:DLNA.ORG_PN=PNG_LRG");
        protocolInfoString.add("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN");
        protocolInfoString.add("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM");
        protocolInfoString.add("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED");
        protocolInfoString.add("http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG");

        for (String mimeType : ImageFormats.getSupportedMimeTypes()) {
            protocolInfoString.add(String.format("http-get:*:%s:*", mimeType));
        }

        for (String mimeType : MediaFormats.getSupportedMimeTypes()) {
            protocolInfoString.add(String.format("http-get:*:%s:*", mimeType));
        }

        return new ProtocolInfos(CommonUtils.join(protocolInfoString, ","));
    }

    /**
     * Uses the address the current UPnP action request arrived on, so a client browsing over a LAN
     * interface gets a URL on that interface; outside an action request it is 127.0.0.1.
     */
    public String getUrl(String contextPath) {
        return buildUrl(getLocalAddress(), contextPath);
    }

    public String buildUrl(String address, String contextPath) {
        return String.format(Locale.US, "http://%s:%d%s", address, port, contextPath);
    }

    /**
     * This server's URL for what a proxy servlet serves under pathSegment. A source (a path or URL
     * at the cloud service) is appended as a path token, remembered with its MIME type or carried
     * base64-encoded, followed by the MIME type's extension.
     */
    public String buildUrl(String pathSegment, String source, String mimeType, boolean remember) {
        // With no source, the URL is just pathSegment on this server.
        if (source == null)
            return getUrl(pathSegment);
        String token;
        try {
            token = remember ? stringTransformer.encodeUrl(source, mimeType, true)
                    : app.audio.ByteCodec.encode(source.getBytes(java.nio.charset.StandardCharsets.UTF_8), 18);
        } catch (java.io.IOException e) {
            // The checked IOException from encoding is rethrown unchecked, so callers need no
            // throws clause.
            throw new java.io.UncheckedIOException(e);
        }
        // With no MIME type, or one that MimeTypeUtils has no extension for, the URL ends at the
        // token. Segment "/proxy/box" and token T give "/proxy/box/T", and with extension e it
        // becomes "/proxy/box/T.e".
        String extension = mimeType == null ? null : MimeTypeUtils.getExtension(mimeType);
        return getUrl(extension == null ? String.format("%s/%s", pathSegment, token) : String.format("%s/%s.%s", pathSegment, token, extension));
    }

    /**
     * Null when addSubtitleProxy has stored nothing for url.
     */
    public String getSubtitleProxyUrl(String url) {
        return subtitleUrlProxyCache.get(url);
    }

    public AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    /**
     * exportServlet is assigned in startServer, which the constructor runs, so it is set for the
     * life of this object.
     */
    public void setExportAllowed(boolean isAllowed) {
        exportServlet.handleExportAllowed(isAllowed);
    }

    public void updateConnectors(InetAddress[] addresses) {
        List<Connector> connectors = getConnectors();

        for (Connector connector : connectors) {
            if (connector == loopbackConnector || findMatchingAddress(addresses, connector) != null) {
                continue; // loopback connector or address still present
            }

            server.removeConnector(connector);
            try {
                connector.stop();
                LOG.info(String.format(Locale.ROOT, "stopped Jetty connector on %s:%d", connector.getHost(), connector.getPort()));
            } catch (Exception e) {
                String strMsg = String.format(Locale.ROOT, "could not stop Jetty connector on %s:%d: %s", connector.getHost(), connector.getPort(), e);
                BaseApplication.logError(new Exception(strMsg));
            }
        }

        // The check uses the snapshot taken before removal; the hosts of removed connectors are
        // absent from addresses, so they never suppress a new connector.
        for (InetAddress address : addresses) {
            if (findConnectorByHost(connectors, address.getHostAddress()) != null)
                continue;

            Connector connector = createConnector(address.getHostAddress());

            try {
                // Started before it is added, so the server only gains connectors that bound
                // successfully.
                connector.start();
                LOG.info(String.format(Locale.US, "started Jetty connector on %s:%d", connector.getHost(), connector.getPort()));
                server.addConnector(connector);
            } catch (Exception e) {
                String strMsg = String.format(Locale.US, "could not start Jetty connector on %s:%d: %s", connector.getHost(), connector.getPort(), e);
                LOG.warning(strMsg);
            }
        }
    }

    /**
     * Goes through getContentDirectoryService, so it creates the content directory if it does not
     * exist yet.
     */
    public void setContentDirectoryListener(ContentDirectoryServiceImpl.Callback2 contentDirectoryListener) {
        getContentDirectoryService().setListener(contentDirectoryListener);
    }

    public void shutdown() {
        // Jetty stops before the content directory shuts down, and only then are both preference
        // listeners removed.
        stopServer();
        getContentDirectoryService().shutdown();
        PreferenceManager.getDefaultSharedPreferences(upnpService).unregisterOnSharedPreferenceChangeListener(this);
        AudioCastPrefsActivity.getPreferences(upnpService).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Maps streamPath, the path a video is streamed under, to subtitleUrl, that video's subtitle.
     * Calls with a null argument are ignored. A malformed subtitle URL is also dropped silently,
     * leaving the map unchanged.
     */
    public void addSubtitleProxy(String streamPath, String subtitleUrl) {
        if (streamPath == null || subtitleUrl == null)
            return;

        try {
            URL url = new URL(subtitleUrl);
            // getFile returns the path together with any query string, so the query is part of
            // what is shortened.
            String path = url.getFile();
            // URLs already under /proxy are stored unchanged. Any other path is replaced with the
            // content directory's shortened form, keeping protocol, host and port; a missing port
            // stays -1 and toString omits it.
            if (path != null && !path.startsWith("/proxy")) {
                subtitleUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), getContentDirectoryService().shortenPath(path)).toString();
            }

            subtitleUrlProxyCache.put(streamPath, subtitleUrl);
            LOG.info(String.format("added subtitle url proxy entry: %s => %s", streamPath, subtitleUrl));
        } catch (MalformedURLException ignored) {
        }
    }

    public void setNotifyRootChanges(boolean notifyRootChanges) {
        this.notifyRootChanges = notifyRootChanges;
    }

    // finds the connector through which the renderer can reach this server

    public org.eclipse.jetty.server.Connector findConnectorForRenderer(AbstractRenderer renderer) {
        org.jupnp.model.meta.Device rendererDevice = renderer.getDevice();

        String serverOrGatewayIpAddress = null;

        if (rendererDevice instanceof LocalDevice) { // Google Cast renderer
            GoogleCastDiscovery googleCastDiscovery = upnpService.getGoogleCastDiscovery();
            GoogleCastMediaRenderer castRenderer;
            if (googleCastDiscovery != null && (castRenderer = googleCastDiscovery.findRenderer(rendererDevice)) != null) {
                serverOrGatewayIpAddress = castRenderer.getHost();
            }
            if (serverOrGatewayIpAddress == null) {
                return loopbackConnector;
            }
        }

        // The router and factory checks come before the fling-class test, so even that renderer
        // gets null when the registry is missing or its factory is of another type.
        org.jupnp.android.AndroidRouter router = upnpService.getServiceRegistry();

        if (router == null) {
            LOG.warning("findRoutableConnector: no router");
            return null;
        }

        if (!(router.getNetworkAddressFactory() instanceof org.jupnp.android.AndroidNetworkAddressFactory)) {
            LOG.warning("findRoutableConnector: network address factory not compatible");
            return null;
        }

        org.jupnp.android.AndroidNetworkAddressFactory networkFactory = (org.jupnp.android.AndroidNetworkAddressFactory) router.getNetworkAddressFactory();

        if (renderer instanceof FireTV)
            return findFirstNonLocalConnector(getConnectors());

        if (serverOrGatewayIpAddress == null) {
            if (!(rendererDevice instanceof org.jupnp.model.meta.RemoteDevice)) {
                LOG.warning(String.format("findRoutableConnector: not a remote device: %s", renderer.getDisplayName()));
                return null;
            }

            org.jupnp.model.meta.RemoteDevice remoteDevice = (org.jupnp.model.meta.RemoteDevice) rendererDevice;
            URL descriptorURL = remoteDevice.getIdentity().getDescriptorURL();
            if (descriptorURL == null || org.apache.commons.lang3.StringUtils.isEmpty(descriptorURL.getHost())) {
                LOG.warning(String.format("findRoutableConnector: cannot get renderer ip address: %s", renderer.getDisplayName()));
                return null;
            }
            // The descriptor URL's host, where the renderer served its description from, becomes
            // the address to route to.
            serverOrGatewayIpAddress = descriptorURL.getHost();
        }

        Connector connector = findRoutableConnector(networkFactory, serverOrGatewayIpAddress);
        if (connector == null) {
            LOG.warning(String.format("findRoutableConnector: cannot find connector for ip address: %s", serverOrGatewayIpAddress));
            return null;
        }

        return connector;
    }

    /**
     * Applies the same router and factory checks as findConnectorForRenderer, then routes by the
     * given address; a null address goes straight to findFirstNonLocalConnector.
     */
    public org.eclipse.jetty.server.Connector findConnectorForAddress(String serverOrGatewayIpAddress) {
        org.jupnp.android.AndroidRouter router = upnpService.getServiceRegistry();

        if (router == null) {
            LOG.warning("findConnector: no router");
            return null;
        }

        if (!(router.getNetworkAddressFactory() instanceof org.jupnp.android.AndroidNetworkAddressFactory)) {
            LOG.warning("findConnector: network address factory not compatible");
            return null;
        }

        org.jupnp.android.AndroidNetworkAddressFactory networkFactory = (org.jupnp.android.AndroidNetworkAddressFactory) router.getNetworkAddressFactory();

        return findRoutableConnector(networkFactory, serverOrGatewayIpAddress);
    }

    public BubbleUPnPServer getBubbleUpnpServer() {
        return bubbleUpnpServer;
    }

    /**
     * The binding's manager creates the implementation on first call through createServiceInstance
     * and returns that same instance afterwards; the cast relies on it being
     * ContentDirectoryServiceImpl.
     */
    public ContentDirectoryServiceImpl getContentDirectoryService() {
        return (ContentDirectoryServiceImpl) contentDirectoryBinding.getManager().getImplementation();
    }

    /**
     * Keys are matched no matter which of the two preference files changed. Content-source toggles
     * recompute the whole content-flag set, and the exclusion key reloads the excluded dirs.
     * Account and credential keys drop cached search results and fire a root change only when
     * notifyRootChanges is set. Title and extract-display keys always fire a root change, and any
     * other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("enable_filesystem_content")
                || key.equals("custom_mount_point1")
                || key.equals("custom_mount_point2")
                || key.equals("dropbox_enable")
                || key.equals("box_enable")
                || key.equals("google_drive_enable")
                || key.equals("google_photos_enable")
                || key.equals("skydrive_enable")
                || key.equals("tidal_enable")
                || key.equals("qobuz_enable")
                || key.equals("android_library_enable")
                || key.equals("audio_cast_enable")
                ) {
            getContentDirectoryService().setContentFlags(MediaServerPrefsActivity.getContentFlags(upnpService));
            return;
        }

        if (key.equals("exclude_remote_dirs")) {
            getContentDirectoryService().setExcludedRemoteDirs(MediaServerPrefsActivity.getExcludedRemoteDirs(upnpService));
            return;
        }

        if (key.equals("google_photos_account_name")
                || key.equals("skydrive_has_account")
                || key.equals("google_drive_account_name")
                || key.equals("dropbox_account")
                || key.equals("box_login")
                || key.equals("qobuz_username")
                || key.equals("tidal_username")
                || key.equals("qobuz_password")
                || key.equals("tidal_password")
                || key.equals("tidal_oauth2")
                ) {
            getContentDirectoryService().invalidateCachedSearchQueries();
            if (notifyRootChanges)
                getContentDirectoryService().fireRootContentChanged();
            return;
        }

        if (key.equals("qobuz_hide_extracts")
                || key.equals("custom_mount_point1_display_title")
                || key.equals("custom_mount_point2_display_title")) {
            getContentDirectoryService().fireRootContentChanged();
        }
    }

    public LocalDevice getLocalDevice() {
        return localDevice;
    }

    public GooglePhotosServlet getGooglePhotosServlet() {
        return googlePhotosServlet;
    }

    /**
     * The port that actually bound, which can be higher than the one passed to the constructor.
     */
    public int getPort() {
        return port;
    }

    /** Clients on other devices can reach this server: it listens on a network address besides loopback. */
    public boolean supportsRemoteBrowsing() {
        return !"127.0.0.1".equals(getLanAddress());
    }

    public String getLanAddress() {
        List<Connector> connectors = getConnectors();
        for (Connector connector : connectors) {
            if (connector != loopbackConnector && CommonUtils.isLocalAddress(connector.getHost())) {
                return connector.getHost();
            }
        }

        return "127.0.0.1";
    }

    public String getShortenedUrl(String host, String url) {
        return buildUrl(host, String.format("%s%s/%s.%s",
                "/proxy", "/shrtn", shortenServlet.addURI(url), CommonUtils.extensionOf(url)));
    }

    public String getEncodedUrl(String host, String url, String basename, String extension, boolean isMusicTrack) {
        // Delegates to the transformer with this server's port; getEncodedLocalUrl below differs
        // only in using getLocalAddress for the host.
        return stringTransformer.encodeUrl(host, port, url, basename, extension, isMusicTrack);
    }

    public String getEncodedLocalUrl(String url, String basename, String extension, boolean isMusicTrack) {
        return stringTransformer.encodeUrl(getLocalAddress(), port, url, basename, extension, isMusicTrack);
    }

    /**
     * A URL as a client reaching this server on host can fetch it: this server's own loopback URLs
     * get host, other HTTP URLs go through the /proxy servlet on host.
     */
    public String rewriteUrl(String host, String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        // A non-HTTP URL, such as a file or content URI, is returned unchanged.
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
            return url;
        if (uri.getPort() == port && "127.0.0.1".equals(uri.getHost()))
            return buildUrl(host, url.substring(url.indexOf('/', url.indexOf("//") + 2)));
        return getEncodedUrl(host, url, null, CommonUtils.extensionOf(uri.getPath()), false);
    }

    /**
     * Acts only when exactly one renderer is known at the request's remote address; zero or
     * several leave mimeType as is. When the first renderer check holds, a listed type is kept,
     * else the first listed equivalent replaces it, else the input stays. When the second check
     * holds, only audio/flac is renamed to audio/x-flac.
     */
    public String overrideMimeType(javax.servlet.http.HttpServletRequest request, String mimeType) {
        List<AbstractRenderer> renderers = upnpService.getRenderersByHost(request.getRemoteAddr());
        if (renderers.size() != 1)
            return mimeType;

        AbstractRenderer renderer = renderers.get(0);

        if (renderer.isSamsungTV()) {
            LOG.info("mime-type override: Samsung TV");

            List<String> supportedMimeTypes = renderer.getOriginalSupportedMimeType();

            if (supportedMimeTypes.contains(mimeType))
                return mimeType;

            for (String testMimeType : MimeTypeUtils.getEquivalentMimeTypes(mimeType)) {
                if (supportedMimeTypes.contains(testMimeType)) {
                    LOG.warning(String.format("mime-type override: %s => %s", mimeType, testMimeType));
                    mimeType = testMimeType;
                    break;
                }
            }
        } else if (renderer.isAwox()) {
            if ("audio/flac".equals(mimeType)) {
                LOG.warning("mime-type override: audio/flac => audio/x-flac");
                mimeType = "audio/x-flac";
            }
        }

        return mimeType;
    }

    public String getConnectorHost(AbstractRenderer renderer) {
        org.eclipse.jetty.server.Connector connector = findConnectorForRenderer(renderer);
        return connector != null ? connector.getHost() : null;
    }

    /**
     * Taken from the action request message that ReceivingActionContext returns; with no message,
     * or one without a local address, the result is 127.0.0.1.
     */
    public String getLocalAddress() {
        org.jupnp.model.message.control.RemoteActionRequestMessage localEndpoint = org.jupnp.protocol.sync.ReceivingActionContext.getRequestMessage();
        String localAddress = null;
        if (localEndpoint != null) {
            localAddress = localEndpoint.getLocalHostAddress();
            if (localAddress == null)
                LOG.warning("UPnP action request has null local address");
        }
        return localAddress != null ? localAddress : "127.0.0.1";
    }

    /**
     * The server's device. Its details depend on the client asking (createDeviceRouter); asked
     * without a client, as the app's own control point does, they are the default ones.
     */
    static class ServerDevice extends LocalDevice {
        ServerDevice(org.jupnp.model.meta.DeviceIdentity identity, org.jupnp.model.types.DeviceType type,
                     org.jupnp.model.profile.DeviceDetailsProvider provider, org.jupnp.model.meta.Icon icon,
                     LocalService[] services) throws org.jupnp.model.ValidationException {
            super(identity, type, provider, icon, services);
        }

        /**
         * Without a details provider it falls back to LocalDevice's own details.
         */
        @Override
        public org.jupnp.model.meta.DeviceDetails getDetails() {
            return getDeviceDetailsProvider() == null ? super.getDetails() : getDeviceDetailsProvider().provide(null);
        }
    }
}
