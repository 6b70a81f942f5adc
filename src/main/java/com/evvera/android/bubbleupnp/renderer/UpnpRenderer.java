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

import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.ProtocolInfos;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

import s.c.a.f.c.b;
import s.c.a.i.x.f0;

/**
 * Builds the local MediaRenderer device from AVTransport, RenderingControl and ConnectionManager
 * services backed by localRenderer. Pending LastChange events are pushed every 500 ms.
 */
public class UpnpRenderer {

    public static String rendererName = "Acme Media Renderer";
    /**
     * Keyed by URL. Only probed formats are stored, and all access happens under a lock on this
     * map.
     */
    static final Map<String, Boolean> codecSupportCache = new HashMap<>();
    static List<String> stockMimeTypes = new ArrayList<>();
    static List<String> nonStockMimeTypes = new ArrayList<>();
    static List<String> stockCodecs = new ArrayList<>();
    static List<String> nonStockCodecs = new ArrayList<>();
    private Future<?> lastChangeTask;
    private static final Logger logger = Logger.getLogger(UpnpRenderer.class.getName());

    // local renderer
    protected final MediaPlayerRenderer localRenderer;

    // available services
    protected final s.c.a.i.j_2<ConnectionManagerService> connectionManagerService;
    protected final AvTransportLastChangeHandler avTransportService;
    protected final org.fourthline.cling.support.lastchange.k_2<AudioRenderingControl> renderingControlService;

    // local device (representing local renderer)
    protected final s.c.a.i.t.g localDevice;

    // upnp service factories
    protected final s.c.a.f.a protocolFactory = new b();

    // last changes
    protected final LastChange avTransportLastChange = new LastChange(new AVTransportLastChangeParser());
    protected final LastChange renderingControlLastChange = new LastChange(new RenderingControlLastChangeParser());


    static {

        // Only decoder types are collected. If enumeration fails, the list stays partial, and APE
        // and WMA are then treated as non-stock.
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
        // Opus counts as stock from Marshmallow on.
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

        // A mime type is added once, even if two codec names give the same value.
        for (String codec : stockCodecs) {
            String mime = AudioFormats.getMimeByFormat(codec);
            if (!stockMimeTypes.contains(mime))
                stockMimeTypes.add(mime);
        }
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


    public UpnpRenderer(AndroidUpnpService service, String udn, f0 modelDetails) throws s.c.a.i.n_2 {

        // Also decides whether SetNextAVTransportURI is singled out in b() below.
        boolean isGaplessSupported = LocalRendererPrefsActivity.isGaplessPlaybackEnabled(service);
        logger.info("local renderer gapless support: " + isGaplessSupported);

        localRenderer = new MediaPlayerRenderer(service, avTransportLastChange, renderingControlLastChange, isGaplessSupported, modelDetails.a());

        // define services

        s.c.a.i.t.h_2 connectionManagerServiceRef = protocolFactory.a(ConnectionManagerService.class);
        connectionManagerService = new s.c.a.i.c<ConnectionManagerService>(connectionManagerServiceRef) {
            @Override
            protected int k() {
                return 30000;
            }

            @Override
            protected ConnectionManagerService j() throws Exception {
                return new ConnectionManagerService(new ProtocolInfos(), createProtocolInfos());
            }
        };
        connectionManagerServiceRef.v(connectionManagerService);


        s.c.a.i.t.h_2 avTransportServiceRef = new b() {

            @Override
            protected boolean b(s.c.a.i.t.a action) {
                // True only for SetNextAVTransportURI while gapless playback is disabled.
                if (action.f().equals("SetNextAVTransportURI") && !isGaplessSupported)
                    return true;
                return false;
            }
        }.a(RendererTransportService.class);

        avTransportService = new AvTransportLastChangeHandler(avTransportServiceRef) {
            @Override
            protected RendererTransportService j() throws Exception {
                return new RendererTransportService(service, avTransportLastChange, localRenderer, udn);
            }
        };
        avTransportServiceRef.v(avTransportService);


        s.c.a.i.t.h_2 renderingControlServiceRef =
                protocolFactory.a(AudioRenderingControl.class);
        renderingControlService = new org.fourthline.cling.support.lastchange.k_2<AudioRenderingControl>(renderingControlServiceRef, new RenderingControlLastChangeParser()) {
            @Override
            protected int k() {
                return 30000;
            }

            @Override
            protected AudioRenderingControl j() throws Exception {
                return new AudioRenderingControl(renderingControlLastChange, localRenderer);
            }
        };

        // reset max volume range to local renderer max volume
        s.c.a.i.t.p_2 volumeVariable = renderingControlServiceRef.h("Volume");
        // The Volume range maximum is set to localRenderer's maximum before the service is bound
        // with v().
        if (volumeVariable != null) {
            s.c.a.i.t.q_2 range = volumeVariable.d().b();
            if (range != null) {
                long maxVolume = localRenderer.getMaxVolume();
                range.e(maxVolume);
                logger.info("local renderer: RenderingControl service max volume: " + maxVolume);
            } else {
                logger.info("cannot find range for Volume variable in RenderingControl service (should never happen)");
            }
        } else {
            logger.info("cannot find Volume variable in RenderingControl service (should never happen)");
        }
        renderingControlServiceRef.v(renderingControlService);

        s.c.a.i.x.c0 deviceType = new s.c.a.i.x.c0("MediaRenderer", 1);
        s.c.a.i.t.i_2 manufacturerDetails = new s.c.a.i.t.i_2("Acme", "http://acme.example/");
        s.c.a.i.t.j_2 modelDescription = new s.c.a.i.t.j_2(rendererName, rendererName, AppUtils.getVersionName(service), "");

        s.c.a.i.t.d identity = new s.c.a.i.t.d(udn, manufacturerDetails, modelDescription, new s.c.a.i.x.j_2[]{s.c.a.i.x.j_2.c("DMR-1.50")}, null);

        // create device

        localDevice = new s.c.a.i.t.g(
                new s.c.a.i.t.e(modelDetails),
                deviceType,
                identity,
                new s.c.a.i.t.f[]{createIcon(service)},
                new s.c.a.i.t.h_2[]{avTransportServiceRef, renderingControlServiceRef, connectionManagerServiceRef});

        // Started last, because the loop reads avTransportService and renderingControlService,
        // which are assigned above.
        startLastChangeThread();

    }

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
            protocolinfos[i] = new ProtocolInfo(s.h.b.b.h(protocol));
        }

