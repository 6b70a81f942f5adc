/*
 * Plays a generated WAV through AudioTrackMediaPlayer, with Robolectric's ShadowAudioTrack
 * accepting the writes. A listener copies every buffer passed to AudioTrack.write, together with
 * its AudioFormat. The prepared callback starts playback, and completion sets a flag that the test
 * polls while idling the main looper. The listener is removed in finally because it is registered
 * globally. The test checks that the bytes written are exactly the file's PCM data and that the
 * first format is 8000 Hz, stereo, 16-bit.
 */
package com.evvera.android.bubbleupnp.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The local renderer's AudioTrack player: what the decoder gives reaches AudioTrack.write in its format. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackMediaPlayerTest {

    @Test
    public void wavIsPlayedToTheEndThroughAudioTrack() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        List<AudioFormat> formats = new ArrayList<>();
        // Locked because writes come from the player's thread, while the assertions read on the
        // test thread.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (written) {
                written.write(data, 0, data.length);
                formats.add(format);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        // A one-element array, so the completion lambda can set it.
        boolean[] completed = {false};
        try (MediaFiles files = new MediaFiles()) {
            byte[] wav = MediaFiles.wav(8000, 2, 8000);
            AudioTrackMediaPlayer player = new AudioTrackMediaPlayer("audio/x-wav", false);
            player.setDataSource(files.put("/a.wav", wav));
            // Playback is started from the prepared callback; prepareAsync alone does not play.
            player.setOnPreparedListener(p -> {
                try {
                    p.start();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            player.setOnCompletionListener(mp -> completed[0] = true);
            player.setOnErrorListener((mp, what, extra) -> {
                throw new AssertionError("player error " + what);
            });
            player.prepareAsync();
            // Up to 200 rounds of 25 ms, about 5 s, running main-looper messages where the
            // player's callbacks arrive.
            for (int i = 0; i < 200 && !completed[0]; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            player.stop();

            assertTrue(completed[0]);
            synchronized (written) {
                // 8000 frames of stereo 16-bit; the header must not be written.
                assertEquals(8000 * 4, written.size());
                byte[] pcm = written.toByteArray();
                for (int i = 0; i < pcm.length; i++)
                    assertEquals(wav[wav.length - pcm.length + i], pcm[i]);
                AudioFormat format = formats.get(0);
                assertEquals(8000, format.getSampleRate());
                assertEquals(AudioFormat.CHANNEL_OUT_STEREO, format.getChannelMask());
                assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
            }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
