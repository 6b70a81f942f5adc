package com.evvera.android.bubbleupnp.renderer;

import java.io.IOException;
import java.util.logging.Logger;

import s.g.a.c;
import s.g.a.f;
import s.g.a.k.k_2;
import s.g.a.m.e;
import s.g.a.m.h_2;
import s.g.a.m.i_2;
import s.g.a.m.j_2;
import s.g.a.n.b;

/**
 * Decodes FLAC through the c decoder. Seeking needs a seek table, so isReady stays false until one
 * has been seen.
 */
public class FlacSource extends AudioDecoder {
    private static final Logger logger = Logger.getLogger(FlacSource.class.getName());

    c decoder;
    i_2 seekTable;
    b frame;
    boolean hasValidStreamInfo;

    public FlacSource(String source_stream) {
        super(source_stream);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public boolean isReady() {
        return super.isReady() && seekTable != null;
    }


    @Override
    public void open() throws DecoderException {
        super.open();

        decoder = new c(getStream());
        // Only metadata blocks of type i_2 are kept. If several arrive, the last one wins.
        decoder.a(new f() {
            @Override
            public void a(e flacMetadataBlock) {
                if (!(flacMetadataBlock instanceof i_2)) return;
                seekTable = (i_2) flacMetadataBlock;
            }


            @Override
            public void b(String err) {
                logger.warning("error processing FLAC: " + err);
            }
        });
        try {
            j_2 si = decoder.j();
            decoder.g(si);
            if (seekTable != null)
                logger.info("found seek table");
            else logger.info("no seek table found");

            logger.info("minFrameSize : " + si.g());
            logger.info("maxFrameSize : " + si.e());

            // Gapless playback is offered only when both the minimum and maximum frame sizes are
            // non-zero.
            hasValidStreamInfo = si.g() != 0 && si.e() != 0;

            sampleRate = si.h();
            channels = si.c();
            // Whole bytes per sample: 16 bits gives 2, and 24 bits gives 3.
            bytesPerSample = si.b() / 8;
            int bitsPerSample = si.b();
            // This check must come before the division by sampleRate below.
            if (channels == 0 || sampleRate == 0 || bitsPerSample == 0) {
                throw new IOException("channel, samplerate or bps is 0");
            }
            duration = si.i() / sampleRate;

        } catch (IOException e) {
            fail(e);
        }
    }


    @Override
    public int decode(byte[] buffer) throws IOException {
        k_2 frame0 = decoder.h();
        if (frame0 == null) return -1;
        // The previous frame object is passed back in. buffer must hold at least frame.d() bytes,
        // or arraycopy throws.
        frame = decoder.c(frame0, frame);

        int size = frame.d();

        System.arraycopy(frame.c(), 0, buffer, 0, size);

        return size;
    }

    @Override
    public int seek(int target) throws DecoderException {
        if (seekTable == null) {
            logger.warning("no seektable found");
            return -1;
        }

        // For example, 30 s at 44100 Hz gives sample 1,323,000.
        int targetSample = sampleRate * target;

        // Uses the last seek point at or before the target: the first point past it stops the
        // search and its predecessor is taken. Starting at 1 makes point 0 the fallback. A target
        // past the last point returns -1.
        for (int i = 1; i < seekTable.c(); i++) {
            if (seekTable.b(i).a() <= targetSample) continue;
            h_2 seekPoint = seekTable.b(i - 1);
            logger.info("found seekpoint: " + (i - 1) + ": " + seekPoint);
            position = seekPoint.b() + decoder.e();
            super.open();
            decoder.o(seekPoint);
            decoder.n(getStream());

            // Returns where playback actually lands: sample 1,300,000 at 44100 Hz is 29 s.
            return (int) (seekPoint.a() / sampleRate);
        }
        return -1;
    }

    public boolean isGapless() {
        return hasValidStreamInfo;
    }
}
