package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.AudioCastServlet;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.real1.bebin2tv.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import xposedstandin.AudioCastModule;

/** Audio cast: the PCM the Xposed module writes into the app's FIFO is streamed to the local renderer; the module is told to log when set so. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioCastTest.XposedHook.class, AudioCastTest.XposedFramework.class},
        instrumentedPackages = {"com.evvera.android.bubbleupnp.mediaserver.prefs", "com.evvera.android.utils.AppUtils"})
public class AudioCastTest {

    /** The Xposed framework's part: the loaded module hooks the app's check that it is loaded. */
    @Implements(AudioCastPrefsActivity.class)
    public static class XposedHook extends ShadowActivity {
        @Implementation
        protected static Boolean isModuleLoaded() {
            return true;
        }
    }

    /** The Xposed framework, installed: its classes are in the app's process. */
    @Implements(com.evvera.android.utils.AppUtils.class)
    public static class XposedFramework {
        @Implementation
        protected static boolean isXposedDetected() {
            return true;
        }
    }

    @Test
    public void castsTheModulesPcmToTheLocalRendererWithTheEvaluationLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCastPrefsActivity.getPreferences(app).edit().putBoolean("audio_cast_logging", true).commit();
        PackageInfo module = new PackageInfo();
        module.packageName = AudioCastModule.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(module);
        // the captured output: every 16-bit sample is 0x0102 (little-endian)
        AudioCastModule xmod = new AudioCastModule(new InputStream() {
            int i;

            @Override
            public int read() {
                return i++ % 2 == 0 ? 0x02 : 0x01;
            }
        });
        xmod.install(app);
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("local.mediaserver.port", String.valueOf(s.getLocalPort()));
        }
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        try {
            AndroidUpnpService service = controller.get();
            for (long end = System.currentTimeMillis() + 30000; service.getActiveRenderer() == null && System.currentTimeMillis() < end; Thread.sleep(50))
                shadowOf(Looper.getMainLooper()).idle();
            AtomicReference<DataSource> played = new AtomicReference<>();
            ShadowMediaPlayer.setMediaInfoProvider(source -> {
                played.set(source);
                return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
            });
            assertTrue(service.startAudioCast());
            // the local renderer decodes the cast stream (L16) with the app's ffmpeg to a WAV, which it
            // plays after its format tests (generated WAVs)
            String url = service.getLocalMediaServer().getContentDirectoryService()
                    .makeStreamUrl(FfmpegPCMDecodeServlet.CONTEXT_PATH + "/decode/1.wav");
            for (long end = System.currentTimeMillis() + 30000; !DataSource.toDataSource(url).equals(played.get()) && System.currentTimeMillis() < end; Thread.sleep(50))
                shadowOf(Looper.getMainLooper()).idle();
            assertEquals(DataSource.toDataSource(url), played.get());

            // the platform player's part (Robolectric's reads nothing): it reads the WAV it was given,
            // silence first after the header, then the module's samples (little-endian)
            ExecutorService player = Executors.newSingleThreadExecutor();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            Future<int[]> firstSample = player.submit(() -> {
                assertEquals("audio/wav", c.getContentType());
                InputStream in = c.getInputStream();
                in.skipNBytes(44);
                for (int lo, hi; (lo = in.read()) != -1 && (hi = in.read()) != -1; )
                    if (hi != 0 || lo != 0)
                        return new int[] {hi, lo};
                return null;
            });
            for (long end = System.currentTimeMillis() + 30000; !firstSample.isDone() && System.currentTimeMillis() < end; Thread.sleep(50))
                shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(new int[] {0x01, 0x02}, firstSample.get(1, TimeUnit.SECONDS));
            // the module is told to log (Audio cast settings, Logging)
            assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getBooleanExtra("audio_cast_logging", false)));
            // the player leaves: the stream ends and music is unmuted
            c.disconnect();
            player.shutdownNow();
            for (long end = System.currentTimeMillis() + 30000; AudioCastServlet.isStarted() && System.currentTimeMillis() < end; Thread.sleep(50))
                shadowOf(Looper.getMainLooper()).idle();
            assertFalse(AudioCastServlet.isStarted());
        } finally {
            controller.destroy();
            System.clearProperty("local.mediaserver.port");
        }
    }
}
