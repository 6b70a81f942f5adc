/*
 * Publishes the local player as a UPnP MediaRenderer device with AVTransport, RenderingControl and
 * ConnectionManager services, all built around one MediaPlayerRenderer. A static block checks the
 * device's decoders once and fills the stock and non-stock codec and MIME lists. Both the
 * ConnectionManager's sink protocols and hasStockAudioSupport read those lists. The constructor
 * binds each service to a manager that creates its implementation on first use, then starts a loop
 * that sends pending LastChange events every 500 ms. AVTransport commands run on a dedicated
 * looper thread while the caller waits. stop() ends that thread, the event loop and the local
 * renderer, in that order.
 */
package com.evvera.android.bubbleupnp.renderer;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.LocalRendererPrefsActivity;
import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.common.Listener;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.AudioUtils;
import app.audio.CommonUtils;
import app.audio.MediaFormats;

import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.types.UDN;

public class UpnpRenderer {

    /**
     * Used as both the model name and the model number in the device description.
     */
    public static String rendererName = "Acme Media Renderer";
    /**
     * Keyed by stream URL. Only probed results for OGG, OPUS, M4A, WAV and FLAC are stored, and
     * every access holds the map's own lock.
     */
    static final Map<String, Boolean> codecSupportCache = new HashMap<>();
    /**
     * Filled once by the static block and read by createProtocolInfos and hasStockAudioSupport.
     */
    static List<String> stockMimeTypes = new ArrayList<>();
    static List<String> nonStockMimeTypes = new ArrayList<>();
    static List<String> stockCodecs = new ArrayList<>();
    static List<String> nonStockCodecs = new ArrayList<>();
    /**
     * Future of runLastChangeLoop, kept so stop() can interrupt it.
     */
    private Future<?> lastChangeTask;
    private static final Logger logger = Logger.getLogger(UpnpRenderer.class.getName());

    // local renderer
    protected final MediaPlayerRenderer localRenderer;

    // available services
    protected final org.jupnp.model.ServiceManager<ConnectionManagerService> connectionManagerService;
    protected final AvTransportLastChangeHandler avTransportService;
    protected final org.jupnp.support.lastchange.LastChangeAwareServiceManager<AudioRenderingControl> renderingControlService;

    // local device (representing local renderer)
    protected final org.jupnp.model.meta.LocalDevice localDevice;

    // upnp service factories
    protected final org.jupnp.binding.LocalServiceBinder protocolFactory = new AnnotationLocalServiceBinder();

    // last changes
    protected final LastChange avTransportLastChange = new LastChange(new AVTransportLastChangeParser());
    protected final LastChange renderingControlLastChange = new LastChange(new RenderingControlLastChangeParser());


    static {

        // Collects the MIME types of every decoder, skipping encoders. Any failure, Throwable
        // included, leaves the list partly or wholly empty, and then the APE and WMA checks below
        // count those codecs as absent.
        List<String> builtinSupportedTypes = new ArrayList<>();
        try {
            int n_codecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < n_codecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (codecInfo.isEncoder()) continue;
                logger.info(String.format("codec name: %s, supported types: %s", codecInfo.getName(), org.apache.commons.lang3.StringUtils.join(codecInfo.getSupportedTypes(), ", ")));
                builtinSupportedTypes.addAll(Arrays.asList(codecInfo.getSupportedTypes()));
            }

        } catch (Throwable e) {
            logger.warning("failed enumerating codecs: " + e);
        }


        List<String> samsungDsdCodecs = Arrays.asList(new String[]{"DFF", "DSF", "DSD"});
        // Opus is judged by the OS version helper, not by the decoder list.
        boolean hasOpusCodec = AppUtils.isMarshmallowOrLater();
        boolean hasApeCodec = builtinSupportedTypes.contains("audio/x-ape");
        boolean hasWmaCodec = builtinSupportedTypes.contains("audio/x-ms-wma");
        boolean isSamsungDevice = isSupportedSamsungDevice();

