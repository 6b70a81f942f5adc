package com.evvera.android.bubbleupnp;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bumptech.glide.load.model.GlideUrl;

import com.evvera.android.bubbleupnp.billing.BillingService;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.ImageLoader;
import com.evvera.android.utils.PortForwarder;
import com.dravonex.trakt5.TraktUtils;
import com.evvera.qobuz.QobuzClient;
import com.evvera.tidal.TidalClient;
import com.evvera.android.bubbleupnp.mediaserver.prefs.TidalPrefsActivity;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.impl.client.HttpClients;

/**
 * The application singleton. Licence state: a licence is found only through the unlocker app or
 * a purchase; until one is, this free build runs in demo mode with the free version's limits.
 */
public class BubbleUpnpApp extends BubbleUPnPBaseApplication {

    private boolean upgradeFlag;
    private int previousVersionCode;
    private HttpClient httpClient;
    private PortForwarder imageCache;
    private com.squareup.okhttp.OkHttpClient okHttpClient;
    private ImageLoader imageLoader;
    private TidalClient tidalClient;
    private QobuzClient qobuzClient;
    private TraktUtils traktUtils;

    /**
     * An image address whose cache key leaves out the host and port: a server's address changes
     * between runs while its images stay the same. The title tells apart images of one path.
     */
    public static class CacheKeyGlideUrl extends GlideUrl {
        private final String title;

        public CacheKeyGlideUrl(String url, String title) {
            super(url);
            this.title = title;
        }

