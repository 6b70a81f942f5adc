/*
 * Tests each cloud source of the local media server under Robolectric, against a local HTTP
 * service class per provider that serves a temporary folder as the account's files. Each test
 * links the account from that source's settings activity, through a web view page, a dialog, an
 * account picker, Google sign-in or the Dropbox SDK's AuthActivity. It then browses the source as
 * a UPnP control point through the Browser helper, checks the listing, a ranged read through the
 * proxy and a thumbnail, and unlinks. The helpers titled, assertRange and assertThumbnail share
 * the checks. cloudFolder and BYTES supply the files and the expected bytes.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.mediaserver.prefs.BoxPrefsActivity;
import com.evvera.android.bubbleupnp.MainTabActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.DropboxPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GoogleDrivePrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.GooglePhotosPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.SkyDrivePrefsActivity;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.SSLConfig;
import com.real1.bebin2tv.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import app.audio.StringCodec;
import app.gms.ShadowGoogleApiAvailability;
import app.gms.ShadowGoogleAuthUtil;
import app.gms.ShadowGooglePlayServicesUtil;
import app.upnp.LoopbackUpnp;
import servicestandin.BoxService;
import servicestandin.DropboxService;
import servicestandin.GoogleDriveService;
import servicestandin.GooglePhotosService;
import servicestandin.OneDriveService;

/**
 * Each cloud source against its stand-in service: the account is linked from its settings screen,
 * its folder browsed through the local media server as a UPnP client does, a file fetched through
 * its /proxy/... address with a range, and the account unlinked.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSourcesTest {
    /**
     * Each test gets a fresh folder that its service serves as the account's files. Files added to
     * it during a test, such as Movie.mp4, show up on the next browse.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The content of Song.mp3, Movie.mp4 and Clip.mp4, kept so that assertRange can compare a read
     * against the exact bytes expected.
     */
    static final byte[] BYTES = new byte[5000];

    static {
        // Byte i is i*3 truncated to 8 bits. For example, i=100 gives 300, stored as 44, and i=101
        // gives 303, stored as 47. Neighbouring bytes always differ, so a range read from the
        // wrong offset fails the comparison.
        for (int i = 0; i < BYTES.length; i++)
            BYTES[i] = (byte) (i * 3);
    }

    /** A folder with a song, a picture, a subfolder and a document (which no source lists). */
    private File cloudFolder() throws Exception {
        // Each call makes a folder named cloud in the test's temporary folder, so cloudFolder is
        // called once per test.
        File root = folder.newFolder("cloud");
        Files.write(new File(root, "Song.mp3").toPath(), BYTES);
        // A black 400x300 PNG. Its size is the bound assertThumbnail checks a thumbnail against.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(root, "Cover.png"));
        Files.write(new File(root, "notes.txt").toPath(), new byte[]{'x'});
        // An empty subfolder, which the tests expect as the source's only container.
        assertTrue(new File(root, "Live").mkdir());
        return root;
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each time so callbacks posted to
     * it run. A failure reports the latest toast, where the app shows errors.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
    }

    private static void click(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        // Calls the preference's own click listener directly, without a list view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** The user signs in on the page the web view shows, which then redirects to the app. */
    private static void signInThroughPage(WebView web) throws Exception {
        // Opens the page the web view last loaded over plain HTTP, without following redirects, so
        // the Location header is the redirect back to the app. The web view client must claim that
        // URL, by returning true, for the sign-in to count.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
    }

    /** The media server's content directory as a control point sees it. */
    static class Browser implements AutoCloseable {
        final LoopbackUpnp upnp = new LoopbackUpnp();
        /**
         * buildService(...).get() returns the service object without running onCreate. Here it
         * only serves as the engine passed to the LocalMediaServer.
         */
        final AndroidUpnpService engine = Robolectric.buildService(AndroidUpnpService.class).get();
        final LocalMediaServer server;
        final Service cds;

        Browser() throws Exception {
            // External storage is reported as mounted before the server is built.
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            // A random UDN gives every Browser its own device identity.
            server = new LocalMediaServer(engine, upnp.deviceHost, "Cloud test", R.drawable.ic_launcher,
                    58160, new UDN(UUID.randomUUID()), new StringCodec());
            // Publishing on LoopbackUpnp gives a client-side view of the device, and the
            // ContentDirectory service is the one browsed.
            cds = upnp.publish(server.getLocalDevice()).findService(new UDAServiceType("ContentDirectory"));
        }

        /** The children of a container; a failed browse gives its message as an AssertionError. */
        DIDLContent browse(String id) throws Exception {
            // The id "0" is the root container.
            return LocalMediaServerTest.browse(upnp, cds, id);
        }

        /** The titled child of the root's titled source. */
        DIDLObject find(String source, String title) throws Exception {
            // Makes two browse round trips each time: the root, to find the source container by
            // title, and then that container. Because nothing is cached, it sees changes made
            // since the last browse.
            return titled(browse(titled(browse("0"), source).getId()), title);
        }

        @Override
        public void close() {
            // The server is shut down before the loopback UPnP it was published on is closed.
            server.shutdown();
            upnp.close();
        }
    }

    /**
     * Containers are searched before items, and the first title that matches wins. With no match
     * the error lists every title, for example "Song not in: Live | Cover | ".
     */
    static DIDLObject titled(DIDLContent didl, String title) {
        StringBuilder titles = new StringBuilder();
        for (DIDLObject object : didl.getContainers())
            if (title.equals(object.getTitle()))
                return object;
            else
                titles.append(object.getTitle()).append(" | ");
        for (DIDLObject object : didl.getItems())
            if (title.equals(object.getTitle()))
                return object;
            else
                titles.append(object.getTitle()).append(" | ");
        throw new AssertionError(title + " not in: " + titles);
    }

    /** Bytes 100-199 of the item's resource, as a renderer asks for them. */
    static void assertRange(DIDLObject item) throws Exception {
        // Every playable resource must go through the server's /proxy/ path, which is what this
        // check tests.
        String url = item.getFirstResource().getValue();
        assertTrue(url, url.contains("/proxy/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Range bytes=100-199 is inclusive, so it asks for 100 bytes, compared below with
        // copyOfRange(BYTES, 100, 200).
        connection.setRequestProperty("Range", "bytes=100-199");
        int status = connection.getResponseCode();
        // The expected answer is 206 Partial Content. For a status of 400 or more, the message
        // adds the server's error body to the URL.
        assertEquals(status >= 400 ? url + ": " + new String(connection.getErrorStream().readAllBytes()) : url, 206, status);
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(BYTES, 100, 200), in.readAllBytes());
        }
    }

    /** The item's thumbnail, as a control point shows it: a picture no larger than the original. */
    static void assertThumbnail(DIDLObject item) throws Exception {
        // The thumbnail comes from the item's upnp:albumArtURI property.
        java.net.URI uri = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        assertEquals(uri.toString(), 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            java.awt.image.BufferedImage thumbnail = javax.imageio.ImageIO.read(in);
            // A null from ImageIO.read means the bytes were not a readable image, and that fails
            // the check as well.
            assertTrue(uri.toString(), thumbnail != null && thumbnail.getWidth() <= 400 && thumbnail.getHeight() <= 300);
        }
    }

    @Test
    public void boxLinksBrowsesStreamsRefreshesAndUnlinks() throws Exception {
        File root = cloudFolder();
        // The BoxService gets the folder, the account's login and a client id and secret. It is
        // started and installed before any app code runs.
        BoxService box = new BoxService(root, "ann@example.com", "box-client", "box-secret");
        box.start();
        box.install();
        try (Browser browser = new Browser()) {
            BoxPrefsActivity screen = Robolectric.buildActivity(BoxPrefsActivity.class).setup().get();
            click(screen, "box_select_account");
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            // The settings screen's for-result intent starts ThemedOAuthActivity. Its web view is
            // the first child of the activity's content view.
            Activity signIn = Robolectric.buildActivity(BoxPrefsActivity.ThemedOAuthActivity.class, started.intent).setup().get();
            signInThroughPage((WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0));
            await(signIn::isFinishing);
            // the library reads its folders again when told the top changed (the account linked)
            AtomicInteger topChanges = new AtomicInteger();
            // The listener is set before the result is delivered, so the top change caused by
            // linking is counted.
            browser.server.setContentDirectoryListener(topChanges::incrementAndGet);
            // Passes the sign-in activity's own result code and intent back to the settings
            // screen's request.
            shadowOf(screen).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            assertEquals("ann@example.com", BoxPrefsActivity.getLogin2(screen));
            await(() -> topChanges.get() > 0);

            DIDLContent files = browser.browse(titled(browser.browse("0"), "Box").getId());
            assertEquals("Live", files.getContainers().get(0).getTitle());
            // cloudFolder holds three files, but only Song and Cover are listed, so notes.txt is
            // left out.
            assertEquals(2, files.getItems().size());
            assertRange(titled(files, "Song"));
            assertThumbnail(titled(files, "Cover"));

            // a video with a subtitle of its name: a renderer asking for caption info with the video gets the subtitle
            Files.write(new File(root, "Movie.mp4").toPath(), BYTES);
            Files.write(new File(root, "Movie.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes());
            DIDLObject movie = browser.find("Box", "Movie");
            HttpURLConnection video = (HttpURLConnection) new URL(movie.getFirstResource().getValue()).openConnection();
            // The request asks for caption info. The CaptionInfo.sec response header must name the
            // movie's second resource, the subtitle.
            video.setRequestProperty("getcaptioninfo.sec", "1");
            assertEquals(movie.getResources().get(1).getValue(), video.getHeaderField("CaptionInfo.sec"));

            // an expired access token is refreshed, and the new tokens are kept
            String stored = PreferenceManager.getDefaultSharedPreferences(screen).getString("box_auth", null);
            box.expireAccessTokens();
            // Browsing after the tokens expire forces a call with an expired token, which triggers
            // the refresh.
            browser.find("Box", "Song");
            assertNotEquals(stored, PreferenceManager.getDefaultSharedPreferences(screen).getString("box_auth", null));

            click(screen, "box_revoke_access");
            await(() -> BoxPrefsActivity.getLogin2(screen) == null);
            assertFalse(box.isLinked());
            // Once unlinked, the Box folder shows a single entry titled with the no-account
            // string.
            browser.find("Box", screen.getString(R.string.no_account_configured));
        } finally {
            box.stop();
        }
    }

    @Test
    public void oneDriveLinksBrowsesStreamsFailsOnARevokedTokenAndUnlinks() throws Exception {
        OneDriveService oneDrive = new OneDriveService(cloudFolder(), "ann@example.com");
        oneDrive.start();
        oneDrive.install();
        try (Browser browser = new Browser()) {
            SkyDrivePrefsActivity screen = Robolectric.buildActivity(SkyDrivePrefsActivity.class).setup().get();
            click(screen, "skydrive_select_account");
            // OneDrive's sign-in page opens in a dialog, not an activity. Its web view is the
            // first child of the dialog's content view.
            await(() -> ShadowDialog.getLatestDialog() != null);
            signInThroughPage((WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0));
            await(SkyDrivePrefsActivity::hasAccount);

            DIDLContent files = browser.browse(titled(browser.browse("0"), screen.getString(R.string.onedrive)).getId());
            assertEquals("Live", files.getContainers().get(0).getTitle());
            assertEquals(2, files.getItems().size());
            assertRange(titled(files, "Song"));
            assertThumbnail(titled(files, "Cover"));

            // access taken back on the account page: browsing reports the failed sign-in
            oneDrive.revokeAll();
            // A revoked token must fail the browse, which browse reports as an AssertionError. The
            // IllegalStateException thrown on success is not caught here, so it fails the test.
            try {
                browser.find(screen.getString(R.string.onedrive), "Song");
                throw new IllegalStateException("browsed with a revoked token");
            } catch (AssertionError e) {
                assertTrue(e.getMessage(), e.getMessage().contains("sign-in failed"));
            }

            // linked again, then unlinked
            click(screen, "skydrive_select_account");
            // The first sign-in's dialog already passes a non-null check, so the wait also
            // requires a showing dialog.
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            signInThroughPage((WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0));
            await(oneDrive::isLinked);
            click(screen, "skydrive_revoke_access");
            // hasAccount is static, so the wait reads the stored account, not this screen
            // instance.
            await(() -> !SkyDrivePrefsActivity.hasAccount());
            assertFalse(oneDrive.isLinked());
            browser.find(screen.getString(R.string.onedrive), screen.getString(R.string.no_account_configured));
        } finally {
            oneDrive.stop();
        }
    }

    @Test
    @Config(shadows = {ShadowGoogleAuthUtil.class, ShadowGooglePlayServicesUtil.class})
    public void googleDriveLinksBrowsesStreamsRefreshesAndUnlinks() throws Exception {
        // The GoogleDriveService serves a fresh cloudFolder. The class's Config replaces
        // GoogleAuthUtil and GooglePlayServicesUtil with the app's shadows.
        GoogleDriveService drive = new GoogleDriveService(cloudFolder(), "ann@example.com");
        drive.start();
        drive.install();
        try (Browser browser = new Browser()) {
            GoogleDrivePrefsActivity screen = Robolectric.buildActivity(GoogleDrivePrefsActivity.class).setup().get();
            click(screen, "google_drive_select_account");
            // the account picker answers with the device's account
            Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
            // Answers the picker's request with RESULT_OK and the account name in
            // AccountManager.KEY_ACCOUNT_NAME.
            shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
            await(() -> "ann@example.com".equals(GoogleDrivePrefsActivity.getAccountName(screen)));

            String source = screen.getString(R.string.google_drive);
            DIDLContent files = browser.browse(titled(browser.browse("0"), source).getId());
            // Here Live only has to be present, not first.
            titled(files, "Live");
            assertEquals(2, files.getItems().size());
            assertRange(titled(files, "Song"));
            assertThumbnail(titled(files, "Cover"));

            // an expired access token is cleared and a new one got with the refresh token
            drive.expireAccessTokens();
            // Reading through a fresh browse after the tokens expire shows that both the listing
            // and the proxy read still work.
            assertRange(browser.find(source, "Song"));

            click(screen, "google_drive_revoke_access");
            await(() -> GoogleDrivePrefsActivity.getAccountName(screen) == null);
            assertFalse(drive.isLinked());
            browser.find(source, screen.getString(R.string.no_account_configured));
        } finally {
            drive.stop();
        }
    }

    /** What the Google sign-in hands back: the account, with a server auth code from the accounts' consent page. */
    private static Intent signedIn(GooglePhotosService photos) throws Exception {
        // Asks the photos service's consent address for a code without following the redirect. The
        // code is the query parameter of the Location header.
        HttpURLConnection consent = (HttpURLConnection) new URL(photos.getBaseUrl() + "/o/oauth2/auth?client_id=photos-client&redirect_uri=http://localhost/").openConnection();
        consent.setInstanceFollowRedirects(false);
        String code = android.net.Uri.parse(consent.getHeaderField("Location")).getQueryParameter("code");
        // GoogleSignInAccount.zab builds the account from JSON. Both identifier fields are the
        // service's login, and serverAuthCode is the consent code the app exchanges.
        return new Intent().putExtra("googleSignInAccount", com.google.android.gms.auth.api.signin.GoogleSignInAccount.zab(new org.json.JSONObject()
                .put("email", photos.login).put("obfuscatedIdentifier", photos.login).put("serverAuthCode", code)
                .put("expirationTime", String.valueOf(Long.MAX_VALUE / 1000)).put("grantedScopes", new org.json.JSONArray()).toString()));
    }

    @Test
    @Config(shadows = ShadowGoogleApiAvailability.class)
    public void googlePhotosLinksBrowsesStreamsUnlinksAndRefusesAUsedCode() throws Exception {
        File root = cloudFolder();
        // Clip.mp4 inside Live gives the Live album an item for the ranged read.
        Files.write(new File(root, "Live/Clip.mp4").toPath(), BYTES);
        GooglePhotosService photos = new GooglePhotosService(root, "ann@example.com", "photos-client", "photos-secret");
        photos.start();
        photos.install();
        // Play services are asked for again (an earlier test may have found none)
        Field gms = com.evvera.android.bubbleupnp.AppUtils.class.getDeclaredField("gmsAvailable");
        gms.setAccessible(true);
        // Setting gmsAvailable to null clears the stored answer. The finally block clears it again
        // for later tests.
        gms.set(null, null);
        // the account file goes to this application's folder, not to the first one's that loaded the settings
        Field account = GooglePhotosPrefsActivity.class.getDeclaredField("credentialsFile");
        account.setAccessible(true);
        account.set(null, new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "gphotos"));
        // the main screen, bound to an engine without its own media server
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_local_media_server_new", false).commit();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> engine = Robolectric.buildService(AndroidUpnpService.class, bind).create();
        // Registers the engine's binder for the bind intent, so MainTabActivity's bindService
        // reaches this engine.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), engine.get().onBind(bind));
        org.robolectric.android.controller.ActivityController<MainTabActivity> mainScreen = Robolectric.buildActivity(MainTabActivity.class);
        try (Browser browser = new Browser()) {
            // signed in from the library, as its Google Photos folder does when no account is linked
            MainTabActivity main = mainScreen.setup().get();
            // null means no answer yet. true or false is what SignInCallback.onResult reported.
            AtomicReference<Boolean> linked = new AtomicReference<>();
            GooglePhotosPrefsActivity.SignInCallback result = new GooglePhotosPrefsActivity.SignInCallback() {
                @Override
                public void onResult(boolean success) {
                    linked.set(success);
                }
            };
            GooglePhotosPrefsActivity.startSignIn(main.getLibraryFragment(), result);
            // The sign-in request the library fragment started is answered with the account built
            // from a fresh consent code. The answer is kept so that it can be handed back again
            // later.
            Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent, answer = signedIn(photos);
            shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, answer);
            await(() -> linked.get() != null);
            assertTrue(linked.get());

            DIDLContent albums = browser.browse(titled(browser.browse("0"), main.getString(R.string.google_photos)).getId());
            // The first container of the Google Photos source must be the Recent album. Titles
            // here keep their extensions, as in Clip.mp4 and Cover.png.
            assertEquals(main.getString(R.string.recent), albums.getContainers().get(0).getTitle());
            assertRange(titled(browser.browse(titled(albums, "Live").getId()), "Clip.mp4"));
            DIDLContent recent = browser.browse(albums.getContainers().get(0).getId());
            assertEquals(2, recent.getItems().size());
            assertThumbnail(titled(recent, "Cover.png"));

            GooglePhotosPrefsActivity screen = Robolectric.buildActivity(GooglePhotosPrefsActivity.class).setup().get();
            click(screen, "revoke_access");
            // The wait needs both sides: the app's stored credentials gone and the service no
            // longer linked.
            await(() -> !GooglePhotosPrefsActivity.hasStoredCredentials() && !photos.isLinked());
            // the folder shown, read again (as the library does when its top changes): no account now
            titled(browser.browse(albums.getContainers().get(0).getId()), main.getString(R.string.no_account_configured));

            // the sign-in's code, handed back again, is refused: no account is set
            linked.set(null);
            GooglePhotosPrefsActivity.startSignIn(main.getLibraryFragment(), result);
            // The same answer carries the code already exchanged, which must produce false and
            // store no credentials.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
            await(() -> linked.get() != null);
            assertFalse(linked.get());
            assertFalse(GooglePhotosPrefsActivity.hasStoredCredentials());
        } finally {
            gms.set(null, null);
            // The main screen was built before the try, so it is always torn down here, before the
            // engine and the service stop.
            mainScreen.pause().stop().destroy();
            engine.destroy();
            photos.stop();
        }
    }

    /** Signs in from the Dropbox settings: the SDK's sign-in activity opens the page (HTTPS, trusted as the SDK trusts), which hands the token back to it. */
    private static void linkDropbox(ActivityController<DropboxPrefsActivity> screen) throws Exception {
        click(screen.get(), "dropbox_account");
        // Clicking the account preference starts the SDK's AuthActivity as a plain started
        // activity. Idling the looper lets it start the page's VIEW intent, whose data is the
        // sign-in URL.
        ActivityController<AuthActivity> signIn = Robolectric.buildActivity(AuthActivity.class, shadowOf(screen.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(signIn.get()).getNextStartedActivity().getDataString()).openConnection();
        page.setSSLSocketFactory(SSLConfig.getSSLSocketFactory());
        // The HTTPS page is fetched without following redirects, so its Location is the app
        // redirect. That redirect reaches AuthActivity as a new VIEW intent, and the sign-in
        // activity must then be finishing.
        page.setInstanceFollowRedirects(false);
        signIn.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
        assertTrue(signIn.get().isFinishing());
        // Pausing and resuming gives the settings screen an onResume after the sign-in activity
        // finishes.
        screen.pause().resume();
    }

    @Test
    public void dropboxLinksBrowsesStreamsUnlinksAndFailsOnARevokedToken() throws Exception {
        File root = cloudFolder();
        DropboxService dropbox = new DropboxService(root, "ann@example.com");
        dropbox.start();
        // The service is installed with the app key "appkey".
        dropbox.install("appkey");
        try (Browser browser = new Browser()) {
            ActivityController<DropboxPrefsActivity> screen = Robolectric.buildActivity(DropboxPrefsActivity.class).setup();
            linkDropbox(screen);
            assertEquals("ann@example.com", DropboxPrefsActivity.getAccount(screen.get()));

            String source = screen.get().getString(R.string.dropbox);
            DIDLContent files = browser.browse(titled(browser.browse("0"), source).getId());
            assertEquals("Live", files.getContainers().get(0).getTitle());
            assertEquals(2, files.getItems().size());
            assertRange(titled(files, "Song"));
            assertThumbnail(titled(files, "Cover"));
            // the thumbnail is served with its content type
            HttpURLConnection cover = (HttpURLConnection) titled(files, "Cover").getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toURL().openConnection();
            // The thumbnail is served with the image/png type of Cover.png.
            assertEquals("image/png", cover.getContentType());

            // a video with a subtitle of its name gets the subtitle as a second resource
            Files.write(new File(root, "Movie.mp4").toPath(), BYTES);
            Files.write(new File(root, "Movie.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes());
            // A video with a same-named .srt has two resources, the video and the subtitle.
            assertEquals(2, browser.find(source, "Movie").getResources().size());

            click(screen.get(), "dropbox_unlink");
            // isLinked is read straight after the click, with no wait, so the unlink has to reach
            // the service before the click returns.
            assertFalse(dropbox.isLinked());
            browser.find(source, screen.get().getString(R.string.no_account_configured));

            // linked again, then access taken back on the account page: browsing says so
            linkDropbox(screen);
            dropbox.revokeAll();
            try {
                // A revoked token must fail the browse with the service's message. Reaching the
                // IllegalStateException instead fails the test.
                browser.find(source, "Song");
                throw new IllegalStateException("browsed with a revoked token");
            } catch (AssertionError e) {
                assertTrue(e.getMessage(), e.getMessage().contains("access revoked by user"));
            }
            // Unlinks again, leaving the settings with no Dropbox account.
            click(screen.get(), "dropbox_unlink");
        } finally {
            dropbox.stop();
        }
    }
}
