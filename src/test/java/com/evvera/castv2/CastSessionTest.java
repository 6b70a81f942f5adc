/*
 * Drives the Cast sender classes against a CastDevice on a loopback port. It launches a receiver
 * app, checks that status and pause fail with nothing loaded, then loads, pauses, seeks and sets
 * the volume, reading each result from the reply map. into turns every callback into a
 * CompletableFuture, and get waits on it with a timeout, so a missing reply fails the test instead
 * of hanging. Finally the device drops its connections, and the sender's error event must carry an
 * IOException.
 */
package com.evvera.castv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import castdevice.CastDevice;
import com.evvera.castv2.session.DefaultMediaReceiver;
import com.evvera.castv2.session.PlatformSender;
import com.evvera.castv2.utils.ResultCallback;
import com.evvera.castv2.utils.ValueCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The Cast v2 client against the stand-in device on loopback: launch, load, pause, seek, volume, lost link. */
public class CastSessionTest {

    /**
     * A non-null error completes the future exceptionally, otherwise the data completes it, so get
     * rethrows the error wrapped in an ExecutionException.
     */
    static <T> ResultCallback<T> into(CompletableFuture<T> f) {
        return new ResultCallback<T>() {
            @Override
            protected void onResult(Exception error, T data) {
                if (error != null) f.completeExceptionally(error); else f.complete(data);
            }
        };
    }

    static <T> T get(CompletableFuture<T> f) throws Exception {
        // Each wait lasts at most ten seconds, after which a TimeoutException fails the test.
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void playsOnDeviceAndSeesTheLinkGo() throws Exception {
        CastDevice device = new CastDevice();
        int port = device.start();
        PlatformSender sender = new PlatformSender();
        sender.connect("127.0.0.1", port);

        CompletableFuture<DefaultMediaReceiver> launched = new CompletableFuture<>();
        sender.launch("YOUR_CAST_APP_ID", DefaultMediaReceiver.class, into(launched));
        DefaultMediaReceiver receiver = get(launched);
        assertEquals("YOUR_CAST_APP_ID", receiver.getOptions().get("appId"));
        // with nothing loaded, a status request and a pause answer with an error
        CompletableFuture<Map> none = new CompletableFuture<>(), idle = new CompletableFuture<>();
        receiver.getStatus(into(none));
        receiver.pause(into(idle));
        // handle turns the outcome into whether it failed, so the expected error satisfies the
        // assertion instead of being thrown.
        assertTrue(none.handle((m, e) -> e != null).get(10, TimeUnit.SECONDS));
        assertTrue(idle.handle((m, e) -> e != null).get(10, TimeUnit.SECONDS));

        Map<String, Object> media = new HashMap<>();
        media.put("contentId", "http://127.0.0.1/track.mp3");
        CompletableFuture<Map> loaded = new CompletableFuture<>();
        receiver.load(media, into(loaded));
        assertEquals("PLAYING", get(loaded).get("playerState"));

        CompletableFuture<Map> paused = new CompletableFuture<>();
        receiver.pause(into(paused));
        assertEquals("PAUSED", get(paused).get("playerState"));
        CompletableFuture<Map> seeked = new CompletableFuture<>();
        receiver.seek(42, into(seeked));
        assertEquals(42.0, ((Number) get(seeked).get("currentTime")).doubleValue(), 0.01);
        // After seeking while paused, the device must still report PAUSED.
        assertEquals("PAUSED", device.getPlayerState());

        CompletableFuture<Map> volume = new CompletableFuture<>();
        // Volume is set through the sender, not the receiver, and the reply's level must come back
        // as 0.25.
        sender.setVolume(0.25, into(volume));
        assertEquals(0.25, ((Number) get(volume).get("level")).doubleValue(), 0.001);

        CompletableFuture<Exception> lost = new CompletableFuture<>();
        // The error subscription is made before the drop, so the event cannot be missed.
        sender.subscribe("error", new ValueCallback<Exception>() {
            @Override
            protected void accept(Exception e) {
                lost.complete(e);
            }
        });
        device.dropConnections();
        assertTrue(get(lost) instanceof java.io.IOException);
        device.stop();
    }
}