        @Override
        public String getCacheKey() {
            Uri uri = Uri.parse(toStringUrl());
            return uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery()) + "|" + title;
        }
    }

    public static BubbleUpnpApp getInstance() {
        return (BubbleUpnpApp) sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The icon fonts the app's icon views draw with.
        Iconify.with(new FontAwesomeModule()).with(new IoniconsModule()).with(new MaterialModule());

        // Firebase (remote config) from the app's options in its resources (google_app_id)
        com.google.firebase.FirebaseApp.initializeApp(this);

        // the saved crash-report choice, which the settings screen applies when it changes
        setReportErrors(ControlPrefsActivity.isSendCrashReportsEnabled(this));

        // A version code other than the one of the last run means an install or an upgrade.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int versionCode = AppUtils.getVersionCode(this);
        previousVersionCode = prefs.getInt("last_version_code", -1);
        upgradeFlag = previousVersionCode != versionCode;
        if (upgradeFlag)
            prefs.edit().putInt("last_version_code", versionCode).apply();
    }

    private static HttpClient createHttpClient(int timeoutSeconds) {
        int timeout = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build();
        return HttpClients.custom().setDefaultRequestConfig(config).setMaxConnTotal(20).setMaxConnPerRoute(10).build();
    }

    /** The Box API client id (system property "box.client.id"). */
    public String getAltApiKey() {
        return System.getProperty("box.client.id", "");
    }

    /** The Box API client secret (system property "box.client.secret"). */
    public String getSecondaryApiKey() {
        return System.getProperty("box.client.secret", "");
    }

    /** The Dropbox app key (system property "dropbox.app.key"). */
    public String getDefaultFolder() {
        return System.getProperty("dropbox.app.key", "");
    }

    /** The app's HTTP client for API and stream requests. */
    public synchronized HttpClient getHttpClient() {
        if (httpClient == null)
            httpClient = createHttpClient(30);
        return httpClient;
    }

    /** The OkHttp client of the Google sign-in token requests. */
    public synchronized com.squareup.okhttp.OkHttpClient getOkHttpClient() {
        if (okHttpClient == null)
            okHttpClient = new com.squareup.okhttp.OkHttpClient();
        return okHttpClient;
    }

    /** The HTTP client that fetches images and other small files, and reaches remote servers with their login. */
    public synchronized PortForwarder getImageCache() {
        if (imageCache == null) {
            int timeout = (int) TimeUnit.SECONDS.toMillis(15);
            imageCache = new PortForwarder(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build(), 20, 10);
        }
        return imageCache;
    }

    /** The loader of the image viewer's pictures and of the covers. */
    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null)
            imageLoader = new ImageLoader(this);
        return imageLoader;
    }

    /**
     * The TIDAL client of the library and the TIDAL settings; the API token is the build's placeholder.
     * With a web sign-in client id (system property "tidal.client.id") it signs in on TIDAL's page, and the
     * token saved by the last sign-in is restored.
     */
    public synchronized TidalClient getTidalClient() {
        if (tidalClient == null) {
            tidalClient = new TidalClient("YOUR_TIDAL_TOKEN", "YOUR_TIDAL_CLIENT_SECRET");
            if (System.getProperty("tidal.client.id") != null)
                tidalClient.setUsingOAuth2(System.getProperty("tidal.client.id"), "bubbleupnp://tidal", TidalPrefsActivity.getOAuth2Token(), false);
        }
        return tidalClient;
    }

    /** The Qobuz client of the library, the Qobuz settings and the Qobuz proxy. */
    public synchronized QobuzClient getQobuzClient() {
        if (qobuzClient == null)
            qobuzClient = new QobuzClient();
        return qobuzClient;
    }

    /**
     * Trakt look-ups of videos, with the linked account; file names are guessed by the web service
     * at the system property "guessit.url" (the build's placeholder host otherwise).
     */
    public synchronized TraktUtils getTraktUtils() {
        if (traktUtils == null)
            traktUtils = new TraktUtils(TraktPrefsActivity.getTraktApi(), getHttpClient(), System.getProperty("guessit.url", "https://guessit.example"));
        return traktUtils;
    }

    /** The version code of the run before this one, -1 after an install. */
    public int getPreviousVersionCode() {
        return previousVersionCode;
    }

    /** True once after an install or upgrade, false after that. */
    public boolean consumeUpgradeFlag() {
        boolean flag = upgradeFlag;
        upgradeFlag = false;
        return flag;
    }

    /**
     * The licence is the unlocker product bought in the app's store, asked of the store on each
     * call, so that a purchase counts at once (AndroidUpnpService.handlePurchase then redraws).
     */
    @Override
    public boolean isLicensed() {
        return new BillingService(this).isPurchased(BuyUnlockerActivity.UNLOCKER_PRODUCT_IDS.get(0));
    }

    public boolean isLicenseValid() {
        return isLicensed() && !checkExpired();
    }

    public boolean isUnlocked() {
        return isLicensed();
    }

    /** The paid flavour of the app; this build is the free one. */
    public boolean isPaidVersion() {
        return false;
    }

    /** The lite flavour sold through in-app billing; this build is not it. */
    public boolean isLicensedLite() {
        return false;
    }

    /** The free build runs in demo mode: a licence lifts its limits. */
    public boolean isDemoMode() {
        return !isPaidVersion();
    }

    /** The licensed or full flag that lifts the free version's limits. */
    public boolean isFallbackAllowed() {
        return isPaidVersion() || isLicensed();
    }

    public boolean isFullVersion() {
        return isFallbackAllowed();
    }

    public boolean canPlay() {
        return isFallbackAllowed();
    }

    /** A licence through Google Play, or none needed. */
    public boolean isGmsOrNotNeeded() {
        return isFallbackAllowed();
    }

    public Calendar getBetaExpirationCalendar() {
        return getExpiryDate();
    }

    /** The suffix that tells builds apart; this build has none. */
    public String getBuildSuffix() {
        return "";
    }

    /** The build embedded in another vendor's device; this is the app build. */
    public boolean isEmbeddedMode() {
        return false;
    }

    public boolean isSpotlightEnabled() {
        return true;
    }

    public boolean isRatingDisabled() {
        return false;
    }

    public boolean isStopButtonShownByDefault() {
        return false;
    }

    /** This build carries the local media library (the app's own media server and its tools). */
    public boolean hasLocalLibrary() {
        return true;
    }

    /**
     * Exit from the menus: the app's service is stopped (named by class name, so this class does not
     * need it to build) and the activity's task is closed.
     */
    public void exitApp(android.app.Activity activity) {
        stopService(new android.content.Intent().setClassName(this, "com.evvera.android.bubbleupnp.AndroidUpnpService"));
        if (activity != null)
            activity.finishAffinity();
    }

    /**
     * The parts of the app's Google API key (client id, client secret, server client id), encoded
     * as user data. The tree holds no key: they come from the system properties google.client.id,
     * google.client.secret and google.server.client.id, and are none when those are unset.
     */
    public byte[] getKeyPartA() {
        return keyPart("google.client.id");
    }

    public byte[] getKeyPartB() {
        return keyPart("google.client.secret");
    }

    public byte[] getKeyPartC() {
        return keyPart("google.server.client.id");
    }

    private static byte[] keyPart(String property) {
        String value = System.getProperty(property);
        return value == null ? null : com.evvera.android.utils.AppUtils.decodeFromString(value);
    }
}