        stockCodecs.addAll(Arrays.asList(new String[]{"FLAC", "WAV", "MP3",
                "MP2", "MP1", "AAC", "M4A",
                "OGG"}));

        if (hasOpusCodec)
            stockCodecs.add("OPUS");

        if (hasApeCodec)
            stockCodecs.add("Monkey's Audio");

        if (hasWmaCodec)
            stockCodecs.add("WMA");

        // DSD formats are stock only on some Samsung models
        if (isSamsungDevice)
            stockCodecs.addAll(samsungDsdCodecs);

        // Several formats can map to one MIME type, so the contains check keeps each type once.
        for (String codec : stockCodecs) {
            String mime = AudioFormats.getMimeByFormat(codec);
            if (!stockMimeTypes.contains(mime))
                stockMimeTypes.add(mime);
        }
        // The playlist type is added unconditionally.
        stockMimeTypes.add("audio/x-scpls");

        // With FFmpeg, each optional codec lands in exactly one list: stock when built in,
        // non-stock otherwise. Without it, no non-stock types are offered and only the 16-bit AudioUtils.getPcmMimeTypes
        // set is added.
        if (com.evvera.android.bubbleupnp.AppUtils.ensureFfmpegReady()) {
            nonStockCodecs.addAll(Arrays.asList(new String[]{"AIFF",
                    "L16", "L24", "Musepack",
                    "WavPack", "TAK", "AMR",
                    "AC3", "MKA", "MPEG-DASH"}));

            if (!hasOpusCodec)
                nonStockCodecs.add("OPUS");

            if (!hasApeCodec)
                nonStockCodecs.add("Monkey's Audio");

            if (!hasWmaCodec)
                nonStockCodecs.add("WMA");

            if (!isSamsungDevice)
                nonStockCodecs.addAll(samsungDsdCodecs);

            for (String nonStockCodec : nonStockCodecs) {
                // Unlike the stock list, these types are added without removing duplicates.
                nonStockMimeTypes.add(AudioFormats.getMimeByFormat(nonStockCodec));
            }
            nonStockMimeTypes.addAll(AudioUtils.getPcmMimeTypes(16));
            nonStockMimeTypes.addAll(AudioUtils.getPcmMimeTypes(24));
        } else {
            stockMimeTypes.addAll(AudioUtils.getPcmMimeTypes(16));
        }

