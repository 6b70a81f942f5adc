/*
 * Owns one TLS connection to a cast receiver and turns it into events. connect opens the socket
 * and starts a single read thread that splits the stream into length-prefixed frames and posts
 * each one as "packet". The packet listener parses it as a CastMessage and re-posts it as
 * "message" with source, destination, namespace and payload, which NamespaceChannel instances then
 * filter. Outgoing messages go the other way, through sendMessage and writeFrame. An I/O error
 * becomes "error" and "close" on the CastSocket, whose close handler clears socket and posts
 * "close" here; from then on sendMessage logs and drops messages.
 */
package com.evvera.castv2.connection;

import com.evvera.castv2.CastProtos.CastMessage;
import com.evvera.castv2.utils.UnsignedInts;
import com.evvera.castv2.utils.ValueCallback;
import com.evvera.castv2.utils.VoidCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.events.Events.Listener;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder;

public class CastClient extends app.events.EventBus {
    /**
     * Current connection. It is null before connect and after the close handler has run, which
     * sendMessage and handleIoError check.
     */
    CastSocket socket;
    /**
     * Single-thread executor running the read loop; disconnect shuts it down and clears it.
     */
    ExecutorService readExecutor;
    /**
     * When set, every sent and received message is logged with its addressing and text payload;
     * binary payloads are shown only as a placeholder.
     */
    public static boolean debugLogging = false;
    private final static Logger logger = Logger.getLogger(CastClient.class.getName());

