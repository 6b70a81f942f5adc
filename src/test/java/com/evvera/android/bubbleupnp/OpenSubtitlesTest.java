package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.github.wtekiela.opensub4j.impl.OpenSubtitlesImpl;
import com.real1.bebin2tv.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import servicestandin.OpenSubtitlesService;

/** A subtitle for a video in the playlist, found on OpenSubtitles by the file's hash and by title. */
@RunWith(RobolectricTestRunner.class)
public class OpenSubtitlesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The shown dialog holding the view, once it is there. */
    static AlertDialog awaitDialog(int viewId) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int d = shown.size() - 1; d >= 0; d--)
                if (shown.get(d) instanceof AlertDialog && shown.get(d).isShowing() && shown.get(d).findViewById(viewId) != null)
                    return (AlertDialog) shown.get(d);
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with view " + viewId);
    }

    static void pickFirst(AlertDialog results) {
        ListView list = results.findViewById(R.id.results);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void subtitleFoundByHashThenByTitleIsDownloadedBesideTheVideoAndServed() throws Exception {
        OpenSubtitlesService openSubtitles = new OpenSubtitlesService("ann", "pw");
        openSubtitles.start();
        System.setProperty("opensubtitles.url", openSubtitles.xmlRpcUrl());
        // the helper's one client reads that address when the class loads, which an earlier test in this JVM may have done
        OpenSubtitlesHelper.openSubtitles = new OpenSubtitlesImpl(new URL(openSubtitles.xmlRpcUrl()));
        // 200000 bytes: the hash is the size plus the first and the last 64-bit little-endian word (1, 2)
        byte[] video = new byte[200000];
        video[0] = 1;
        video[video.length - 8] = 2;
        File videoFile = new File(folder.newFolder("videos"), "Big Buck Bunny.mkv");
        Files.write(videoFile.toPath(), video);
        openSubtitles.addSubtitle(Map.of("moviehash", "0000000000030d43", "moviebytesize", "200000"), "bbb.srt", "en", "English", "1\n00:00:01,000 --> 00:00:02,000\nBy hash\n");
        openSubtitles.addSubtitle(Map.of("query", "bunny"), "bunny.srt", "en", "English", "1\n00:00:01,000 --> 00:00:02,000\nBy title\n");

        // the library holds no TIDAL here (its client reads its address once, when first used)
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tidal_enable", false).commit();
        BasePreferenceActivity.getPrefs().edit().putBoolean("tidal_enable", false).commit();
        // the media server serves files once storage is there and readable
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        MainScreen screen = new MainScreen(new Intent(Intent.ACTION_MAIN));
        AndroidUpnpService service = screen.service;
        try {
            String url = service.getLocalMediaServer().buildUrl("127.0.0.1", ContentDirectoryServiceImpl.encodeFilenameURLPath(videoFile.getPath()));
            service.playIntent(null, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/x-matroska")
                    .putExtra("song", "Big Buck Bunny").putExtra("enqueue_mode", 1));
            DIDLItem item = service.getPlaylist().getItems().get(0);
            screen.activity.showTab(MainTabActivity.TAB_PLAYLIST);
            shadowOf(Looper.getMainLooper()).idle();

            // playlist item menu: search subtitles; no account yet: the login, left empty (anonymous)
            screen.activity.getPlaylistFragment().onPlaylistItemMenuSelected(new RoboMenuItem(15), item);
            AlertDialog login = awaitDialog(R.id.username);
            ((EditText) login.findViewById(R.id.username)).setText("");
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // the hash's results; their Search button: by title, a result downloaded beside the video
            AlertDialog results = awaitDialog(R.id.results);
            assertEquals(1, ((ListView) results.findViewById(R.id.results)).getAdapter().getCount());
            assertTrue(openSubtitles.calls.toString(), openSubtitles.calls.get(0).startsWith("LogIn , , "));
            assertTrue(openSubtitles.calls.toString(), openSubtitles.calls.get(1).contains("moviehash=0000000000030d43"));
            results.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AlertDialog search = awaitDialog(R.id.search);
            ((EditText) search.findViewById(R.id.search)).setText("Big Bunny");
            search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            pickFirst(awaitDialog(R.id.results));
            File subtitle = new File(videoFile.getParent(), "Big Buck Bunny.srt");
            for (int i = 0; i < 200 && item.getSubtitleURI() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // the item's subtitle: the file beside the video, served by the media server
            String served = item.getSubtitleURI();
            assertTrue(served, served.endsWith(ContentDirectoryServiceImpl.encodeFilenameURLPath(subtitle.getPath())));
            assertTrue(read(served).contains("By title"));

            // again: signed in (no user info for an anonymous session), the hash's result downloaded
            screen.activity.getPlaylistFragment().onPlaylistItemMenuSelected(new RoboMenuItem(15), item);
            pickFirst(awaitDialog(R.id.results));
            for (int i = 0; i < 200 && !Files.readString(subtitle.toPath()).contains("By hash"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue(read(served).contains("By hash"));
            assertFalse(openSubtitles.calls.toString(), openSubtitles.calls.toString().contains("GetUserInfo"));
        } finally {
            screen.close();
            openSubtitles.stop();
        }
    }
}
