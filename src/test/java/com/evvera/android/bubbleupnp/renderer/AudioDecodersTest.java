/*
 * Opens each decoder through AbstractAudioDecoder.open with a MIME type and a URL served by
 * MediaFiles, as the local renderer's player does. The tests check the format each decoder
 * reports, the exact number of PCM bytes it produces, and where seek resumes. For WAV and FLAC
 * fixtures the resumed PCM is compared with a full decode. They also cover a FLAC without a seek
 * table, an open-ended WAV data chunk, L16 byte order, and the error codes open reports when it
 * fails. MediaFiles.decodeAll drains a decoder into one byte array, and tearDown closes the file
 * server after each test.
 */
package com.evvera.android.bubbleupnp.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local renderer's decoders reading files from an HTTP server, as AudioTrackMediaPlayer opens them. */
@RunWith(RobolectricTestRunner.class)
public class AudioDecodersTest {

    /**
     * Each test gets its own server, which tearDown closes.
     */
    final MediaFiles files = new MediaFiles();

    /**
     * Declared so that the MediaFiles initializer above may throw a checked exception; Java
     * requires the constructor to declare it.
     */
    public AudioDecodersTest() throws Exception {
    }

    @After
    public void tearDown() {
        files.close();
    }

    @Test
    public void wavHeaderIsParsedPastOtherChunksAndSeekingReopensAtTheByteOffset() throws Exception {
        // 16000 frames at 8000 Hz in stereo 16-bit: 2 s of audio and 16000 * 4 = 64000 data bytes.
        String url = files.put("/a.wav", MediaFiles.wav(8000, 2, 16000));

        AbstractAudioDecoder decoder = AbstractAudioDecoder.open("audio/wav", url);
        assertTrue(decoder instanceof WavDecoder);
        assertEquals(8000, decoder.getSampleRate());
        assertEquals(2, decoder.getChannels());
        assertEquals(2, decoder.getBytesPerSample());
        assertEquals(2.0f, decoder.getDuration(), 0.001f);
        assertTrue(decoder.isSeekSupported());
        assertEquals(16000 * 4, MediaFiles.decodeAll(decoder).length);

        // seek takes and returns seconds; 1 s at 8000 Hz is frame 8000, so 8000 * 4 bytes remain
        // to decode.
        assertEquals(1, decoder.seek(1));
        byte[] rest = MediaFiles.decodeAll(decoder);
        decoder.close();
        assertEquals(8000 * 4, rest.length);
        // the first frame after the seek is frame 8000
        assertEquals(8000, (rest[0] & 0xff) | (rest[1] & 0xff) << 8);

        // 3000 s into a 192 kHz stereo file lies past 2^31 bytes
        byte[] hiRes = MediaFiles.wav(192000, 2, 8);
        // A file of only 8 frames is enough, because getByteOffset is computed from the header and
        // never read.
        WavDecoder wav = (WavDecoder) AbstractAudioDecoder.open("audio/wav", files.put("/hires.wav", hiRes));
        // hiRes.length - 32 is the header size; 3000 * 192000 * 2 * 2 = 2,304,000,000 exceeds 2^31
        // = 2,147,483,648, so the long literal 3000L keeps the product from overflowing int.
        assertEquals(hiRes.length - 8 * 4 + 3000L * 192000 * 2 * 2, wav.getByteOffset(3000));
        wav.close();
    }

    @Test
    public void flacIsDecodedWholeAndSeeksToTheSeekPointBeforeTheTarget() throws Exception {
        String url = files.put("/a.flac", MediaFiles.resource("tone.flac"));

        FlacSource decoder = (FlacSource) AbstractAudioDecoder.open("audio/x-flac", url);
        assertEquals(8000, decoder.getSampleRate());
        assertEquals(2, decoder.getChannels());
        assertEquals(2, decoder.getBytesPerSample());
        assertEquals(3.0f, decoder.getDuration(), 0.001f);
        assertTrue(decoder.isGapless());
        byte[] all = MediaFiles.decodeAll(decoder);
        // 3 s at 8000 Hz is 24000 frames, which is 96000 PCM bytes in stereo 16-bit.
        assertEquals(24000 * 4, all.length);

        // seek points every 576 samples: 2 s (sample 16000) lands on sample 15552, second 1
        assertEquals(1, decoder.seek(2));
        byte[] rest = MediaFiles.decodeAll(decoder);
        assertArrayEquals(Arrays.copyOfRange(all, 15552 * 4, all.length), rest);

        // 3 s (sample 24000) is past the last seek point, sample 23616, and lands on it
        assertEquals(2, decoder.seek(3));
        rest = MediaFiles.decodeAll(decoder);
        decoder.close();
        assertArrayEquals(Arrays.copyOfRange(all, 23616 * 4, all.length), rest);
    }

