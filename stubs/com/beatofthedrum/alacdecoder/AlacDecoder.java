// Part of the stand-in for the ALAC decoder library com.beatofthedrum.alacdecoder: decodes one
// ALAC packet (adaptive Rice-coded residuals, adaptive LPC, stereo decorrelation).
package com.beatofthedrum.alacdecoder;

import java.io.IOException;

class AlacDecoder {
    private static final int ELEMENT_SCE = 0, ELEMENT_CPE = 1, ELEMENT_LFE = 3, ELEMENT_END = 7;

    private final AlacContext ac;
    private final int[][] output;
    private final int[] residuals;
    private final int[][] shifted;

    private byte[] data;
    private long bitPosition;
    private long bitLimit;

    AlacDecoder(AlacContext ac) throws IOException {
        this.ac = ac;
        if (ac.frameLength <= 0 || ac.numChannels <= 0 || ac.numChannels > 8 || ac.bitDepth <= 0 || ac.bitDepth > 32)
            throw new IOException("ALAC: unsupported configuration");
        output = new int[ac.numChannels][ac.frameLength];
        shifted = new int[2][ac.frameLength];
        residuals = new int[ac.frameLength];
    }

    /** Decodes a packet into dest (see AlacUtils.AlacUnpackSamples); returns the PCM byte count. */
    int decodePacket(byte[] packet, int[] dest) throws IOException {
        data = packet;
        bitPosition = 0;
        bitLimit = (long) packet.length * 8;
        int channel = 0;
        int samples = -1;
        while (bitLimit - bitPosition >= 3) {
            int element = readBits(3);
            if (element == ELEMENT_END)
                break;
            if (element != ELEMENT_SCE && element != ELEMENT_CPE && element != ELEMENT_LFE)
                throw new IOException("ALAC: unsupported element " + element);
            int channels = element == ELEMENT_CPE ? 2 : 1;
            if (channel + channels > ac.numChannels)
                throw new IOException("ALAC: too many channels");
            int n = decodeElement(channel, channels);
            if (samples != -1 && n != samples)
                throw new IOException("ALAC: channel lengths differ");
            samples = n;
            channel += channels;
        }
        if (samples <= 0)
            return 0;
        int bytesPerSample = ac.bitDepth == 16 ? 2 : (ac.bitDepth + 7) / 8;
        int needed = ac.bitDepth == 16 ? samples * ac.numChannels : samples * ac.numChannels * bytesPerSample;
        if (needed > dest.length)
            throw new IOException("ALAC: output buffer too small");
        int o = 0;
        for (int i = 0; i < samples; i++) {
            for (int ch = 0; ch < ac.numChannels; ch++) {
                int value = output[ch][i];
                if (ac.bitDepth == 16) {
                    dest[o++] = value;
                } else {
                    for (int b = 0; b < bytesPerSample; b++)
                        dest[o++] = (value >> (8 * b)) & 0xff;
                }
            }
        }
        return samples * ac.numChannels * bytesPerSample;
    }

    private int decodeElement(int first, int channels) throws IOException {
        readBits(4); // element instance tag
        if (readBits(12) != 0)
            throw new IOException("ALAC: bad element header");
        boolean hasSize = readBits(1) == 1;
        int extraBits = readBits(2) * 8;
        boolean compressed = readBits(1) == 0;
        int samples = hasSize ? readBits(32) : ac.frameLength;
        if (samples <= 0 || samples > ac.frameLength)
            throw new IOException("ALAC: bad frame length " + samples);
        int bps = ac.bitDepth - extraBits + channels - 1;
        if (bps > 32 || bps <= 0)
            throw new IOException("ALAC: bad sample size");

        if (!compressed) {
            for (int i = 0; i < samples; i++)
                for (int ch = 0; ch < channels; ch++)
                    output[first + ch][i] = signExtend(readBits(ac.bitDepth), ac.bitDepth);
            return samples;
        }

        int mixShift = readBits(8);
        int mixWeight = (byte) readBits(8);
        int[] mode = new int[channels];
        int[] quant = new int[channels];
        int[] historyMult = new int[channels];
        int[][] coefs = new int[channels][];
        for (int ch = 0; ch < channels; ch++) {
            mode[ch] = readBits(4);
            quant[ch] = readBits(4);
            historyMult[ch] = readBits(3);
            int order = readBits(5);
            if (quant[ch] == 0 && order != 0)
                throw new IOException("ALAC: bad predictor");
            coefs[ch] = new int[order];
            // the newest sample's coefficient comes first
            for (int i = order - 1; i >= 0; i--)
                coefs[ch][i] = (short) readBits(16);
        }
        if (extraBits != 0) {
            for (int i = 0; i < samples; i++)
                for (int ch = 0; ch < channels; ch++)
                    shifted[ch][i] = readBits(extraBits);
        }
        for (int ch = 0; ch < channels; ch++) {
            int[] out = output[first + ch];
            riceDecode(residuals, samples, bps, historyMult[ch] * ac.pb / 4);
            if (mode[ch] == 15)
                predict(residuals, residuals, samples, bps, null, 31, 0);
            else if (mode[ch] != 0)
                throw new IOException("ALAC: unknown prediction mode " + mode[ch]);
            predict(residuals, out, samples, bps, coefs[ch], coefs[ch].length, quant[ch]);
        }
        if (channels == 2 && mixWeight != 0) {
            int[] left = output[first], right = output[first + 1];
            for (int i = 0; i < samples; i++) {
                int a = left[i], b = right[i];
                a -= (b * mixWeight) >> mixShift;
                b += a;
                left[i] = b;
                right[i] = a;
            }
        }
        if (extraBits != 0) {
            for (int ch = 0; ch < channels; ch++)
                for (int i = 0; i < samples; i++)
                    output[first + ch][i] = (output[first + ch][i] << extraBits) | shifted[ch][i];
        }
        return samples;
    }

