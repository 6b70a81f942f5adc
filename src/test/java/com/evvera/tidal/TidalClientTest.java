package com.evvera.tidal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;
import servicestandin.TidalService;

/** TidalClient against the TIDAL stand-in on loopback (one per test JVM: the client reads its addresses once). */
@RunWith(RobolectricTestRunner.class)
public class TidalClientTest {
    static TidalService service;
    static File audio;

    @BeforeClass
    public static void startService() throws Exception {
        service = new TidalService("ann", "secret", "HI_RES");
        service.start();
        audio = File.createTempFile("track", ".flac");
        Files.write(audio.toPath(), new byte[]{'f', 'L', 'a', 'C', 1, 2, 3});
        service.addArtist("r1", "Night Band");
        service.addAlbum("a1", "Night Songs", "r1");
        service.addTrack("t1", "Night Drive", "a1", 1, 200, audio);
        service.addTrack("t2", "Morning", "a1", 2, 180, audio);
        System.setProperty("tidal.api.url", service.apiUrl());
        System.setProperty("tidal.login.url", service.getBaseUrl());
        System.setProperty("tidal.auth.url", service.getBaseUrl() + "/");
    }

    @Test
    public void signsInBrowsesSearchesAndStreams() throws Exception {
        TidalClient client = new TidalClient("token", "unique");
        try {
            client.login("ann", "wrong");
            fail();
        } catch (RetrofitError e) {
            assertEquals("Invalid username or password", TidalClient.extractUserError(e));
        }
        client.login("ann", "secret");
        assertTrue(client.hasSubscription());
        assertEquals(TidalClient.QUALITY_LOSSLESS, client.clampAudioQuality(TidalClient.QUALITY_HI_RES));

        client.getTidal().addFavoriteAlbum("a1");
        assertEquals("Night Songs", client.getFavoriteAlbums().get(0).title);
        assertEquals(2, client.getAlbumTracks("a1").size());
        assertEquals("t1", client.searchTracks("night").get(0).id);
        assertEquals("t2", client.getTrackRadio("t1").get(0).id);

        HttpURLConnection c = (HttpURLConnection) new URL(client.getTrackStreamUrl("t1", "LOSSLESS").url).openConnection();
        assertArrayEquals(Files.readAllBytes(audio.toPath()), c.getInputStream().readAllBytes());
    }

    @Test
    public void oauthSignInThenTokenRefresh() throws Exception {
        TidalClient client = new TidalClient("token", "unique");
        client.setUsingOAuth2("client-id", "app://tidal", null, false);
        String page = client.getOAuth2LoginUrl("s1", Locale.US);
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write("username=ann&password=secret".getBytes());
        String location = c.getHeaderField("Location");
        assertTrue(location, location.startsWith("app://tidal?code="));
        String code = location.substring("app://tidal?code=".length(), location.indexOf("&state=s1"));

        TidalClient.OAuth2Token token = client.handleRedirectUriCode(code);
        assertEquals("ann", client.getUsername());
        String first = token.access_token;
        client.login();
        assertTrue(!first.equals(token.access_token));
        assertEquals(1, client.getAlbumTracks("a1").size() / 2);
    }
}
