package com.evvera.qobuz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;
import servicestandin.QobuzService;

/** QobuzClient against the Qobuz stand-in on loopback (one per test JVM: the client reads its address once). */
@RunWith(RobolectricTestRunner.class)
public class QobuzClientTest {

    @Test
    public void signsInBrowsesAndStreams() throws Exception {
        QobuzService service = new QobuzService("app1", "s3cret", "bob", "pw", true);
        service.start();
        File audio = File.createTempFile("track", ".flac");
        Files.write(audio.toPath(), new byte[]{'f', 'L', 'a', 'C', 9});
        service.addGenre("g1", "Jazz");
        service.addArtist("r1", "Blue Trio");
        service.addAlbum("a1", "Blue Nights", "r1", "g1");
        service.addTrack("t1", "Blue Intro", "a1", 1, 120, audio);
        System.setProperty("qobuz.api.url", service.apiUrl());

        QobuzClient client = new QobuzClient();
        client.setAppId("app1");
        client.setAppSecret("s3cret");
        try {
            client.login("bob", "bad");
            fail();
        } catch (RetrofitError e) {
            assertEquals("Invalid username/email and password combination", QobuzClient.extractUserError(e));
        }
        client.login("bob", "pw");
        assertTrue(client.hasUserAuthToken());

        client.qobuz.addFavoriteAlbum("a1");
        assertEquals("Blue Nights", client.getFavoriteAlbums().get(0).title);
        assertEquals("Blue Intro", client.qobuz.searchTracks("intro").getItems().get(0).title);
        assertEquals("Jazz", client.qobuz.getGenres().getItems().get(0).name);

        QobuzClient.StreamUrl url = client.getFileUrl("t1", QobuzClient.QUALITY_FLAC);
        assertEquals(false, url.sample);
        assertArrayEquals(Files.readAllBytes(audio.toPath()), new URL(url.url).openStream().readAllBytes());
        assertTrue(client.reportStreamStart("t1", QobuzClient.QUALITY_FLAC, false));
        assertEquals(1, service.streamReports.size());
        service.stop();
    }
}