        logger.info("stock audio codecs: " + CommonUtils.join(stockCodecs, ", "));
        logger.info("non-stock audio codecs: " + CommonUtils.join(nonStockCodecs, ", "));

    }


    public UpnpRenderer(AndroidUpnpService service, String friendlyName, UDN udn) throws org.jupnp.model.ValidationException {

        // Also decides whether SetNextAVTransportURI is singled out in isActionExcluded() below.
        boolean isGaplessSupported = LocalRendererPrefsActivity.isGaplessPlaybackEnabled(service);
        logger.info("local renderer gapless support: " + isGaplessSupported);

        // This one renderer is shared by the AVTransport and RenderingControl instances created
        // below and by the getters that delegate to it.
        localRenderer = new MediaPlayerRenderer(service, avTransportLastChange, renderingControlLastChange, isGaplessSupported, udn.getIdentifierString());

        // define services

        org.jupnp.model.meta.LocalService connectionManagerServiceRef = protocolFactory.read(ConnectionManagerService.class);
        // The manager builds the service on first use. The renderer lists no source protocols,
        // only sink protocols, and it waits up to 30000 ms for the service lock.
        connectionManagerService = new org.jupnp.model.DefaultServiceManager<ConnectionManagerService>(connectionManagerServiceRef) {
            @Override
            protected int getLockTimeoutMillis() {
                return 30000;
            }

            @Override
            protected ConnectionManagerService createServiceInstance() throws Exception {
                return new ConnectionManagerService(new ProtocolInfos(), createProtocolInfos());
            }
        };
        // Links the service model to its manager so incoming actions reach the instance it
        // creates.
        connectionManagerServiceRef.setManager(connectionManagerService);


        // When gapless playback is off, this binder leaves SetNextAVTransportURI out of the
        // service description entirely, so control points never see the action.
        org.jupnp.model.meta.LocalService avTransportServiceRef = new AnnotationLocalServiceBinder() {

            @Override
            protected boolean isActionExcluded(org.jupnp.model.meta.Action action) {
                if (action.getName().equals("SetNextAVTransportURI") && !isGaplessSupported)
                    return true;
                return false;
            }
        }.read(RendererTransportService.class);

        // The handler's own service field would hide the parameter inside it.
        final AndroidUpnpService upnpService = service;
        avTransportService = new AvTransportLastChangeHandler(avTransportServiceRef) {
            @Override
            protected RendererTransportService createServiceInstance() throws Exception {
                return new RendererTransportService(upnpService, avTransportLastChange, localRenderer, friendlyName);
            }
        };
        avTransportServiceRef.setManager(avTransportService);


        org.jupnp.model.meta.LocalService renderingControlServiceRef =
                protocolFactory.read(AudioRenderingControl.class);
        // Same pattern as ConnectionManager, with a parser so that LastChange events can be
        // produced for RenderingControl.
        renderingControlService = new org.jupnp.support.lastchange.LastChangeAwareServiceManager<AudioRenderingControl>(renderingControlServiceRef, new RenderingControlLastChangeParser()) {
            @Override
            protected int getLockTimeoutMillis() {
                return 30000;
            }

            @Override
            protected AudioRenderingControl createServiceInstance() throws Exception {
                return new AudioRenderingControl(renderingControlLastChange, localRenderer);
            }
        };

        // reset max volume range to local renderer max volume
        org.jupnp.model.meta.StateVariable volumeVariable = renderingControlServiceRef.getStateVariable("Volume");
        // The Volume range maximum is set to localRenderer's maximum before the service is bound
        // with setManager().
        if (volumeVariable != null) {
            org.jupnp.model.meta.StateVariableAllowedValueRange range = volumeVariable.getTypeDetails().getAllowedValueRange();
            if (range != null) {
                long maxVolume = localRenderer.getMaxVolume();
                org.jupnp.model.meta.StateVariableAllowedValueRanges.setMaximum(range, maxVolume);
                logger.info("local renderer: RenderingControl service max volume: " + maxVolume);
            } else {
                logger.info("cannot find range for Volume variable in RenderingControl service (should never happen)");
            }
        } else {
            logger.info("cannot find Volume variable in RenderingControl service (should never happen)");
        }
        // Bound only after the Volume range has been adjusted above.
        renderingControlServiceRef.setManager(renderingControlService);

        org.jupnp.model.types.UDADeviceType deviceType = new org.jupnp.model.types.UDADeviceType("MediaRenderer", 1);
        org.jupnp.model.meta.ManufacturerDetails manufacturerDetails = new org.jupnp.model.meta.ManufacturerDetails("Acme", "http://acme.example/");
        org.jupnp.model.meta.ModelDetails modelDescription = new org.jupnp.model.meta.ModelDetails(rendererName, rendererName, AppUtils.getVersionName(service), "");

        // Identifies the device as a DLNA DMR-1.50 renderer, using the caller's friendly name.
        org.jupnp.model.meta.DeviceDetails identity = new org.jupnp.model.meta.DeviceDetails(friendlyName, manufacturerDetails, modelDescription, new org.jupnp.model.types.DLNADoc[]{org.jupnp.model.types.DLNADoc.valueOf("DMR-1.50")}, null);

        // create device

        localDevice = new org.jupnp.model.meta.LocalDevice(
                new org.jupnp.model.meta.DeviceIdentity(udn),
                deviceType,
                identity,
                new org.jupnp.model.meta.Icon[]{createIcon(service)},
                new org.jupnp.model.meta.LocalService[]{avTransportServiceRef, renderingControlServiceRef, connectionManagerServiceRef});

        // Started last, because the loop calls fireLastChange on both final service managers, and
        // those must already be assigned.
        startLastChangeThread();

    }

    /**
     * Lists the stock types, then the non-stock ones, then media formats and image formats,
     * without removing duplicates. Each entry becomes a ProtocolInfo for that MIME type.
     */
    private ProtocolInfos createProtocolInfos() {
        List<String> protocols = new ArrayList<>();

        List<String> allMimeTypes = new ArrayList<>(stockMimeTypes);
        allMimeTypes.addAll(nonStockMimeTypes);

        for (String mime : allMimeTypes) {
            // audio/L16 types skip the alias lookup and are listed as they are. For other types, a
            // null from AudioFormats.getMimeAliases means no aliases, so the type itself is used.
            if (mime.startsWith("audio/L16")) {
                protocols.add(mime);
            } else {
                List<String> aliases = AudioFormats.getMimeAliases(mime);
                if (aliases == null)
                    protocols.add(mime);
                else protocols.addAll(aliases);
            }
        }

        protocols.addAll(Arrays.asList(MediaFormats.getSupportedMimeTypes()));

        protocols.addAll(Arrays.asList(app.audio.ImageFormats.getSupportedMimeTypes()));

        ProtocolInfo[] protocolinfos = new ProtocolInfo[protocols.size()];
        for (int i = 0; i < protocols.size(); i++) {
            String protocol = protocols.get(i);
            protocolinfos[i] = new ProtocolInfo(org.jupnp.util.MimeType.valueOf(protocol));
        }

        return new ProtocolInfos(protocolinfos);
    }

    /**
     * Despite its name, filepath is used as a MIME type: it is passed to getFormatByMime and
     * compared with stockMimeTypes. A null value returns false, and the finally block logs the
     * elapsed time on every return path.
     */
    public static boolean hasStockAudioSupport(AndroidUpnpService upnpService, String url, String filepath) {

        long startTime = SystemClock.uptimeMillis();
        try {

            if (filepath == null) return false;

            String format = AudioFormats.getFormatByMime(filepath);

            // The stream passes if either its format name or its MIME type is in a stock list.
            if (!stockCodecs.contains(format) && !stockMimeTypes.contains(filepath)) {
                logger.warning(String.format("hasStockAudioSupport: false: not a stock codec (%s) or mime-type (%s)", format, filepath));
                return false;
            }

            // The probe runs under the cache lock, so concurrent calls wait until the current
            // probe returns, even for other URLs.
            synchronized (codecSupportCache) {

                Boolean supportedCachedValue = codecSupportCache.get(url);
                if (supportedCachedValue != null) {
                    logger.info("hasStockAudioSupport: used cached value");
                    return supportedCachedValue;
                }

                boolean supported = false;
                boolean mustCache = false;
                if ("OGG".equals(format) || "OPUS".equals(format)) {
                    supported = DelegateMediaPlayer.isOggAudioSupported(url);
                    mustCache = true;
                } else if ("M4A".equals(format)) {
                    try {
                        // M4A counts as supported only when the stream is not ALAC. If that check
                        // throws, the stream is treated as unsupported, and that result is cached
                        // too.
                        supported = !AlacAudioSource.isAlac(url);
                    } catch (Exception e) {
                        logger.warning("error while determining if ALAC stream: " + e);
                        supported = false;
                    }
                    mustCache = true;
                } else if ("WAV".equals(format)) {
                    supported = DelegateMediaPlayer.isWavSupported(upnpService, url);
                    mustCache = true;
                } else if ("FLAC".equals(format)) {
                    supported = DelegateMediaPlayer.isFlacSupported(upnpService, url);
                    mustCache = true;
                } else {
                    // Other stock formats are assumed playable without probing and are not cached,
                    // so each call for them repeats the list check only.
                    supported = true;
                }

                if (mustCache) {
                    codecSupportCache.put(url, supported);
                }

                return supported;
            }
        } finally {
            logger.info(String.format(Locale.ROOT, "hasStockAudioSupport took: %d ms", SystemClock.uptimeMillis() - startTime));
        }
    }


    /**
     * The vendor check must pass first. Then Build.MODEL must equal one of two models exactly or
     * contain one of six fragments; for example, a model string containing "G960" matches.
     */
    public static boolean isSupportedSamsungDevice() {
        if (!AppUtils.isSamsungDevice())
            return false;
        String model = Build.MODEL;
        return model.equals("SM-T830") || model.equals("SM-T835") ||
                model.contains("G960") || model.contains("G965") ||
                model.contains("G950") || model.contains("G955") ||
                model.contains("N950") || model.contains("N960");
    }

    /**
     * Runs until interrupted. fireLastChange sends whatever changes each manager has gathered
     * since the last round.
     */
    private void runLastChangeLoop() {
        while (true) {

            // An exception from the first fireLastChange() skips the second for that round, but the loop keeps
            // running.
            try {
                avTransportService.fireLastChange();
                renderingControlService.fireLastChange();
            } catch (Exception e) {
                logger.warning(e.toString());
            }

            // send pending LastChange events every 500 ms
            try {
                //noinspection BusyWait
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // cancel(true) in stop() interrupts this thread. An interrupt during fireLastChange() leaves
                // the flag set, so the next sleep throws at once and the loop exits.
                logger.info("MediaRenderer LastChange task interrupted");
                break;
            }
        }
    }

    /**
     * Loads a 72x72, 32-bit PNG from the launcher resource. An IOException becomes a
     * RuntimeException, so the constructor fails instead of publishing a device with no icon.
     */
    protected org.jupnp.model.meta.Icon createIcon(Context service) {
        try {
            return new org.jupnp.model.meta.Icon(
                    "image/png", 72, 72, 32,
                    "icon.png",
                    service.getResources().openRawResource(R.drawable.ic_launcher));
        } catch (IOException ex) {
            logger.warning("Could not load icon: " + ex);
            throw new RuntimeException("Could not load icon", ex);
        }
    }

    /** The local player's audio session, for the system's audio effects panel. */
    public int getAudioSessionId() {
        // Delegates to the local renderer's getAudioSessionId2.
        return localRenderer.getAudioSessionId2();
    }

    /** The bottom of the local RenderingControl's Volume range, which only has its maximum set. */
    public int getMinVolume() {
        return 0;
    }

    public int getBufferedPercent() {
        return localRenderer.getBufferedPercent();
    }

    public org.jupnp.model.meta.LocalDevice getDevice() {
        return localDevice;
    }

    public boolean hasDuration() {
        return localRenderer.hasDuration();
    }

    /**
     * Each call makes its own single-thread executor with a named thread. Only the future is kept,
     * which stop() uses to interrupt the loop.
     */
    protected void startLastChangeThread() {

        lastChangeTask = Executors.newSingleThreadExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("MediaRenderer-LastChange")).
                submit(this::runLastChangeLoop);
    }

    public void addListener(Listener l) {
        // getImplementation() returns the manager's service instance, creating it if needed, and
        // the listener is set on that instance.
        avTransportService.getImplementation().setListener(l);
    }

    public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener listener) {
        localRenderer.setBufferingListener(listener);
    }

    /**
     * Quitting the looper first makes AVTransport commands that arrive later return without
     * running, before the event loop is cancelled and the player is shut down.
     */
    public void stop() {

        if (avTransportService != null)
            avTransportService.stopThread();

        if (lastChangeTask != null) {
            lastChangeTask.cancel(true);
        }

        if (localRenderer != null) {
            localRenderer.shutdown();
        }
    }


    /**
     * A service for managing the audio transport of the device.
     */
    class AvTransportLastChangeHandler extends org.jupnp.support.lastchange.LastChangeAwareServiceManager<RendererTransportService> {

        LooperThread lastChangeThread;

        /**
         * init() runs before the looper thread starts. Until the thread's run() sets looper,
         * dispatch() drops commands without error.
         */
        public AvTransportLastChangeHandler(org.jupnp.model.meta.LocalService<RendererTransportService> registry) {
            super(registry, new AVTransportLastChangeParser());
            init();
            lastChangeThread = new LooperThread();
            lastChangeThread.start();
        }

        @Override
        public void execute(org.jupnp.model.Command<RendererTransportService> command) throws Exception {
            // The state variable reads of StateVariableAccessor run on the calling thread. All
            // others go to the looper thread, and the caller blocks until they finish.
            if (command.getClass().getEnclosingClass() == org.jupnp.model.state.StateVariableAccessor.class) {
                super.execute(command);
            } else {
                lastChangeThread.dispatch(command);
            }
        }

        class LooperThread extends Thread {
            Looper looper;
            /**
             * Written on the looper thread and read by dispatching threads, hence volatile.
             */
            volatile Handler handler;

            @Override
            public void run() {
                setName("MediaRenderer-Looper");
                // prepare() must come before the Handler is created so that the Handler binds to
                // this thread's looper.
                Looper.prepare();
                looper = Looper.myLooper();

                handler = new Handler();
                Looper.loop();
            }

            public void dispatch(org.jupnp.model.Command<RendererTransportService> command) throws Exception {

                // Before run() has set looper, or after quit(), the command is skipped and the
                // caller sees a normal return.
                if (looper == null)
                    return;

                // A new task is made per command, so its field initializers capture the request
                // context of the thread that called dispatch.
                CommandTask task = new CommandTask();
                task.execute(handler, command);
            }

            // runs a command on the looper thread and waits for its completion
            class CommandTask implements Runnable {

                org.jupnp.model.Command<RendererTransportService> command;
                Exception error;
                /**
                 * Counted down in run()'s finally block, so the waiting caller is released whether
                 * the command succeeds or throws.
                 */
                CountDownLatch done = new CountDownLatch(1);
                /**
                 * Field initializers run on the dispatching thread, so getRequestMessage() and getExtraResponseHeaders() are evaluated
                 * there. run() then passes their results to setRequest() on the looper thread before the
                 * command runs.
                 */
                org.jupnp.model.message.control.RemoteActionRequestMessage transport = org.jupnp.protocol.sync.ReceivingActionContext.getRequestMessage();
                org.jupnp.model.message.UpnpHeaders timer = org.jupnp.protocol.sync.ReceivingActionContext.getExtraResponseHeaders();

                public void execute(Handler handler, org.jupnp.model.Command<RendererTransportService> command) throws Exception {
                    this.command = command;
                    LooperThread.this.handler.getLooper().getThread().isAlive();

                    LooperThread.this.handler.post(this);

                    // Waits at most getLockTimeoutMillis(), which is 30000 ms. On timeout the posted task is not
                    // removed and may still run later.
                    if (!done.await(getLockTimeoutMillis(), TimeUnit.MILLISECONDS)) {
                        error = new RuntimeException("Failed to execute command within delay: " + getLockTimeoutMillis());
                    }
                    // An exception thrown by the command on the looper thread, or the timeout
                    // error, is rethrown here on the caller's thread.
                    if (error != null) {
                        throw error;
                    }
                }

                @Override
                public void run() {
                    try {
                        org.jupnp.protocol.sync.ReceivingActionContext.setRequest(transport, timer);
                        command.execute(AvTransportLastChangeHandler.this);
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        done.countDown();
                    }
                }
            }

            /**
             * Interrupts the thread and quits its looper, which makes Looper.loop() and run()
             * return. Clearing looper makes later dispatch and quit calls no-ops.
             */
            public void quit() {

                if (looper == null)
                    return;
                interrupt();
                looper.quit();
                looper = null;
            }
        }

        @Override
        protected int getLockTimeoutMillis() {
            // Used both as the lock timeout and as the time CommandTask waits for a command to
            // finish.
            return 30000;
        }

        public void stopThread() {
            lastChangeThread.quit();
        }
    }
}
