/*
 * Holds the result of probing one media source: stream lists split by kind, the container format
 * and the raw probe text. One constructor parses ffprobe-style output line by line. Each [STREAM],
 * [FORMAT] or [SIDE_DATA] marker opens a current object that fills from key=value lines and is
 * filed when its closing marker arrives. The other constructor builds the same structure for a
 * single raw PCM audio stream and writes matching probe text. After parsing, every stream is
 * linked to the chosen format, which StreamInfo2 uses as its duration fallback.
 */
package com.evvera.upnp.bubbleupnpserver;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.CommonUtils;

import org.apache.commons.io.IOUtils;

public class MediaInfo2 {
    final static private Logger log = Logger.getLogger(MediaInfo2.class.getName());

    /**
     * Each category list holds only valid streams, in probe order unless the HLS sort at the end
     * of parsing reorders audio and video.
     */
    List<StreamInfo2> audioStreams = new ArrayList<>();
    List<StreamInfo2> videoStreams = new ArrayList<>();
    List<StreamInfo2> subtitleStreams = new ArrayList<>();
    List<StreamInfo2> attachmentStreams = new ArrayList<>();
    /**
     * Every valid stream in probe order, including rejected subtitle codecs and unmanaged types
     * that land in no category list.
     */
    List<StreamInfo2> allStreams = new ArrayList<>();
    final String source;
    /**
     * Whether the source answers range requests. Boxed on purpose: the probe constructor stores
     * whatever the caller passes, including null (not known).
     */
    final Boolean seekable;
    boolean hasIcy;
    StreamInfo format;
    /**
     * Either the text handed to the parsing constructor or the synthetic text built for raw PCM;
     * getProbeOutput returns it unchanged.
     */
    final String probeOutput;
    /**
     * Set while parsing when a video stream is png, which keeps it out of videoStreams, or mjpeg,
     * which is still listed; once true it stays true.
     */
    private boolean hasEmbeddedArt;


    /**
     * Writes one line per stream using StreamInfo2.toString, each line ending in a newline.
     */
    private void appendStreams(StringBuilder sb, List<StreamInfo2> streams) {
        for (StreamInfo2 si: streams) {
            sb.append(si.toString()).append("\n");
        }
    }

    /**
     * Logs a value that failed to parse, except N/A, which ffprobe prints for unavailable fields
     * and is skipped silently.
     */
    private static void warnBadValue(String value_name, String value) {
        if ("N/A".equals(value)) {
            return;
        }
        log.warning(String.format("bad %s: %s", value_name, value));
    }

    /**
     * Describes a raw PCM source with one audio stream at index 0; it is never seekable and has no
     * ICY metadata. A depth of 16 gives codec and container L16, and any other depth gives L24, so
     * 24 and 32 both become L24.
     */
    public MediaInfo2(String source, int bits_per_raw_sample, int sample_rate, int channels, double duration) {
        this.source = source;
        seekable = false;
        hasIcy = false;
        String format = (bits_per_raw_sample == 16) ? "L16" : "L24";

        // The stream shares this format object, so its getDuration fallback and the container name
        // stay in step.
        this.format = new StreamInfo();
        this.format.container = format;
        this.format.duration = duration;

        StreamInfo2 si = new StreamInfo2();
        si.index = 0;
        si.codecType = "audio";
        si.codecName = format;
        si.sampleRate = sample_rate;
        si.channels = channels;
        si.duration = duration;
        si.bitsPerRawSample = bits_per_raw_sample;
        si.bitsPerSample = bits_per_raw_sample;
        si.setFormat(this.format);
        audioStreams.add(si);
        allStreams.add(si);

        // Locale.ROOT keeps a decimal point in %f whatever the default locale is, so a duration of
        // 12.5 is written as 12.500000 and Double.parseDouble in the parsing constructor can read
        // it back.
        probeOutput = String.format(Locale.ROOT,
                "[STREAM]\n" +
                        "index=0\n" +
                        "codec_type=%s\n" +
                        "codec_name=%s\n" +
                        "sample_rate=%d\n" +
                        "channels=%d\n" +
                        "duration=%f\n" +
                        "bits_per_raw_sample=%d\n" +
                        "bits_per_sample=%d\n" +
                        "[/STREAM]\n" +
                        "[FORMAT]\n" +
                        "format_name=%s\n" +
                        "duration=%f\n" +
                        "[/FORMAT]",
                si.codecType, si.codecName, si.sampleRate, si.channels, si.duration, si.bitsPerRawSample, si.bitsPerSample,
                this.format.container, this.format.duration
        );
    }

