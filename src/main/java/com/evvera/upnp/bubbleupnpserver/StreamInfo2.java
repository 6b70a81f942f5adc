/*
 * Holds one probed stream as public fields filled key by key from probe output, with codec and
 * type tests, a validity check, duration and bit-depth helpers, and a descending bitrate ordering.
 */
package com.evvera.upnp.bubbleupnpserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class StreamInfo2 {
    /**
     * -1 means no index was read, and isValid rejects such a stream.
     */
    public int index = -1;
    public String language = null;
    public String title = "Untitled";
    public String codecType;
    public String codecName;
    public boolean forced = false;
    public int width;
    public int height;
    public float frameRate;
    public int level;
    public int bitsPerSample;
    public int bitsPerRawSample;
    /**
     * -1 marks an unknown duration, and getDuration then falls back to the linked format.
     */
    public double duration = -1;
    public int channels;
    public String channelLayout;
    public String sampleFormat;
    public int sampleRate;
    public String pixelFormat;
    public String profile;
    public int variantBitrate;
    public List<SideData> sideData = new ArrayList<>();
    StreamInfo format;

    /**
     * Needs a space after High: High 10 matches, but a plain High profile does not.
     */
    public boolean isHighProfileH264() {
        return isH264() && profile != null && profile.startsWith("High ");
    }

    public boolean isAudio() {
        return "audio".equals(codecType);
    }

    public boolean isH264() {
        return "h264".equals(codecName);
    }

    public boolean isHevc() {
        return "hevc".equals(codecName);
    }

    public boolean isMjpeg() {
        return "mjpeg".equals(codecName);
    }

    public boolean isSubtitle() {
        return "subtitle".equals(codecType);
    }

    public boolean isVp9() {
        return "vp9".equals(codecName);
    }

    /**
     * Requires an index and a non-empty codec type; an audio stream also needs a nonzero channel
     * count.
     */
    public boolean isValid() {
        if (isAudio()) {
            if (channels == 0)
                return false;
        }
        return index != -1 && !StringUtils.isEmpty(codecType);
    }

    public boolean isVideo() {
        return "video".equals(codecType);
    }

    public void setFormat(StreamInfo format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "index: %d, codec type: %s, language: %s, title: %s",
                index, codecType, language, title);
    }

    // prefer the raw sample bit depth when known
    public int getBitDepth() {
        // For example, raw depth 0 and sample depth 16 give 16.
        return bitsPerRawSample > 0 ? bitsPerRawSample : bitsPerSample;
    }

    /**
     * A parsed duration of 0 is returned as is, while -1 with no format linked yields -1.
     */
    public double getDuration() {
        if (duration >= 0)
            return duration;

        return format != null ? format.duration : -1;
    }

    public boolean hasReplayGain() {
        for (SideData sd: sideData) {
            if (sd.isReplayGain()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The arguments are swapped to get descending order, and Integer.compare avoids the overflow a
     * subtraction could cause. Equal bitrates keep their order because Collections.sort is stable.
     */
    static Comparator<StreamInfo2> BITRATE_DESC = new Comparator<StreamInfo2>() {
        @Override
        public int compare(StreamInfo2 lhs, StreamInfo2 rhs) {
            return Integer.compare(rhs.variantBitrate, lhs.variantBitrate);
        }
    };
}
