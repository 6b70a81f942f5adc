package com.evvera.android.bubbleupnp.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.mediaserver.prefs.BoxPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.SkyDrivePrefsActivity;
import com.real1.bebin2tv.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.audio.StringCodec;
import app.upnp.LoopbackUpnp;
import servicestandin.BoxService;
import servicestandin.OneDriveService;

/**
 * Each cloud source against its stand-in service: the account is linked from its settings screen,
 * its folder browsed through the local media server as a UPnP client does, a file fetched through
 * its /proxy/... address with a range, and the account unlinked.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSourcesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final byte[] BYTES = new byte[5000];

    static {
        for (int i = 0; i < BYTES.length; i++)
            BYTES[i] = (byte) (i * 3);
    }

    @Before
    public void forgetCachedPreferences() throws Exception {
        // the settings screens keep the preferences of the first application they saw: this test's is a new one
        Field prefs = com.evvera.android.bubbleupnp.BasePreferenceActivity.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /** A folder with a song, a subfolder and a document (which no source lists). */
    private File cloudFolder() throws Exception {
        File root = folder.newFolder("cloud");
        Files.write(new File(root, "Song.mp3").toPath(), BYTES);
        Files.write(new File(root, "notes.txt").toPath(), new byte[]{'x'});
        assertTrue(new File(root, "Live").mkdir());
        return root;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void click(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** The user signs in on the page the web view shows, which then redirects to the app. */
    private static void signInThroughPage(WebView web) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
    }

    /** The media server's content directory as a control point sees it. */
    static class Browser implements AutoCloseable {
        final LoopbackUpnp upnp = new LoopbackUpnp();
        final AndroidUpnpService engine = Robolectric.buildService(AndroidUpnpService.class).get();
        final LocalMediaServer server;
        final Service cds;

        Browser() throws Exception {
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            server = new LocalMediaServer(engine, upnp.deviceHost, "Cloud test", R.drawable.ic_launcher,
                    58160, new UDN(UUID.randomUUID()), new StringCodec());
            cds = upnp.publish(server.getLocalDevice()).findService(new UDAServiceType("ContentDirectory"));
        }

        /** The children of a container; a failed browse gives its message as an AssertionError. */
        DIDLContent browse(String id) throws Exception {
            AtomicReference<DIDLContent> result = new AtomicReference<>();
            AtomicReference<String> failure = new AtomicReference<>();
            upnp.controlPointHost.getControlPoint().execute(new Browse(cds, id, BrowseFlag.DIRECT_CHILDREN) {
                @Override
                public void received(ActionInvocation invocation, DIDLContent didl) {
                    result.set(didl);
                }

                @Override
                public void updateStatus(Status status) {
                }

                @Override
                public void failure(ActionInvocation invocation, UpnpResponse operation, String message) {
                    failure.set(message);
                }
            }).get();
            if (result.get() == null)
                throw new AssertionError(failure.get());
            return result.get();
        }

        /** The titled child of the root's titled source. */
        DIDLObject find(String source, String title) throws Exception {
            return titled(browse(titled(browse("0"), source).getId()), title);
        }

        @Override
        public void close() {
            server.shutdown();
            upnp.close();
        }
    }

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
        String url = item.getFirstResource().getValue();
        assertTrue(url, url.contains("/proxy/"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(BYTES, 100, 200), in.readAllBytes());
        }
    }

    @Test
    public void boxLinksBrowsesStreamsRefreshesAndUnlinks() throws Exception {
        BoxService box = new BoxService(cloudFolder(), "ann@example.com", "box-client", "box-secret");
        box.start();
        box.install();
        try (Browser browser = new Browser()) {
            BoxPrefsActivity screen = Robolectric.buildActivity(BoxPrefsActivity.class).setup().get();
            click(screen, "box_select_account");
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            Activity signIn = Robolectric.buildActivity(BoxPrefsActivity.ThemedOAuthActivity.class, started.intent).setup().get();
            signInThroughPage((WebView) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0));
            await(signIn::isFinishing);
            shadowOf(screen).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            assertEquals("ann@example.com", BoxPrefsActivity.getLogin2(screen));

            DIDLContent files = browser.browse(titled(browser.browse("0"), "Box").getId());
            assertEquals("Live", files.getContainers().get(0).getTitle());
            assertEquals(1, files.getItems().size());
            assertRange(titled(files, "Song"));

            // an expired access token is refreshed, and the new tokens are kept
            String stored = PreferenceManager.getDefaultSharedPreferences(screen).getString("box_auth", null);
            box.expireAccessTokens();
            browser.find("Box", "Song");
            assertNotEquals(stored, PreferenceManager.getDefaultSharedPreferences(screen).getString("box_auth", null));

            click(screen, "box_revoke_access");
            await(() -> BoxPrefsActivity.getLogin2(screen) == null);
            assertFalse(box.isLinked());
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
            await(() -> ShadowDialog.getLatestDialog() != null);
            signInThroughPage((WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0));
            await(SkyDrivePrefsActivity::hasAccount);

            DIDLContent files = browser.browse(titled(browser.browse("0"), screen.getString(R.string.onedrive)).getId());
            assertEquals("Live", files.getContainers().get(0).getTitle());
            assertEquals(1, files.getItems().size());
            assertRange(titled(files, "Song"));

            // access taken back on the account page: browsing reports the failed sign-in
            oneDrive.revokeAll();
            try {
                browser.find(screen.getString(R.string.onedrive), "Song");
                throw new IllegalStateException("browsed with a revoked token");
            } catch (AssertionError e) {
                assertTrue(e.getMessage(), e.getMessage().contains("sign-in failed"));
            }

            // linked again, then unlinked
            click(screen, "skydrive_select_account");
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            signInThroughPage((WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0));
            await(oneDrive::isLinked);
            click(screen, "skydrive_revoke_access");
            await(() -> !SkyDrivePrefsActivity.hasAccount());
            assertFalse(oneDrive.isLinked());
            browser.find(screen.getString(R.string.onedrive), screen.getString(R.string.no_account_configured));
        } finally {
            oneDrive.stop();
        }
    }
}
