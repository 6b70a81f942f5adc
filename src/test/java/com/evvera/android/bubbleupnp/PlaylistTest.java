package com.evvera.android.bubbleupnp;

import static com.evvera.android.bubbleupnp.MainScreen.tap;
import static com.evvera.android.bubbleupnp.MainScreen.tapRow;
import static com.evvera.android.bubbleupnp.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Jobs 13 and 14: a stream sent to the screen to be enqueued opens the Playlist tab with it; the
 * tab's menu saves the queue as a new saved playlist, then clears the queue once confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void enqueuedStreamIsSavedAsAPlaylistAndTheQueueCleared() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the saved playlists' folder
        Intent enqueue = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:1/radio.mp3").putExtra("song", "Radio").putExtra("enqueue_mode", 1);
        try (MainScreen screen = new MainScreen(enqueue)) {
            AndroidUpnpService service = screen.service;
            waitFor(() -> service.getPlaylist().count() == 1);
            assertEquals(MainTabActivity.TAB_PLAYLIST, screen.activity.getCurrentTab());

            shadowOf(screen.activity).clickMenuItem(104);
            MainScreen.idle();
            tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), screen.activity.getString(R.string.new_playlist) + "...");
            AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) name.findViewById(R.id.name)).setText("Mix");
            tap(name.getButton(DialogInterface.BUTTON_POSITIVE));
            assertTrue(PlaylistUtils.getDefaultPlaylistNames().contains("Mix"));

            shadowOf(screen.activity).clickMenuItem(98);
            MainScreen.idle();
            tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            waitFor(() -> service.getPlaylist().count() == 0);
        }
    }
}
