/*
 * Turns the text an ffmpeg binary prints for its listing options into a bit mask of features.
 * parse builds sets of encoder and decoder names through codecNames, and sets of muxer, filter,
 * bitstream-filter and hwaccel names through listedNames. It then ORs in one flag for each name or
 * option string it looks for. Each flag is a distinct power of two, so callers test a feature with
 * a bitwise AND, and no state is kept between calls.
 */
package com.evvera.upnp.servlets;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bits 0 to 13 and 15 to 29 are each used by exactly one constant. The declaration order does not
 * follow bit order: FFMPEG_SEEKABLE_OPTION is 8192 and FFPROBE_FOUND is 4096.
 */
public class FFMPEGCapabilities {
    public static int FFMPEG_FOUND = 1;
    public static int FFMPEG_DISABLED = 2;
    public static int MP3_ENCODER = 4;
    public static int H264_ENCODER_LIBX264 = 8;
    public static int MP3_ID3V2_OPTION = 16;
    public static int SCALE_FILTER = 32;
    public static int VORBIS_ENCODER = 64;
    public static int MATROSKA_ENCODER = 128; // MKV
    public static int MPEGTS_ENCODER = 256;
    public static int OPUS_ENCODER = 512;
    public static int FLAC_ENCODER = 1024;

    public static int AAC_ADTSTOASC_FILTER = 2048;
    public static int FFMPEG_SEEKABLE_OPTION = 8192;
    public static int FFPROBE_FOUND = 4096; // ffprobe binary found
    public static int SUPPORTS_CODEC_OPTION = 32768; // ffmpeg supports -codec option
    public static int SUPPORTS_SOX = 65536; // SoX found
    public static int SUPPORTS_IGNORE_UNKNOWN_OPTION = 131072;
    public static int H264_ENCODER_VIDEOTOOLBOX = 1 << 18; // h264_videotoolbox encoder
    public static int H264_ENCODER_NVENC = 1 << 19; // h264_nvenc encoder
    public static int H264_DECODER_VDA = 1 << 20;
    public static int H264_DECODER_CUVID = 1 << 21;
    public static int H264_DECODER_QSV = 1 << 22;
    public static int HWACCEL_VDA = 1 << 24;
    public static int HWACCEL_CUVID = 1 << 25;
    public static int HWACCEL_QSV = 1 << 26;
    public static int H264_ENCODER_QSV = 1 << 23;
    public static int AC3_ENCODER = 1 << 27;
    public static int EAC3_ENCODER = 1 << 28;

    public static int HWACCEL_MEDIACODEC = 1 << 29;

    /**
     * Matches a codec listing line: a space, then six flag characters, a space, the codec name
     * (group 3) and the rest of the line (group 4). Group 1 is 'D' or '.' for decoding and group 2
     * is 'E' or '.' for encoding. For example, " DEA.L. mp3 ..." has group 1 "D", group 2 "E" and
     * group 3 "mp3".
     */
    private static final Pattern CODEC_LINE = Pattern.compile("^ ([D.])([E.])[VAST][I.][L.][S.] (\\S+)(.*)$");
    /**
     * Finds "(decoders: a b)" or "(encoders: a b)" groups inside the rest of a codec line; group 2
     * holds the space-separated names.
     */
    private static final Pattern CODER_LIST = Pattern.compile("\\((decoders|encoders): ([^)]*)\\)");

    /** The encoders (encoders true) or decoders named in "ffmpeg -codecs" output. */
    static Set<String> codecNames(String codecs, boolean encoders) {
        // A HashSet, so a name listed under several codecs is stored once.
        Set<String> names = new HashSet<>();
        for (String line : codecs.split("\n")) {
            Matcher m = CODEC_LINE.matcher(line);
            // Lines that do not match are skipped, and so are codecs whose wanted column is '.',
            // so a decode-only codec adds nothing to the encoder set.
            if (!m.matches() || (encoders ? m.group(2) : m.group(1)).equals("."))
                continue;
            boolean listed = false;
            // Only a list of the requested kind counts. With encoders true, "(decoders: h264
            // h264_qsv ) (encoders: libx264 h264_nvenc )" adds libx264 and h264_nvenc but not
            // h264. The trim keeps a trailing space from producing an empty name.
            Matcher list = CODER_LIST.matcher(m.group(4));
            while (list.find()) {
                if (list.group(1).equals(encoders ? "encoders" : "decoders")) {
                    listed = true;
                    for (String name : list.group(2).trim().split("\\s+"))
                        names.add(name);
                }
            }
            // without a list, the codec's own name is its encoder and decoder
            if (!listed)
                names.add(m.group(3));
        }
        return names;
    }

