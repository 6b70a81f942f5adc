/*
 * Holds one remote server's connection settings, persists them in the default SharedPreferences
 * under keys suffixed with the server id, and tests whether the server can be reached.
 * testConnectionWithRetries fetches a fixed test path with the stored login and decoded password
 * through the app's shared HTTP client, then asks ServerInfoFetcher for the server's capabilities
 * and keeps them only when their protocol number is 0. Failures become a user-facing message,
 * except those judged to be cancellations, which are rethrown as InterruptedException.
 * activeRequest is volatile, so the value written on the testing thread is visible to other
 * threads; it is set while a request exists and cleared in finally.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.PortForwarder;
import com.evvera.upnp.bubbleupnpserver.RendererCapabilities;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.logging.Logger;

import javax.net.ssl.SSLPeerUnverifiedException;

import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.HttpHostConnectException;
import cz.msebera.android.httpclient.HttpResponse;

import org.jupnp.android.NetworkUtils;
import org.jupnp.bridge.link.EndpointResource;

public class RemoteServer {
    private boolean advertise;
    private volatile HttpGet activeRequest;
    private EndpointResource handle;
    private String host;
    private Integer serverId;
    private String login;
    private String name;
    private String password;
    private RendererCapabilities serverInfo;
    /**
     * Network-type code: 0 disables the server (see isNetworkEnabled and getNetworkTypeName),
     * while 1 to 3 select the connection groups checked in isNetworkTypeActive.
     */
    private int networkType;
    private static final Logger LOGGER = Logger.getLogger(RemoteServer.class.getName());
    private static int defaultNetworkType;

    static {
        // Type 3 is also the value load falls back to when no type was saved, so an unsaved server
        // is active on both connection groups.
        defaultNetworkType = 3;
    }

    static int getDefaultNetworkType() {
        return defaultNetworkType;
    }

    /**
     * nid may be null; such a server saves and loads under unsuffixed preference keys, but
     * getServerId cannot unbox it.
     */
    public RemoteServer(Integer nid, String name, String host, String login, String password, int networkType, boolean advertise) {
        this.serverId = nid;
        this.name = name;
        this.host = host;
        this.login = login;
        this.password = password;
        this.networkType = networkType;
        this.advertise = advertise;
    }

    // networkType: 1 = mobile, 2 = WiFi / Ethernet, 3 = any of them
    public static boolean isNetworkTypeActive(NetworkInfo networkInfo, int networkType) {
        if (networkInfo == null) {
            return false;
        }
        // The WAN group also counts WiMAX, and the LAN group also counts Bluetooth and VPN; a null
        // NetworkInfo, or any code outside 1 to 3, including 0, gives false.
        boolean wan = NetworkUtils.isMobile(networkInfo) || NetworkUtils.isWimax(networkInfo);
        boolean lan = NetworkUtils.isWifi(networkInfo) || NetworkUtils.isEthernet(networkInfo) || NetworkUtils.isBluetooth(networkInfo) || NetworkUtils.isVpn(networkInfo);
        switch (networkType) {
            case 1:
                return wan;
            case 2:
                return lan;
            case 3:
                return wan || lan;
            default:
                return false;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServerInfo(RendererCapabilities serverInfo) {
        this.serverInfo = serverInfo;
    }

    /**
     * The field keeps Base64 of the bytes AppUtils.decodeFromString makes from the argument;
     * getDecryptedPassword reads it back through AppUtils.decryptToString, and save persists this
     * encoded form rather than the argument.
     */
    public void setPassword(String decrypted) {
        this.password = net.iharder.Base64.encodeBytes(AppUtils.decodeFromString(decrypted));
    }

    /**
     * Copies every persisted setting but leaves this object's serverId, handle and cached
     * serverInfo untouched.
     */
    public void copyFrom(RemoteServer server) {
        this.name = server.name;
        this.host = server.host;
        this.login = server.login;
        this.password = server.password;
        this.networkType = server.networkType;
        this.advertise = server.advertise;
    }

    public String testConnection() throws InterruptedException {
        // Makes a single attempt: with zero retries an unknown host is reported at once rather
        // than retried.
        return testConnectionWithRetries(0);
    }

    // Returns null on success, otherwise an error message (may contain HTML markup)
    public String testConnectionWithRetries(int retries) throws InterruptedException {
        String testUrl = this.host + "/res/connectiontest";
        Context ctx = BubbleUpnpApp.getInstance2();
        try {
            // URI.create throws IllegalArgumentException on a malformed URL before any request
            // exists; the catch treats only that exception, when no request exists yet, as a real
            // error rather than a cancellation.
            URI uri = URI.create(testUrl);
            LOGGER.info("connection test to " + uri);
            PortForwarder client = BubbleUpnpApp.getInstance2().getImageCache();
            // ServerInfoFetcher builds its XML-RPC client on this same shared client object, so
            // the credentials set here are on the object both calls go through.
            client.setCredentials(uri.getHost(), uri.getPort(), this.login, getDecryptedPassword());
            // Set before execute so the catch block can tell failures during the request apart
            // from those before it; finally clears it again.
            this.activeRequest = new HttpGet(uri);
            StatusLine response = client.execute(this.activeRequest, HttpResponse::getStatusLine);
            if (response.getStatusCode() == 401) {
                return ctx.getString(R.string.remote_server_err_auth_failed);
            }
            if (response.getStatusCode() != 200) {
                return ctx.getString(R.string.remote_server_err_http_code, Integer.valueOf(response.getStatusCode()), response.getReasonPhrase() == null ? ctx.getString(R.string.none) : response.getReasonPhrase());
            }
            RendererCapabilities remoteServerInfo = new ServerInfoFetcher(this).fetchServerInfo();
            // Only protocol 0 is accepted; the message's third argument is the app's name when the
            // server's protocol is above 0 and a fixed server label when it is below, e.g.
            // protocol 2 formats with 2, 0 and the app name.
            if (remoteServerInfo.getProtocol() != 0) {
                return ctx.getString(R.string.remote_server_err_mismatch, Integer.valueOf(remoteServerInfo.getProtocol()), Integer.valueOf(0), remoteServerInfo.getProtocol() > 0 ? ctx.getString(R.string.app_name) : "BubbleUPnP Server");
            }
            // serverInfo is replaced only after a fully successful test.
            setServerInfo(remoteServerInfo);
            return null;
        } catch (Throwable th) {
            Throwable ex = th;
            // no request created yet (other than a malformed URL) means the test was cancelled
            if ((this.activeRequest == null && !(ex instanceof IllegalArgumentException)) || (ex instanceof InterruptedException) || ex.getClass() == InterruptedIOException.class) {
                LOGGER.warning("connecting to : " + testUrl + " cancelled: " + ex);
                throw new InterruptedException();
            }
            LOGGER.warning("error connecting to : " + testUrl + ": " + ex);
            // Only an UnknownHostException with retries left skips this block and is retried;
            // every other failure, or the last attempt, builds a message.
            if (!(ex instanceof UnknownHostException) || retries <= 0) {
                String error = ctx.getString(R.string.remote_server_err_could_not_be_joined);
                int hintResId = 0;
                boolean showCheckServerUrlHint = false;
                // Branch order matters: the first matching type picks the text, a hint id appends
                // ". hint", and the flag appends a bold HTML line, e.g. HttpHostConnectException
                // gives "could-not-be-joined. check-port<br><br><b>check-url</b>".
                if (ex instanceof IllegalArgumentException) {
                    hintResId = R.string.remote_server_err_url_not_valid;
                } else if (ex instanceof HttpHostConnectException) {
                    hintResId = R.string.remote_server_err_check_port;
                    showCheckServerUrlHint = true;
                } else if ((ex instanceof SocketTimeoutException) || (ex instanceof ConnectTimeoutException)) {
                    hintResId = R.string.remote_server_err_timeout;
                    showCheckServerUrlHint = true;
                } else if (ex instanceof NumberFormatException) {
                    hintResId = R.string.remote_server_err_port_not_number;
                } else if (ex instanceof org.xmlrpc.android.XMLRPCException) {
                    error = ctx.getString(R.string.remote_server_err_no_additional_info);
                    showCheckServerUrlHint = true;
                } else if (ex instanceof SSLPeerUnverifiedException) {
                    error = ctx.getString(R.string.remote_server_err_ssl_cert);
                    showCheckServerUrlHint = true;
                } else if ((ex instanceof UnknownHostException) && ex.getMessage() != null && ex.getMessage().contains("Unable to resolve host")) {
                    error = ctx.getString(R.string.remote_server_err_invalid_chars);
                    showCheckServerUrlHint = true;
                } else {
                    error = error + ": " + ex;
                }
                if (hintResId != 0) {
                    error = String.format("%s. %s", new Object[]{error, ctx.getString(hintResId)});
                }
                if (!showCheckServerUrlHint) {
                    return error;
                }
                return String.format("%s<br><br><b>%s</b>", new Object[]{error, ctx.getString(R.string.remote_server_err_check_bubbleupnp_url)});
            }
            LOGGER.info("retrying to connect in 10s...");
            // Sleeps 10 s and then recurses with one retry fewer; an interrupted sleep is caught
            // and the retry still runs. With retries 2, an unknown host is tried up to three times
            // over about 20 s of waiting.
            try {
                Thread.sleep(10000);
            } catch (Exception e) {
            }
            return testConnectionWithRetries(retries - 1);
        } finally {
            // Also runs after a recursive retry returns, so the field is null once the whole test
            // ends.
            this.activeRequest = null;
        }
    }

    public String getNetworkTypeName() {
        switch (this.networkType) {
            case 0:
                return "Disabled";
            case 1:
                return "Mobile";
            case 2:
                return "WiFi / Ethernet";
            case 3:
                return "Mobile / WiFi / Ethernet";
            default:
                return "Unknown";
        }
    }

    public EndpointResource getHandle() {
        return this.handle;
    }

    public String getHost() {
        return this.host;
    }

    public int getServerId() {
        // Unboxes serverId, so calling it on a server built with a null id throws
        // NullPointerException.
        return this.serverId.intValue();
    }

    public String getLogin() {
        return this.login;
    }

    public String getName() {
        return this.name;
    }

    public String getPassword() {
        return this.password;
    }

    public RendererCapabilities getServerInfo() {
        return this.serverInfo;
    }

    public String getDecryptedPassword() {
        try {
            // On an IOException from Base64.decode it logs the error and returns an empty string.
            return AppUtils.decryptToString(net.iharder.Base64.decode(this.password));
        } catch (IOException e) {
            LOGGER.warning(e.toString());
            return "";
        }
    }

    public boolean isAdvertise() {
        return this.advertise;
    }

    public boolean hasHandle() {
        return this.handle != null;
    }

    public boolean isOfficialServer() {
        // Exact string match against two fixed addresses, one http and one https, so any variant
        // such as a trailing slash or different case does not count.
        return "http://media-relay.example:58050".equals(this.host) || "https://media-relay.example:58051".equals(this.host);
    }

    public boolean isNetworkEnabled() {
        return this.networkType != 0;
    }

    public boolean isActiveOn(NetworkInfo networkInfo) {
        return isNetworkTypeActive(networkInfo, this.networkType);
    }

    public String toString() {
        return String.format(Locale.US, "id: %d, name: %s, host: %s, login: %s, enable network type: %d, advertising: %s", new Object[]{this.serverId, this.name, this.host, this.login, Integer.valueOf(this.networkType), Boolean.valueOf(this.advertise)});
    }

    public boolean hasHost() {
        // Requires a non-null host; load supplies an empty string when no host was saved.
        return !this.host.equals("");
    }

    public void save(Context ctx) {
        saveWithId(ctx, this.serverId);
    }

    public void saveWithId(Context ctx, Integer nid) {
        // A null id writes unsuffixed keys; id 3 writes "remote_server_host3" and so on, matching
        // the keys load reads.
        String prefSuffix = nid == null ? "" : String.valueOf(nid);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putString("remote_server_name" + prefSuffix, this.name);
        editor.putString("remote_server_host" + prefSuffix, this.host);
        editor.putString("remote_server_login" + prefSuffix, this.login);
        editor.putString("remote_server_password" + prefSuffix, this.password);
        // The type is stored as a string, and load parses it back with Integer.parseInt.
        editor.putString("remote_server_enable_network_type" + prefSuffix, String.valueOf(this.networkType));
        editor.putBoolean("remote_server_advertise" + prefSuffix, this.advertise);
        // commit writes synchronously, so the values are stored by the time save returns.
        editor.commit();
    }

    public static RemoteServer load(Context ctx, Integer nid) {
        String prefSuffix = nid == null ? "" : String.valueOf(nid);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Missing keys default to empty strings, the encoded form setPassword would give an empty
        // input, the default network type, and no advertising; a stored type that is not an
        // integer makes parseInt throw.
        return new RemoteServer(nid, prefs.getString("remote_server_name" + prefSuffix, ""), prefs.getString("remote_server_host" + prefSuffix, ""), prefs.getString("remote_server_login" + prefSuffix, ""), prefs.getString("remote_server_password" + prefSuffix, net.iharder.Base64.encodeBytes(AppUtils.decodeFromString(""))), Integer.parseInt(prefs.getString("remote_server_enable_network_type" + prefSuffix, String.valueOf(defaultNetworkType))), prefs.getBoolean("remote_server_advertise" + prefSuffix, false));
    }

    public void setNetworkType(int selectedIndex) {
        this.networkType = selectedIndex;
    }

    public void setHandle(EndpointResource handle) {
        this.handle = handle;
    }

    public void setServerId(int serverId) {
        this.serverId = Integer.valueOf(serverId);
    }
}
