package castdevice;

import com.evvera.castv2.CastProtos.CastMessage;
import com.google.gson.Gson;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for a Google Cast device (the real one can't be had here): a TLS server on loopback
 * (or another address of this machine it is started at) speaking the Cast v2 framing (4-byte
 * big-endian length + CastMessage) and answering the connection, heartbeat, receiver and media
 * namespaces with the state the commands produce: launched applications, volume and mute, the
 * loaded media, play/pause/seek/stop and the play position. It records the messages it gets, and
 * can drop its connections like a device that goes away. It can announce itself over mDNS (JmDNS)
 * on an interface, as the devices do. Its HTTP side (at the same address) holds its setup API (a
 * reboot drops its connections and is counted); its DIAL device, as SSDP finds it, names that
 * HTTP side in its descriptor address. On the app's own
 * namespace it plays the app's receiver: it reports the subtitle fonts it offers and keeps the
 * subtitle settings the app sets, answering each with its status.
 */
public class CastDevice {
    static final String NS_CONNECTION = "urn:x-cast:com.google.cast.tp.connection";
    static final String NS_HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat";
    static final String NS_RECEIVER = "urn:x-cast:com.google.cast.receiver";
    static final String NS_MEDIA = "urn:x-cast:com.google.cast.media";
    static final String NS_APP = "urn:x-cast:com.evvera.android.bubbleupnp";
    static final List<String> SUBTITLE_FONTS = List.of("Roboto", "Droid Serif", "Droid Sans Mono");
    /** The app's receiver commands that set a subtitle setting: the command's field, the status's. */
    static final Map<String, String[]> SUBTITLE_SETTINGS = Map.of("LOAD_SUBTITLE", new String[]{"index", "subtitleIndex"},
            "SET_SUBTITLE_FONT_INDEX", new String[]{"index", "subtitleFontIndex"}, "SET_SUBTITLE_SIZE", new String[]{"size", "subtitleSize"},
            "SET_SUBTITLE_POSY", new String[]{"posY", "subtitlePosY"}, "SET_SUBTITLE_BOLD", new String[]{"isBold", "subtitleBold"},
            "SET_SUBTITLE_COLOR", new String[]{"color", "subtitleColor"}, "SET_SUBTITLE_BACKGROUND_OPACITY", new String[]{"opacity", "subtitleBackgroundOpacity"});

    final Gson gson = new Gson();
    final List<Map> received = new CopyOnWriteArrayList<>();
    final List<Socket> clients = new CopyOnWriteArrayList<>();
    final Map<String, Map<String, Object>> apps = new LinkedHashMap<>();
    SSLServerSocket server;
    com.sun.net.httpserver.HttpServer http;
    volatile int reboots;
    JmDNS mdns;
    double volumeLevel = 1.0;
    boolean muted;
    int sessionCounter;
    // media state of the one media session
    Map media;
    String playerState = "IDLE";
    double position;
    long positionSetAt;
    int mediaSessionId;
    // the subtitle settings of the app's receiver
    final Map<String, Object> subtitle = map("subtitleIndex", -1);

    public synchronized int start() throws Exception {
        return start(InetAddress.getLoopbackAddress());
    }

    /** Switches it on at address (one of this machine's): its TLS port. */
    public synchronized int start(InetAddress address) throws Exception {
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Cast device stand-in");
        Date from = new Date(System.currentTimeMillis() - 86400000L);
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(System.currentTimeMillis()), from, new Date(from.getTime() + 30 * 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("cast", kp.getPrivate(), new char[0], new X509Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, address);
        http = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(address, 0), 0);
        http.createContext("/setup/reboot", exchange -> {
            boolean post = "POST".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(post ? 200 : 405, -1);
            exchange.close();
            if (post) {
                reboots++;
                dropConnections();
            }
        });
        http.start();
        Thread t = new Thread(this::acceptLoop, "CastDevice-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    /**
     * Announces the device over mDNS on the interface of address, as a Cast device does
     * ("_googlecast._tcp", TXT id, fn = friendly name, md = model), with its TLS port.
     */
    public synchronized void announce(InetAddress address, String id, String friendlyName) throws IOException {
        Map<String, String> txt = new HashMap<>();
        txt.put("id", id);
        txt.put("fn", friendlyName);
        txt.put("md", "Chromecast");
        mdns = JmDNS.create(address, "cast-" + id);
        mdns.registerService(ServiceInfo.create("_googlecast._tcp.local.", "Chromecast-" + id, server.getLocalPort(), 0, 0, txt));
    }

    public synchronized void stop() throws IOException {
        if (mdns != null) {
            // JmDNS takes seconds to say goodbye; the device doesn't wait for it
            JmDNS closing = mdns;
            Thread t = new Thread(() -> { try { closing.close(); } catch (IOException ignored) { } }, "CastDevice-mdns-close");
            t.setDaemon(true);
            t.start();
        }
        dropConnections();
        server.close();
        http.stop(0);
    }

    /** Its DIAL device as SSDP finds it (model Chromecast, manufacturer Google Inc.), described at its HTTP side. */
    public org.jupnp.model.meta.RemoteDevice dialDevice(String id, String friendlyName) throws Exception {
        return new org.jupnp.model.meta.RemoteDevice(new org.jupnp.model.meta.RemoteDeviceIdentity(new org.jupnp.model.types.UDN(id), 1800,
                new java.net.URL("http", http.getAddress().getAddress().getHostAddress(), http.getAddress().getPort(), "/ssdp/device-desc.xml"), null, null),
                org.jupnp.model.types.VendorTypes.DIAL_DEVICE, new org.jupnp.model.meta.DeviceDetails(friendlyName,
                new org.jupnp.model.meta.ManufacturerDetails("Google Inc."), new org.jupnp.model.meta.ModelDetails("Chromecast")),
                (org.jupnp.model.meta.Icon[]) null, (org.jupnp.model.meta.RemoteService[]) null);
    }

    public int getReboots() { return reboots; }

    /** Closes the open connections, as a device that is switched off. */
    public void dropConnections() {
        for (Socket s : clients) {
            try { s.close(); } catch (IOException ignored) { }
        }
        clients.clear();
    }

    /** The JSON payloads received so far on a namespace, in order. */
    public List<Map> received(String namespace) {
        List<Map> l = new ArrayList<>();
        for (Map m : received) if (namespace.equals(m.get("namespace"))) l.add((Map) m.get("data"));
        return l;
    }

    public synchronized String getPlayerState() { return playerState; }
    public synchronized double getVolumeLevel() { return volumeLevel; }
    public synchronized double getPosition() { return currentTime(); }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), "CastDevice-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] buf = new byte[in.readInt()];
                in.readFully(buf);
                CastMessage m = CastMessage.parseFrom(buf);
                Map data = gson.fromJson(m.getPayloadUtf8(), Map.class);
                Map rec = new HashMap();
                rec.put("namespace", m.getNamespace());
                rec.put("data", data);
                received.add(rec);
                handle(out, m.getSourceId(), m.getDestinationId(), m.getNamespace(), data);
            }
        } catch (IOException e) {
            clients.remove(s);
        }
    }

    synchronized void handle(DataOutputStream out, String src, String dst, String ns, Map data) throws IOException {
        Object type = data.get("type");
        Object requestId = data.get("requestId");
        if (NS_HEARTBEAT.equals(ns) && "PING".equals(type)) {
            send(out, dst, src, ns, map("type", "PONG"));
        } else if (NS_RECEIVER.equals(ns)) {
            if ("LAUNCH".equals(type)) {
                String appId = (String) data.get("appId");
                sessionCounter++;
                Map<String, Object> app = map("appId", appId, "displayName", "Default Media Receiver",
                        "sessionId", "session-" + sessionCounter, "transportId", "transport-" + sessionCounter);
                apps.put((String) app.get("sessionId"), app);
            } else if ("STOP".equals(type)) {
                apps.remove(data.get("sessionId"));
                media = null;
                playerState = "IDLE";
            } else if ("SET_VOLUME".equals(type)) {
                Map v = (Map) data.get("volume");
                if (v.get("level") != null) volumeLevel = ((Number) v.get("level")).doubleValue();
                if (v.get("muted") != null) muted = (Boolean) v.get("muted");
            }
            Map status = map("applications", new ArrayList<>(apps.values()), "volume", map("level", volumeLevel, "muted", muted));
            Map reply = map("type", "RECEIVER_STATUS", "status", status);
            send(out, dst, "*", ns, reply);
            reply.put("requestId", requestId);
            send(out, dst, src, ns, reply);
        } else if (NS_MEDIA.equals(ns)) {
            if ("LOAD".equals(type)) {
                media = (Map) data.get("media");
                mediaSessionId++;
                setPosition(0);
                playerState = "PLAYING";
            } else if ("PLAY".equals(type) && media != null) {
                setPosition(currentTime());
                playerState = "PLAYING";
            } else if ("PAUSE".equals(type) && media != null) {
                setPosition(currentTime());
                playerState = "PAUSED";
            } else if ("SEEK".equals(type) && media != null) {
                setPosition(((Number) data.get("currentTime")).doubleValue());
            } else if ("STOP".equals(type)) {
                media = null;
                playerState = "IDLE";
            }
            List<Map> statuses = new ArrayList<>();
            if (media != null || "STOP".equals(type))
                statuses.add(map("mediaSessionId", mediaSessionId, "playerState", playerState, "currentTime", currentTime(),
                        "media", media, "volume", map("level", volumeLevel, "muted", muted)));
            Map reply = map("type", "MEDIA_STATUS", "status", statuses);
            send(out, dst, "*", ns, reply);
            reply.put("requestId", requestId);
            send(out, dst, src, ns, reply);
        } else if (NS_APP.equals(ns)) {
            handleApp(out, src, dst, data);
        }
    }

    /** The app's receiver: a setting is kept, and the status (with the fonts offered) is the answer. */
    void handleApp(DataOutputStream out, String src, String dst, Map data) throws IOException {
        String[] setting = SUBTITLE_SETTINGS.get(data.get("command"));
        if (setting != null)
            subtitle.put(setting[1], data.get(setting[0]));
        if (setting != null || "REQUEST_STATUS".equals(data.get("command"))) {
            Map<String, Object> status = map("type", "REQUEST_STATUS", "subtitleFontNames", SUBTITLE_FONTS);
            status.putAll(subtitle);
            send(out, dst, src, NS_APP, status);
        }
    }

    void setPosition(double p) {
        position = p;
        positionSetAt = System.currentTimeMillis();
    }

    double currentTime() {
        return "PLAYING".equals(playerState) ? position + (System.currentTimeMillis() - positionSetAt) / 1000.0 : position;
    }

    void send(DataOutputStream out, String src, String dst, String ns, Map data) throws IOException {
        byte[] b = CastMessage.newBuilder().setProtocolVersion(CastMessage.ProtocolVersion.CASTV2_1_0)
                .setSourceId(src).setDestinationId(dst).setNamespace(ns)
                .setPayloadType(CastMessage.PayloadType.STRING).setPayloadUtf8(gson.toJson(data)).build().toByteArray();
        synchronized (out) {
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