    /** Second words of "ffmpeg -muxers" / "-filters" lines, or the lines of "-bsfs" / "-hwaccels". */
    static Set<String> listedNames(String output, boolean secondWord) {
        // A null output gives an empty set, so the flags that depend on it stay clear.
        Set<String> names = new HashSet<>();
        if (output == null)
            return names;
        for (String line : output.split("\n")) {
            // The trim stops leading spaces from producing an empty first word. A blank line still
            // splits into one empty word, which the isEmpty test below rejects.
            String[] words = line.trim().split("\\s+");
            // In second-word mode any line with two or more words contributes its second word. In
            // single-word mode only lines of exactly one word count, so a title line such as
            // "Bitstream filters:" is dropped.
            if (secondWord ? words.length >= 2 : words.length == 1 && !words[0].isEmpty())
                names.add(secondWord ? words[1] : words[0]);
        }
        return names;
    }

    /**
     * The capability mask of an ffmpeg binary from what it prints for -codecs, -muxers, -filters,
     * -bsfs, -hwaccels and "-h full" (null outputs count as empty; a null codecs output means
     * ffmpeg did not run).
     */
    public static int parse(String codecs, String muxers, String filters, String bsfs, String hwaccels, String fullHelp) {
        // With no codec listing the result is 0, so FFMPEG_FOUND is not set either.
        if (codecs == null)
            return 0;
        int caps = FFMPEG_FOUND;
        Set<String> encoders = codecNames(codecs, true);
        Set<String> decoders = codecNames(codecs, false);
        Set<String> muxerNames = listedNames(muxers, true);
        Set<String> filterNames = listedNames(filters, true);
        Set<String> bsfNames = listedNames(bsfs, false);
        Set<String> hwaccelNames = listedNames(hwaccels, false);
        // A null help text is treated as empty, so none of the option flags below are set.
        String options = fullHelp == null ? "" : fullHelp;

        // Names must match a set entry exactly.
        if (encoders.contains("libmp3lame")) caps |= MP3_ENCODER;
        if (encoders.contains("libx264")) caps |= H264_ENCODER_LIBX264;
        if (encoders.contains("libvorbis")) caps |= VORBIS_ENCODER;
        if (encoders.contains("libopus")) caps |= OPUS_ENCODER;
        if (encoders.contains("flac")) caps |= FLAC_ENCODER;
        if (encoders.contains("ac3")) caps |= AC3_ENCODER;
        if (encoders.contains("eac3")) caps |= EAC3_ENCODER;
        if (encoders.contains("h264_videotoolbox")) caps |= H264_ENCODER_VIDEOTOOLBOX;
        if (encoders.contains("h264_nvenc")) caps |= H264_ENCODER_NVENC;
        if (encoders.contains("h264_qsv")) caps |= H264_ENCODER_QSV;
        if (decoders.contains("h264_vda")) caps |= H264_DECODER_VDA;
        if (decoders.contains("h264_cuvid")) caps |= H264_DECODER_CUVID;
        if (decoders.contains("h264_qsv")) caps |= H264_DECODER_QSV;
        if (muxerNames.contains("matroska")) caps |= MATROSKA_ENCODER;
        if (muxerNames.contains("mpegts")) caps |= MPEGTS_ENCODER;
        if (filterNames.contains("scale")) caps |= SCALE_FILTER;
        if (bsfNames.contains("aac_adtstoasc")) caps |= AAC_ADTSTOASC_FILTER;
        if (hwaccelNames.contains("vda")) caps |= HWACCEL_VDA;
        if (hwaccelNames.contains("cuvid")) caps |= HWACCEL_CUVID;
        if (hwaccelNames.contains("qsv")) caps |= HWACCEL_QSV;
        if (hwaccelNames.contains("mediacodec")) caps |= HWACCEL_MEDIACODEC;
        // These tests look for the text anywhere in the help output, so "-codec" also matches
        // inside a longer option such as "-codec:a".
        if (options.contains("-id3v2_version")) caps |= MP3_ID3V2_OPTION;
        if (options.contains("-seekable")) caps |= FFMPEG_SEEKABLE_OPTION;
        if (options.contains("-codec")) caps |= SUPPORTS_CODEC_OPTION;
        if (options.contains("-ignore_unknown")) caps |= SUPPORTS_IGNORE_UNKNOWN_OPTION;
        return caps;
    }
}
