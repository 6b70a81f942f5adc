/*
 * Plays a raw 16-bit PCM stream whose rate and channel count come from a parameter string rather
 * than a header. open() lets the base class open the stream, then fills sampleRate, channels and
 * bytesPerSample from params, with defaults of 44100 Hz and 2 channels. decode() reads into the
 * caller's buffer and reverses the bytes of each 2-byte sample in place. seek() turns seconds into
 * a byte offset from those same fields, so it must follow open().
 */
package com.evvera.android.bubbleupnp.renderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class PcmStreamSource extends AbstractAudioDecoder {

    private static final Logger logger = Logger.getLogger(PcmStreamSource.class.getName());

    /**
     * Split on ';'. The first token is ignored and every later token must be a single key=value
     * pair.
     */
    private String params;


    public PcmStreamSource(String url, String params) {
        super(url);
        this.params = params;
    }


    @Override
    public void open() throws DecoderException {
        super.open();

        // params look like " ; rate=44100; channels=2", the first token is skipped

        String[] tokens = params.split(";");
        // Only a string made entirely of separators gets here, e.g. ";;" splits to zero tokens,
        // while "" splits to one empty token and passes.
        if (tokens.length == 0) {
            throw new DecoderException(AudioTrackMediaPlayer.ERROR_DECODER_OPEN);
        }

        Map<String, String> kvMap = new HashMap<>();
        for (int i = 1; i < tokens.length; i++) {
            // The token is trimmed and then split on '='. "rate=44100" gives two parts, but
            // "rate", "a=b=c" or an empty token between two ';' do not and abort the open. A
            // repeated key keeps its last value.
            String[] parts = tokens[i].trim().split("=");
            if (parts.length != 2) {
                throw new DecoderException(AudioTrackMediaPlayer.ERROR_DECODER_OPEN);
            }
            kvMap.put(parts[0], parts[1]);
        }

        // Keys match case-sensitively, and the value is not trimmed, so "rate= 44100" fails to
        // parse and falls back to 44100.
        String param = kvMap.get("rate");
        if (param == null) {
            logger.warning("missing rate param. assuming rate=44100");
            sampleRate = 44100;
        } else {
            try {
                sampleRate = Integer.parseInt(param);
            } catch (NumberFormatException e) {
                logger.warning("invalid rate param, assuming rate=44100: " + param);
                sampleRate = 44100;
            }
        }

        bytesPerSample = 2; // 16 bits per sample

        param = kvMap.get("channels");
        if (param == null) {
            logger.warning("missing channels param. assuming channels=2");
            channels = 2;
        } else {
            try {
                channels = Integer.parseInt(param);
            } catch (NumberFormatException e) {
                logger.warning("invalid channels param, assuming channels=2: " + param);
                channels = 2;
            }
        }

        // The stream length is unknown.
        duration = 0;
    }

    @Override
    public int decode(byte[] buffer) throws IOException {

        // The swap loop reads buffer[i + 1], so it depends on len being even.
        int len = readAligned(buffer);
        if (len == -1) return -1;

        // swap the byte order of each 16-bit sample

        for (int i = 0; i < len; i += 2) {
            byte tmp = buffer[i + 1];
            buffer[i + 1] = buffer[i];
            buffer[i] = tmp;
        }

        return len;
    }

    @Override
    public int seek(int secs) throws DecoderException {
        // Constant-rate PCM maps seconds to an exact byte offset, so the requested time is
        // returned unchanged. startOffset is set before super.open(), the same order FlacSource.seek
        // uses.
        startOffset = secondsToBytes(secs);
        super.open();

        return secs;
    }

    protected long secondsToBytes(int seconds) {
        // Casting the first factor makes the whole product long. For example, 10 s at 44100 Hz
        // with 2 channels gives 10 * 44100 * 2 * 2 = 1,764,000 bytes.
        return (long) seconds * sampleRate * channels * bytesPerSample; // each sample takes 2 bytes
    }
}
