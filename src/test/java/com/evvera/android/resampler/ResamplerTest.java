/*
 * Feeds one second of a 1000 Hz sine at 88200 Hz, 16-bit stereo, through the resampler and then
 * collects what it still holds. It checks that exactly one second at 44100 Hz comes out and that
 * the tone keeps its frequency, counted as upward zero crossings in the left channel.
 */
package com.evvera.android.resampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The resampler (native half over libsoxr) taking 16-bit stereo from 88200 Hz down to 44100 Hz. */
public class ResamplerTest {

    @Test
    public void halvesTheRateKeepingTheTone() throws Exception {
        int frames = 88200;
        // Four bytes per frame: two little-endian 16-bit samples, with the same value on left and
        // right.
        ByteBuffer in = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short s = (short) (10000 * Math.sin(2 * Math.PI * 1000 * i / 88200.0));
            in.putShort(s).putShort(s);
        }
        Resampler resampler = new Resampler();
        resampler.open(88200, 44100, 2);
        // Output room is four times the input size, well above the half expected after halving the
        // rate.
        byte[] out = new byte[in.capacity() * 4];
        int n = resampler.process(in.array(), in.capacity(), out);
        byte[] rest = new byte[out.length];
        int m;
        ByteBuffer all = ByteBuffer.allocate(out.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        all.put(out, 0, n);
        // The loop appends output from calls with null input until one returns 0 or less; the
        // total must then be 44100 frames × 4 bytes.
        while ((m = resampler.resample(null, rest)) > 0)
            all.put(rest, 0, m);
        resampler.close();

        assertEquals(44100 * 4, all.position());
        // a 1000 Hz tone at 44100 Hz: one period every 44.1 frames, so 1000 upward zero crossings
        int crossings = 0;
        for (int i = 1; i < 44100; i++)
            if (all.getShort((i - 1) * 4) < 0 && all.getShort(i * 4) >= 0)
                crossings++;
        assertTrue("crossings: " + crossings, Math.abs(crossings - 1000) <= 1);
    }
}
