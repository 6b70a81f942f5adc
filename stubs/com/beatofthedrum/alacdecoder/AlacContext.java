// Stand-in for the ALAC decoder library com.beatofthedrum.alacdecoder (served by no registry): the
// state of one ALAC stream in an MP4 (M4A) container read from an InputStream.
package com.beatofthedrum.alacdecoder;

import java.io.InputStream;

public class AlacContext {
    public boolean error;
    public String error_message;

    InputStream input;
    /** Byte offset in the file of the next byte read from input. */
    long inputOffset;

    // ALACSpecificConfig ("magic cookie")
    int frameLength;
    int bitDepth;
    int pb;
    int mb;
    int kb;
    int numChannels;
    int sampleRate;

    /** Per packet (ALAC frame): size in bytes, offset in the file and PCM frames it holds. */
    int[] packetSizes;
    long[] packetOffsets;
    int[] packetDurations;
    int currentPacket;

    AlacDecoder decoder;
}
