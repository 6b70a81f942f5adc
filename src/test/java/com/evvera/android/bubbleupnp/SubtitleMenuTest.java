/*
 * Drives the Now Playing subtitle dialog under Robolectric, against a FireTVDevice each test
 * starts and the engine reached through MainScreen. The subtitleDialog helper registers the TV,
 * makes it the active renderer, plays a video and opens the dialog from the options menu. Each
 * test then takes one branch of that dialog. One picks an SRT file through a content picker and
 * then checks how the send-to-renderer checkbox changes the DIDL options of UPnP AV renderers. The
 * other builds a Matroska file with the machine's ffmpeg, serves it over HTTP and has the app
 * extract its embedded subtitle.
 */
package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.upnp.avrenderer.UPnPAVRendererTest;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import firetv.FireTVDevice;
import servicestandin.JsonService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A video on a Fire TV gets Now Playing's subtitle entry; a picked .srt or the video's
 * embedded subtitle becomes the video's subtitle.
 */
@RunWith(RobolectricTestRunner.class)
public class SubtitleMenuTest {
    /**
     * Each test gets a fresh folder for the SRT and movie files it writes, deleted when the test
     * ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The Now Playing subtitle dialog of the video at url, playing on the Fire TV tv. */
    private static AlertDialog subtitleDialog(MainScreen screen, FireTVDevice tv, String url, String type) {
        AndroidUpnpService service = screen.service;
        // The engine builds a renderer only after the device reaches the control point's registry,
        // so setActiveDevice waits until getRenderers holds one for it.
        service.getControlPoint().getRegistry().addDevice(tv.device);
        waitFor(() -> service.getRenderers().get(tv.device) != null);
        service.setActiveDevice(tv.device);
        service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type));
        NowPlayingFragment nowPlaying = screen.activity.getNowPlayingFragment();
        // Each poll fills a new RoboMenu through addExtraMenuItems and looks for the item with id
        // 387. Using a new menu each time keeps items from an earlier poll out of the check.
        waitFor(() -> {
            RoboMenu menu = new RoboMenu(screen.activity);
            nowPlaying.addExtraMenuItems(menu);
            return menu.findItem(387) != null;
        });
        // Both tests start from a video with no subtitle URI, so a non-null URI later can only
        // come from the dialog.
        assertNull(service.getPlaylist().getItems().get(0).getSubtitleURI());
        nowPlaying.onOptionsItemSelected(new RoboMenuItem(387));
        MainScreen.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A UPnP AV renderer that appears on the network, as the engine takes it. */
    static app.upnp.avrenderer.UPnPAVRenderer avRenderer(AndroidUpnpService service, String udn) throws Exception {
        // Builds a jupnp LocalDevice of type MediaRenderer version 1, with its UDN and details
        // taken from udn and two services bound from UPnPAVRendererTest's Transport and Rendering
        // classes. Different udn strings give different devices.
        org.jupnp.model.meta.LocalDevice device = new org.jupnp.model.meta.LocalDevice(new org.jupnp.model.meta.DeviceIdentity(org.jupnp.model.types.UDN.valueOf(udn)),
                new org.jupnp.model.types.UDADeviceType("MediaRenderer", 1), new org.jupnp.model.meta.DeviceDetails(udn),
                new org.jupnp.model.meta.LocalService[]{UPnPAVRendererTest.bind(UPnPAVRendererTest.Transport.class), UPnPAVRendererTest.bind(UPnPAVRendererTest.Rendering.class)});
        service.getControlPoint().getRegistry().addDevice(device);
        waitFor(() -> service.getRenderers().get(device) != null);
        return (app.upnp.avrenderer.UPnPAVRenderer) service.getRenderers().get(device);
    }

    @Test
    public void pickedSrtBecomesTheVideosSubtitle() throws Exception {
        FireTVDevice tv = new FireTVDevice("Den");
        tv.start();
        try (MainScreen screen = new MainScreen(new Intent())) {
            AlertDialog dialog = subtitleDialog(screen, tv, "http://127.0.0.1:9/movie.mp4", "video/mp4");
            DIDLItem item = screen.service.getPlaylist().getItems().get(0);
            tap(dialog.findViewById(R.id.choose_srt_subtitle_file));
            ShadowActivity.IntentForResult picker = shadowOf(screen.activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

            File srt = folder.newFile("picked.srt");
            Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nPicked\n");
            // Answers the picker's own request with RESULT_OK and the file's URI. The subtitle is
            // set asynchronously, so the test waits for the URI instead of checking it at once.
            shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
            waitFor(() -> item.getSubtitleURI() != null);
            assertNotNull(item.getSubtitleURI());

            // "send subtitles to the renderer" unticked: the UPnP AV renderers, those known and those found later, send no caption info
            app.upnp.avrenderer.UPnPAVRenderer known = avRenderer(screen.service, "known-av");
            // Read before the checkbox changes, so the false value afterwards shows the change
            // reaching a renderer that already existed.
            assertTrue(known.createDidlOptions().includeSearchable);
            ((android.widget.CheckBox) dialog.findViewById(R.id.send_subtitles_to_renderer)).setChecked(false);
            assertFalse(known.createDidlOptions().includeSearchable);
            // This renderer is registered only after unticking, so its false value shows that the
            // setting also covers renderers created later.
            assertFalse(avRenderer(screen.service, "later-av").createDidlOptions().includeSearchable);
        } finally {
            tv.stop();
        }
    }

    /** "Extract embedded subtitle" probes the video and extracts its subtitle with the app's own ffmpeg. */
    @Test
    public void embeddedSubtitleIsExtractedByTheAppsFfmpeg() throws Exception {
        File srt = folder.newFile("embedded.srt");
        Files.writeString(srt.toPath(), "1\n00:00:00,000 --> 00:00:01,000\nEmbedded line\n");
        File movie = new File(folder.getRoot(), "movie.mkv");
        // Builds the video with the ffmpeg on the machine's PATH: a one-second 64x64 lavfi colour
        // source as video and the SRT as a subtitle stream, with both mapped into movie.mkv. An
        // exit code other than 0 fails the test before the app is involved, and inheritIO shows
        // ffmpeg's errors in the test output.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=size=64x64:duration=1", "-i", srt.getPath(),
                "-map", "0", "-map", "1", "-c:v", "mpeg4", "-c:s", "srt", movie.getPath()).inheritIO().start().waitFor());
        // answer gives null for every request. The service is used only to serve the movie over
        // HTTP through serveAudio.
        JsonService files = new JsonService() {
            @Override
            protected Object answer(Request r) {
                return null;
            }
        };
        files.start();
        FireTVDevice tv = new FireTVDevice("Den");
        tv.start();
        try (MainScreen screen = new MainScreen(new Intent())) {
            AlertDialog dialog = subtitleDialog(screen, tv, files.serveAudio("movie.mkv", movie), "video/x-matroska");
            DIDLItem item = screen.service.getPlaylist().getItems().get(0);
            tap(dialog.findViewById(R.id.extract_embedded_subtitle));
            // the probe's list of the video's subtitles, then Extract
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != dialog);
            tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            waitFor(() -> item.getSubtitleURI() != null);
            assertTrue(Files.readString(OpenSubtitlesHelper.inferSubtitleFile(item).toPath()).contains("Embedded line"));
            // the media server took the app's ffmpeg for this device (no ABI or NEON refusal)
            assertTrue(screen.service.getBubbleUPnPServer(false).getServerInfo().isFFmpegPcmDecodeSupported());
        } finally {
            tv.stop();
            files.stop();
        }
    }
}
