/*
 * Feeds FFMPEGCapabilities.parse one sample of each ffmpeg listing and checks the single bit mask
 * it returns. The listings are codecs, muxers, filters, bitstream filters, hardware accelerations
 * and option help. It then checks that without a codec listing the mask is zero, FFMPEG_FOUND
 * included, whatever the other listings hold.
 */
package com.evvera.upnp.servlets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FFMPEGCapabilitiesTest {

    @Test
    public void capabilitiesFromFfmpegOutput() {
        // In the codec table the second flag column is E for an encoder. Encoder and decoder
        // libraries named in brackets, such as libx264 or h264_cuvid, give bits of their own.
        String codecs = "Codecs:\n"
                + " D..... = Decoding supported\n"
                + " -------\n"
                + " DEV.LS h264                 H.264 (decoders: h264 h264_cuvid ) (encoders: libx264 h264_nvenc )\n"
                + " DEAI.S flac                 FLAC (Free Lossless Audio Codec)\n"
                + " DEAIL. mp3                  MP3 (decoders: mp3float mp3 ) (encoders: libmp3lame libshine )\n"
                + " D.AIL. opus                 Opus (decoders: opus libopus )\n";
        String muxers = "File formats:\n  E matroska        Matroska\n  E mp4             MP4\n";
        String filters = " TSC scale             V->V       Scale the input video size.\n";
        String bsfs = "Bitstream filters:\naac_adtstoasc\nh264_mp4toannexb\n";
        String hwaccels = "Hardware acceleration methods:\nvdpau\ncuda\nqsv\n";

        // The last argument is option help text; its -seekable line should set
        // FFMPEG_SEEKABLE_OPTION.
        int caps = FFMPEGCapabilities.parse(codecs, muxers, filters, bsfs, hwaccels, "-seekable <int>  set seekable");

        int expected = FFMPEGCapabilities.FFMPEG_FOUND | FFMPEGCapabilities.H264_ENCODER_LIBX264
                | FFMPEGCapabilities.H264_ENCODER_NVENC | FFMPEGCapabilities.H264_DECODER_CUVID
                | FFMPEGCapabilities.FLAC_ENCODER | FFMPEGCapabilities.MP3_ENCODER
                | FFMPEGCapabilities.MATROSKA_ENCODER | FFMPEGCapabilities.SCALE_FILTER
                | FFMPEGCapabilities.AAC_ADTSTOASC_FILTER | FFMPEGCapabilities.HWACCEL_QSV
                | FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION;
        // opus decodes only, mpegts is not muxed, no cuvid hwaccel, no -codec option
        assertEquals(expected, caps);
        assertEquals(0, FFMPEGCapabilities.parse(null, muxers, filters, bsfs, hwaccels, null));
    }
}
