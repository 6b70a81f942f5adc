package com.evvera.android.bubbleupnp.renderer;

import java.io.IOException;
import java.util.logging.Logger;

import k.c.a.e;

public class AlacAudioSource extends AbstractAudioDecoder {

    private static final Logger logger = Logger.getLogger(AbstractAudioDecoder.class.getName());

    k.c.a.a decoder;

    int[] sampleBuffer = new int[16*4608];

    public AlacAudioSource(final String contentType) {
        super(contentType);
    }

    private void packSamples(byte[] outSamples, int[] inSamples, int numSamples) {

        int inOffset=0, outOffset=0;

        while (numSamples>0) {
            outSamples[outOffset++] = (byte) (inSamples[inOffset]);
            outSamples[outOffset++] = (byte) (inSamples[inOffset]>>>8);
            inOffset++;
            numSamples -= 2;
        }
    }

    public static boolean isAlac(String path) throws Exception {
        try {
            AlacAudioSource player = new AlacAudioSource(path);
            player.open();
            player.close();
            return true;
        } catch (DecoderException e) {
            return false;
        }
    }

    @Override
    public void open() throws DecoderException {
        super.open();

        try {
            decoder = e.f(openInputStream());
        } catch (IOException e1) {
            handleException(e1);
        }

        if (decoder.f)
            handleException(new IOException("can't open ALAC input stream: " + decoder.g));

        channels = k.c.a.e.b(decoder);
        bitsPerSample = k.c.a.e.a(decoder);

        sampleRate = k.c.a.e.d(decoder);
        final int numSamples = k.c.a.e.c(decoder);
        if (numSamples == -1)
            duration = 0;
        else if (sampleRate == 0)
            duration = 0;
        else
            duration = (float) Math.ceil((double) numSamples / sampleRate);
    }

    @Override
    public int read2(byte[] buffer) throws IOException {
        int count = k.c.a.e.h(decoder, sampleBuffer);

        if (count <=0) {
            logger.warning("couldn't unpack samples");
            return -1;
        }

        packSamples(buffer, sampleBuffer, count);
        return count;
    }

    @Override
    public int seek(int seconds) throws DecoderException {
        int samples = (int) ((long) seconds * sampleRate);

        position = k.c.a.e.e(decoder, samples);

        if (position == -1) {
            logger.warning("ALAC: seek failed");
            return -1;
        }
        super.open();
        k.c.a.e.g(decoder, openInputStream());
        return seconds;
    }

}
