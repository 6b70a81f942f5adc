/*
 * Decodes ALAC audio with the AlacUtils decoder, reading from the stream that AbstractAudioDecoder
 * provides. open() must run first: it builds the decoder context and fills in channels,
 * bytesPerSample, sampleRate and duration. decode() then unpacks one batch into sampleBuffer and
 * packs it into the caller's byte buffer. seek() asks the decoder for a start offset, reopens the
 * base stream and rebinds the decoder to it.
 */
package com.evvera.android.bubbleupnp.renderer;

import java.io.IOException;
import java.util.logging.Logger;

import com.beatofthedrum.alacdecoder.AlacUtils;

public class AlacAudioSource extends AbstractAudioDecoder {

    private static final Logger logger = Logger.getLogger(AbstractAudioDecoder.class.getName());

    com.beatofthedrum.alacdecoder.AlacContext decoder;

    /**
     * Scratch buffer that every decode call reuses, sized to 16 × 4608 ints.
     */
    int[] sampleBuffer = new int[16*4608];

    public AlacAudioSource(final String contentType) {
        super(contentType);
    }

    /**
     * Writes two bytes per input int, low byte first, and lowers numSamples by two per pair, so
     * numSamples counts output bytes. For example, 8 consumes four ints and writes eight bytes,
     * and an odd value still writes a full final pair.
     */
    private void packSamples(byte[] outSamples, int[] inSamples, int numSamples) {

        int inOffset=0, outOffset=0;

        while (numSamples>0) {
            outSamples[outOffset++] = (byte) (inSamples[inOffset]);
            outSamples[outOffset++] = (byte) (inSamples[inOffset]>>>8);
            inOffset++;
            numSamples -= 2;
        }
    }

    /**
     * The argument is passed to the constructor as its content type. The result is true when
     * open() raises no DecoderException, and any other exception propagates.
     */
    public static boolean isAlac(String path) throws Exception {
        try {
            AlacAudioSource player = new AlacAudioSource(path);
            player.open();
            player.release();
            return true;
        } catch (DecoderException e) {
            return false;
        }
    }

    @Override
    public void open() throws DecoderException {
        super.open();

        try {
            decoder = AlacUtils.AlacOpenFileInput(getStream());
        } catch (IOException e1) {
            handleError(e1);
        }

        if (decoder.error)
            handleError(new IOException("can't open ALAC input stream: " + decoder.error_message));

        channels = com.beatofthedrum.alacdecoder.AlacUtils.AlacGetNumChannels(decoder);
        bytesPerSample = com.beatofthedrum.alacdecoder.AlacUtils.AlacGetBitsPerSample(decoder) / 8;

        sampleRate = com.beatofthedrum.alacdecoder.AlacUtils.AlacGetSampleRate(decoder);
        final int numSamples = com.beatofthedrum.alacdecoder.AlacUtils.AlacGetNumSamples(decoder);
        // Duration is in whole seconds, rounded up, and an unknown sample count (-1) or a zero
        // rate gives 0. For example, 100000 samples at 44100 Hz is 2.27 s, stored as 3.
        if (numSamples == -1)
            duration = 0;
        else if (sampleRate == 0)
            duration = 0;
        else
            duration = (float) Math.ceil((double) numSamples / sampleRate);
    }

    @Override
    public int decode(byte[] buffer) throws IOException {
        // A positive count is both what packSamples consumes and what decode returns, while zero
        // or less ends decoding with -1.
        int count = com.beatofthedrum.alacdecoder.AlacUtils.AlacUnpackSamples(decoder, sampleBuffer);

        if (count <=0) {
            logger.warning("couldn't unpack samples");
            return -1;
        }

        packSamples(buffer, sampleBuffer, count);
        return count;
    }

    @Override
    public int seek(int seconds) throws DecoderException {
        // The multiply is done in long before narrowing; for example, 3600 s at 44100 Hz gives
        // 158,760,000 samples.
        int samples = (int) ((long) seconds * sampleRate);

        startOffset = com.beatofthedrum.alacdecoder.AlacUtils.AlacGetSeekPosition(decoder, samples);

        if (startOffset == -1) {
            logger.warning("ALAC: seek failed");
            return -1;
        }
        // startOffset is set before the base stream is reopened, and the existing decoder context
        // is then pointed at the new stream rather than opened again.
        super.open();
        com.beatofthedrum.alacdecoder.AlacUtils.AlacSetInputStream(decoder, getStream());
        return seconds;
    }

}