        return new ProtocolInfos(protocolinfos);
    }

    public static boolean hasStockAudioSupport(AndroidUpnpService upnpService, String url, String filepath) {

        long startTime = SystemClock.uptimeMillis();
        try {

            // filepath is used to derive the format and is also compared directly with
            // stockMimeTypes, so it may hold a mime type.
            if (filepath == null) return false;

            String format = c.d(filepath);

            if (!stockCodecs.contains(format) && !stockMimeTypes.contains(filepath)) {
                logger.warning(String.format("hasStockAudioSupport: false: not a stock codec (%s) or mime-type (%s)", format, filepath));
                return false;
            }

            // The lookup and any probe run under the lock, so concurrent checks wait behind a slow
            // probe.
            synchronized (codecSupportCache) {

                Boolean supportedCachedValue = codecSupportCache.get(url);
                if (supportedCachedValue != null) {
                    logger.info("hasStockAudioSupport: used cached value");
                    return supportedCachedValue;
                }

                boolean supported = false;
                boolean mustCache = false;
                // Only these format groups are probed and cached. Other stock formats return true
                // without caching.
                if ("OGG".equals(format) || "OPUS".equals(format)) {
                    supported = NativeMediaPlayer.isOggOpusSupported(url);
                    mustCache = true;
                } else if ("M4A".equals(format)) {
                    try {
                        // ALAC inside M4A counts as unsupported, and so does a failed check.
                        supported = !AlacAudioSource.isAlac(url);
                    } catch (Exception e) {
                        logger.warning("error while determining if ALAC stream: " + e);
                        supported = false;
                    }
                    mustCache = true;
                } else if ("WAV".equals(format)) {
                    supported = NativeMediaPlayer.isWavSupported(upnpService, url);
                    mustCache = true;
                } else if ("FLAC".equals(format)) {
                    supported = NativeMediaPlayer.isFlacSupported(upnpService, url);
                    mustCache = true;
                } else {
                    supported = true;
                }

                if (mustCache) {
                    codecSupportCache.put(url, supported);
                }

                return supported;
            }
        } finally {
            // Runs on every return path, including the early false returns.
            logger.info(String.format(Locale.ROOT, "hasStockAudioSupport took: %d ms", SystemClock.uptimeMillis() - startTime));
        }
    }


    public static boolean isSupportedSamsungDevice() {
        if (!AppUtils.isSamsungDevice())
            return false;
        String model = Build.MODEL;
        // Tablet models must match exactly. Phone codes match as substrings, so variants such as
        // SM-G960F also qualify.
        return model.equals("SM-T830") || model.equals("SM-T835") ||
                model.contains("G960") || model.contains("G965") ||
                model.contains("G950") || model.contains("G955") ||
                model.contains("N950") || model.contains("N960");
    }

    private void runLastChangeLoop() {
        while (true) {

            // An exception from the first q() skips the second for that round, but the loop keeps
            // running.
            try {
                avTransportService.q();
                renderingControlService.q();
            } catch (Exception e) {
                logger.warning(e.toString());
            }

            // send pending LastChange events every 500 ms
            try {
                //noinspection BusyWait
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // cancel(true) in stop() interrupts this thread. An interrupt during q() leaves
                // the flag set, so the next sleep throws at once and the loop exits.
                logger.info("MediaRenderer LastChange task interrupted");
                break;
            }
        }
    }

    protected s.c.a.i.t.f createIcon(Context service) {
        try {
            return new s.c.a.i.t.f(
                    "image/png", 72, 72, 32,
                    URI.create("icon.png"),
                    service.getResources().openRawResource(R.drawable.ic_launcher));
        } catch (IOException ex) {
            logger.warning("Could not load icon: " + ex);
            // A missing icon aborts construction of the renderer.
            throw new RuntimeException("Could not load icon", ex);
        }
    }

    public int getMinVolume() {
        return localRenderer.getAudioSessionId2();
    }

    public int getMaxVolume() {
        return localRenderer.getBufferedPercent();
    }

    public s.c.a.i.t.g getDevice() {
        return localDevice;
    }

    public boolean isGaplessSupported() {
        return localRenderer.hasDuration();
    }

    protected void startLastChangeThread() {

        lastChangeTask = Executors.newSingleThreadExecutor(new com.google.android.gms.common.util.concurrent.NamedThreadFactory("MediaRenderer-LastChange")).
                submit(this::runLastChangeLoop);
    }

    public void addListener(Listener l) {
        avTransportService.e().b(l);
    }

    public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener listener) {
        localRenderer.setBufferingListener(listener);
    }

    public void stop() {

        // Shutdown order: command thread, then the LastChange loop, then the renderer itself.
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
    class AvTransportLastChangeHandler extends org.fourthline.cling.support.lastchange.k_2<RendererTransportService> {

        LooperThread lastChangeThread;

        public AvTransportLastChangeHandler(s.c.a.i.t.h_2<RendererTransportService> registry) {
            super(registry, new AVTransportLastChangeParser());
            l();
            lastChangeThread = new LooperThread();
            lastChangeThread.start();
        }

        @Override
        public void b(s.c.a.i.a<RendererTransportService> command) throws Exception {
            // Commands of type s.c.a.i.w.c.a run on the calling thread. All others go to the
            // looper thread, and the caller blocks until they finish.
            if (command instanceof s.c.a.i.w.c.a) {
                super.b(command);
            } else {
                lastChangeThread.dispatch(command);
            }
        }

        class LooperThread extends Thread {
            Looper looper;
            /**
             * volatile because it is written on the looper thread and read by dispatching threads.
             */
            volatile Handler handler;

            @Override
            public void run() {
                setName("MediaRenderer-Looper");
                Looper.prepare();
                looper = Looper.myLooper();

                handler = new Handler();
                Looper.loop();
            }

            public void dispatch(s.c.a.i.a<RendererTransportService> command) throws Exception {

                // Until run() has set up the looper, commands are dropped without running and
                // without an error.
                if (looper == null)
                    return;

                CommandTask task = new CommandTask();
                task.execute(handler, command);
            }

            // runs a command on the looper thread and waits for its completion
            class CommandTask implements Runnable {

                s.c.a.i.a<RendererTransportService> command;
                Exception error;
                CountDownLatch done = new CountDownLatch(1);
                /**
                 * Field initializers run on the dispatching thread, so m() and k() are evaluated
                 * there. run() then passes their results to z() on the looper thread before the
                 * command runs.
                 */
                s.c.a.i.s.j.d transport = s.c.a.j.j.a.m();
                s.c.a.i.s.e timer = s.c.a.j.j.a.k();

                public void execute(Handler handler, s.c.a.i.a<RendererTransportService> command) throws Exception {
                    this.command = command;
                    LooperThread.this.handler.getLooper().getThread().isAlive();

                    LooperThread.this.handler.post(this);

                    // Waits at most k(), which is 30000 ms. On timeout the posted task is not
                    // removed and may still run later.
                    if (!done.await(k(), TimeUnit.MILLISECONDS)) {
                        error = new RuntimeException("Failed to execute command within delay: " + k());
                    }
                    // The latch countdown makes an error written on the looper thread visible
                    // here. A command's own exception is rethrown to the caller.
                    if (error != null) {
                        throw error;
                    }
                }

                @Override
                public void run() {
                    try {
                        s.c.a.j.j.a.z(transport, timer);
                        command.a(AvTransportLastChangeHandler.this);
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        // Counted down in finally, so the waiting caller is released even when the
                        // command throws.
                        done.countDown();
                    }
                }
            }

            public void quit() {

                if (looper == null)
                    return;
                // looper is then cleared, so later dispatch calls drop their commands and a
                // repeated quit does nothing.
                interrupt();
                looper.quit();
                looper = null;
            }
        }

        @Override
        protected int k() {
            return 30000;
        }

        public void stopThread() {
            lastChangeThread.quit();
        }
    }
}