    @Test
    public void flacWithoutSeekTableDecodesButRefusesToSeek() throws Exception {
        byte[] withTable = MediaFiles.resource("tone.flac");
        // fLaC, STREAMINFO, VORBIS_COMMENT (made the last block), then the frames without the SEEKTABLE
        int vorbis = 4 + 4 + 34, seekTable = vorbis + 4 + 46, frames = seekTable + 4 + 42 * 18;
        // The copy is shorter by the seek table's 760 bytes, header included.
        byte[] flac = new byte[withTable.length - (frames - seekTable)];
        System.arraycopy(withTable, 0, flac, 0, seekTable);
        System.arraycopy(withTable, frames, flac, seekTable, withTable.length - frames);
        // 0x80 is the top bit of a block header's first byte, FLAC's last-metadata-block flag;
        // without it the decoder would look for another metadata block where the frames now start.
        flac[vorbis] |= (byte) 0x80;

        AbstractAudioDecoder decoder = AbstractAudioDecoder.open("audio/flac", files.put("/b.flac", flac));
        assertFalse(decoder.isSeekSupported());
        // -1 is how seek reports that it cannot seek.
        assertEquals(-1, decoder.seek(1));
        assertEquals(24000 * 4, MediaFiles.decodeAll(decoder).length);
        decoder.close();
    }

    @Test
    public void wavWithAnOpenEndedDataChunkHasNoDuration() throws Exception {
        // 100 frames, so the data chunk is the last 400 bytes of the file.
        byte[] wav = MediaFiles.wav(8000, 2, 100);
        // the data chunk's size field, as a streaming encoder writes it when the length is unknown
        for (int i = wav.length - 400 - 4; i < wav.length - 400; i++)
            wav[i] = (byte) 0xff;

        // streamed without Content-Length, shorter than the decoder's pre-buffer
        AbstractAudioDecoder decoder = AbstractAudioDecoder.open("audio/wav", files.put("/live/b.wav", wav));
        // A duration of 0 means the length is unknown; the size field is not taken at face value.
        assertEquals(0f, decoder.getDuration(), 0f);
        // All 400 bytes are still decoded, with the decoder stopping at the stream's end.
        assertEquals(400, MediaFiles.decodeAll(decoder).length);
        decoder.close();
    }

    @Test
    public void alacInM4aIsDecodedToItsSampleCount() throws Exception {
        String url = files.put("/a.m4a", MediaFiles.resource("tone.m4a"));

        AbstractAudioDecoder decoder = AbstractAudioDecoder.open("audio/mp4", url);
        assertTrue(decoder instanceof AlacAudioSource);
        assertEquals(44100, decoder.getSampleRate());
        assertEquals(2, decoder.getChannels());
        assertEquals(2, decoder.getBytesPerSample());
        // 44100 frames of stereo 16-bit, which is 176400 bytes.
        assertEquals(44100 * 4, MediaFiles.decodeAll(decoder).length);
        decoder.close();
    }

    @Test
    public void l16TakesRateAndChannelsFromTheContentTypeAndSwapsToLittleEndian() throws Exception {
        // Two 16-bit big-endian samples, as L16 carries them.
        String url = files.put("/a.pcm", new byte[]{0x01, 0x02, 0x03, 0x04});

        // Rate and channels come only from the content type's parameters, since the body has no
        // header.
        AbstractAudioDecoder decoder = AbstractAudioDecoder.open("audio/L16;rate=22050;channels=1", url);
        assertEquals(22050, decoder.getSampleRate());
        assertEquals(1, decoder.getChannels());
        // Each pair of bytes is swapped to the little-endian order the player writes.
        assertArrayEquals(new byte[]{0x02, 0x01, 0x04, 0x03}, MediaFiles.decodeAll(decoder));
        decoder.close();
    }

    @Test
    public void unsupportedTypesAndHttpErrorsAreRefusedWithTheirCodes() throws Exception {
        assertFalse(AbstractAudioDecoder.isSupported("audio/mpeg"));
        // Parameters after the type do not stop L16 from being recognised.
        assertTrue(AbstractAudioDecoder.isSupported("audio/L16;rate=44100"));
        try {
            AbstractAudioDecoder.open("audio/mpeg", files.put("/a.mp3", new byte[4]));
            fail();
        } catch (AbstractAudioDecoder.DecoderException e) {
            // -1 signals an unsupported type, before any HTTP status is involved.
            assertEquals(-1, e.getErrorCode());
        }
        try {
            // The replaced name gives a valid server URL for a path that was never put, so the
            // server answers 404, and that status becomes the exception's error code.
            AbstractAudioDecoder.open("audio/wav", files.put("/b.wav", new byte[0]).replace("b.wav", "missing.wav"));
            fail();
        } catch (AbstractAudioDecoder.DecoderException e) {
            assertEquals(404, e.getErrorCode());
        }
    }
}