    /**
     * Parses probe output into streams and format. When forMediaRendererStreamingPreview is true
     * it stores the inputs and returns at once, leaving format null and every list empty, so
     * hasStreams is false. Throws IOException if no [FORMAT] block with a container was read.
     */
    public MediaInfo2(String source, String ffmpeg_output, boolean forMediaRendererStreamingPreview, Boolean seekable, boolean hasIcy) throws IOException {
        this.source = source;
        this.probeOutput = ffmpeg_output;
        this.seekable = seekable;
        this.hasIcy = hasIcy;

        if (forMediaRendererStreamingPreview) {
            return;
        }

        // Parser state: si is the open format block, s the open stream block and rg the open
        // side-data block inside a stream; null means that block is not open.
        StreamInfo si = null;
        StreamInfo2 s = null;
        SideData rg = null;

        for (String line: IOUtils.readLines(new StringReader(ffmpeg_output))) {
            if (line.equals("[STREAM]")) {
                s = new StreamInfo2();
                // A new stream drops any side-data block left open from the previous one.
                rg = null;
                continue;
            }

            if (line.equals("[FORMAT]")) {
                si = new StreamInfo();
                continue;
            }

            if (line.equals("[SIDE_DATA]")) {
                rg = new SideData();
                continue;
            }

            // Only a valid stream is filed; a stream dropped for a bad index is null here and adds
            // nothing.
            if (line.equals("[/STREAM]")) {
                if (s != null) {
                    if (s.isValid()) {
                        if (s.codecType.equals("audio")) {
                            audioStreams.add(s);
                        } else if (s.codecType.equals("video")) {
                            // A png video stream is treated as cover art: it sets the flag but is
                            // kept out of videoStreams.
                            if (!"png".equals(s.codecName)) {
                                videoStreams.add(s);
                            } else {
                                hasEmbeddedArt = true;
                            }

                            // An mjpeg stream also counts as embedded art but, unlike png, stays
                            // in videoStreams.
                            if (!hasEmbeddedArt) {
                                hasEmbeddedArt = s.isMjpeg();
                            }

                        } else if (s.codecType.equals("subtitle") &&
                                // exclude image-based, teletext and unknown subtitle codecs
                                !"pgssub".equals(s.codecName) &&
                                !"hdmv_pgs_subtitle".equals(s.codecName) &&
                                !"dvb_teletext".equals(s.codecName) &&
                                !"dvd_subtitle".equals(s.codecName) &&
                                !"dvbsub".equals(s.codecName) &&
                                !"dvdsub".equals(s.codecName) &&
                                !"unknown".equals(s.codecName)
                                ) {
                            subtitleStreams.add(s);
                            log.warning(String.format("added codec type/name: %s / %s", s.codecType, s.codecName));
                        } else if (s.codecType.equals("attachment")) {
                            attachmentStreams.add(s);
                        } else {
                            log.warning(String.format("ignoring unmanaged codec type/name: %s / %s", s.codecType, s.codecName));
                        }
                        // Reached for every valid stream, including subtitles rejected above and
                        // unmanaged types that only got a warning.
                        allStreams.add(s);
                    }
                }

                s = null;

                continue;
            }

            // A format block without a container is discarded; a later block that has one replaces
            // an earlier one.
            if (line.equals("[/FORMAT]")) {
                if (si != null) {
                    if (si.hasContainer())
                        format = si;
                }
                si = null;
                continue;
            }

            if (line.equals("[/SIDE_DATA]")) {
                // Side data is attached only inside an open stream; a block outside any stream is
                // dropped.
                if (s != null && rg != null) {
                    s.sideData.add(rg);
                }
                rg = null;
                continue;
            }

            // Splits at the first '=', so values may contain '=': TAG:title=a=b gives name
            // TAG:title and value a=b. Non-marker lines without '=' are skipped.
            int i = line.indexOf("=");
            if (i == -1) {
                log.fine("skipping bogus ffprobe line: " + line);
                continue;
            }

            String name = line.substring(0, i);
            String value = line.substring(i+1);

            // Key/value lines go to the open stream first, then to the open format; inside a
            // stream, an open side-data block takes them.
            if (s != null) {
                if (rg != null) {
                    // Only the side-data type is kept; the continue below skips every other key in
                    // the block.
                    if (name.equals("side_data_type")) {
                        rg.sideDataType = value;
                    }
                    continue;
                }

                // A bad index drops the whole stream: s becomes null, its remaining lines are not
                // stored on it, and [/STREAM] files nothing.
                if (name.equals("index")) {
                    try {
                        s.index = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        log.warning("bad stream index: " + value);
                        s = null;
                    }
                } else if (name.equals("codec_type")) {
                    s.codecType = value;
                } else if (name.equals("codec_name")) {
                    s.codecName = value;
                } else if (name.equalsIgnoreCase("TAG:language")) {
                    s.language = value;
                } else if (name.equalsIgnoreCase("TAG:title")) {
                    s.title = value;
                } else if (name.equalsIgnoreCase("DISPOSITION:forced")) {
                    // Any value other than 0 counts as forced.
                    s.forced = !value.equals("0");
                } else if (name.equals("width")) {
                    try {
                        s.width = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        log.warning("bad width: " + value);
                    }
                } else if (name.equals("height")) {
                    try {
                        s.height = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        log.warning("bad height: " + value);
                    }
                }
                // The value is a rational num/denom: 30000/1001 gives about 29.97 and 25/1 gives
                // 25.0. A zero denominator such as 0/0 leaves frameRate unchanged, and a value
                // that does not split into two parts is ignored.
                if (name.equals("avg_frame_rate")) {
                    try {
                        String[] a = value.split("/");
                        if (a != null && a.length == 2) {
                            int num = Integer.parseInt(a[0]);
                            int denom = Integer.parseInt(a[1]);
                            if (denom != 0) {
                                float frame_rate = (float) num / denom;
                                s.frameRate = frame_rate;
                            }
                        }
                    } catch (NumberFormatException e) {
                        warnBadValue(" avg_frame_rate", value);
                    }
                } else if (name.equals("TAG:variant_bitrate")) {
                    try {
                        s.variantBitrate = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        warnBadValue("TAG:variant_bitrate", value);
                    }
                } else if (name.equals("level")) {
                    try {
                        s.level = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        warnBadValue("level", value);
                    }
                } else if (name.equals("duration")) {
                    try {
                        s.duration = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        warnBadValue("duration", value);
                    }
                } else if (name.equals("channels")) {
                    try {
                        s.channels = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        warnBadValue("channels", value);
                    }
                } else if (name.equals("channel_layout")) {
                    s.channelLayout = value;
                } else if (name.equals("profile")) {
                    s.profile = value;
                } else if (name.equals("pix_fmt")) {
                    s.pixelFormat = value;
                } else if (name.equals("sample_rate")) {
                    try {
                        s.sampleRate = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        warnBadValue("sample_rate", value);
                    }
                } else if (name.equals("sample_fmt")) {
                    s.sampleFormat = value;
                } else if (name.equals("bits_per_raw_sample")) {
                    try {
                        s.bitsPerRawSample = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        warnBadValue("bits_per_raw_sample", value);
                    }
                } else if (name.equals("bits_per_sample")) {
                    try {
                        s.bitsPerSample = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        log.warning("bits_per_sample: " + value);
                    }
                }

            } else if (si != null) {
                if (name.equals("format_name")) {
                    si.container = value;
                } else if (name.equals("format_long_name")) {
                    si.formatLongName = value;
                } else if (name.equals("duration")) {
                    try {
                        si.duration = Double.parseDouble(value);
                    } catch (NumberFormatException e) {
                        warnBadValue("duration", value);
                    }
                } else if (name.equals("bit_rate")) {
                    try {
                        si.bitRate = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        warnBadValue("bit_rate", value);
                    }
                } else if (name.equals("size")) {
                    try {
                        si.size = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                        warnBadValue("size", value);
                    }
                } else if (name.startsWith("TAG:")) {

                    // Strips the TAG: prefix, so TAG:icy-name becomes icy-name.
                    String tag_name = name.substring(4);

                    // Any icy- tag marks the source as ICY even if the caller passed false. This
                    // prefix test is case-sensitive, while the switch below lowercases the name.
                    if (!hasIcy && tag_name.startsWith("icy-"))
                        hasIcy = true;

                    // The ICY station name and genre fill the same fields as ordinary title and
                    // genre tags; tags not listed here are ignored.
                    switch(tag_name.toLowerCase(Locale.ROOT)) {
                        case "icy-name":
                        case "title":
                            si.title = value;
                            break;

                        case "artist":
                            si.artist = value;
                            break;

                        case "album":
                            si.album = value;
                            break;

                        case "major_brand":
                            si.majorBrand = value;
                            break;

                        case "icy-genre":
                        case "genre":
                            si.genre = value;
                            break;

                        case "date":
                            si.date = value;
                            break;

                        case "album_artist":
                        case "albumartist":
                            si.albumArtist = value;
                            break;

                        case "composer":
                            si.composer = value;
                            break;

                        case "track":
                            // Keeps the part before '/', so a track tag of 3/12 is parsed as 3.
                            int n = value.indexOf("/");
                            if (n != -1) {
                                value = value.substring(0, n);
                            }

                            si.trackNumber = CommonUtils.parseIntOrNull(value);
                    }
                }
            } else {
                // The line is a key/value line outside any stream or format block.
                log.warning("skipping unknown ffprobe line: " + line);
            }
        }

        // This is also thrown for empty input, where no block is ever opened.
        if (format == null) {
            throw new IOException("probe info has no format");
        }

        // Done after the loop because the chosen format is only known once every block has been
        // read.
        for (StreamInfo2 s2: allStreams) {
            s2.setFormat(format);
        }

        // Only the category lists are reordered; allStreams keeps probe order.
        if (format.isHls()) {
            // order variant streams by descending bitrate
            Collections.sort(audioStreams, StreamInfo2.BITRATE_DESC);
            Collections.sort(videoStreams, StreamInfo2.BITRATE_DESC);
        }
    }

