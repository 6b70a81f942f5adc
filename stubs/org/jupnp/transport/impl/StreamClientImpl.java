/*
 * Stand-in part of the UPnP stack: jUPnP's own stream client needs Jetty 9+, which cannot share the
 * class path with the app's Jetty 8. This one sends UPnP HTTP requests (GET, POST, SUBSCRIBE,
 * UNSUBSCRIBE, NOTIFY) with the JDK's java.net.http client, over HTTP/1.1.
 */
package org.jupnp.transport.impl;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.AbstractStreamClient;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

public class StreamClientImpl extends AbstractStreamClient<StreamClientConfigurationImpl, HttpRequest> {

    private static final Logger log = Logger.getLogger(StreamClientImpl.class.getName());

    /** Headers the JDK client sets itself and refuses from callers. */
    private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");

    protected final StreamClientConfigurationImpl configuration;
    protected final HttpClient httpClient;

    public StreamClientImpl(StreamClientConfigurationImpl configuration) {
        this.configuration = configuration;
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(configuration.getTimeoutSeconds()))
                .executor(configuration.getRequestExecutorService())
                .build();
    }

    @Override
    public StreamClientConfigurationImpl getConfiguration() {
        return configuration;
    }

    @Override
    protected HttpRequest createRequest(StreamRequestMessage requestMessage) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(requestMessage.getUri())
                .timeout(Duration.ofSeconds(configuration.getTimeoutSeconds()));
        UpnpHeaders headers = requestMessage.getHeaders();
        if (!headers.containsKey(UpnpHeader.Type.USER_AGENT)) {
            builder.header(UpnpHeader.Type.USER_AGENT.getHttpName(), configuration.getUserAgentValue(
                    requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (RESTRICTED_HEADERS.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                continue;
            }
            for (String value : entry.getValue()) {
                builder.header(entry.getKey(), value);
            }
        }
        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();
        if (requestMessage.hasBody()) {
            body = requestMessage.getBodyType() == UpnpMessage.BodyType.STRING
                    ? HttpRequest.BodyPublishers.ofString(requestMessage.getBodyString(), requestMessage.getContentTypeCharset())
                    : HttpRequest.BodyPublishers.ofByteArray(requestMessage.getBodyBytes());
        }
        return builder.method(requestMessage.getOperation().getHttpMethodName(), body).build();
    }

    @Override
    protected Callable<StreamResponseMessage> createCallable(StreamRequestMessage requestMessage, HttpRequest request) {
        return () -> {
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // The JDK client gives no reason phrase, so this stub sends the standard text for a
            // known status code and an empty one for any other code, where jUPnP's Jetty client
            // passes on the server's own reason phrase.
            UpnpResponse operation = new UpnpResponse(response.statusCode(), UpnpResponse.Status.getByStatusCode(response.statusCode()) != null
                    ? UpnpResponse.Status.getByStatusCode(response.statusCode()).getStatusMsg() : "");
            StreamResponseMessage responseMessage = new StreamResponseMessage(operation);
            responseMessage.setHeaders(new UpnpHeaders(response.headers().map()));
            byte[] bytes = response.body();
            if (bytes != null && bytes.length > 0) {
                if (responseMessage.isContentTypeMissingOrText()) {
                    responseMessage.setBodyCharacters(bytes);
                } else {
                    responseMessage.setBody(UpnpMessage.BodyType.BYTES, bytes);
                }
            }
            return responseMessage;
        };
    }

    @Override
    protected void abort(HttpRequest request) {
        // the request's timeout ends it; the JDK client has no abort for a blocking send
    }

    @Override
    protected boolean logExecutionException(Throwable t) {
        if (t instanceof java.net.ConnectException || t instanceof java.net.http.HttpTimeoutException) {
            log.fine("request failed: " + t);
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        // the client holds no resources beyond the shared executor
    }
}
