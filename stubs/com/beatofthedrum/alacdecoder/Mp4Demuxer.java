// Part of the stand-in for the ALAC decoder library com.beatofthedrum.alacdecoder: reads the MP4
// boxes up to the media data and builds the packet table of the first ALAC track.
package com.beatofthedrum.alacdecoder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

class Mp4Demuxer {

    private static final class Track {
        boolean alac;
        int[] sttsCounts, sttsDeltas;
        int[] sampleSizes;
        int uniformSize;
        int sampleCount;
        long[] chunkOffsets;
        int[] stscFirstChunk, stscSamplesPerChunk;
    }

    static void readHeader(AlacContext ac) throws IOException {
        Track found = null;
        while (true) {
            long[] header = readBoxHeader(ac);
            if (header == null)
                throw new IOException("ALAC: no media data");
            long size = header[0];
            String type = fourcc((int) header[1]);
            long payload = size - header[2];
            if (type.equals("moov")) {
                byte[] data = new byte[(int) payload];
                readFully(ac, data);
                found = parseMoov(ac, data);
            } else if (type.equals("mdat")) {
                if (found == null)
                    throw new IOException("ALAC: media data before the moov box cannot be streamed");
                buildPackets(ac, found);
                return;
            } else {
                skipFully(ac, payload);
            }
        }
    }

