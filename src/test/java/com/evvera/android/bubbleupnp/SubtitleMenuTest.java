package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import firetv.FireTVDevice;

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

/** Job 9: a video on a Fire TV gets Now Playing's subtitle entry; a picked .srt becomes the video's subtitle. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleMenuTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedSrtBecomesTheVideosSubtitle() throws Exception {
        FireTVDevice tv = new FireTVDevice("Den");
        tv.start();
        try (MainScreen screen = new MainScreen(new Intent())) {
            AndroidUpnpService service = screen.service;
            service.getControlPoint().getRegistry().addDevice(tv.device);
            waitFor(() -> service.getRenderers().get(tv.device) != null);
            service.setActiveDevice(tv.device);
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:9/movie.mp4"), "video/mp4"));
            DIDLItem item = service.getPlaylist().getItems().get(0);
            NowPlayingFragment nowPlaying = screen.activity.getNowPlayingFragment();
            waitFor(() -> {
                RoboMenu menu = new RoboMenu(screen.activity);
                nowPlaying.addExtraMenuItems(menu);
                return menu.findItem(387) != null;
            });

            assertNull(item.getSubtitleURI());
            nowPlaying.onOptionsItemSelected(new RoboMenuItem(387));
            MainScreen.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            tap(dialog.findViewById(R.id.choose_srt_subtitle_file));
            ShadowActivity.IntentForResult picker = shadowOf(screen.activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

            File srt = folder.newFile("picked.srt");
            Files.writeString(srt.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nPicked\n");
            shadowOf(screen.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(srt)));
            waitFor(() -> item.getSubtitleURI() != null);
            assertNotNull(item.getSubtitleURI());
        } finally {
            tv.stop();
        }
    }
}
