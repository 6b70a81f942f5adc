/*
 * Hands out one credentials provider per streaming-service id and keeps what control points set,
 * plus the renderer's RSA key pair, in the shared settings so both survive a restart. Set
 * credentials are written by onCredentialsAdded, read back by fetchCredentials and deleted by
 * onCredentialsRemoved, all keyed on the provider id. Each provider logs in through its service
 * client, and at playback rewriteUrlMetadata pulls the trackId from the track URI and asks the
 * client for the stream URL. getKeyPair reuses the stored pair, or creates and stores a new one on
 * first use.
 */
package com.evvera.android.bubbleupnp;

import android.content.SharedPreferences;
import android.util.Base64;

import com.evvera.android.bubbleupnp.mediaserver.prefs.QobuzPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.TidalPrefsActivity;
import com.evvera.qobuz.QobuzClient;
import com.evvera.tidal.TidalClient;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.NameValuePair;
import com.evvera.upnp.openhome.service.CredentialsProvider;

import java.net.URI;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import org.jupnp.model.action.ActionException;

import retrofit.RetrofitError;
import upnp.renderer.OpenHomeServices;

/**
 * The streaming-service credentials of the app's own OpenHome renderer: a provider for each id
 * the Credentials service knows (TIDAL, Qobuz), logging in through the app's clients and turning
 * the service's track URIs (tidal://track?trackId=..., qobuz://track?trackId=...) into their
 * stream addresses. What control points set (user, encrypted password) and the device's key pair
 * are kept in the settings, so that they are there again after a restart.
 */
class OpenHomeCredentialsStore implements OpenHomeServices.CredentialsStore {

    /**
     * The only state, shared by every method: keys "openhome_credentials_user_<id>" and
     * "openhome_credentials_data_<id>" per provider, plus one public and one private key entry.
     */
    final SharedPreferences prefs;

    OpenHomeCredentialsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void onCredentialsAdded(CredentialsProvider c) {
        // Nothing is stored when the password is null, so fetchCredentials keeps returning
        // whatever was there before; the encrypted bytes go in as Base64 without line breaks, and
        // apply() writes asynchronously.
        if (c.getPassword() != null)
            prefs.edit().putString("openhome_credentials_user_" + c.getId(), c.getUserName())
                    .putString("openhome_credentials_data_" + c.getId(), Base64.encodeToString(c.getPassword(), Base64.NO_WRAP)).apply();
    }

    @Override
    public void onCredentialsRemoved(CredentialsProvider c) {
        // Both entries go in one edit, so the user and the data are never left half removed.
        prefs.edit().remove("openhome_credentials_user_" + c.getId()).remove("openhome_credentials_data_" + c.getId()).apply();
    }

    @Override
    public Object getCredentialsFor(String id) {
        // Each call builds a new provider with its own client, so providers share no login state;
        // an unknown id gives null.
        switch (id) {
            case "tidalhifi.com": return new TidalProvider();
            case "qobuz.com": return new QobuzProvider();
            default: return null;
        }
    }

    @Override
    public OpenHomeServices.CredentialsData fetchCredentials(CredentialsProvider c) {
        // Whether credentials exist depends only on the data entry; a missing user entry then
        // reads as "".
        String data = prefs.getString("openhome_credentials_data_" + c.getId(), null);
        return data == null ? null : new OpenHomeServices.CredentialsData(prefs.getString("openhome_credentials_user_" + c.getId(), ""), Base64.decode(data, Base64.NO_WRAP));
    }

