package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.View;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvera.android.bubbleupnp.billing.BillingService;
import com.evvera.android.bubbleupnp.mediaserver.AudioCastDirectory;
import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerMediaCache;
import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerProxyServlet;
import com.evvera.android.bubbleupnp.mediaserver.LocalMediaServer;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerPrefsActivity;
import com.evvera.android.bubbleupnp.renderer.UpnpRenderer;
import com.evvera.android.bubbleupnp.scrobble.Scrobbler;
import com.evvera.android.bubbleupnp.upnp.ServiceWrapper;
import com.evvera.android.bubbleupnp.xmod.AudioCastConstants;
import com.evvera.android.utils.RemoteControlClientCompat;
import com.evvera.android.utils.RemoteControlHelper;
import com.evvera.android.utils.Watchdog;
import com.evvera.tidal.TidalClient;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.common.NameValuePair;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.OpenHomeSender;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.openhome.service.PlaylistService;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.Resource;
import com.real1.bebin2tv.R;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import app.album.PlayQueue;
import app.audio.StringCodec;
import app.upnp.avrenderer.UPnPAVRenderer;
import openhome.renderer.OpenHomeDevice;
import upnp.renderer.OpenHomeServices;

import org.jupnp.android.AndroidRouter;
import org.jupnp.android.AndroidUpnpServiceImpl;
import org.jupnp.bridge.BridgeUpnpService;
import org.jupnp.bridge.BridgeUpnpServiceConfiguration;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.DiscoveryOptions;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

/**
 * The app's engine: a foreground service owning the UPnP control point and registry, the maps of
 * the renderers and media servers found, the active renderer and library, the playlist and what
 * plays, the local renderer and local media server, downloads, the sleep timer, the notification
 * and the widgets. Screens bind to it through {@link LocalBinder}; receivers and widgets send it
 * the actions handled in {@link #onStartCommand}.
 */
public class AndroidUpnpService extends Service {
    private static final Logger log = Logger.getLogger(AndroidUpnpService.class.getName());

    /** Library shuffle (shuffle mode 2) is limited to this many tracks without a full licence. */
    public static final int libraryShuffleLimit = 100;

    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "playback";

    private static volatile boolean running;
    /** The title of the track the widgets show; null while idle. */
    private static volatile String widgetTitle;
    /** Whether it plays, and its cover (null: none, or not fetched yet) from widgetCoverUri. */
    private static volatile boolean widgetPlaying;
    private static volatile Bitmap widgetCover;
    private static volatile String widgetCoverUri;

    /** Handed to bound clients. */
    public class LocalBinder extends Binder {
        public AndroidUpnpService getService() {
            return AndroidUpnpService.this;
        }
    }

    /**
     * Told about the active renderer and library and about the devices found: onDevicesAdded gets
     * the whole list of renderer devices whenever it changes, onDevicesRemoved the whole list of
     * media-server devices, onDeviceRemoved each device lost. Each call gets its own copy of a list,
     * without hidden devices unless the filter is "All".
     */
    public interface DeviceListener {
        void onMediaServerChanged(MediaServer mediaServer);
        void onRendererChanged(AbstractRenderer renderer);
        void onDeviceRemoved(Device device);
        void onDevicesAdded(List<Device> devices);
        void onDevicesRemoved(List<Device> devices);
        void onLinnDevicesChanged(List<OpenHomeSender> linnDevices);
        /** The device's icon arrived after the device was shown. */
        default void onDeviceUpdated(Device device) {}
    }

    /** Told when the service's state (servers, renderers, settings applied) has changed. */
    public interface Callback2 {
        void onComplete();
    }

    /** Stops playback after a duration, or at the end of the track playing then. */
    public class SleepTimer implements Runnable {
        final int durationMinutes;
        final long endTimeMs;
        final boolean playUntilEndOfTrack;
        boolean waitingForEndOfTrack;
        DIDLItem endOfTrackItem;

        SleepTimer(int durationMinutes, boolean playUntilEndOfTrack) {
            this.durationMinutes = durationMinutes;
            this.endTimeMs = System.currentTimeMillis() + durationMinutes * 60000L;
            this.playUntilEndOfTrack = playUntilEndOfTrack;
        }

        /** Minutes until the timer elapses (rounded up). */
        public long getElapsedMinutes() {
            return Math.max(0, (endTimeMs - System.currentTimeMillis() + 59999) / 60000);
        }

        /** The duration the timer was started with. */
        public int getDurationMinutes() {
            return durationMinutes;
        }

        @Override
        public void run() {
            if (sleepTimer != this)
                return;
            if (playUntilEndOfTrack && getPlaylist().getState() == Player.TransportState2.Playing) {
                // playback stops when the track playing ends (onTransportStateChanged)
                waitingForEndOfTrack = true;
                endOfTrackItem = getPlaylist().getSelectedItem();
                return;
            }
            log.info("sleep timer elapsed: stopping playback");
            sleepTimer = null;
            stopPlayback();
        }
    }

    /** Network state as the service sees it. */
    public class NetworkManager {
        private NetworkInfo info(int type) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getNetworkInfo(type);
        }

        public boolean isWifiConnected() {
            NetworkInfo ni = info(ConnectivityManager.TYPE_WIFI);
            return ni != null && ni.isConnected();
        }

        public boolean isEthernetConnected() {
            NetworkInfo ni = info(ConnectivityManager.TYPE_ETHERNET);
            return ni != null && ni.isConnected();
        }

        public boolean isMobileConnected() {
            NetworkInfo ni = info(ConnectivityManager.TYPE_MOBILE);
            return ni != null && ni.isConnected();
        }