    public String getProbeOutput() {
        return probeOutput;
    }

    /**
     * Builds a new list on each call with the audio streams first, so changing it does not touch
     * this object.
     */
    public List<StreamInfo2> getAudioAndVideoStreams() {
        List<StreamInfo2> ret = new ArrayList<>();
        ret.addAll(audioStreams);
        ret.addAll(videoStreams);
        return ret;
    }

    /**
     * Delegates to getStream, so an empty list gives null and an index out of range throws.
     */
    public StreamInfo2 getAudioStream(int index) {
        return getStream(audioStreams, index);
    }

    /**
     * Returns the internal list itself, so changes made by a caller are seen here too.
     */
    public List<StreamInfo2> getAudioStreams() {
        return audioStreams;
    }

    /**
     * Returns the container duration if it is positive, else the first positive duration among the
     * audio and then the video streams, else 0. For example, container 0, audio -1 and video 93.2
     * give 93.2.
     */
    public double getDuration() {
        double duration = format.duration;
        if (duration > 0)
            return duration;

        for (StreamInfo2 si :getAudioAndVideoStreams()) {
            duration = si.duration;
            if (duration > 0)
                return duration;
        }

        return 0;
    }

    public StreamInfo2 getFirstAudioStream() {
        return audioStreams.isEmpty() ? null : audioStreams.get(0);
    }