    @Override
    public KeyPair getKeyPair() {
        // Any failure, including a stored key that no longer decodes, ends in null rather than an
        // exception.
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            String publicKey = prefs.getString("openhome_credentials_public_key", null);
            String privateKey = prefs.getString("openhome_credentials_private_key", null);
            // Both halves must be stored; if only one is present, a new pair is generated and
            // overwrites both entries.
            if (publicKey != null && privateKey != null)
                return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP))));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA; the public half is saved X.509-encoded and the private half
            // PKCS#8-encoded, matching the specs used to read them back.
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            prefs.edit().putString("openhome_credentials_public_key", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP))
                    .putString("openhome_credentials_private_key", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP)).apply();
            return keyPair;
        } catch (Exception e) {
            return null;
        }
    }

    /** The value of the URI's query parameter trackId. */
    static String trackId(URI uri) throws ActionException {
        for (String param : String.valueOf(uri.getQuery()).split("&"))
            if (param.startsWith("trackId="))
                return param.substring(8);
        throw new ActionException(org.jupnp.model.types.ErrorCode.ARGUMENT_VALUE_INVALID, "no track id in " + uri);
    }

    /** A streaming service's provider: the service's own words for a failed log-in, its stream for a track. */
    abstract static class ServiceProvider extends CredentialsProvider {
        ServiceProvider(String id, String uriScheme, String defaultAudioQuality) {
            super(id, uriScheme, defaultAudioQuality);
        }

        /** Logs in (RetrofitError on failure) and gives the token. */
        abstract String logIn(String username, String password) throws Exception;

        /**
         * Turns the service's error response into the text shown for a failed log-in.
         */
        abstract String userError(RetrofitError e);

        abstract String streamUrl(String trackId) throws Exception;

        @Override
        protected String loginImpl(String username, String clearPassword) throws Exception {
            // Only RetrofitError is rewrapped, as an IllegalStateException with the service's own
            // message; any other exception passes through unchanged.
            try {
                return logIn(username, clearPassword);
            } catch (RetrofitError e) {
                throw new IllegalStateException(userError(e));
            }
        }

        @Override
        public NameValuePair rewriteUrlMetadata(AbstractRenderer renderer, OpenHomeServices.RendererSettings rendererSettings, URI uri, String uriMetadata) throws ActionException {
            // The inherited login() runs before the URI is parsed, so a bad track id is reported
            // only after that step.
            login();
            String trackId = trackId(uri);
            try {
                // Only the URL is replaced; the control point's metadata goes back untouched.
                return new NameValuePair(streamUrl(trackId), uriMetadata);
            } catch (Exception e) {
                // The null after this is returned only if throwActionException comes back without
                // throwing.
                throwActionException(e);
                return null;
            }
        }
    }

    static class TidalProvider extends ServiceProvider {
        final TidalClient client = new TidalClient("YOUR_TIDAL_TOKEN", "YOUR_TIDAL_CLIENT_SECRET");

        TidalProvider() {
            super("tidalhifi.com", "tidal", TidalPrefsActivity.getNetworkQuality());
        }

        @Override
        String logIn(String username, String password) {
            client.login(username, password);
            // The token is a fresh random UUID each time, not a value from the service; the client
            // keeps its own session.
            return UUID.randomUUID().toString();
        }

        @Override
        String userError(RetrofitError e) {
            return TidalClient.extractUserError(e);
        }

        @Override
        String streamUrl(String trackId) {
            // The quality the base class holds is clamped by the TIDAL client before it is
            // requested.
            return client.getTrackStreamUrl(trackId, client.clampAudioQuality(audioQuality)).url;
        }
    }

    static class QobuzProvider extends ServiceProvider {
        final QobuzClient client = new QobuzClient();

        QobuzProvider() {
            super("qobuz.com", "qobuz", QobuzPrefsActivity.getCurrentQuality());
        }

        @Override
        String logIn(String username, String password) throws Exception {
            client.login(username, password);
            // The token is read from the client once its login call has returned.
            return client.getUserAuthToken();
        }

        @Override
        String userError(RetrofitError e) {
            return QobuzClient.extractUserError(e);
        }

        @Override
        String streamUrl(String trackId) throws Exception {
            // Unlike the TIDAL path, the quality is passed to the client as it stands.
            return client.getFileUrl(trackId, audioQuality).url;
        }
    }
}