    /**
     * Frames a serialized message as a 4-byte big-endian unsigned length followed by the bytes,
     * e.g. a 300-byte message becomes 304 bytes starting 00 00 01 2C. A write failure is routed
     * into handleIoError rather than thrown.
     */
    private void writeFrame(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(4 + data.length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        UnsignedInts.writeUnsignedInt(buffer, data.length);
        buffer.put(data);

        try {
            // Only called from sendMessage while it holds the client lock, so frames from
            // different threads are written whole and never interleave.
            socket.getSocket().getOutputStream().write(buffer.array());
        }
        catch (IOException ex) {
            handleIoError(ex);
        }
    }

    public synchronized void disconnect() {
        logger.info("closing connection ...");

        // Closing the socket is what ends a read blocked in readFully, which then fails with an
        // IOException and goes through handleIoError. shutdownNow only interrupts the thread, and
        // the loop checks that flag between frames.
        if (socket != null)
            IOUtils.closeQuietly(socket.getSocket());
        if (readExecutor != null) {
            readExecutor.shutdownNow();
            readExecutor = null;
        }
    }

    public synchronized void connect(String host, int port) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        // Parses each raw frame from the read loop. A frame that is not a valid CastMessage is
        // reported as "error" and dropped without closing the connection.
        final Listener listener = new ValueCallback<byte[]>() {
            @Override
            public void accept(byte[] data) {
                try {
                    CastMessage message = CastMessage.parseFrom(data);
                    if (debugLogging)
                        logger.info(String.format("recv message: sourceId=%s destinationId=%s namespace=%s data=%s",
                            message.getSourceId(), message.getDestinationId(), message.getNamespace(),
                            message.getPayloadType() == CastMessage.PayloadType.BINARY
                                ? "<binary>" : message.getPayloadUtf8()));

                    // Any other protocol version is treated as fatal: the error is posted and the
                    // connection is torn down.
                    if (message.getProtocolVersion() != CastMessage.ProtocolVersion.CASTV2_1_0) {
                        CastClient.this.post("error", new Exception("Unsupported protocol version: " + message.getProtocolVersion()));
                        disconnect();
                        return;
                    }

                    // Binary payloads are passed on as a protobuf ByteString and text payloads as
                    // a String; NamespaceChannel decodes only the latter.
                    CastClient.this.post("message",
                            message.getSourceId(),
                            message.getDestinationId(),
                            message.getNamespace(),
                            message.getPayloadType() == CastMessage.PayloadType.BINARY ?
                                    message.getPayloadBinary() : message.getPayloadUtf8()
                    );
                }
                catch (InvalidProtocolBufferException error) {
                    CastClient.this.post("error", error);
                }
            }
        };

        // Relays errors from the CastSocket to this client's own "error" subscribers after logging
        // them.
        final Listener error = new ValueCallback<Exception>() {
            @Override
            public void accept(Exception error) {
                logger.warning(String.format("error: %s", error));
                CastClient.this.post("error", error);
            }
        };


        // Runs when the socket posts "close". It detaches the listeners registered by connect,
        // clears socket so later sends are dropped, then announces "close" to the channels.
        // Holding the client lock keeps it from interleaving with sendMessage or disconnect.
        VoidCallback onClose = new VoidCallback() {
            @Override
            public void run() {
                logger.warning("connection closed");
                synchronized (CastClient.this) {
                    socket.unsubscribe("error", error);
                    socket = null;

                    CastClient.this.unsubscribe("packet", listener);

                    CastClient.this.post("close", null);
                }
            }
        };

        // Applies to the TCP connect only, in milliseconds; no read timeout is set here.
        int timeout = 10000;

        // A zero or negative port selects 8009.
        if (port <= 0)
            port = 8009;
        logger.info(String.format("connecting to %s:%d ...", host, port));

        // accept any certificate presented by the receiver
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }
        };

        SSLContext sc;
        sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        final SSLSocket sslSocket = (SSLSocket) sc.getSocketFactory().createSocket();

        sslSocket.connect(new InetSocketAddress(host, port), timeout);
        // The handshake runs here, so TLS failures surface as exceptions from connect instead of
        // on the first read or write.
        sslSocket.startHandshake();

        logger.info(String.format(Locale.ROOT, "connected to %s:%d", host, port));

        // Listeners and the read thread are set up only after the handshake succeeds, so a connect
        // that throws leaves none of them in place.
        socket = new CastSocket(sslSocket);
        socket.subscribe("error", error);
        socket.subscribeDeferred("close", onClose);
        subscribe("packet", listener);

        Builder threadFactoryBuilder = new Builder();
        threadFactoryBuilder.namingPattern(String.format(Locale.ROOT, "Client-CastSocketRead: %s:%d", host, port));
        ThreadFactory threadFactory = threadFactoryBuilder.build();
        // One reader thread per connection, named after its host and port.
        readExecutor = Executors.newSingleThreadExecutor(threadFactory);

        readExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String threadName = Thread.currentThread().getName();
                logger.info(String.format("%s thread started", threadName));

                ByteBuffer len = ByteBuffer.allocate(4);
                len.order(ByteOrder.BIG_ENDIAN);

                try {
                    InputStream inputStream = sslSocket.getInputStream();
                    while (true) {
                        // Interruption is only noticed between frames; a read already blocked is
                        // ended by closing the socket in disconnect.
                        if (Thread.currentThread().isInterrupted())
                            break;
                        ((Buffer) len).rewind();
                        // Each frame is a 4-byte big-endian unsigned length followed by that many
                        // bytes. readFully waits until both parts are complete, and an early end
                        // of stream raises an EOFException, which ends the loop through
                        // handleIoError.
                        IOUtils.readFully(inputStream, len.array());
                        long msgLength = UnsignedInts.readUnsignedInt(len);
                        byte[] buffer = new byte[(int) msgLength];

                        IOUtils.readFully(inputStream, buffer);
                        CastClient.this.post("packet", buffer);
                    }
                }
                catch (IOException ex){
                    handleIoError(ex);
                }

                logger.info(String.format("%s thread stopped", threadName));
            }
        });
    }

    /**
     * Channels share this client: each one registers its own "message" listener on it and filters
     * by ids and namespace.
     */
    public NamespaceChannel openChannel(String sourceId, String destinationId, String namespace) {
        return new NamespaceChannel(this, sourceId, destinationId, namespace);
    }

    /**
     * Reports the failure on the socket's bus, which relays it as this client's "error", then
     * posts "close" there so the teardown in connect's close handler runs.
     */
    protected synchronized void handleIoError(IOException ex)
    {
        if (socket == null) {
            logger.warning("WTF: socket aready closed!");
            return;
        }

        socket.post("error", ex);

        CastSocket currentSocket = socket;
        if (currentSocket != null)
            currentSocket.post("close", null);
    }

    public synchronized void sendMessage(String sourceId, String destinationId, String namespace, Object data) {
        // After the connection has closed, messages are dropped with a warning rather than raising
        // an error.
        if (socket == null) {
            logger.warning("not sending message: client closed");
            return;
        }

        CastMessage.Builder builder = CastMessage.newBuilder()
                .setProtocolVersion(CastMessage.ProtocolVersion.CASTV2_1_0)
                .setSourceId(sourceId)
                .setDestinationId(destinationId)
                .setNamespace(namespace);

        // Byte arrays go out as binary payloads. Anything else must be a String, which
        // NamespaceChannel produces by encoding Maps to JSON; any other type fails the cast.
        if (data instanceof byte[]) {
            builder.setPayloadType(CastMessage.PayloadType.BINARY);
            builder.setPayloadBinary(ByteString.copyFrom((byte[]) data));
        }
        else {
            builder.setPayloadType(CastMessage.PayloadType.STRING);
            builder.setPayloadUtf8((String) data);
        }

        CastMessage message = builder.build();

        if (debugLogging)
            logger.info(String.format("send message: sourceId=%s destinationId=%s namespace=%s data=%s",
                message.getSourceId(), message.getDestinationId(), message.getNamespace(),
                message.getPayloadType() == CastMessage.PayloadType.BINARY
                    ? "<binary>" : message.getPayloadUtf8()));
        writeFrame(message.toByteArray());
    }

}