    /** {size, type, header length}, or null at the end of the stream. */
    private static long[] readBoxHeader(AlacContext ac) throws IOException {
        byte[] h = new byte[8];
        int first = ac.input.read();
        if (first == -1)
            return null;
        h[0] = (byte) first;
        ac.inputOffset++;
        byte[] rest = new byte[7];
        readFully(ac, rest);
        System.arraycopy(rest, 0, h, 1, 7);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(h));
        long size = in.readInt() & 0xffffffffL;
        int type = in.readInt();
        long headerLength = 8;
        if (size == 1) {
            byte[] large = new byte[8];
            readFully(ac, large);
            size = new DataInputStream(new ByteArrayInputStream(large)).readLong();
            headerLength = 16;
        } else if (size == 0) {
            size = Long.MAX_VALUE;
        }
        if (size < headerLength)
            throw new IOException("ALAC: bad box size");
        return new long[]{size, type, headerLength};
    }

    private static Track parseMoov(AlacContext ac, byte[] moov) throws IOException {
        Track[] result = new Track[1];
        walk(ac, moov, 0, moov.length, result, null);
        if (result[0] == null)
            throw new IOException("ALAC: no ALAC track");
        return result[0];
    }

    /** Walks the boxes in data[from, to); track is the trak being read, if any. */
    private static void walk(AlacContext ac, byte[] data, int from, int to, Track[] result, Track track) throws IOException {
        int pos = from;
        while (pos + 8 <= to) {
            long size = readUInt(data, pos);
            String type = fourcc((int) readUInt(data, pos + 4));
            int headerLength = 8;
            if (size == 1) {
                size = ((long) readUInt(data, pos + 8) << 32) | readUInt(data, pos + 12);
                headerLength = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < headerLength || pos + size > to)
                throw new IOException("ALAC: bad box " + type);
            int body = pos + headerLength;
            int end = (int) (pos + size);
            switch (type) {
                case "trak":
                    if (result[0] == null) {
                        Track t = new Track();
                        walk(ac, data, body, end, result, t);
                        if (t.alac)
                            result[0] = t;
                    }
                    break;
                case "mdia":
                case "minf":
                case "stbl":
                    walk(ac, data, body, end, result, track);
                    break;
                case "stsd":
                    if (track != null)
                        parseStsd(ac, data, body, end, track);
                    break;
                case "stts":
                    if (track != null) {
                        int n = (int) readUInt(data, body + 4);
                        track.sttsCounts = new int[n];
                        track.sttsDeltas = new int[n];
                        for (int i = 0; i < n; i++) {
                            track.sttsCounts[i] = (int) readUInt(data, body + 8 + 8 * i);
                            track.sttsDeltas[i] = (int) readUInt(data, body + 12 + 8 * i);
                        }
                    }
                    break;
                case "stsz":
                    if (track != null) {
                        track.uniformSize = (int) readUInt(data, body + 4);
                        track.sampleCount = (int) readUInt(data, body + 8);
                        if (track.uniformSize == 0) {
                            track.sampleSizes = new int[track.sampleCount];
                            for (int i = 0; i < track.sampleCount; i++)
                                track.sampleSizes[i] = (int) readUInt(data, body + 12 + 4 * i);
                        }
                    }
                    break;
                case "stco":
                case "co64":
                    if (track != null) {
                        int n = (int) readUInt(data, body + 4);
                        track.chunkOffsets = new long[n];
                        for (int i = 0; i < n; i++) {
                            track.chunkOffsets[i] = type.equals("stco") ? readUInt(data, body + 8 + 4 * i)
                                    : ((long) readUInt(data, body + 8 + 8 * i) << 32) | readUInt(data, body + 12 + 8 * i);
                        }
                    }
                    break;
                case "stsc":
                    if (track != null) {
                        int n = (int) readUInt(data, body + 4);
                        track.stscFirstChunk = new int[n];
                        track.stscSamplesPerChunk = new int[n];
                        for (int i = 0; i < n; i++) {
                            track.stscFirstChunk[i] = (int) readUInt(data, body + 8 + 12 * i);
                            track.stscSamplesPerChunk[i] = (int) readUInt(data, body + 12 + 12 * i);
                        }
                    }
                    break;
                default:
                    break;
            }
            pos = end;
        }
    }

    /** The audio sample entry "alac" and, inside it, the ALACSpecificConfig. */
    private static void parseStsd(AlacContext ac, byte[] data, int body, int end, Track track) throws IOException {
        int pos = body + 8; // version, flags, entry count
        while (pos + 8 <= end) {
            int size = (int) readUInt(data, pos);
            String format = fourcc((int) readUInt(data, pos + 4));
            if (size < 8 || pos + size > end)
                throw new IOException("ALAC: bad sample description");
            if (format.equals("alac")) {
                // 8-byte box header, 28-byte audio sample entry, then the "alac" config box
                int config = pos + 8 + 28;
                if (config + 12 + 24 > pos + size || !fourcc((int) readUInt(data, config + 4)).equals("alac"))
                    throw new IOException("ALAC: no decoder configuration");
                int c = config + 12; // box header plus version and flags
                ac.frameLength = (int) readUInt(data, c);
                ac.bitDepth = data[c + 5] & 0xff;
                ac.pb = data[c + 6] & 0xff;
                ac.mb = data[c + 7] & 0xff;
                ac.kb = data[c + 8] & 0xff;
                ac.numChannels = data[c + 9] & 0xff;
                ac.sampleRate = (int) readUInt(data, c + 20);
                track.alac = true;
                return;
            }
            pos += size;
        }
    }

    /** Per packet size, file offset and duration, from stsz, stsc, stco and stts. */
    private static void buildPackets(AlacContext ac, Track t) throws IOException {
        int count = t.sampleSizes != null ? t.sampleSizes.length : t.sampleCount;
        if (t.chunkOffsets == null || t.stscFirstChunk == null || t.sttsCounts == null)
            throw new IOException("ALAC: incomplete sample table");
        ac.packetSizes = new int[count];
        ac.packetOffsets = new long[count];
        ac.packetDurations = new int[count];
        int sample = 0;
        for (int chunk = 0; chunk < t.chunkOffsets.length && sample < count; chunk++) {
            int entry = 0;
            while (entry + 1 < t.stscFirstChunk.length && t.stscFirstChunk[entry + 1] <= chunk + 1)
                entry++;
            long offset = t.chunkOffsets[chunk];
            for (int i = 0; i < t.stscSamplesPerChunk[entry] && sample < count; i++, sample++) {
                int size = t.sampleSizes != null ? t.sampleSizes[sample] : t.uniformSize;
                ac.packetSizes[sample] = size;
                ac.packetOffsets[sample] = offset;
                offset += size;
            }
        }
        int index = 0;
        for (int i = 0; i < t.sttsCounts.length; i++)
            for (int j = 0; j < t.sttsCounts[i] && index < count; j++)
                ac.packetDurations[index++] = t.sttsDeltas[i];
        if (sample < count || index < count)
            throw new IOException("ALAC: inconsistent sample table");
    }

    static void readFully(AlacContext ac, byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int n = ac.input.read(buffer, done, buffer.length - done);
            if (n == -1)
                throw new EOFException("ALAC: unexpected end of stream");
            done += n;
        }
        ac.inputOffset += buffer.length;
    }

    static void skipFully(AlacContext ac, long count) throws IOException {
        byte[] scratch = new byte[8192];
        long left = count;
        while (left > 0) {
            int n = ac.input.read(scratch, 0, (int) Math.min(scratch.length, left));
            if (n == -1)
                throw new EOFException("ALAC: unexpected end of stream");
            left -= n;
        }
        ac.inputOffset += count;
    }

    private static long readUInt(byte[] data, int pos) throws IOException {
        if (pos < 0 || pos + 4 > data.length)
            throw new IOException("ALAC: truncated box");
        return ((data[pos] & 0xffL) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
    }

    private static String fourcc(int value) {
        return new String(new char[]{(char) ((value >>> 24) & 0xff), (char) ((value >>> 16) & 0xff), (char) ((value >>> 8) & 0xff), (char) (value & 0xff)});
    }
}
