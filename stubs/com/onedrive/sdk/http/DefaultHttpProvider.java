// Stand-in for the OneDrive SDK for Android 1.x (served by no registry): sends GET requests with the
// bearer token over HttpURLConnection; on 401 it signs in again silently and retries once.
package com.onedrive.sdk.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.logger.ILogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DefaultHttpProvider implements IHttpProvider {
    private final IAuthenticator authenticator;
    private final ILogger logger;

    /**
     * The SDK's own DefaultHttpProvider is built from a serializer, a request interceptor,
     * executors and a logger, and takes the authorization header from the interceptor; this stub
     * takes the authenticator itself and adds the bearer header in send.
     */
    public DefaultHttpProvider(IAuthenticator authenticator, ILogger logger) {
        this.authenticator = authenticator;
        this.logger = logger;
    }

    /**
     * Only a GET by URL that answers raw JSON is offered here; the SDK's provider sends an
     * IHttpRequest of any HttpMethod, with an optional body, and deserializes the answer into a
     * given result class through its serializer.
     */
    @Override
    public JsonObject get(String url) throws ClientException {
        try {
            String token = authenticator.getAccessToken();
            HttpURLConnection connection = send(url, token);
            if (connection.getResponseCode() == 401) {
                connection.disconnect();
                token = authenticator.loginSilent();
                if (token == null)
                    throw new ClientException("OneDrive: not signed in", null, OneDriveErrorCodes.Unauthenticated);
                connection = send(url, token);
            }
            int status = connection.getResponseCode();
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            connection.disconnect();
            if (status >= 400)
                throw error(status, body);
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            logger.logError("OneDrive: GET " + url + " failed", e);
            throw new ClientException("OneDrive: " + e.getMessage(), e, OneDriveErrorCodes.GeneralException);
        }
    }

    private static HttpURLConnection send(String url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (token != null)
            connection.setRequestProperty("Authorization", "bearer " + token);
        return connection;
    }

    /** An API error answer: {"error": {"code": ..., "message": ...}}. */
    private static ClientException error(int status, String body) {
        String code = null;
        String message = "HTTP " + status;
        try {
            JsonElement error = JsonParser.parseString(body).getAsJsonObject().get("error");
            if (error != null && error.isJsonObject()) {
                JsonObject e = error.getAsJsonObject();
                code = e.has("code") ? e.get("code").getAsString() : null;
                if (e.has("message"))
                    message = e.get("message").getAsString();
            }
        } catch (JsonParseException | IllegalStateException ignored) {
            // not JSON: the status alone
        }
        return new ClientException(message, null, status == 401 ? OneDriveErrorCodes.Unauthenticated : OneDriveErrorCodes.fromApiCode(code));
    }

    private static String read(InputStream in) throws IOException {
        if (in == null)
            return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                out.write(buffer, 0, count);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
