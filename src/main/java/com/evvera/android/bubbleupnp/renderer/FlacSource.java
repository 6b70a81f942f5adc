package com.evvera.android.bubbleupnp.renderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.logging.Logger;

import org.jflac.FLACDecoder;
import org.jflac.FrameListener;
import org.jflac.frame.Frame;
import org.jflac.io.BitOutputStream;
import org.jflac.metadata.Metadata;
import org.jflac.metadata.SeekPoint;
import org.jflac.metadata.SeekTable;
import org.jflac.metadata.StreamInfo;
import org.jflac.util.ByteData;

/**
 * Decodes FLAC through the FLACDecoder. Seeking needs a seek table, so isReady stays false until one
 * has been seen.
 */
public class FlacSource extends AbstractAudioDecoder {
    private static final Logger logger = Logger.getLogger(FlacSource.class.getName());

    FLACDecoder decoder;
    SeekTable seekTable;
    ByteData frame;
    boolean hasValidStreamInfo;
    StreamInfo streamInfo;
    long firstFrameOffset;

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

        decoder = new FLACDecoder(getStream());
        // Only metadata blocks of type SeekTable are kept. If several arrive, the last one wins.
        decoder.addFrameListener(new FrameListener() {
            @Override
            public void processMetadata(Metadata flacMetadataBlock) {
                if (!(flacMetadataBlock instanceof SeekTable)) return;
                seekTable = (SeekTable) flacMetadataBlock;
            }


            @Override
            public void processFrame(Frame flacFrame) {
            }

            @Override
            public void processError(String err) {
                logger.warning("error processing FLAC: " + err);
            }
        });
        try {
            StreamInfo si = decoder.readStreamInfo();
            decoder.readMetadata(si);
            // Seek table offsets count from the first frame, which follows the metadata.
            firstFrameOffset = decoder.getTotalBytesRead();
            streamInfo = si;
            if (seekTable != null)
                logger.info("found seek table");
            else logger.info("no seek table found");

            logger.info("minFrameSize : " + si.getMinFrameSize());
            logger.info("maxFrameSize : " + si.getMaxFrameSize());

            // Gapless playback is offered only when both the minimum and maximum frame sizes are
            // non-zero.
            hasValidStreamInfo = si.getMinFrameSize() != 0 && si.getMaxFrameSize() != 0;

            sampleRate = si.getSampleRate();
            channels = si.getChannels();
            // Whole bytes per sample: 16 bits gives 2, and 24 bits gives 3.
            bytesPerSample = si.getBitsPerSample() / 8;
            int bitsPerSample = si.getBitsPerSample();
            // This check must come before the division by sampleRate below.
            if (channels == 0 || sampleRate == 0 || bitsPerSample == 0) {
                throw new IOException("channel, samplerate or bps is 0");
            }
            duration = si.getTotalSamples() / sampleRate;

        } catch (IOException e) {
            handleError(e);
        }
    }


    @Override
    public int decode(byte[] buffer) throws IOException {
        Frame frame0 = decoder.readNextFrame();
        if (frame0 == null) return -1;
        // The previous frame object is passed back in. buffer must hold at least frame.getLen() bytes,
        // or arraycopy throws.
        frame = decoder.decodeFrame(frame0, frame);

        int size = frame.getLen();

        System.arraycopy(frame.getData(), 0, buffer, 0, size);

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
        // past the last point uses the last point.
        for (int i = 1; i <= seekTable.numberOfPoints(); i++) {
            if (i < seekTable.numberOfPoints() && seekTable.getSeekPoint(i).getSampleNumber() <= targetSample) continue;
            SeekPoint seekPoint = seekTable.getSeekPoint(i - 1);
            logger.info("found seekpoint: " + (i - 1) + ": " + seekPoint);
            startOffset = seekPoint.getStreamOffset() + firstFrameOffset;
            super.open();
            decoder = new FLACDecoder(new SequenceInputStream(new ByteArrayInputStream(streamHeader()), getStream()));
            try {
                decoder.readMetadata(decoder.readStreamInfo());
            } catch (IOException e) {
                handleError(e);
            }

            // Returns where playback actually lands: sample 1,300,000 at 44100 Hz is 29 s.
            return (int) (seekPoint.getSampleNumber() / sampleRate);
        }
        return -1;
    }

    /**
     * The stream marker and the stream info block alone: a decoder reading them and then the
     * frames from a seek point decodes those frames.
     */
    private byte[] streamHeader() throws DecoderException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{'f', 'L', 'a', 'C'});
            BitOutputStream bits = new BitOutputStream(out);
            streamInfo.write(bits, true);
            bits.flushByteAligned();
            return out.toByteArray();
        } catch (IOException e) {
            throw new DecoderException(AudioTrackMediaPlayer.ERROR_IO, e);
        }
    }

    public boolean isGapless() {
        return hasValidStreamInfo;
    }
}
