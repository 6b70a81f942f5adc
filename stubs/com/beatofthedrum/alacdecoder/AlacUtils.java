// Stand-in for the ALAC decoder library com.beatofthedrum.alacdecoder (served by no registry):
// opens an ALAC track of an MP4 (M4A) file read from a stream, whose moov box must come before its
// media data, and decodes it packet by packet into PCM samples.
package com.beatofthedrum.alacdecoder;

import java.io.IOException;
import java.io.InputStream;

public class AlacUtils {

    public static AlacContext AlacOpenFileInput(InputStream input) throws IOException {
        AlacContext ac = new AlacContext();
        ac.input = input;
        try {
            Mp4Demuxer.readHeader(ac);
            ac.decoder = new AlacDecoder(ac);
        } catch (IOException e) {
            ac.error = true;
            ac.error_message = e.getMessage();
        }
        return ac;
    }

    public static int AlacGetBitsPerSample(AlacContext ac) {
        return ac.bitDepth;
    }

    public static int AlacGetNumChannels(AlacContext ac) {
        return ac.numChannels;
    }

    public static int AlacGetSampleRate(AlacContext ac) {
        return ac.sampleRate;
    }

    /** PCM frames in the track, -1 when unknown. */
    public static int AlacGetNumSamples(AlacContext ac) {
        if (ac.packetDurations == null)
            return -1;
        long total = 0;
        for (int duration : ac.packetDurations)
            total += duration;
        return (int) total;
    }

    /**
     * Decodes the next packet into dest: one int per 16-bit sample, or one int per byte (low byte
     * first) at other depths, channels interleaved. Returns the number of PCM bytes, 0 at the end
     * and -1 on error.
     */
    public static int AlacUnpackSamples(AlacContext ac, int[] dest) {
        if (ac.error || ac.currentPacket >= ac.packetSizes.length)
            return 0;
        try {
            long skip = ac.packetOffsets[ac.currentPacket] - ac.inputOffset;
            if (skip < 0)
                throw new IOException("ALAC: packets out of file order");
            Mp4Demuxer.skipFully(ac, skip);
            byte[] packet = new byte[ac.packetSizes[ac.currentPacket]];
            Mp4Demuxer.readFully(ac, packet);
            ac.currentPacket++;
            return ac.decoder.decodePacket(packet, dest);
        } catch (IOException e) {
            ac.error = true;
            ac.error_message = e.getMessage();
            return -1;
        }
    }

    /**
     * Moves to the packet that holds PCM frame sample. Returns the file offset the input must
     * continue from (see AlacSetInputStream), or -1 when the sample is past the end.
     */
    public static int AlacGetSeekPosition(AlacContext ac, int sample) {
        if (ac.packetDurations == null || sample < 0)
            return -1;
        long start = 0;
        for (int i = 0; i < ac.packetDurations.length; i++) {
            if (sample < start + ac.packetDurations[i]) {
                ac.currentPacket = i;
                return (int) ac.packetOffsets[i];
            }
            start += ac.packetDurations[i];
        }
        return -1;
    }

    /** Continues reading from input, which starts at the offset AlacGetSeekPosition returned. */
    public static void AlacSetInputStream(AlacContext ac, InputStream input) {
        ac.input = input;
        ac.inputOffset = ac.currentPacket < ac.packetOffsets.length ? ac.packetOffsets[ac.currentPacket] : ac.inputOffset;
        ac.error = false;
        ac.error_message = null;
    }
}