        @SuppressWarnings("deprecation")
        public boolean enableWifi() {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wm != null && wm.setWifiEnabled(true);
        }
    }

    /** What plays: the playlist, or a single item outside it. */
    public class PlaybackSource {
        final boolean playlist;

        PlaybackSource(boolean playlist) {
            this.playlist = playlist;
        }

        public boolean isPlaylist() {
            return playlist;
        }
    }

    private final IBinder binder = new LocalBinder();
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Track changes the service makes by itself run here, in order, off the main thread. */
    final java.util.concurrent.ExecutorService playbackExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    private final List<DeviceListener> listeners = new CopyOnWriteArrayList<>();
    /** The Songcast senders on the network (OpenHome Sender devices), for Now Playing's Songcast entry. */
    private final List<OpenHomeSender> openHomeSenders = new CopyOnWriteArrayList<>();
    private final Map<Device, AbstractRenderer> renderers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Device, MediaServer> mediaServers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final NetworkManager networkManager = new NetworkManager();
    private final Map<Device, Bitmap> deviceIcons = new java.util.concurrent.ConcurrentHashMap<>();
    private final RemoteServer[] remoteServers = new RemoteServer[3]; // one a row of the internet-access screen
    private final PlayQueue defaultPlaylist = new PlayQueue();
    /** Where tracks were stopped, by item id ("Resume playback"). */
    private final Map<String, Long> resumePositions = new java.util.concurrent.ConcurrentHashMap<>();

    private ServiceWrapper upnpService;
    private AndroidUpnpServiceImpl upnpServiceImpl;
    private AbstractRenderer activeRenderer;
    private MediaServer activeMediaServer;
    private UpnpRenderer localRenderer;
    private LocalMediaServer localMediaServer;
    private OpenHomeDevice localOpenHomeDevice;
    private GoogleCastDiscovery googleCastDiscovery;
    /** Cast discovery starts and stops on this one thread: it is not safe to do both at once. */
    private final java.util.concurrent.ExecutorService castDiscoveryExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    private com.amazon.whisperplay.fling.media.controller.DiscoveryController flingDiscovery;
    /** The Fire TVs' players found over Fling, by the UDN of the Fire TV's (DIAL) device. */
    final Map<String, com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer> flingPlayers = new java.util.concurrent.ConcurrentHashMap<>();
    /** The Cast devices Play services hand over, by their MediaRouter route's id. */
    final Map<String, com.google.android.gms.cast.CastDevice> castRoutes = new java.util.concurrent.ConcurrentHashMap<>();
    private androidx.mediarouter.media.MediaRouter.Callback castRouteCallback;
    /** (held: the router keeps its MediaRouter instances, and their callbacks, only weakly) */
    private androidx.mediarouter.media.MediaRouter castRouter;
    private BillingService billingService;
    private DownloadNotifier downloadNotifier;
    private Thread downloadThread;
    private Callback2 stateCallback;
    private SleepTimer sleepTimer;
    private PlaybackSource playbackSource;
    private DIDLItem audioCastItem;
    private boolean userStopped;
    private int libraryShuffleCount;
    private Scrobbler scrobbler;
    private int scrobblerMethod;
    private boolean searchingRenderer;
    private int shuffleMode;
    private int repeatMode;
    private SharedPreferences prefs;
    RemoteControlClientCompat remoteControlClient;

    private final DefaultRegistryListener registryListener = new DefaultRegistryListener() {
        @Override
        public void deviceAdded(Registry registry, Device device) {
            onDeviceAdded(device);
        }

        @Override
        public void deviceRemoved(Registry registry, Device device) {
            handler.post(() -> onDeviceLost(device));
        }
    };

    public static boolean isFlagEnabled() {
        return running;
    }

    /** A PendingIntent that sends action to this service. */
    public static PendingIntent createServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, AndroidUpnpService.class);
        intent.setAction(action);
        return PendingIntent.getService(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Redraws one widget with the state of the running service, or its idle state, in the
     * background its configuration saved (WidgetConfigActivity); its volume buttons step the
     * volume by its volume step, and are gone when that is 0.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        android.appwidget.AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
        int layout = info != null && info.initialLayout != 0 ? info.initialLayout : R.layout.appwidget42;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setTextViewText(R.id.title, widgetTitle != null ? widgetTitle : context.getString(R.string.app_name));
        views.setInt(R.id.widget_background, "setBackgroundColor", (WidgetConfigActivity.getBackgroundAlpha(context, appWidgetId) << 24)
                | (WidgetConfigActivity.getBackgroundColor(context, appWidgetId) & 0xFFFFFF));
        views.setTextViewText(R.id.play_pause_button, context.getString(widgetPlaying ? R.string.pause : R.string.play));
        if (layout != R.layout.appwidget41) {
            if (widgetCover != null)
                views.setImageViewBitmap(R.id.thumbnail, widgetCover);
            else
                views.setImageViewResource(R.id.thumbnail, R.drawable.nocover192);
        }
        for (String action : new String[]{"ACTION_WIDGET_VOLUME_DOWN", "ACTION_WIDGET_VOLUME_UP"}) {
            int button = action.endsWith("UP") ? R.id.volume_up_button : R.id.volume_down_button;
            views.setViewVisibility(button, WidgetConfigActivity.getVolumeStep(context, appWidgetId) > 0 ? View.VISIBLE : View.GONE);
            Intent intent = new Intent(context, AndroidUpnpService.class).setAction(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            views.setOnClickPendingIntent(button, PendingIntent.getService(context, action.hashCode() + appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        views.setOnClickPendingIntent(R.id.play_pause_button, createServiceIntent(context, "ACTION_PLAY_PAUSE_TRACK"));
        views.setOnClickPendingIntent(R.id.next_button, createServiceIntent(context, "ACTION_NEXT_TRACK"));
        views.setOnClickPendingIntent(R.id.prev_button, createServiceIntent(context, "ACTION_PREV_TRACK"));
        manager.updateAppWidget(appWidgetId, views);
    }

    /** Redraws every widget of the app's providers. */
    public static void resetWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : new Class<?>[]{MainAppWidgetProvider41.class, MainAppWidgetProvider42.class, MainAppWidgetProvider44.class}) {
            for (int id : manager.getAppWidgetIds(new ComponentName(context, provider)))
                updateWidget(context, id);
        }
    }

    /**
     * The paid flavour's licence purchase. No store takes the purchase here, so the buyer is told
     * that it can't be made; the licence stays unpaid.
     */
    public static void purchaseLicence() {
        Toast.makeText(BubbleUpnpApp.getInstance(), R.string.iap_cannot_proceed_to_purchase, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // one slot a server, as saved in the settings; a slot without a host is free
        for (int i = 0; i < remoteServers.length; i++)
            remoteServers[i] = RemoteServer.load(this, i);
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, buildNotification());
        startUpnp();
        if (upnpService != null) {
            startLocalRenderer();
            startLocalMediaServer();
            startLocalOpenHomeDevice();
            if (com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer.isSupported())
                startPlayServicesCastDiscovery();
            else
                startCastDiscovery();
            connectRemoteServers();
            if (ControlPrefsActivity.shouldEnableFling())
                startFlingDiscovery();
            registerReceiver(networkReceiver, new android.content.IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        DisplayPrefsActivity.getPrefs().registerOnSharedPreferenceChangeListener(deviceFilterListener);
        billingService = new BillingService(this);
        // "Exit when inactive": the countdown runs while no screen is bound and nothing is in use
        Watchdog.init(handler, this::shutdown, ControlPrefsActivity.getKillOnInactivity(this));
        Watchdog.enable();
        updateRemoteControlClient(true);
        log.info("AndroidUpnpService created");
    }

    private void startUpnp() {
        try {
            upnpServiceImpl = new AndroidUpnpServiceImpl(new BridgeUpnpServiceConfiguration(0, BubbleUpnpApp.getInstance().getImageCache()));
            // the registry exists once the service has started; the wrapper listens to it at once
            upnpServiceImpl.startup();
            upnpService = new ServiceWrapper(upnpServiceImpl, (BridgeUpnpServiceConfiguration) upnpServiceImpl.getConfiguration()) {
                @Override
                protected org.jupnp.bridge.link.LinkManager createRouter() {
                    // a remote server linked completes what waits for it (the Chromecast server-install wizard)
                    return new org.jupnp.bridge.link.LinkManager(this) {
                        @Override
                        public boolean registerAndPut(org.jupnp.bridge.link.EndpointResource resource, ProgressListener listener) {
                            boolean linked = super.registerAndPut(resource, listener);
                            if (linked)
                                handler.post(AndroidUpnpService.this::notifyStateChanged);
                            return linked;
                        }
                    };
                }
            };
            upnpService.getRegistry().addListener(registryListener);
            upnpService.getControlPoint().search();
        } catch (RuntimeException e) {
            log.warning("cannot start UPnP: " + e);
            upnpService = null;
        }
    }

    /** The app as a UPnP AV renderer, in the registry like any device, advertised if set so. */
    void startLocalRenderer() {
        if (!LocalRendererPrefsActivity.isLocalRendererEnabled())
            return;
        try {
            UDN udn = UDN.valueOf(PrefsActivity.getLocalRendererUuid());
            localRenderer = new UpnpRenderer(this, LocalRendererPrefsActivity.getNetworkName(this), udn);
            upnpService.getRegistry().addDevice(localRenderer.getDevice(),
                    new DiscoveryOptions(LocalRendererPrefsActivity.isAdvertisingEnabled(this)));
        } catch (Exception e) {
            log.warning("cannot start the local renderer: " + e);
            localRenderer = null;
        }
    }

    /**
     * The local renderer published a second time as an OpenHome device (pref
     * local_renderer_openhome), in the room set for it; decoding goes to the local media server.
     */
    void startLocalOpenHomeDevice() {
        if (localRenderer == null || !LocalRendererPrefsActivity.isOpenHomeEnabled(this))
            return;
        Device device = localRenderer.getDevice();
        OpenHomeServices.RendererSettings settings = new OpenHomeServices.RendererSettings(device) {
            @Override
            public String getServerUrl() {
                return localMediaServer == null ? null : localMediaServer.buildUrl("127.0.0.1", "");
            }

            @Override
            public String getDecodeUri() {
                return null;
            }

            @Override
            public boolean isSupportedFormat(String mime) {
                AbstractRenderer renderer = getLocalDevice();
                return renderer == null || renderer.getSupportedMimeType().contains(mime);
            }

            @Override
            public BubbleUPnPServer.FFmpegPCMDecodeREST getDecoder() {
                return getFFmpegDecoder(getLocalDevice());
            }

            @Override
            public BubbleUPnPServer.FFmpegPCMDecodeREST getTranscoder() {
                return getDecoder();
            }

            @Override
            public String buildStreamUrl(String mime, int feature, String uri, String urlBase) {
                return uri;
            }

            @Override
            public NameValuePair resolveUrl(String streamUrl, String metadata) {
                return null;
            }
        };
        try {
            localOpenHomeDevice = OpenHomeDevice.create(upnpService.getControlPoint(), device, null,
                    LocalRendererPrefsActivity.getOpenHomeRoom(this), getString(R.string.app_name), "", "127.0.0.1",
                    settings, new OpenHomeCredentialsStore(prefs), BubbleUpnpApp.getInstance().getHttpClient());
            restoreOpenHomePlaylist(localOpenHomeDevice);
            upnpService.getRegistry().addDevice(localOpenHomeDevice.getUpnpService(),
                    new DiscoveryOptions(LocalRendererPrefsActivity.isAdvertisingEnabled(this)));
        } catch (Exception e) {
            log.warning("cannot publish the local renderer as an OpenHome device: " + e);
            localOpenHomeDevice = null;
        }
    }

    /**
     * The OpenHome renderer's playlist is kept in the app's files, its current id, repeat and
     * shuffle in the settings; what was kept is loaded back before the device is published.
     */
    void restoreOpenHomePlaylist(OpenHomeDevice device) throws Exception {
        String path = new File(getFilesDir(), "openhome_playlist.xml").getPath();
        device.loadPlaylist(path, upnpService.getRegistry());
        PlaylistService playlist = (PlaylistService) device.getUpnpService()
                .findService(new ServiceType("av-openhome-org", "Playlist", 1)).getManager().getImplementation();
        playlist.setRepeat(prefs.getBoolean("openhome_repeat", false));
        playlist.setShuffle(prefs.getBoolean("openhome_shuffle", false));
        device.setTrackId(prefs.getLong("openhome_track_id", 0));
        device.setConfigPersister(new OpenHomeServices.ConfigPersister() {
            @Override
            public void setEnabled(boolean shuffle) {
                prefs.edit().putBoolean("openhome_shuffle", shuffle).apply();
            }

            @Override
            public void setAutoSave(boolean repeat) {
                prefs.edit().putBoolean("openhome_repeat", repeat).apply();
            }

            @Override
            public void setVersion(long trackId) {
                prefs.edit().putLong("openhome_track_id", trackId).apply();
            }

            @Override
            public String getPath() {
                return path;
            }
        });
    }

    /** The app as a UPnP media server (Jetty on the port of system property local.mediaserver.port). */
    void startLocalMediaServer() {
        if (!MediaServerPrefsActivity.isLocalMediaServerEnabled(this))
            return;
        try {
            UDN udn = UDN.valueOf(PrefsActivity.getLocalMediaServerUuid());
            localMediaServer = new LocalMediaServer(this, upnpService, MediaServerPrefsActivity.getNetworkName(this), R.drawable.ic_launcher,
                    Integer.getInteger("local.mediaserver.port", 58050), udn, new StringCodec());
            upnpService.getRegistry().addDevice(localMediaServer.getLocalDevice(),
                    new DiscoveryOptions(MediaServerPrefsActivity.isAdvertisingEnabled(this)));
            localMediaServer.updateConnectors(getBindAddresses().toArray(new InetAddress[0]));
        } catch (Exception | LinkageError e) {
            // (a content source that can't initialise, e.g. without its API key, is an Error)
            log.warning("cannot start the local media server: " + e);
            localMediaServer = null;
        }
    }

    /** The addresses of this host on the network (the UPnP stack's, loopback aside). */
    List<InetAddress> getBindAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        AndroidRouter router = getServiceRegistry();
        if (router != null && router.getNetworkAddressFactory() != null)
            router.getNetworkAddressFactory().getBindAddresses().forEachRemaining(addresses::add);
        return addresses;
    }

    /** The network changed: the UPnP stack takes the network's addresses anew, the local media server listens on them. */
    private final android.content.BroadcastReceiver networkReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AndroidRouter router = getServiceRegistry();
            if (isInitialStickyBroadcast() || router == null)
                return;
            try {
                router.disable();
                router.enable();
            } catch (org.jupnp.transport.RouterException e) {
                log.warning("cannot restart UPnP on the new network: " + e);
            }
            if (localMediaServer != null)
                localMediaServer.updateConnectors(getBindAddresses().toArray(new InetAddress[0]));
        }
    };

    /** Google Cast devices (mDNS) enter the registry as UPnP AV renderers. */
    void startCastDiscovery() {
        List<InetAddress> addresses = getBindAddresses();
        // (its second value is the address the devices reach this host at, put in place of
        // 127.0.0.1 in the media addresses they are given: this host's first IPv4 LAN address)
        String lanAddress = null;
        for (InetAddress address : addresses)
            if (lanAddress == null && address instanceof java.net.Inet4Address)
                lanAddress = address.getHostAddress();
        googleCastDiscovery = new GoogleCastDiscovery(upnpService.getRegistry(), lanAddress);
        googleCastDiscovery.transcodeServer = this::getCastTranscodeServer;
        // a setting adds one more interface to look on, by its address (e.g. the loopback one)
        String extra = System.getProperty("googlecast.discovery.address");
        try {
            if (extra != null)
                addresses.add(InetAddress.getByName(extra));
        } catch (java.net.UnknownHostException e) {
            log.warning("googlecast.discovery.address: " + e);
        }
        castDiscoveryExecutor.execute(() -> googleCastDiscovery.startDiscovery(addresses.toArray(new InetAddress[0])));
    }

    /**
     * Cast devices that Play services hand over (MediaRouter routes of the receiver app's
     * category) become ChromecastRenderers. One on the LAN is given its SSDP (DIAL) device at its
     * address; without one (e.g. a group), in standalone mode, a device made from the Cast device,
     * as is a guest device (in guest mode only). Over a VPN, only with VPN support.
     */
    void startPlayServicesCastDiscovery() {
        castRouteCallback = new androidx.mediarouter.media.MediaRouter.Callback() {
            @Override
            public void onRouteAdded(androidx.mediarouter.media.MediaRouter router, androidx.mediarouter.media.MediaRouter.RouteInfo route) {
                com.google.android.gms.cast.CastDevice castDevice = com.google.android.gms.cast.CastDevice.getFromBundle(route.getExtras());
                boolean guest = castDevice != null && com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer.isGuestDevice(castDevice);
                if (castDevice == null || (guest ? !ControlPrefsActivity.isGoogleCastGuestSupportEnabled(AndroidUpnpService.this)
                        : org.jupnp.android.NetworkUtils.isVpn(getNetworkInfo()) && !ControlPrefsActivity.isGoogleCastVpnSupportEnabled()))
                    return;
                castRoutes.put(route.getId(), castDevice);
                Device device = guest ? null : findCastDevice(castDevice);
                try {
                    if (device == null && (guest || ControlPrefsActivity.isGoogleCastStandaloneSupportEnabled(AndroidUpnpService.this)))
                        device = new RemoteDevice(new org.jupnp.model.meta.RemoteDeviceIdentity(new UDN(castDevice.getDeviceId()), 1800,
                                new URL("http", castDevice.getInetAddress().getHostAddress(), 8008, "/ssdp/device-desc.xml"), null, null),
                                org.jupnp.model.types.VendorTypes.DIAL_DEVICE, new org.jupnp.model.meta.DeviceDetails(castDevice.getFriendlyName(),
                                new org.jupnp.model.meta.ManufacturerDetails("Google Inc."), new org.jupnp.model.meta.ModelDetails(castDevice.getModelName())),
                                (Icon[]) null, (org.jupnp.model.meta.RemoteService[]) null);
                } catch (Exception e) {
                    log.warning("cannot describe Cast device " + castDevice + ": " + e);
                }
                if (device != null)
                    addChromecast(device, castDevice);
            }

            @Override
            public void onRouteChanged(androidx.mediarouter.media.MediaRouter router, androidx.mediarouter.media.MediaRouter.RouteInfo route) {
                // (e.g. it comes into the receiver app's category)
                if (!castRoutes.containsKey(route.getId()))
                    onRouteAdded(router, route);
            }

            @Override
            public void onRouteRemoved(androidx.mediarouter.media.MediaRouter router, androidx.mediarouter.media.MediaRouter.RouteInfo route) {
                com.google.android.gms.cast.CastDevice castDevice = castRoutes.remove(route.getId());
                // (a copy: a lost device leaves the renderers)
                for (Map.Entry<Device, AbstractRenderer> e : new ArrayList<>(renderers.entrySet()))
                    if (castDevice != null && e.getValue() instanceof com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer
                            && ((com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer) e.getValue()).getCastDevice() == castDevice)
                        onDeviceLost(e.getKey());
            }
        };
        castRouter = androidx.mediarouter.media.MediaRouter.getInstance(this);
        castRouter.addCallback(new androidx.mediarouter.media.MediaRouteSelector.Builder()
                .addControlCategory(com.google.android.gms.cast.CastMediaControlIntent.categoryForCast(com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer.CAST_APP_ID)).build(),
                castRouteCallback, androidx.mediarouter.media.MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    /** The registry's SSDP (DIAL) device at a Cast device's address, of its name (a Cast group shares its leader's address). */
    Device findCastDevice(com.google.android.gms.cast.CastDevice castDevice) {
        for (RemoteDevice device : upnpService.getRegistry().getRemoteDevices())
            if (org.jupnp.model.types.VendorTypes.DIAL_DEVICE.implementsVersion(device.getType())
                    && castDevice.getInetAddress().getHostAddress().equals(device.getIdentity().getDescriptorURL().getHost())
                    && castDevice.getFriendlyName().equals(device.getDetails().getFriendlyName()))
                return device;
        return null;
    }

    /** The Cast device handed over by Play services that a (DIAL) device of the registry is. */
    com.google.android.gms.cast.CastDevice castDeviceOf(Device device) {
        for (com.google.android.gms.cast.CastDevice castDevice : castRoutes.values())
            if (device instanceof RemoteDevice && findCastDevice(castDevice) == device)
                return castDevice;
        return null;
    }

    /** Runs on the main thread (the renderer's handler is bound to the thread that makes it). */
    void addChromecast(Device device, com.google.android.gms.cast.CastDevice castDevice) {
        if (renderers.containsKey(device))
            return;
        try {
            addDevice(device, new com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer(this, device, castDevice), null);
        } catch (Exception e) {
            log.info("not a usable Chromecast: " + castDevice + ": " + e.getMessage());
        }
    }

    /**
     * Fire TVs: the Fling player found for a device of the registry makes it a FireTV renderer
     * (the device may come before or after its player).
     */
    void startFlingDiscovery() {
        flingDiscovery = new com.amazon.whisperplay.fling.media.controller.DiscoveryController(this);
        flingDiscovery.start("amzn.thin.pl", new com.amazon.whisperplay.fling.media.controller.DiscoveryController.IDiscoveryListener() {
            @Override
            public void playerDiscovered(com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer player) {
                flingPlayers.put(player.getUniqueIdentifier(), player);
                Device device = upnpService.getRegistry().getDevice(new UDN(player.getUniqueIdentifier()), true);
                if (device != null)
                    onDeviceAdded(device);
            }

            @Override
            public void playerLost(com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer player) {
                flingPlayers.remove(player.getUniqueIdentifier());
                Device device = upnpService.getRegistry().getDevice(new UDN(player.getUniqueIdentifier()), true);
                if (device != null)
                    handler.post(() -> onDeviceLost(device));
            }

            @Override
            public void discoveryFailure() {
                log.warning("Fire TV discovery failed");
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null)
            handleAction(intent);
        return START_STICKY;
    }

    void handleAction(Intent intent) {
        String action = intent.getAction();
        Player player = activeRenderer == null ? null : activeRenderer.getPlaylistPlaybackControls();
        switch (action) {
            case Intent.ACTION_VIEW:
                playIntent(null, intent);
                break;
            case "ACTION_STOP_TRACK":
                stop();
                break;
            case "ACTION_NEXT_TRACK":
                if (player != null) next(player, true);
                break;
            case "ACTION_PREV_TRACK":
                if (player != null) previous(player);
                break;
            case "ACTION_PLAY_TRACK":
            case "ACTION_PAUSE_TRACK":
            case "ACTION_PLAY_PAUSE_TRACK":
                if (player != null) {
                    boolean playing = getPlaylist().getState() == Player.TransportState2.Playing;
                    if ("ACTION_PLAY_TRACK".equals(action) ? !playing : "ACTION_PAUSE_TRACK".equals(action) ? playing : true)
                        playPause(player);
                }
                break;
            case "ACTION_WIDGET_VOLUME_DOWN":
            case "ACTION_WIDGET_VOLUME_UP":
                // by the widget's own step, as one fine step times it
                int step = WidgetConfigActivity.getVolumeStep(this, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
                changeVolume("ACTION_WIDGET_VOLUME_UP".equals(action) ? step : -step, false, false, true);
                break;
            case "ACTION_CANCEL_DOWNLOADS":
                if (downloadNotifier != null)
                    downloadNotifier.cancel();
                break;
            case "ACTION_ALLOW_EXPORT":
            case "ACTION_DENY_EXPORT":
                if (localMediaServer != null)
                    localMediaServer.setExportAllowed("ACTION_ALLOW_EXPORT".equals(action));
                break;
            case "ACTION_EXIT":
                BubbleUpnpApp.getInstance2().exitApp(MainTabActivity.getInstance());
                break;
            case "ACTION_ENABLE_REMOTE_CLIENT_CONTROL":
            case "ACTION_DISABLE_REMOTE_CLIENT_CONTROL":
                updateRemoteControlClient("ACTION_ENABLE_REMOTE_CLIENT_CONTROL".equals(action));
                resetWidgets(this);
                break;
            default:
                log.warning("unhandled service action: " + action);
        }
    }

    /**
     * The lock-screen and Bluetooth remote control client, whose media buttons reach
     * RemotePlaybackControlReceiver: registered when enable is set and the settings ask for it (a
     * lock-screen widget disables it), with the lock screen's buttons only when "Lock screen
     * controls" is set.
     */
    void updateRemoteControlClient(boolean enable) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ComponentName receiver = new ComponentName(this, RemotePlaybackControlReceiver.class);
        if (enable && ControlPrefsActivity.isRemoteControlClientEnabled(this)) {
            if (remoteControlClient == null) {
                audioManager.registerMediaButtonEventReceiver(receiver);
                Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver);
                remoteControlClient = new RemoteControlClientCompat(PendingIntent.getBroadcast(this, 0, mediaButton, PendingIntent.FLAG_IMMUTABLE));
                RemoteControlHelper.registerClient(audioManager, remoteControlClient);
            }
            remoteControlClient.setTransportControlFlags(!ControlPrefsActivity.isIcsLockscreenEnabled(this) ? 0
                    : RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
            updateNotification();
        } else if (remoteControlClient != null) {
            RemoteControlHelper.unregisterClient(audioManager, remoteControlClient);
            audioManager.unregisterMediaButtonEventReceiver(receiver);
            remoteControlClient = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Watchdog.disable();
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Watchdog.disable();
    }

    /**
     * The last screen has gone: in battery saving mode an engine not in use stops at once; else
     * the inactivity countdown starts, with the delay set now.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (ControlPrefsActivity.isBatterySavingMode() && Watchdog.getTaskCount() == 0) {
            shutdown();
        } else {
            Watchdog.setInactivityDelay(ControlPrefsActivity.getKillOnInactivity(this));
            Watchdog.enable();
        }
        return true;
    }

    /** Removed from the recent apps: keep running (0), stop playback (1) or exit (2). */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        int mode = ControlPrefsActivity.getRemovalFromRecentAppsMode();
        if (mode == 1)
            stopPlayback();
        else if (mode == 2)
            shutdown();
    }

    @Override
    public void onDestroy() {
        running = false;
        widgetTitle = null;
        Watchdog.disable();
        updateRemoteControlClient(false);
        widgetPlaying = false;
        widgetCover = null;
        widgetCoverUri = null;
        handler.removeCallbacksAndMessages(null);
        // the renderer's queue outlives the service: its state changes no longer come here
        if (activeRenderer != null)
            getPlaylist().removeListener(queueListener);
        playbackExecutor.shutdownNow();
        if (traktScrobbler != null)
            traktScrobbler.shutdownExecutor();
        if (downloadNotifier != null) {
            downloadNotifier.cancel();
            downloadThread.interrupt();
        }
        if (googleCastDiscovery != null)
            castDiscoveryExecutor.execute(googleCastDiscovery::stopDiscovery);
        castDiscoveryExecutor.shutdown();
        if (castRouter != null)
            castRouter.removeCallback(castRouteCallback);
        if (flingDiscovery != null)
            flingDiscovery.stop();
        if (localMediaServer != null)
            localMediaServer.shutdown();
        if (upnpService != null)
            unregisterReceiver(networkReceiver);
        DisplayPrefsActivity.getPrefs().unregisterOnSharedPreferenceChangeListener(deviceFilterListener);
        if (localOpenHomeDevice != null)
            localOpenHomeDevice.shutdown();
        if (localRenderer != null)
            localRenderer.stop();
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(registryListener);
            upnpService.shutdown();
        }
        upnpService = null;
        super.onDestroy();
    }

    public void shutdown() {
        stopForeground(true);
        stopSelf();
    }

    // ---- devices

    /**
     * Builds the renderer (LinnDS for OpenHome/Linn, FireTV for a Fire TV whose Fling player is
     * found, UPnPAVRenderer for other AV renderers) and
     * the MediaServer of a device found; runs on the registry's thread, then hands over to the
     * main thread.
     */
    void onDeviceAdded(Device device) {
        if (renderers.containsKey(device) || mediaServers.containsKey(device))
            return;
        MediaServer server = null;
        AbstractRenderer renderer = null;
        if (device.findService(new UDAServiceType("ContentDirectory")) != null) {
            try {
                server = new MediaServer(upnpService.getControlPoint(), device);
            } catch (Exception e) {
                log.info("not a usable media server: " + device.getDisplayString() + ": " + e.getMessage());
            }
        }
        if (device.findService(new ServiceType("av-openhome-org", "Product", 1)) != null
                || device.findService(new ServiceType("linn-co-uk", "Product", 3)) != null) {
            try {
                renderer = new LinnDS(upnpService.getControlPoint(), device, new PlaylistItemResolver(device));
            } catch (Exception e) {
                log.info("not a usable OpenHome renderer: " + device.getDisplayString() + ": " + e.getMessage());
            }
        }
        com.amazon.whisperplay.fling.media.controller.RemoteMediaPlayer flingPlayer = flingPlayers.get(device.getIdentity().getUdn().getIdentifierString());
        if (renderer == null && flingPlayer != null && com.evvera.android.bubbleupnp.fling.FireTV.isAmazonDevice(device))
            renderer = new com.evvera.android.bubbleupnp.fling.FireTV(this, device, flingPlayer);
        if (renderer == null && device.findService(new UDAServiceType("AVTransport")) != null) {
            try {
                renderer = new UPnPAVRenderer(upnpService.getControlPoint(), device, null);
                ((UPnPAVRenderer) renderer).setSubtitlesEnabled(NowPlayingPrefsActivity.isUpnpavSubtitlesEnabled());
            } catch (Exception e) {
                log.info("not a usable renderer: " + device.getDisplayString() + ": " + e.getMessage());
            }
        }
        com.google.android.gms.cast.CastDevice castDevice = renderer == null ? castDeviceOf(device) : null;
        if (castDevice != null)
            handler.post(() -> addChromecast(device, castDevice));
        if (device.findService(new ServiceType("av-openhome-org", "Sender", 1)) != null) {
            try {
                OpenHomeSender sender = new OpenHomeSender(upnpService.getControlPoint(), device, this::notifySenders);
                sender.getSenderService().subscribe();
                openHomeSenders.add(sender);
                notifySenders();
            } catch (Exception e) {
                log.info("not a usable Songcast sender: " + device.getDisplayString() + ": " + e.getMessage());
            }
        }
        if (renderer == null && server == null)
            return;
        final MediaServer newServer = server;
        final AbstractRenderer newRenderer = renderer;
        handler.post(() -> addDevice(device, newRenderer, newServer));
    }

    /**
     * Its "Audio decoding to PCM" settings (RendererDevicePrefsActivity; ReplayGain as set in Now
     * Playing, as the screen says), read as each stream is sent:
     * RendererController's rewrite to the decoder's PCM stream. The format list's 1 (LPCM) and 2
     * (WAV) are that rewrite's mime modes 2 and 1.
     */
    void installPcmDecoding(UPnPAVRenderer renderer) {
        renderer.setUriRewriter(new AbstractRenderer.StreamUrlResolver(renderer.getDevice()) {
            @Override
            public NameValuePair resolveUrl(String url, String metadata) {
                BubbleUPnPServer.FFmpegPCMDecodeREST decoder = getFFmpegDecoder(renderer);
                int format = RendererDevicePrefsActivity.getTranscodeFormat(renderer);
                return decoder == null ? null : openhome.renderer.RendererController.rewriteMetadataForTranscode(renderer, decoder,
                        RendererDevicePrefsActivity.getTranscodeMode(renderer), format == 0 ? 0 : 3 - format,
                        RendererDevicePrefsActivity.isBitDepthConversionEnabled(renderer), RendererDevicePrefsActivity.isDownmixEnabled(renderer),
                        RendererDevicePrefsActivity.getMaxSamplerate(renderer), RendererDevicePrefsActivity.getResamplingQuality(renderer),
                        NowPlayingPrefsActivity.getReplayGainMode(), null, url, metadata);
            }
        });
    }

    /** What an OpenHome playlist is given for an item: the resource fitting the renderer, and its DIDL. */
    class PlaylistItemResolver extends AbstractRenderer.ItemResolver {
        PlaylistItemResolver(Device device) {
            super(device);
        }

        @Override
        public NameValuePair resolve(DIDLItem item) throws Exception {
            AbstractRenderer renderer = renderers.get(device);
            Resource res = renderer != null ? findResource(renderer, item) : item.getResources().get(0);
            return new NameValuePair(renderer != null ? reachableStreamUrl(renderer, item, res) : res.getURI(), item.toDIDL(res, new DIDLLite.SerializeOptions()));
        }
    }

    void addDevice(Device device, AbstractRenderer renderer, MediaServer server) {
        if (!running)
            return;
        if (renderer != null) {
            renderers.put(device, renderer);
            // the renderer's own settings (RendererDevicePrefsActivity, their capability defaults seeded), as it comes
            RendererDevicePrefsActivity.initDevicePrefs(renderer);
            renderer.setTimeTaskPollingIntervalMs(RendererDevicePrefsActivity.getPollingIntervalMs(renderer));
            if (renderer instanceof UPnPAVRenderer)
                ((UPnPAVRenderer) renderer).setAVTransportEventing(RendererDevicePrefsActivity.isEventingEnabled(renderer));
            if (renderer instanceof UPnPAVRenderer && !isLocalRenderer(renderer))
                installPcmDecoding((UPnPAVRenderer) renderer);
        }
        if (server != null)
            mediaServers.put(device, server);
        // a DS and the Linn preamp of its room: its volume is the preamp's
        if (renderer instanceof LinnDS)
            for (AbstractRenderer other : renderers.values())
                if (other instanceof LinnDS && other != renderer && ((LinnDS) other).getRoomName().equals(((LinnDS) renderer).getRoomName())) {
                    if (other.isExternalPreamp() && !renderer.isExternalPreamp())
                        ((LinnDS) renderer).setVolumeControlRenderer((LinnDS) other);
                    else if (renderer.isExternalPreamp() && !other.isExternalPreamp())
                        ((LinnDS) other).setVolumeControlRenderer((LinnDS) renderer);
                }
        String udn = device.getIdentity().getUdn().getIdentifierString();
        boolean saved = udn.equals(prefs.getString("last_renderer_udn", null));
        // the saved renderer, found after the local one (which registers first), is restored if set so
        if (renderer != null && (activeRenderer == null && (saved || isLocalDevice(device))
                || saved && isLocalRenderer(activeRenderer) && ControlPrefsActivity.isRestoreRendererOnStartup(this)))
            selectRendererInternal(renderer, false, false, false);
        if (activeMediaServer == null && server != null
                && (udn.equals(prefs.getString("last_media_server_udn", null)) || isLocalDevice(device)))
            setActiveMediaServer(server, false);
        notifyDeviceLists(renderer != null, server != null);
    }

    void notifyDeviceLists(boolean rendererList, boolean serverList) {
        for (DeviceListener l : listeners) {
            if (rendererList)
                l.onDevicesAdded(getRendererDevices());
            if (serverList)
                l.onDevicesRemoved(getMediaServerDevices());
        }
    }

    void onDeviceLost(Device device) {
        if (openHomeSenders.removeIf(sender -> sender.getDevice() == device))
            notifySenders();
        AbstractRenderer renderer = renderers.remove(device);
        MediaServer server = mediaServers.remove(device);
        if (renderer == null && server == null)
            return;
        if (renderer != null && renderer == activeRenderer)
            selectRendererInternal(null, false, false, false);
        if (server != null && server == activeMediaServer)
            setActiveMediaServer((MediaServer) null, false);
        for (DeviceListener l : listeners)
            l.onDeviceRemoved(device);
        notifyDeviceLists(renderer != null, server != null);
    }

    /** The app's own local renderer or local media server. */
    private boolean isLocalDevice(Device device) {
        return (localRenderer != null && device == localRenderer.getDevice())
                || (localMediaServer != null && device == localMediaServer.getLocalDevice());
    }

    /** Tells the listeners, on the main thread, of the senders now known. */
    private void notifySenders() {
        handler.post(() -> {
            for (DeviceListener l : listeners)
                l.onLinnDevicesChanged(new ArrayList<>(openHomeSenders));
        });
    }

    public void addListener(DeviceListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
        listener.onLinnDevicesChanged(new ArrayList<>(openHomeSenders));
        listener.onDevicesAdded(getRendererDevices());
        listener.onDevicesRemoved(getMediaServerDevices());
        listener.onRendererChanged(activeRenderer);
        listener.onMediaServerChanged(activeMediaServer);
    }

    public void removeListener(DeviceListener listener) {
        listeners.remove(listener);
    }

    public void setStateCallback(Callback2 callback) {
        stateCallback = callback;
    }

    void notifyStateChanged() {
        if (stateCallback != null)
            stateCallback.onComplete();
    }

    public boolean hasServiceRegistry() {
        return upnpService != null;
    }

    public ServiceWrapper getControlPoint() {
        return upnpService;
    }

    public BridgeUpnpService getRemoteServerConnector() {
        return upnpService;
    }

    public AndroidRouter getServiceRegistry() {
        return upnpServiceImpl == null ? null : upnpServiceImpl.getRouter();
    }

    public Map<Device, AbstractRenderer> getRenderers() {
        return renderers;
    }

    public Map<Device, MediaServer> getMediaServers() {
        return mediaServers;
    }

    public List<Device> getRendererDevices() {
        synchronized (renderers) {
            return shownDevices(renderers.keySet());
        }
    }

    public List<Device> getMediaServerDevices() {
        synchronized (mediaServers) {
            return shownDevices(mediaServers.keySet());
        }
    }

    /** The devices the lists show: hidden ones only with the filter "All" (show_all_devices). */
    private static List<Device> shownDevices(java.util.Set<Device> devices) {
        List<Device> shown = new ArrayList<>(devices);
        if (!DisplayPrefsActivity.isShowAllDevices())
            shown.removeIf(DisplayPrefsActivity::isDeviceHidden);
        return shown;
    }

    /** A device hidden or shown again, or the filter changed: the lists are handed out anew. */
    private final SharedPreferences.OnSharedPreferenceChangeListener deviceFilterListener = (p, key) -> {
        if ("show_all_devices".equals(key) || (key != null && key.startsWith("device_hidden_")))
            notifyDeviceLists(true, true);
    };

    public AbstractRenderer getRendererByUdn(String udn) {
        synchronized (renderers) {
            for (AbstractRenderer r : renderers.values())
                if (r.getUDN().equals(udn))
                    return r;
        }
        return null;
    }

    public MediaServer getMediaServerById(String udn) {
        synchronized (mediaServers) {
            for (Map.Entry<Device, MediaServer> e : mediaServers.entrySet())
                if (e.getKey().getIdentity().getUdn().getIdentifierString().equals(udn))
                    return e.getValue();
        }
        return null;
    }

    public List<AbstractRenderer> getRenderersByHost(String host) {
        List<AbstractRenderer> result = new ArrayList<>();
        synchronized (renderers) {
            for (AbstractRenderer r : renderers.values())
                if (host != null && host.equals(r.getIpAddress()))
                    result.add(r);
        }
        return result;
    }

    public List<AbstractRenderer> getRenderersForAddress(String address) {
        return getRenderersByHost(address);
    }

    /** A renderer of the same device as renderer among those found now, or null. */
    public AbstractRenderer findMatchingRenderer(AbstractRenderer renderer) {
        return renderer == null ? null : getRendererByUdn(renderer.getUDN());
    }

    public boolean isSearchingRenderer() {
        return searchingRenderer;
    }

    public void setSearchingRenderer(boolean searching) {
        searchingRenderer = searching;
    }

    public void cancelRendererSearch() {
        searchingRenderer = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_DEVICE_SEARCH_STOPPED"));
    }

    /** Sends a new M-SEARCH; the search indicator shows for a few seconds. */
    public void performDeviceSearch() {
        if (upnpService == null)
            return;
        searchingRenderer = true;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_DEVICE_SEARCH_STARTED"));
        upnpService.getControlPoint().search();
        handler.postDelayed(this::cancelRendererSearch, 5000);
    }

    public void refreshDevicesOnNetwork(RemoteServer server) {
        performDeviceSearch();
    }

    /**
     * The device's first icon: a local device's from its data, a remote one's fetched once in the
     * background (the app icon meanwhile, and for devices without icons).
     */
    public Bitmap getDeviceIcon(Device device) {
        if (device != null && device.hasIcons()) {
            Bitmap cached = deviceIcons.get(device);
            if (cached != null)
                return cached;
            Icon icon = device.getIcons()[0];
            if (device instanceof LocalDevice && icon.getData() != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(icon.getData(), 0, icon.getData().length);
                if (bitmap != null) {
                    deviceIcons.put(device, bitmap);
                    return bitmap;
                }
            }
            if (device instanceof RemoteDevice && deviceIcons.putIfAbsent(device, defaultIcon()) == null) {
                URL url = ((RemoteDevice) device).normalizeURI(icon.getUri());
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    try (java.io.InputStream in = url.openStream()) {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        if (bitmap != null) {
                            deviceIcons.put(device, bitmap);
                            handler.post(() -> listeners.forEach(l -> l.onDeviceUpdated(device)));
                        }
                    } catch (java.io.IOException e) {
                        log.info("cannot fetch icon " + url + ": " + e);
                    }
                });
            }
        }
        return defaultIcon();
    }

    private Bitmap defaultIcon() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
    }

    public Bitmap getRendererIcon(Device device) {
        return getDeviceIcon(device);
    }

    public String getDeviceDisplayName(Device device) {
        return device.getDetails() != null && device.getDetails().getFriendlyName() != null
                ? device.getDetails().getFriendlyName() : device.getDisplayString();
    }

    public String getRendererName(AbstractRenderer renderer) {
        return renderer == null ? "" : renderer.getDisplayName();
    }

    public String getRendererDisplayName(AbstractRenderer renderer) {
        return getRendererName(renderer);
    }

    public String getServerDisplayName(MediaServer server) {
        return server == null ? "" : server.getName();
    }

    /** True when device is shown in the device lists, that is not hidden by the user. */
    public boolean isDeviceBusy(Device device) {
        return !DisplayPrefsActivity.isDeviceHidden(device);
    }

    public boolean canHideDevice(Device device) {
        return device != null && device != (activeRenderer == null ? null : activeRenderer.getDevice());
    }

    // ---- active renderer and library

    public AbstractRenderer getActiveRenderer() {
        return activeRenderer;
    }

    public AbstractRenderer getCurrentRenderer() {
        return activeRenderer;
    }

    public MediaServer getCurrentMediaServer() {
        return activeMediaServer;
    }

    public void setActiveDevice(Device device) {
        AbstractRenderer renderer = renderers.get(device);
        if (renderer != null)
            selectRenderer(renderer, true);
    }

    public void selectRenderer(AbstractRenderer renderer, boolean savePref) {
        selectRendererInternal(renderer, savePref, true, false);
    }

    /**
     * Makes renderer the active one: the former one stops being active, listeners are told.
     * playChange asks to carry on playing the selected item on the new renderer.
     */
    public void selectRendererInternal(AbstractRenderer renderer, boolean savePref, boolean notify, boolean playChange) {
        if (renderer == activeRenderer)
            return;
        AbstractRenderer previous = activeRenderer;
        PlayQueue previousQueue = getPlaylist();
        if (previous != null) {
            previousQueue.removeListener(queueListener);
            previous.setInactive();
        }
        activeRenderer = renderer;
        playbackSource = null;
        if (renderer != null) {
            renderer.setActive(true);
            // the queue the service plays goes along from one AV renderer to the next
            if (drivesQueue(previous) && drivesQueue(renderer) && getPlaylist().isEmpty() && !previousQueue.isEmpty()) {
                getPlaylist().setItems(new ArrayList<>(previousQueue.getItems()));
                if (getPlaylist().contains(previousQueue.getSelectedItem()))
                    getPlaylist().setSelectedItem(previousQueue.getSelectedItem());
            }
            getPlaylist().addListener(queueListener);
            if (drivesQueue(renderer))
                restorePlaylist(getPlaylist());
            if (savePref)
                prefs.edit().putString("last_renderer_udn", renderer.getUDN()).apply();
            if (savePref)
                saveRendererChooserTarget(renderer);
        }
        searchingRenderer = false;
        for (DeviceListener l : listeners)
            l.onRendererChanged(renderer);
        updateNotification();
        notifyStateChanged();
    }

    /**
     * A renderer the user chose leads the direct-share targets (ChooserTargetService), shown with
     * its device's icon, stored next to its entry.
     */
    private void saveRendererChooserTarget(AbstractRenderer renderer) {
        app.audio.LruMap<String, AppFileRef> targets = AppUtils.loadRendererChooserTargets();
        AppFileRef target = new AppFileRef(renderer.getUDN(), renderer.getDisplayName());
        targets.put(renderer.getUDN(), target);
        AppUtils.saveRendererChooserTargets(targets);
        if (renderer.getDevice() != null && renderer.getDevice().hasIcons())
            com.evvera.android.utils.BitmapUtils.saveBitmap(getDeviceIcon(renderer.getDevice()), target.getFile());
    }

    public void setActiveMediaServer(Device device) {
        setActiveMediaServer(mediaServers.get(device), true);
    }

    public void setActiveMediaServer(MediaServer server, boolean savePref) {
        activeMediaServer = server;
        if (server != null && savePref)
            prefs.edit().putString("last_media_server_udn", server.getDevice().getIdentity().getUdn().getIdentifierString()).apply();
        for (DeviceListener l : listeners)
            l.onMediaServerChanged(server);
    }

    public MediaServer getMediaServerForItem(DIDLItem item) {
        String udn = item == null ? null : item.getOwnerUdn();
        return udn == null ? activeMediaServer : getMediaServerById(udn);
    }

    public boolean isServerReachable(MediaServer server) {
        return server != null && mediaServers.containsValue(server);
    }

    // ---- local devices

    public UpnpRenderer getLocalRenderer() {
        return localRenderer;
    }

    public UpnpRenderer getRendererManager() {
        return localRenderer;
    }

    /** The local renderer's OpenHome device, or null while it is off. */
    public OpenHomeDevice getLocalOpenHomeDevice() {
        return localOpenHomeDevice;
    }

    public LocalMediaServer getLocalMediaServer() {
        return localMediaServer;
    }

    /** The control-point view of the local media server, found in the registry like any other. */
    public MediaServer getLocalServer() {
        synchronized (mediaServers) {
            for (Map.Entry<Device, MediaServer> e : mediaServers.entrySet())
                if (localMediaServer != null && e.getKey() == localMediaServer.getLocalDevice())
                    return e.getValue();
        }
        return null;
    }

    /** The local renderer as a control point sees it (its AV renderer). */
    public AbstractRenderer getLocalDevice() {
        synchronized (renderers) {
            for (Map.Entry<Device, AbstractRenderer> e : renderers.entrySet())
                if (localRenderer != null && e.getKey() == localRenderer.getDevice())
                    return e.getValue();
        }
        return null;
    }

    public boolean isLocalMediaServerAvailable() {
        return localMediaServer != null && getLocalServer() != null;
    }

    public boolean isLocalRenderer(AbstractRenderer renderer) {
        return renderer != null && localRenderer != null && renderer.getDevice() == localRenderer.getDevice();
    }

    public boolean isLocalMediaServer(MediaServer server) {
        return server != null && localMediaServer != null && server.getDevice() == localMediaServer.getLocalDevice();
    }

    /** A renderer reached through a remote network link (BubbleUPnP Server), not on this LAN. */
    public boolean isRemoteRenderer(AbstractRenderer renderer) {
        if (renderer == null || !(renderer.getDevice() instanceof RemoteDevice))
            return false;
        java.net.URL url = ((RemoteDevice) renderer.getDevice()).getIdentity().getDescriptorURL();
        try {
            InetAddress address = InetAddress.getByName(url.getHost());
            return !(address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress());
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The renderer is this device's own (its callers: the active renderer plays here). */
    public boolean isRendererAvailableLocally(AbstractRenderer renderer) {
        return isLocalRenderer(renderer);
    }

    public String getRendererFriendlyName() {
        return localRenderer == null ? null : localRenderer.getDevice().getDetails().getFriendlyName();
    }

    public String getLocalRendererInfo(AbstractRenderer renderer) {
        return getString(R.string.app_name) + " " + getRendererName(renderer);
    }

    public String getLocalMediaServerInfo(MediaServer server) {
        return getString(R.string.app_name) + " " + getServerDisplayName(server);
    }

    /** This machine's address on the network of renderer's host. */
    public String getLocalIpAddressFor(AbstractRenderer renderer) {
        try {
            String host = renderer == null ? null : renderer.getIpAddress();
            if (host == null)
                return null;
            try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
                s.connect(InetAddress.getByName(host), 9);
                return s.getLocalAddress().getHostAddress();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void applyRendererPrefs(boolean advertise) {
        notifyStateChanged();
    }

    public void applyMediaServerPrefs(boolean advertise) {
        notifyStateChanged();
    }

    public void readvertiseLocalMediaServer() {
        if (upnpService != null)
            upnpService.getControlPoint().search();
    }

    public void showRemoteBrowsingReminder() {
    }

    public void restartMediaServer(Device device) {
        MediaServer server = mediaServers.get(device);
        if (server == null)
            return;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                server.restart();
            } catch (ActionException e) {
                handler.post(() -> showActionError(e));
            }
        });
    }

    public void rescanLibrary(Device device) {
        MediaServer server = mediaServers.get(device);
        if (server != null)
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> server.triggerRescan(BubbleUpnpApp.getInstance().getHttpClient()));
    }

    public GoogleCastDiscovery getGoogleCastDiscovery() {
        return googleCastDiscovery;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkReady() {
        NetworkInfo ni = getNetworkInfo();
        return ni != null && ni.isConnected();
    }

    // ---- remote servers (BubbleUPnP Server connections)

    public RemoteServer[] getPlaylistItems() {
        return remoteServers;
    }

    public int getAvailableServerIndex() {
        for (int i = 0; i < remoteServers.length; i++)
            if (!remoteServers[i].hasHost())
                return i;
        return -1;
    }

    /** Links each saved server that is active on the current network (one connect task each). */
    void connectRemoteServers() {
        for (RemoteServer server : remoteServers)
            if (server.hasHost() && server.isActiveOn(getNetworkInfo()))
                com.evvera.android.utils.AppUtils.executeAsyncTask(new NotifyingConnectTask(upnpService, this,
                        RemoteUPnPPrefs.isConnectivityToastEnabled(this), server, false));
    }

    public int getFreeRemoteServerId() {
        return getAvailableServerIndex();
    }

    /**
     * The transcoding/decoding server: the local media server's own, else a saved remote server
     * that answered its connection test (on the current network, or any with anyNetwork). Without
     * a licence its transcodes stay in trial mode (cut short).
     */
    public BubbleUPnPServer getBubbleUPnPServer(boolean anyNetwork) {
        return getBubbleUPnPServer(anyNetwork, 0);
    }

    /** As above, limited by a transcoding method (the Chromecast settings'): 1 this device's only, 2 a remote one only. */
    BubbleUPnPServer getBubbleUPnPServer(boolean anyNetwork, int method) {
        BubbleUPnPServer server = localMediaServer == null || method == 2 ? null : localMediaServer.getBubbleUpnpServer();
        for (int i = 0; server == null && method != 1 && i < remoteServers.length; i++)
            if (remoteServers[i].getServerInfo() != null && (anyNetwork || remoteServers[i].isActiveOn(getNetworkInfo())))
                server = new BubbleUPnPServer(BubbleUpnpApp.getInstance().getImageCache(), remoteServers[i].getHost(), remoteServers[i].getServerInfo());
        if (server != null)
            server.setTrialMode(!BubbleUpnpApp.getInstance().isFallbackAllowed());
        return server;
    }

    public BubbleUPnPServer getBubbleUPnPServer(AbstractRenderer renderer) {
        return getBubbleUPnPServer(false);
    }

    public BubbleUPnPServer getBubbleServerForRenderer(AbstractRenderer renderer) {
        return getBubbleUPnPServer(renderer);
    }

    public BubbleUPnPServer getServerForRenderer(AbstractRenderer renderer, boolean anyNetwork, DIDLItem item) {
        return renderer == null ? getBubbleUPnPServer(anyNetwork) : getBubbleUPnPServer(renderer);
    }

    public BubbleUPnPServer getServerForItem(DIDLItem item) {
        return getServerForRenderer(activeRenderer, false, item);
    }

    public BubbleUPnPServer.FFmpegPCMDecodeREST getFFmpegDecoder(AbstractRenderer renderer) {
        BubbleUPnPServer server = getServerForRenderer(renderer, false, null);
        return server == null ? null : server.getFFmpegPCMDecodeREST();
    }

    public BubbleUPnPServer.FFmpegPCMDecodeREST getReplayGainProcessor(AbstractRenderer renderer) {
        return getFFmpegDecoder(renderer);
    }

    public BillingService getSessionHelper() {
        return billingService;
    }

    /** A purchase was made: the licence state is read again and the screens redrawn. */
    public void handlePurchase(boolean purchased) {
        if (localMediaServer != null)
            localMediaServer.getContentDirectoryService().setFSL(BubbleUpnpApp.getInstance2().isFullVersion());
        notifyStateChanged();
        if (purchased)
            showVolumeNotification();
    }

    public TidalClient getTidalClient() {
        return BubbleUpnpApp.getInstance().getTidalClient();
    }

    public void executeLoginTask(AsyncTask<Void, Void, Boolean> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Plays or enqueues the item of intent, as playIntent (the Add stream URL dialog's address). */
    public void requestStoragePermission(Activity activity, Intent intent) {
        playIntent(activity, intent);
    }

    // ---- playlist and playback

    /** The active renderer's queue; an empty one while there is none (or it has no playlist). */
    public PlayQueue getPlaylist() {
        PlayQueue playlist = activeRenderer == null ? null : activeRenderer.getPlaylist();
        return playlist == null ? defaultPlaylist : playlist;
    }

    public PlaybackSource getPlaybackSource() {
        return playbackSource;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /** Shuffle modes: 0 off, 1 playlist, 2 library. */
    public void setShuffleMode(int mode) {
        if (mode == 2 && shuffleMode != 2)
            libraryShuffleCount = 0;
        shuffleMode = mode;
        getPlaylist().setShuffle(mode == 1);
    }

    public int toggleShuffle() {
        setShuffleMode(shuffleMode == 0 ? 1 : 0);
        return shuffleMode;
    }

    /** Repeat modes: 0 off, 1 all, 2 one. */
    public int toggleRepeat() {
        repeatMode = (repeatMode + 1) % 3;
        getPlaylist().setRepeat(repeatMode == 1);
        return repeatMode;
    }

    public boolean isProxiedItem(DIDLItem item) {
        return false;
    }

    public boolean isDownloadable(DIDLItem item) {
        if (item == null || item.getResources() == null || item.getResources().isEmpty())
            return false;
        String uri = item.getResources().get(0).getURI();
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Plays or enqueues what another app opened or shared (VIEW data, SEND EXTRA_STREAM or a URL in
     * EXTRA_TEXT). Extra "enqueue_mode": 0 enqueue and play, other values enqueue only; without it
     * the item (the first one, "index" 0) plays. Extras "song" and "album" name it.
     */
    public void playIntent(Activity activity, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null && intent.hasExtra(Intent.EXTRA_STREAM))
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            java.util.regex.Matcher m = android.util.Patterns.WEB_URL.matcher(intent.getStringExtra(Intent.EXTRA_TEXT));
            if (m.find())
                uri = Uri.parse(m.group());
        }
        if (uri == null) {
            log.warning("playIntent: no content in " + intent);
            return;
        }
        String mimeType = intent.getType() != null ? intent.getType() : getContentResolver().getType(uri);
        if (mimeType == null)
            mimeType = "audio/mpeg";
        DIDLItem item = DIDLItem.createEmptyItem();
        item.setId(uri.toString()); // one id an address, as saved playlists keep one item an id
        String title = intent.getStringExtra("song");
        item.setTitle(title != null ? title : uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString());
        if (intent.getStringExtra("album") != null)
            item.setAlbum(intent.getStringExtra("album"));
        item.setUpnpClassId(mimeType.startsWith("video/") ? DIDLItem.ITEM_VIDEO : mimeType.startsWith("image/") ? DIDLItem.ITEM_IMAGE : DIDLItem.ITEM_MUSIC);
        int bitrate = intent.getIntExtra("bitrate", 0);
        int samplerate = intent.getIntExtra("samplerate", 0);
        ArrayList<Resource> resources = new ArrayList<>();
        resources.add(new Resource(uri.toString(), "http-get:*:" + mimeType + ":*", -1, samplerate > 0 ? (long) samplerate : null,
                bitrate > 0 ? (long) bitrate : null, null, null, null, -1, -1));
        item.setResources(resources);

        boolean play = intent.hasExtra("enqueue_mode") ? intent.getIntExtra("enqueue_mode", 0) == 0 && intent.getIntExtra("index", 1) <= 1
                : intent.getIntExtra("index", 0) == 0;
        AbstractRenderer renderer = activeRenderer;
        if (renderer != null && !drivesQueue(renderer) && renderer.getPlaylistControls() != null) {
            // a renderer holding its own queue (OpenHome) takes the item first; it plays once given its track id
            renderer.getPlaylistControls().addItems(Collections.singletonList(item), !play ? null : new com.evvera.upnp.linn.PlaylistEditor.ItemTask() {
                @Override
                public void run() {
                    playFromPlaylist(renderer.getPlaylistPlaybackControls(), item, true, false);
                }
            });
            return;
        }
        List<DIDLItem> added = getPlaylist().appendItems(Collections.singletonList(item));
        savePlaylist();
        if (play && !added.isEmpty() && activeRenderer != null)
            playFromPlaylist(activeRenderer.getPlaylistPlaybackControls(), added.get(0), true, false);
    }

    public void playItem(Player player, DIDLItem item, boolean fromStoppedState) {
        perform(() -> {
            // an item of the queue (a Playlist tab row) becomes its selection, and the queue plays on from it
            if (getPlaylist().contains(item)) {
                playQueued(player, item, fromStoppedState);
                return;
            }
            playbackSource = new PlaybackSource(false);
            userStopped = false;
            playResuming(player, item, fromStoppedState);
        });
    }

    /** Plays item on player, from where it was stopped when that was kept ("Resume playback"). */
    void playResuming(Player player, DIDLItem item, boolean fromStoppedState) throws ActionException {
        String url = getPlayUrl(player, item);
        player.playItem(withPlayUrl(item, url), url, fromStoppedState);
        Long position = resumePositions.remove(String.valueOf(item.getId()));
        if (position != null)
            player.seek(position);
    }

    /**
     * "Resume playback": keeps where the selected track stops now, for audio (mode 1) or audio and
     * video (mode 2), for tracks longer than the duration set.
     */
    void saveResumePosition() {
        AbstractRenderer renderer = activeRenderer;
        DIDLItem item = getPlaylist().getSelectedItem();
        int mode = ControlPrefsActivity.getResumePlaybackMode(this);
        if (renderer == null || item == null || item == DIDLItem.NullItem || mode == 0 || (mode == 1 && item.isVideo())
                || renderer.getTrackDuration() <= ControlPrefsActivity.getResumePlaybackDurationSeconds(this) || renderer.getTrackElapsed() <= 0)
            return;
        resumePositions.put(String.valueOf(item.getId()), renderer.getTrackElapsed());
    }

    /** Plays item, which the queue holds, and makes it the queue's selection. */
    public void playFromPlaylist(Player player, DIDLItem item, boolean fromStoppedState, boolean clear) {
        perform(() -> {
            playQueued(player, item, fromStoppedState);
        });
    }

    /**
     * The address player is given for item: the item's resource that fits the renderer best (none
     * fitting with its format check on is an error), else its first one.
     */
    String getPlayUrl(Player player, DIDLItem item) throws ActionException {
        AbstractRenderer renderer = activeRenderer;
        synchronized (renderers) {
            for (AbstractRenderer r : renderers.values())
                if (r.getPlaylistPlaybackControls() == player)
                    renderer = r;
        }
        String cached = getRemoteServerCacheUrl(item, renderer);
        if (cached != null)
            return cached;
        try {
            if (renderer != null) {
                Resource res = findResource(renderer, item);
                if (res != null)
                    return reachableStreamUrl(renderer, item, res);
            }
        } catch (AbstractRenderer.RendererException e) {
            log.info("no resource fits the renderer: " + e.getMessage());
            if (RendererDevicePrefsActivity.isMimeTypeCheckEnabled(renderer))
                throw new ActionException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, e.getMessage());
        }
        if (item.getResources() == null || item.getResources().isEmpty())
            throw new ActionException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, "nothing to play in " + item.getTitle());
        return item.getResources().get(0).getURI();
    }

    /**
     * The item a player is given with url: a transcode URL (a Chromecast's video) takes the place
     * of the address it transcodes in a copy of item, as the renderer looks url up in the item's
     * resources.
     */
    static DIDLItem withPlayUrl(DIDLItem item, String url) {
        String stream = BubbleUPnPServer.getStreamUrl(url);
        if (stream == null)
            return item;
        try {
            DIDLItem copy = item.cloneItem();
            copy.findResource(stream).setURI(url);
            return copy;
        } catch (Exception e) {
            log.warning("cannot give " + item.getTitle() + " its transcode URL: " + e);
            return item;
        }
    }

    /**
     * The resource of item that fits renderer best; with the renderer's mime-type check off (its
     * settings), a type it doesn't list passes too.
     */
    static Resource findResource(AbstractRenderer renderer, DIDLItem item) throws AbstractRenderer.RendererException {
        return RendererDevicePrefsActivity.isMimeTypeCheckEnabled(renderer) ? renderer.findBestResource(item, true)
                : renderer.findBestResource(item, true, null, true);
    }

    /**
     * streamUrl, with the address of this device's servers in it (loopback, outside a UPnP action)
     * put at the one renderer reaches them on.
     */
    String reachableStreamUrl(AbstractRenderer renderer, DIDLItem item, Resource res) {
        String url = streamUrl(renderer, item, res);
        String host = url.equals(res.getURI()) || localMediaServer == null ? null : localMediaServer.getConnectorHost(renderer);
        return host == null ? url : app.audio.UrlEncoder.replaceHostPort(url, host, 0, true);
    }

    /** The Chromecast settings' transcoding: through the engine's transcoding server their method picks; null with it off. */
    BubbleUPnPServer getCastTranscodeServer() {
        return ChromecastPrefsActivity.isTranscodingEnabled() ? getBubbleUPnPServer(false, ChromecastPrefsActivity.getPreferredTranscodingMethod()) : null;
    }

    /**
     * The address renderer is given for res: a SHOUTcast stream reaches a renderer that doesn't
     * take SHOUTcast (its settings) through the local media server's SHOUTcast proxy; a video
     * reaches a Chromecast through the transcoding server of its settings (with their video
     * settings), when they have one.
     */
    String streamUrl(AbstractRenderer renderer, DIDLItem item, Resource res) {
        LocalMediaServer server = localMediaServer;
        BubbleUPnPServer transcoder = renderer instanceof com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer && item.isVideo() ? getCastTranscodeServer() : null;
        if (transcoder == null && (!item.isSHOUTcast() || server == null || RendererDevicePrefsActivity.isShoutcastEnabled(renderer)))
            return res.getURI();
        String mimeType = null;
        try {
            mimeType = new com.evvera.upnp.utils.didl.ProtocolInfo2(res.getProtocolInfo()).getContentFormat();
        } catch (com.evvera.upnp.utils.didl.ProtocolInfoException e) {
            log.info("no mime-type in " + res.getProtocolInfo());
        }
        if (transcoder != null)
            return transcoder.buildTranscodeUrl(renderer.getUDN(), item.getId(), res.getURI(), app.audio.MimeTypeUtils.getExtension(mimeType),
                    ChromecastPrefsActivity.isPreserveMultichannelAudio(), ChromecastPrefsActivity.isAc3PassthroughEnabled(), ChromecastPrefsActivity.isEac3PassthroughEnabled(),
                    ChromecastPrefsActivity.isForceVideoTranscode(), ChromecastPrefsActivity.getMaxBitrate(), ChromecastPrefsActivity.isMaxBitrateEnforced(),
                    ChromecastPrefsActivity.isUseHardwareTranscoding(), ChromecastPrefsActivity.getX264Preset(), null);
        return server.buildUrl(com.evvera.android.bubbleupnp.mediaserver.servlet.ShoutcastProxyServlet.CONTEXT_PATH, res.getURI(), mimeType, false);
    }

    /**
     * A track of a linked remote server goes through the local media server's remote-server proxy,
     * which keeps a copy in the media cache (by album), when caching is on for the current
     * network; null otherwise.
     */
    String getRemoteServerCacheUrl(DIDLItem item, AbstractRenderer renderer) {
        if (localMediaServer == null || item.getResources() == null || item.getResources().isEmpty()
                || !RemoteServer.isNetworkTypeActive(getNetworkInfo(), RemoteUPnPPrefs.getCacheNetworkType(this)))
            return null;
        Resource res = item.getResources().get(0);
        try {
            URL url = new URL(res.getURI());
            for (RemoteServer server : remoteServers) {
                if (!server.hasHandle())
                    continue;
                URL host = new URL(server.getHost());
                // (the media server's addresses name a loopback server "localhost")
                if (host.getPort() == url.getPort() && java.net.InetAddress.getByName(host.getHost()).equals(java.net.InetAddress.getByName(url.getHost()))) {
                    String albumKey = app.audio.ByteCodec.encode(BubbleUPnPServerMediaCache.makeAlbumKey(item).getBytes(java.nio.charset.StandardCharsets.UTF_8), 18);
                    String mimeType = res.getProtocolInfo().split(":")[2];
                    return localMediaServer.buildUrl(BubbleUPnPServerProxyServlet.CONTEXT_PATH, res.getURI(), mimeType, true)
                            + "?albumKey=" + albumKey + "&duration=" + item.getDuration() + getRemoteServerBitrateParam(renderer, mimeType);
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            log.warning("cannot proxy " + res.getURI() + ": " + e);
        }
        return null;
    }

    /**
     * The bitrate the remote server transcodes a track to, as its settings say: for this device by
     * the network it is on, for other renderers their own; lossless tracks only when told so; ""
     * for no limit.
     */
    String getRemoteServerBitrateParam(AbstractRenderer renderer, String mimeType) {
        int bitrate = renderer != null && !isLocalRenderer(renderer) ? RemoteUPnPPrefs.getMaxBitrateExternalRenderers(this)
                : getNetworkInfo() != null && org.jupnp.android.NetworkUtils.isMobile(getNetworkInfo()) ? RemoteUPnPPrefs.getMaxBitrateMobile(this)
                : RemoteUPnPPrefs.getMaxBitrateWifiEth(this);
        if (bitrate <= 0 || (RemoteUPnPPrefs.isTranscodeLosslessOnly(this) && !app.audio.AudioFormats.isLosslessMime(mimeType)))
            return "";
        return "&bitrate=" + bitrate;
    }

    void playQueued(Player player, DIDLItem item, boolean fromStoppedState) throws ActionException {
        playbackSource = new PlaybackSource(true);
        // the renderer stops what plays for the switch: that stop is not the end of a track
        Player.TransportState2 state = getPlaylist().getState();
        userStopped = state == Player.TransportState2.Playing || state == Player.TransportState2.Transitioning;
        onMain(() -> {
            getPlaylist().setSelectedItem(item);
            return null;
        });
        playResuming(player, item, fromStoppedState);
    }

    /**
     * The queue is changed and read on the main thread, where its listeners (the screens) are;
     * from another thread this waits for it.
     */
    <T> T onMain(java.util.concurrent.Callable<T> task) throws ActionException {
        java.util.concurrent.FutureTask<T> future = new java.util.concurrent.FutureTask<>(task);
        if (Looper.myLooper() == Looper.getMainLooper())
            future.run();
        else
            handler.post(future);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ActionException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, "interrupted");
        } catch (java.util.concurrent.ExecutionException e) {
            throw new ActionException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, String.valueOf(e.getCause()), e.getCause());
        }
    }

    /**
     * UPnP AV renderers have no queue of their own: the service plays the queue's items one after
     * the other. OpenHome and Cast renderers keep their own.
     */
    boolean drivesQueue(AbstractRenderer renderer) {
        return renderer instanceof UPnPAVRenderer;
    }

    interface PlayerAction {
        void run() throws ActionException;
    }

    /**
     * Runs a renderer action: off the main thread (on the playback thread, in order) when called
     * on it, since actions wait for the renderer's answer and state, which the main thread
     * delivers; directly on any other thread. A failure is shown.
     */
    void perform(PlayerAction action) {
        Runnable runnable = () -> {
            try {
                action.run();
            } catch (ActionException e) {
                showActionError(e);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper())
            playbackExecutor.execute(runnable);
        else
            runnable.run();
    }

    /** Skips to the next track on player. */
    public void playNext(Player player, boolean userAction) {
        next(player, userAction);
    }

    /** Stopped: selects the next item without playing it. */
    public void queueNextItem(Player player) {
        nextWhenStopped(player);
    }

    public void onPlaybackCommand(Player player) {
        if (player != null)
            playPause(player);
    }

    public void playPause(Player player) {
        perform(() -> {
            PlayQueue playlist = getPlaylist();
            if (playlist.getState() == Player.TransportState2.Playing)
                pauseOrStop(player);
            else if (playlist.getState() == Player.TransportState2.Paused && !drivesQueue(activeRenderer))
                player.playItem(playlist.getSelectedItem(), getPlayUrl(player, playlist.getSelectedItem()), false);
            else if (playlist.getSelectedItem() != null && playlist.getSelectedItem() != DIDLItem.NullItem)
                playQueued(player, playlist.getSelectedItem(), playlist.getState() == Player.TransportState2.Stopped);
        });
    }

    public void pausePlayback(Player player) {
        perform(() -> {
            pauseOrStop(player);
        });
    }

    /** Pauses, or stops with "Pause stops playback" set. */
    private void pauseOrStop(Player player) throws ActionException {
        if (!ControlPrefsActivity.isPauseDoesStopEnabled(this)) {
            player.pause();
            return;
        }
        userStopped = true;
        saveResumePosition();
        player.stop();
    }

    public void stop() {
        stopPlayback();
    }

    public void stopPlayback() {
        if (activeRenderer == null)
            return;
        userStopped = true;
        saveResumePosition();
        perform(() -> {
            activeRenderer.getPlaylistPlaybackControls().stop();
        });
    }

    public void next(Player player, boolean userAction) {
        perform(() -> {
            if (!drivesQueue(activeRenderer) && shuffleMode != 2) {
                player.playNext();
                return;
            }
            DIDLItem next = nextItem();
            if (next != null)
                playQueued(player, next, false);
        });
    }

    public void nextWhenStopped(Player player) {
        perform(() -> {
            DIDLItem next = nextItem();
            if (next != null)
                getPlaylist().setSelectedItem(next);
        });
    }

    /** The queue's next item, or in library shuffle (mode 2) the library's next one, queued. */
    DIDLItem nextItem() throws ActionException {
        if (shuffleMode != 2)
            return onMain(() -> getPlaylist().nextItem());
        MediaServer server = activeMediaServer;
        // without a full licence library shuffle ends after libraryShuffleLimit tracks
        if (server == null || (!BubbleUpnpApp.getInstance().isFullVersion() && libraryShuffleCount >= libraryShuffleLimit))
            return null;
        DIDLItem item = server.nextItem(30000);
        if (item == null || item == DIDLItem.NullItem)
            return null;
        List<DIDLItem> added = onMain(() -> getPlaylist().appendItems(Collections.singletonList(item)));
        if (added.isEmpty())
            return null;
        libraryShuffleCount++;
        return added.get(0);
    }

    public void previous(Player player) {
        perform(() -> {
            if (!drivesQueue(activeRenderer)) {
                player.playPrev();
                return;
            }
            DIDLItem previous = onMain(() -> getPlaylist().previousItem());
            if (previous != null)
                playQueued(player, previous, false);
        });
    }

    public void previousWhenStopped(Player player) {
        DIDLItem previous = getPlaylist().previousItem();
        if (previous != null)
            getPlaylist().setSelectedItem(previous);
    }

    /** Tells the scrobbler chosen in the settings (scrobble_method) what plays, and the recently played items what starts. */
    void scrobble(Player.TransportState2 previous, Player.TransportState2 state) {
        DIDLItem item = getPlaylist().getSelectedItem();
        if (item == null || item == DIDLItem.NullItem || previous == state)
            return;
        if (scrobbler == null || scrobblerMethod != ControlPrefsActivity.getScrobbleMethod()) {
            scrobblerMethod = ControlPrefsActivity.getScrobbleMethod();
            scrobbler = Scrobbler.create(this, scrobblerMethod);
        }
        if (state == Player.TransportState2.Playing)
            if (previous == Player.TransportState2.Paused)
                scrobbler.onPlaybackResumed(item, activeRenderer == null ? 0 : activeRenderer.getTrackElapsed());
            else {
                scrobbler.onPlaybackStarted(item);
                addToRecent(item);
            }
        else if (state == Player.TransportState2.Paused)
            scrobbler.onPlaybackPaused(item);
        else if (state == Player.TransportState2.Stopped && previous != null)
            scrobbler.onPlaybackStopped(item);
        traktScrobble(item, state);
    }

    /** The recently played items' file in the playlists folder (a name saved playlists can't take), shown by the library as Recent. */
    static final String RECENT_PLAYLIST = "recent";
    /** How many recently played items are kept: the code gives the list no size, so the latest 50. */
    static final int RECENT_MAX = 50;

    /** The item that starts heads the recently played items, moved up if it was among them. */
    void addToRecent(DIDLItem item) {
        List<DIDLItem> recent = PlaylistUtils.loadPlaylist(null, RECENT_PLAYLIST);
        if (recent == null)
            recent = new ArrayList<>();
        recent.removeIf(old -> old.getFirstURI().equals(item.getFirstURI()));
        recent.add(0, item);
        PlaylistUtils.savePlaylist(RECENT_PLAYLIST, recent.subList(0, Math.min(RECENT_MAX, recent.size())));
    }

    private com.evvera.android.bubbleupnp.scrobble.TraktScrobbler traktScrobbler;

    /** Videos are scrobbled to Trakt too once an account is linked (Settings › Trakt), with the renderer's progress. */
    void traktScrobble(DIDLItem item, Player.TransportState2 state) {
        if (!item.isVideo() || !TraktPrefsActivity.isSignedIn())
            return;
        try {
            if (traktScrobbler == null)
                traktScrobbler = onMain(com.evvera.android.bubbleupnp.scrobble.TraktScrobbler::new); // its Handler needs a Looper
        } catch (ActionException e) {
            return;
        }
        AbstractRenderer renderer = activeRenderer;
        float progress = renderer == null || renderer.getTrackDuration() <= 0 ? 0
                : Math.min(100f, renderer.getTrackElapsed() * 100f / renderer.getTrackDuration());
        if (state == Player.TransportState2.Playing)
            traktScrobbler.startScrobble(item, progress);
        else if (state == Player.TransportState2.Paused)
            traktScrobbler.pauseScrobble(progress);
        else if (state == Player.TransportState2.Stopped)
            traktScrobbler.stopScrobble(progress);
    }

    /** Follows the active renderer's transport state: the notification, the end of a track. */
    final PlayQueue.PlayQueueListener queueListener = new PlayQueue.PlayQueueListener() {
        Player.TransportState2 lastState;

        @Override
        public void onStateChanged(Player.TransportState2 state) {
            Player.TransportState2 previous = lastState;
            lastState = state;
            // playback on another renderer feeds the inactivity watchdog (the local renderer feeds it itself)
            if (!isLocalRenderer(activeRenderer))
                AppUtils.logTransportChange("renderer playback", previous == null ? Player.TransportState2.Stopped : previous, state);
            playbackExecutor.execute(() -> onTransportStateChanged(previous, state));
        }

        /** The notification and the widgets show the item selected, also when no state change follows. */
        @Override
        public void onSelectionChanged(DIDLItem item) {
            updateNotification();
            // a renderer playing its own queue moves to the next track: the sleep timer's track has ended
            if (sleepTimer != null && sleepTimer.waitingForEndOfTrack && item != sleepTimer.endOfTrackItem
                    && activeRenderer != null && !drivesQueue(activeRenderer)) {
                stopSleepTimer();
                stopPlayback();
            }
        }
    };

    /**
     * A Playing (or Transitioning) to Stopped change that the user didn't ask for ends the track:
     * on an AV renderer the next one (the same one with repeat one) is played, unless the sleep
     * timer waits for the end of this track. While playing, an AV renderer that can is given the
     * next item ahead (gapless), and then advances by itself.
     */
    void onTransportStateChanged(Player.TransportState2 previous, Player.TransportState2 state) {
        updateNotification();
        scrobble(previous, state);
        AbstractRenderer renderer = activeRenderer;
        if (renderer != null && !drivesQueue(renderer) && sleepTimer != null && sleepTimer.waitingForEndOfTrack
                && state == Player.TransportState2.Stopped)
            stopSleepTimer();
        if (renderer == null || !drivesQueue(renderer) || playbackSource == null || !playbackSource.isPlaylist())
            return;
        PlayQueue playlist = getPlaylist();
        Player player = renderer.getPlaylistPlaybackControls();
        perform(() -> {
            if (state == Player.TransportState2.Stopped
                    && (previous == Player.TransportState2.Playing || previous == Player.TransportState2.Transitioning)) {
                boolean userStop = userStopped;
                userStopped = false;
                if (userStop)
                    return;
                if (sleepTimer != null && sleepTimer.waitingForEndOfTrack) {
                    stopSleepTimer();
                    if (renderer.isGaplessTransportStateChange() || playlist.getState() != Player.TransportState2.Stopped)
                        stopPlayback();
                    return;
                }
                boolean gapless = renderer.isGaplessTransportStateChange();
                DIDLItem next = repeatMode == 2 ? playlist.getSelectedItem() : nextItem();
                if (next == null || next == DIDLItem.NullItem)
                    return;
                if (gapless)
                    onMain(() -> {
                        playlist.setSelectedItem(next);
                        return null;
                    });
                else
                    playQueued(player, next, true);
            } else if (state == Player.TransportState2.Playing && renderer.supportsSetNextPlayItem()
                    && repeatMode != 2 && shuffleMode == 0) {
                // (shuffled orders advance as they are read, so no item is given ahead then)
                DIDLItem next = onMain(playlist::nextItem);
                if (next != null)
                    player.setNextPlayItem(next, getPlayUrl(player, next));
            }
        });
    }

    public void seek(long seconds) {
        if (activeRenderer == null)
            return;
        perform(() -> {
            activeRenderer.getPlaylistPlaybackControls().seek(seconds);
        });
    }

    public void seekTo(int seconds) {
        seek(seconds);
    }

    public void setMute(boolean mute) {
        if (activeRenderer == null)
            return;
        perform(() -> {
            activeRenderer.setMute(mute);
        });
    }

    public void setStandby(boolean standby) {
        if (activeRenderer == null)
            return;
        perform(() -> {
            activeRenderer.setStandby(standby);
        });
    }

    public void setVolume(int volume) {
        if (activeRenderer == null)
            return;
        perform(() -> {
            activeRenderer.setVolume(volume);
        });
    }

    public void volumeUp() {
        changeVolume(1, false, false, false);
    }

    public void volumeDown() {
        changeVolume(-1, false, false, false);
    }

    /** The volume one step in direction (+1/-1) from volume, kept within the renderer's range. */
    public int getVolumeStep(int volume, int direction, boolean fine) {
        int step = fine ? 1 : Math.max(1, ControlPrefsActivity.getNotificationVolumeStep(this));
        if (activeRenderer == null)
            return volume;
        return Math.max(activeRenderer.getMinVolume(), Math.min(activeRenderer.getMaxVolume(), volume + direction * step));
    }

    public void changeVolume(int direction, boolean up, boolean showNotification, boolean fine) {
        AbstractRenderer renderer = activeRenderer;
        // (a volume not yet known, -1, is no place to step from)
        if (renderer == null || renderer.getVolume() < 0)
            return;
        int dir = direction != 0 ? direction : (up ? 1 : -1);
        setVolume(getVolumeStep((int) renderer.getVolume(), dir, fine));
        if (showNotification)
            showVolumeNotification();
    }

    /** Volume keys while audio cast plays go to the renderer; false when no audio cast plays. */
    public boolean handleAudioCastVolumeChange(boolean increase) {
        if (activeRenderer == null || audioCastItem == null)
            return false;
        changeVolume(increase ? 1 : -1, increase, false, false);
        return true;
    }

    /**
     * Plays what this device plays (its audio-cast stream from the local media server) on the
     * active renderer; false when there is no renderer or local media server.
     */
    public boolean startAudioCast() {
        AbstractRenderer renderer = activeRenderer;
        if (renderer == null || localMediaServer == null)
            return false;
        try {
            org.jupnp.support.model.DIDLContent content = new org.jupnp.support.model.DIDLContent();
            content.addItem(AudioCastDirectory.createAudioCastItem(localMediaServer.getContentDirectoryService(), renderer, 44100));
            DIDLItem item = DIDLItem.fromDIDL(new org.jupnp.support.contentdirectory.DIDLParser().generate(content));
            sendStickyBroadcast(new Intent(AudioCastConstants.ACTION_AUDIO_CAST_START));
            audioCastItem = item;
            playItem(renderer.getPlaylistPlaybackControls(), item, true);
            return true;
        } catch (Exception e) {
            log.warning("cannot start audio cast: " + e);
            return false;
        }
    }

    public void removeAudioCastItem() {
        if (audioCastItem == null)
            return;
        if (getPlaylist().contains(audioCastItem))
            getPlaylist().removeItems(Collections.singletonList(audioCastItem));
        audioCastItem = null;
        removeStickyBroadcast(new Intent(AudioCastConstants.ACTION_AUDIO_CAST_START));
        sendBroadcast(new Intent(AudioCastConstants.ACTION_AUDIO_CAST_STOP));
    }

    /** Keeps the queue in the app's files, so that it is back after a restart. */
    public void savePlaylist() {
        try {
            DIDLLite didl = new DIDLLite();
            for (DIDLItem item : getPlaylist().getItems())
                didl.addObject(item);
            java.nio.file.Files.write(getPlaylistFile().toPath(), didl.serialize(new DIDLLite.SerializeOptions()).getBytes("UTF-8"));
        } catch (Exception e) {
            log.warning("cannot save the playlist: " + e);
        }
    }

    void restorePlaylist(PlayQueue playlist) {
        File file = getPlaylistFile();
        if (!file.exists() || !playlist.isEmpty())
            return;
        try {
            playlist.setItems(DIDLLite.create(file).getItems());
        } catch (Exception e) {
            log.warning("cannot restore the playlist: " + e);
        }
    }

    File getPlaylistFile() {
        return new File(getFilesDir(), "playlist.xml");
    }

    // ---- sleep timer

    public SleepTimer getSleepTimer() {
        return sleepTimer;
    }

    public void startSleepTimer(int durationMinutes, boolean playUntilEndOfTrack) {
        stopSleepTimer();
        sleepTimer = new SleepTimer(durationMinutes, playUntilEndOfTrack);
        handler.postDelayed(sleepTimer, durationMinutes * 60000L);
    }

    public void stopSleepTimer() {
        if (sleepTimer != null)
            handler.removeCallbacks(sleepTimer);
        sleepTimer = null;
    }

    // ---- downloads

    /**
     * Queues the items for download into the download folder (the one set in the download
     * settings, a folder or a document tree, else the default one); with keepFolder and "preserve
     * folder structure" set, each in a folder named as its container. False if none can be.
     */
    public boolean downloadItems(Context context, List<DIDLItem> items, boolean showToast, boolean keepFolder) {
        List<DownloadWorker.DownloadRequest> requests = new ArrayList<>();
        String dir = DownloadsPrefsActivity.getDownloadDir(this);
        if (dir == null)
            dir = BubbleUpnpApp.getDownloadFolder();
        else if (dir.startsWith("content:"))
            dir = "/" + dir;
        boolean preserveFolders = keepFolder && DownloadsPrefsActivity.isPreserveFolderStructure(this);
        for (DIDLItem item : items) {
            if (!isDownloadable(item))
                continue;
            Resource res = item.getResources().get(0);
            String name = safeFileName(item.getTitle());
            if (preserveFolders && item.getParent() != null && item.getParent().getTitle() != null)
                name = safeFileName(item.getParent().getTitle()) + "/" + name;
            DownloadWorker.DownloadRequest request = new DownloadWorker.DownloadRequest(res.getURI(), new File(dir, name).getPath());
            request.setDescription(item.getTitle());
            requests.add(request);
        }
        if (requests.isEmpty())
            return false;
        if (downloadNotifier == null) {
            downloadNotifier = new DownloadNotifier(this);
            downloadThread = new Thread(downloadNotifier, "downloads");
            downloadThread.start();
        }
        downloadNotifier.enqueue(requests);
        if (showToast)
            Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
        return true;
    }

    static String safeFileName(String name) {
        return name == null || name.isEmpty() || name.matches("\\.\\.?") ? "untitled" : name.replaceAll("[/\\\\:*?\"<>|]", "_");
    }

    /**
     * Has server extract the subtitle stream streamIndex of the media at url (its /extractsub
     * servlet) into subtitleFile, then tells listener on the main thread.
     */
    public void extractSubtitle(Activity activity, BubbleUPnPServer server, DIDLItem item, String url, File subtitleFile,
                                int streamIndex, String label, OpenSubtitlesHelper.OnSubtitleDownloadListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String extractUrl = String.format(java.util.Locale.ROOT, "%s/extractsub?url=%s&index=%d", server.getBaseUrl(),
                    Uri.encode(url), streamIndex);
            try (java.io.InputStream in = new java.net.URL(extractUrl).openStream()) {
                java.nio.file.Files.copy(in, subtitleFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                log.info("extracted subtitle '" + label + "' to " + subtitleFile);
                handler.post(() -> listener.onSubtitleDownloaded(activity, item, subtitleFile, null));
            } catch (java.io.IOException e) {
                handler.post(() -> showActionError(e));
            }
        });
    }

    // ---- notification and errors

    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    void updateNotification() {
        if (!running)
            return;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        Player.TransportState2 state = getPlaylist().getState();
        if (remoteControlClient != null)
            remoteControlClient.setPlaybackState(state == Player.TransportState2.Playing ? RemoteControlClient.PLAYSTATE_PLAYING
                    : state == Player.TransportState2.Paused ? RemoteControlClient.PLAYSTATE_PAUSED : RemoteControlClient.PLAYSTATE_STOPPED);
        DIDLItem item = getPlaylist().getSelectedItem();
        widgetTitle = item != null && item != DIDLItem.NullItem ? item.getTitle() : null;
        widgetPlaying = getPlaylist().getState() == Player.TransportState2.Playing;
        String cover = widgetTitle == null ? null : item.getAlbumArtURI();
        if (!java.util.Objects.equals(cover, widgetCoverUri)) {
            widgetCoverUri = cover;
            widgetCover = null;
            if (cover != null)
                AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                    try (java.io.InputStream in = new URL(cover).openStream()) {
                        Bitmap bitmap = com.evvera.android.utils.BitmapUtils.decodeStreamScaled(in, 256, false);
                        if (cover.equals(widgetCoverUri)) {
                            widgetCover = bitmap;
                            handler.post(() -> resetWidgets(this));
                        }
                    } catch (java.io.IOException e) {
                        log.info("cannot fetch cover " + cover + ": " + e);
                    }
                });
        }
        handler.post(() -> resetWidgets(this));
    }

    /** The playback notification: what plays and where, with previous, play/pause, next, stop and, if set, exit. */
    Notification buildNotification() {
        DIDLItem item = getPlaylist().getSelectedItem();
        boolean playing = getPlaylist().getState() == Player.TransportState2.Playing;
        Intent open = new Intent().setClassName(this, "com.evvera.android.bubbleupnp.MainTabActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(item != null && item != DIDLItem.NullItem ? item.getTitle() : getString(R.string.app_name))
                .setContentText(activeRenderer == null ? "" : getRendererName(activeRenderer))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true);
        if (activeRenderer != null) {
            builder.addAction(0, "\u23EE", createServiceIntent(this, "ACTION_PREV_TRACK"));
            builder.addAction(0, playing ? "\u23F8" : "\u25B6", createServiceIntent(this, "ACTION_PLAY_PAUSE_TRACK"));
            builder.addAction(0, "\u23ED", createServiceIntent(this, "ACTION_NEXT_TRACK"));
        }
        builder.addAction(0, getString(R.string.stop), createServiceIntent(this, "ACTION_STOP_TRACK"));
        if (ControlPrefsActivity.isNotificationExitButtonEnabled(this))
            builder.addAction(0, getString(R.string.exit), createServiceIntent(this, "ACTION_EXIT"));
        if (DisplayPrefsActivity.isLollipopDarkNotification())
            builder.setColor(android.graphics.Color.BLACK).setColorized(true);
        return builder.build();
    }

    public void showVolumeNotification() {
        updateNotification();
    }

    public void showActionError(Exception e) {
        log.warning("action failed: " + e);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> showActionError(e));
            return;
        }
        Toast.makeText(this, e.getMessage() == null ? e.toString() : e.getMessage(), Toast.LENGTH_LONG).show();
    }

    public void showUpnpError(Exception e) {
        showActionError(e);
    }

    public void handleUpnpException(Exception e) {
        showActionError(e);
    }
}