    /** Adaptive Golomb-Rice residuals, with runs of zeros when the history gets small. */
    private void riceDecode(int[] out, int samples, int bps, int historyMult) throws IOException {
        int history = ac.mb;
        int signModifier = 0;
        for (int i = 0; i < samples; i++) {
            int k = Math.min(log2((history >> 9) + 3), ac.kb);
            int x = readScalar(k, bps) + signModifier;
            signModifier = 0;
            out[i] = (x >>> 1) ^ -(x & 1);
            if (Integer.compareUnsigned(x, 0xffff) > 0)
                history = 0xffff;
            else
                history += x * historyMult - ((history * historyMult) >> 9);
            if (history < 128 && i + 1 < samples) {
                k = Math.min(7 - log2(history) + ((history + 16) >> 6), ac.kb);
                int run = readScalar(k, 16);
                if (run > 0) {
                    if (run >= samples - i)
                        throw new IOException("ALAC: zero run too long");
                    for (int j = 1; j <= run; j++)
                        out[i + j] = 0;
                    i += run;
                }
                if (run <= 0xffff)
                    signModifier = 1;
                history = 0;
            }
        }
    }

    private int readScalar(int k, int bps) throws IOException {
        int x = 0;
        while (x < 9 && readBits(1) == 1)
            x++;
        if (x > 8)
            return readBits(bps);
        if (k != 1) {
            int extra = peekBits(k);
            x = (x << k) - x;
            if (extra > 1) {
                x += extra - 1;
                skipBits(k);
            } else {
                skipBits(k - 1);
            }
        }
        return x;
    }

    /** Adaptive LPC: order 31 is the plain first-order predictor. */
    private static void predict(int[] error, int[] out, int samples, int bps, int[] coefs, int order, int quant) {
        out[0] = error[0];
        if (samples <= 1)
            return;
        if (order == 0) {
            System.arraycopy(error, 1, out, 1, samples - 1);
            return;
        }
        if (order == 31) {
            for (int i = 1; i < samples; i++)
                out[i] = signExtend(out[i - 1] + error[i], bps);
            return;
        }
        int i;
        for (i = 1; i <= order && i < samples; i++)
            out[i] = signExtend(out[i - 1] + error[i], bps);
        for (; i < samples; i++) {
            int base = i - order - 1;
            int d = out[base];
            int errorValue = error[i];
            int sum = 0;
            for (int j = 0; j < order; j++)
                sum += (out[base + 1 + j] - d) * coefs[j];
            int value = (int) ((sum + (1L << (quant - 1))) >> quant);
            out[i] = signExtend(value + d + errorValue, bps);
            int errorSign = Integer.signum(errorValue);
            for (int j = 0; errorSign != 0 && j < order && errorValue * errorSign > 0; j++) {
                int delta = d - out[base + 1 + j];
                int sign = Integer.signum(delta) * errorSign;
                coefs[j] -= sign;
                errorValue -= ((delta * sign) >> quant) * (j + 1);
            }
        }
    }

    private static int signExtend(int value, int bits) {
        int shift = 32 - bits;
        return shift <= 0 ? value : (value << shift) >> shift;
    }

    private static int log2(int value) {
        return value <= 0 ? 0 : 31 - Integer.numberOfLeadingZeros(value);
    }

    private int readBits(int count) throws IOException {
        int value = peekBits(count);
        bitPosition += count;
        return value;
    }

    private void skipBits(int count) {
        bitPosition += count;
    }

    private int peekBits(int count) throws IOException {
        if (count == 0)
            return 0;
        if (bitPosition + count > bitLimit)
            throw new IOException("ALAC: packet too short");
        long value = 0;
        long pos = bitPosition;
        for (int left = count; left > 0; ) {
            int b = data[(int) (pos >>> 3)] & 0xff;
            int offset = (int) (pos & 7);
            int take = Math.min(8 - offset, left);
            value = (value << take) | ((b >>> (8 - offset - take)) & ((1 << take) - 1));
            left -= take;
            pos += take;
        }
        return (int) value;
    }
}