    public StreamInfo2 getFirstVideoStream() {
        return videoStreams.isEmpty() ? null : videoStreams.get(0);
    }

    public StreamInfo getFormat() {
        return format;
    }

    /**
     * Returns null for an empty list; otherwise an index out of range throws
     * IndexOutOfBoundsException from List.get.
     */
    public StreamInfo2 getStream(List<StreamInfo2> streams, int index) {
        if (streams.isEmpty()) {
            return null;
        }
        return streams.get(index);
    }

    public List<StreamInfo2> getAllStreams() {
        return allStreams;
    }

    public List<StreamInfo2> getSubtitleStreams() {
        return subtitleStreams;
    }

    public String getSource() {
        return source;
    }

    public StreamInfo2 getVideoStream(int index) {
        return getStream(videoStreams, index);
    }

    public List<StreamInfo2> getVideoStreams() {
        return videoStreams;
    }

    /**
     * False for the preview constructor, whose format is null, and for sources that hold only
     * subtitles or attachments.
     */
    public boolean hasStreams() {
        return format != null && (!audioStreams.isEmpty() || !videoStreams.isEmpty());
    }

    public boolean hasEmbeddedArt() {
        return hasEmbeddedArt;
    }

    /**
     * True when either kind has a choice of streams, for example two audio variants and one video.
     */
    public boolean hasMultipleStreams() {
        return audioStreams.size() > 1 || videoStreams.size() > 1;
    }

    public boolean hasSubtitles() {
        return !subtitleStreams.isEmpty();
    }

    public Boolean isSeekable() {
        return seekable;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendStreams(sb, audioStreams);
        appendStreams(sb, videoStreams);
        appendStreams(sb, subtitleStreams);
        appendStreams(sb, attachmentStreams);
        return sb.toString();
    }

    /**
     * Autoboxes the flag, which the parser may have turned on from icy- tags.
     */
    public Boolean getHasIcy() {
        return hasIcy;
    }

    /**
     * False when there is no audio stream; otherwise true only if every video stream is mjpeg,
     * which includes having no video at all.
     */
    public boolean hasOnlyMjpegVideo() {

        if (audioStreams.size() < 1)
            return false;
        
        for (StreamInfo2 si: videoStreams) {
            if (!si.isMjpeg())
                return false;
        }
        return true;
    }
}
