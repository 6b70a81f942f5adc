package com.evvera.upnp.servlets;

/**
 * Capability bits combined into one int mask and tested with BitFlags.isBitSet, so every value
 * must be a distinct power of two. Declaration order isn't numeric: FFPROBE_FOUND (4096) comes
 * after 8192's neighbour and 1 << 23 follows 1 << 26, so check all values before adding one.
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
}
