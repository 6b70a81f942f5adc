/*
 * Describes one media resource of a DIDL-Lite object: its URI, protocolInfo string and optional
 * audio and image properties, parsed from a res element and written back as one. The XML
 * constructor checks each attribute separately, drops values out of range and rejects URIs outside
 * a few scheme prefixes. serialize rewrites the protocolInfo for output according to
 * DIDLLite.SerializeOptions, then emits the known attributes and the URI text. getDetails derives
 * the codec, lossless flag and display numbers, and toString builds a readable summary from them.
 * Bitrate is stored in bytes per second, and the Kbps accessors convert it.
 */
package com.evvera.upnp.utils.didl;

import com.evvera.upnp.linn.service.InfoService;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.TimeUtils;
import app.audio.MimeTypeUtils;
import app.audio.AudioFormats;

import org.jupnp.support.model.dlna.DLNAAttribute;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Resource {

    /**
     * Thrown by the XML constructor with the rejected URI as its message.
     */
    public static class UnsupportedUriException extends Exception {

        public UnsupportedUriException(String uri) {
            super(uri);
        }
    }

    private final static Logger log = Logger.getLogger(Resource.class.getName());

    private String _uri;
    private String _protocolInfo;
    /**
     * Whole seconds; 0 means unknown and is not written by serialize.
     */
    private long _duration = 0;

    /**
     * Null means unknown; serialize omits the attribute for any of these that is null.
     */
    private Long _sampleFrequency;
    private Long _bitrate;
    private Long _bitsPerSample;
    private Long _nrAudioChannels;
    private Long _size;
    /**
     * 0 means unknown; the resolution is written and shown only when both dimensions are nonzero.
     */
    private int _resolutionWidth;
    private int _resolutionHeight;

    public Resource() {
    }

    public Resource(String uri) {
        super();
        _uri = uri;
    }

    /**
     * Stores every value as given without the range checks the XML constructor applies;
     * cloneObject relies on it.
     */
    public Resource(String uri, String protocolInfo, long duration, Long sampleFrequency, Long bitrate, Long bitsPerSample, Long nrAudioChannels, Long size, int resolutionWidth, int resolutionHeight) {
        super();
        _uri = uri;
        _protocolInfo = protocolInfo;
        _duration = duration;
        _sampleFrequency = sampleFrequency;
        _bitrate = bitrate;
        _bitsPerSample = bitsPerSample;
        _nrAudioChannels = nrAudioChannels;
        _size = size;
        _resolutionWidth = resolutionWidth;
        _resolutionHeight = resolutionHeight;
    }

    /**
     * Expects the parser on a res start tag. Each numeric attribute is parsed on its own; a parse
     * failure is logged and leaves that field at its default, so one bad attribute never rejects
     * the whole resource.
     */
    public Resource(XmlPullParser xpp) throws UnsupportedUriException, XmlPullParserException, IOException {
        String val;
        _protocolInfo = xpp.getAttributeValue(null, "protocolInfo");
        val = xpp.getAttributeValue(null, "bitsPerSample");
        if (val != null) {
            try {
                _bitsPerSample = Long.parseLong(val);
                // Only 1 to 32 bits are kept; anything else becomes unknown.
                if (_bitsPerSample <= 0 || _bitsPerSample > 32)
                    _bitsPerSample = null;
            } catch (NumberFormatException ex) {
                log.warning("cannot parse bitsPerSample: " + val);
            }
        }

        val = xpp.getAttributeValue(null, "bitrate");
        if (val != null) {
            try {
                _bitrate = Long.parseLong(val);
                // Zero, negative and 4294967295 become unknown. For example bitrate="192" is
                // stored as 192*1000/8 = 24000, while 321 is kept as given.
                if (_bitrate <= 0 || _bitrate == 4294967295L)
                    _bitrate = null;
                else
                    // values up to 320 are taken to be kbps
                    if (_bitrate <= 320)
                        setBitrateKbps(_bitrate);
            } catch (NumberFormatException ex) {
                log.warning("cannot parse bitrate: " + val);
            }
        }

        val = xpp.getAttributeValue(null, "sampleFrequency");
        if (val != null) {
            try {
                _sampleFrequency = Long.parseLong(val);
                // Zero, negative and 4294967295 are treated as unknown.
                if (_sampleFrequency <= 0 || _sampleFrequency == 4294967295L)
                    _sampleFrequency = null;
            } catch (NumberFormatException ex) {
                log.warning("cannot parse sampleFrequency: " + val);
            }
        }

        val = xpp.getAttributeValue(null, "nrAudioChannels");
        if (val != null) {
            try {
                _nrAudioChannels = Long.parseLong(val);
                // Only 1 to 16 channels are kept.
                if (_nrAudioChannels <= 0 || _nrAudioChannels > 16)
                    _nrAudioChannels = null;
            } catch (NumberFormatException ex) {
                log.warning("cannot parse nrAudioChannels: " + val);
            }
        }

        val = xpp.getAttributeValue(null, "size");
        if (val != null) {
            try {
                _size = Long.parseLong(val);
                // Zero is kept, but serialize writes size only when it is above zero.
                if (_size < 0)
                    _size = null;
            } catch (NumberFormatException ex) {
                log.warning("cannot parse size: " + val);
            }
        }

        val = xpp.getAttributeValue(null, "duration");
        if (val != null) {
            try {
                // Any parse failure leaves duration at 0; a negative result such as "-1:00:00"
                // giving -3600 is clamped to 0.
                _duration = parseDuration(val);
                if (_duration < 0) {
                    _duration = 0;
                }
            } catch (Exception ex) {
                log.warning("could not parse duration: " + val);
            }
        }

        val = xpp.getAttributeValue(null, "resolution");
        if (val != null && val.length() > 0) {
            // split drops empty tokens, and a second split on 'X' handles an uppercase separator:
            // "640X480" gives one token on 'x' and then ["640", "480"]. Width and height are
            // parsed separately, so a bad width can still leave a valid height.
            String[] resolutionStrings = org.apache.commons.lang3.StringUtils.split(val, 'x');
            if (resolutionStrings.length != 2) // try uppercase
                resolutionStrings = org.apache.commons.lang3.StringUtils.split(val, 'X');

            if (resolutionStrings.length == 2) {
                try {
                    _resolutionWidth = Integer.parseInt(resolutionStrings[0]);
                    if (_resolutionWidth < 0 || _resolutionWidth == 4294967295L)
                        _resolutionWidth = 0;
                } catch (NumberFormatException ex)
                {
                    log.warning("cannot parse resolution width: " + val);
                }

                try {
                    _resolutionHeight = Integer.parseInt(resolutionStrings[1]);
                    if (_resolutionHeight < 0 || _resolutionHeight == 4294967295L)
                        _resolutionHeight = 0;
                } catch (NumberFormatException ex)
                {
                    log.warning("cannot parse resolution height: " + val);
                }
            } else {
                log.warning("cannot parse resolution: " + val);
            }
        }

        // nextText also advances the parser to the res end tag, so it must come after all
        // attribute reads.
        _uri = xpp.nextText().trim(); // note: text inside res elements can be surrounded with whitespace

        // These are prefix tests, so "https" passes through "http". Any other URI throws
        // UnsupportedUriException and the half-built object is discarded.
        if (_uri.startsWith("http") || _uri.startsWith("tidal") || _uri.startsWith("qobuz") || _uri.startsWith("oh")) {
            // Only the generic "http-get:*:*:*" or a protocolInfo containing
            // application/octet-stream is rewritten; a null protocolInfo returns here unchanged.
            if (!"http-get:*:*:*".equals(_protocolInfo) && (_protocolInfo == null || !_protocolInfo.contains("application/octet-stream")))
                return;

            String extension = CommonUtils.extensionOf(_uri);
            if (extension == null)
                return;

            String replacementMimeType = MimeTypeUtils.getMimeTypeFromExtension(extension);
            if (replacementMimeType == null)
                return;

            String origProtocolInfo = _protocolInfo;
            // With the generic form and a mime type M found from the extension, the result is
            // "http-get:*:M:*"; otherwise only the octet-stream part is replaced.
            if ("http-get:*:*:*".equals(_protocolInfo))
                _protocolInfo = String.format("http-get:*:%s:*", replacementMimeType);
            else
                _protocolInfo = org.apache.commons.lang3.StringUtils.replace(_protocolInfo, "application/octet-stream", replacementMimeType);

            log.warning(String.format("substituted protocolInfo mimeType: %s => %s", origProtocolInfo, _protocolInfo));
        } else
            throw new UnsupportedUriException(_uri);
    }

    /**
     * Returns a new list in the original order and leaves the input unchanged. qobuz and tidal
     * URIs are kept without checks; every other URI must be accepted by java.net.URL, and rejected
     * ones are logged and dropped.
     */
    public static List<Resource> filterResources(List<Resource> resources) {
        List<Resource> goodResources = new ArrayList<Resource>();

        for (Resource resource: resources) {
            // allow qobuz or tidal URIs
            String uri = resource.getURI();
            if (uri != null && (uri.startsWith("qobuz") || uri.startsWith("tidal"))) {
                goodResources.add(resource);
                continue;
            }

            // validate http URIs
            try {
                new URL(resource.getURI());
            } catch (MalformedURLException ex) {
                log.warning("bad URL: " + resource.getURI() + ": " + ex);
                continue;
            }
            goodResources.add(resource);
        }
        return goodResources;
    }

    /**
     * Requires exactly three colon-separated parts and truncates any fraction of a second:
     * "1:02:03.5" gives 3600 + 2*60 + 3 = 3723. Because split drops empty tokens, "1::30" has two
     * parts and is rejected. Errors surface as exceptions that the constructor catches.
     */
    private long parseDuration(String duration) throws Exception {
        if (duration == null)
            throw new Exception();

        // accept only classic duration format of h:mm:ss or h:mm:ss.nnn (as short as .n)
        String[] durationStrings = org.apache.commons.lang3.StringUtils.split(duration, ':');

        if (durationStrings.length != 3)
            throw new Exception();

        int posSeconds = durationStrings[2].indexOf(".");
        String seconds = posSeconds != -1 ? durationStrings[2].substring(0, posSeconds) : durationStrings[2];
        return Integer.parseInt(durationStrings[0]) * 3600 + Integer.parseInt(durationStrings[1]) * 60 + Integer.parseInt(seconds);
    }

    /**
     * Copies field by field through the full constructor; the boxed Longs are immutable, so the
     * copy can be changed without affecting this object.
     */
    public Resource cloneObject() {
        return new Resource(_uri,
                _protocolInfo,
                _duration,
                _sampleFrequency,
                _bitrate,
                _bitsPerSample,
                _nrAudioChannels,
                _size,
                _resolutionWidth,
                _resolutionHeight
        );
    }

    public Long getBitrate() {
        return _bitrate;
    }

    public Long getBitrateKbps() {
       // Integer division truncates: 24000 bytes per second gives 24000*8/1000 = 192.
       return _bitrate == null ? null : _bitrate * 8 / 1000;
    }

    public Long getBitsPerSample() {
        return _bitsPerSample;
    }

    /**
     * Unknown numbers come back as -1, and the codec as null. A protocolInfo that ProtocolInfo2
     * cannot parse is logged, leaving codec null and lossless false.
     */
    public InfoService.Details getDetails() {
        InfoService.Details details = new InfoService.Details();
        details.lossless = false;
        details.codec = null;

        ProtocolInfo2 audioDecoder = null;

        if (_protocolInfo != null) {
            try {
                audioDecoder = new ProtocolInfo2(_protocolInfo);
            } catch (Exception e) {
                log.warning(e.toString());
            }
        }
        if (audioDecoder != null) {
            details.codec = AudioFormats.getFormatByMime(audioDecoder.getContentFormat());
            // The "Unknown" label from AudioFormats is mapped to null so callers can test for a
            // missing codec.
            if (details.codec.equals("Unknown"))
                details.codec = null;

            details.lossless = AudioFormats.isLosslessMime(audioDecoder.getContentFormat());
        }

        if (_sampleFrequency == null)
            details.samplerate = -1;
        else
            details.samplerate = _sampleFrequency;

        if (_bitrate == null)
            details.bitrate = -1;
        else {
            details.bitrate = getBitrateKbps();

            // An MP3 value of 320000 stored as bytes gives 320000*8/1000 = 2560 kbps, and dividing
            // by 8 brings it back to 320.
            if ("MP3".equals(details.codec) && details.bitrate > 320)
                details.bitrate /= 8;

            // Any lossy bitrate still above 320 kbps after that correction is reported as unknown.
            if (!details.lossless && details.bitrate > 320)
                details.bitrate = -1;
        }

        if (_bitsPerSample == null)
            details.bitdepth = -1;
        else
            details.bitdepth = _bitsPerSample;

        return details;
    }

    public long getDuration() {
        return _duration;
    }

    public Long getNrAudioChannels() {
        return _nrAudioChannels;
    }
    public String getProtocolInfo() {
        return _protocolInfo;
    }

    public int getResolutionHeight() {
        return _resolutionHeight;
    }

    public int getResolutionWidth() {
        return _resolutionWidth;
    }

    public Long getSampleFrequency() {
        return _sampleFrequency;
    }

    public Long getSize() {
        return _size;
    }

    public String getURI() {
        return _uri;
    }

    /**
     * True only when all three values are known and equal 44100 Hz, 16 bits and 2 channels.
     */
    public boolean isStereo_44_16() {
        return _sampleFrequency != null && _sampleFrequency == 44100 &&
                _bitsPerSample != null && _bitsPerSample == 16 &&
                _nrAudioChannels != null && _nrAudioChannels == 2;
    }

    public void serialize(XmlSerializer serializer, DIDLLite.SerializeOptions options, String subtitlesUri) throws Exception {
        // With no URI, no res element is written at all.
        if (_uri == null || _uri.length() == 0)  {
            log.warning("not serializing resource with empty or null URI");
            return;
        }

        serializer.startTag(null, "res");

        // Rewrites work on a local copy, so they affect only the output and never the stored
        // _protocolInfo.
        String protocolInfo = _protocolInfo;
        if (protocolInfo != null) {
            // in case of Xbox360, substitute un-supported mime-type "audio/l16;rate=44100;channels=2;endian-big" by "audio/L16"
            if (options != null) {
                try {
                    // L16 content formats, compared case-insensitively, are replaced by one fixed
                    // LPCM protocolInfo.
                    if (options.includeAlbum) {
                        ProtocolInfo2 audioDecoder = new ProtocolInfo2(protocolInfo);
                        String contentFormat = audioDecoder.getContentFormat().toLowerCase(Locale.ROOT);
                        if (contentFormat.startsWith("audio/l16")) {
                            protocolInfo = "http-get:*:audio/L16:DLNA.ORG_PN=LPCM";
                            log.info(String.format("Xbox360: substituted protocolInfo: %s => %s", _protocolInfo, protocolInfo));
                        }
                    }

                    // Looks up an exact protocolInfo by raw content format, then by each alias
                    // other than the format itself; the first hit replaces the string. When this
                    // branch runs, the includeGenre, includeDate and includeResources branches
                    // below are skipped.
                    if (options.includeRestricted && options.extraAttributes != null) {
                        ProtocolInfo2 audioDecoder = new ProtocolInfo2(protocolInfo);
                        String exactProtocolInfo = options.extraAttributes.get(audioDecoder.getRawContentFormat());
                        if (exactProtocolInfo == null)
                        {
                            log.info("trying to match a mime-type alias to an exact renderer protocolInfo");
                            List<String> mimeAliases = AudioFormats.getMimeAliases(audioDecoder.getContentFormat());
                            for (String mimeAlias: mimeAliases) {
                                if (mimeAlias.equals(audioDecoder.getContentFormat()))
                                    continue;
                                exactProtocolInfo = options.extraAttributes.get(mimeAlias);
                                if (exactProtocolInfo != null)
                                    break;

                            }
                        }
                        if (exactProtocolInfo != null) {
                            log.info("using exact renderer protocolInfo: " + exactProtocolInfo);
                            protocolInfo = exactProtocolInfo;
                        }
                    } else if (options.includeGenre) {
                        ProtocolInfo2 audioDecoder = new ProtocolInfo2(protocolInfo);
                        String contentFormat = audioDecoder.getContentFormat().toLowerCase(Locale.ROOT);
                        // The info field is rebuilt from the DLNA profile known for the lowercased
                        // content format, or set to "*" when that profile has no DLNA.ORG_PN.
                        DLNAProtocolInfo info = app.upnp.dlna.DlnaProtocols.getProtocolInfo(contentFormat);
                        DLNAAttribute pnAttribute = info.getAttribute(DLNAAttribute.Type.DLNA_ORG_PN);
                        if (pnAttribute == null)
                            audioDecoder.setInfo("*");
                        else
                            audioDecoder.setInfo(String.format("DLNA.ORG_PN=%s", pnAttribute.getValue()));
                        protocolInfo = audioDecoder.toString();
                    } else if (options.includeDate) {
                        ProtocolInfo2 audioDecoder = new ProtocolInfo2(protocolInfo);
                        audioDecoder.setInfo("*");
                        protocolInfo = audioDecoder.toString();
                    } else if (options.includeResources) {
                        ProtocolInfo2 audioDecoder = new ProtocolInfo2(protocolInfo);
                        Map<String, String> parameters = audioDecoder.getParameters();
                        // Default DLNA.ORG_FLAGS and DLNA.ORG_OP values are added only when
                        // missing, so existing ones are kept.
                        if (!parameters.containsKey("DLNA.ORG_FLAGS"))
                            parameters.put("DLNA.ORG_FLAGS", "01700000000000000000000000000000");
                        if (!parameters.containsKey("DLNA.ORG_OP"))
                            parameters.put("DLNA.ORG_OP", "01");
                        audioDecoder.setParameters(parameters);

                        String contentFormat = audioDecoder.getContentFormat().toLowerCase(Locale.ROOT);
                        if (contentFormat.equals("audio/x-wav") && options.filterProperties != null && options.filterProperties.contains("audio/wav")) {
                            log.warning("overriding audio/x-wav with audio/wav");
                            audioDecoder.setRawContentFormat("audio/wav");
                        }

                        protocolInfo = audioDecoder.toString();
                    }

                    // Runs after the branches above. When filterProperties lacks the content
                    // format, the first alias that it does list becomes the content format.
                    if (options.filterProperties != null && options.includeDescription) {
                        // substitute media type if not in supported list
                        ProtocolInfo2 audioDecoder = new ProtocolInfo2(protocolInfo);
                        if (!options.filterProperties.contains(audioDecoder.getContentFormat().toLowerCase(Locale.ROOT)))
                            for (String mimeAlias: AudioFormats.getMimeAliases(audioDecoder.getContentFormat())) {
                                if (options.filterProperties.contains(mimeAlias)) {
                                    log.warning(String.format("substituted protocolInfo mimeType %s => %s", audioDecoder.getContentFormat(), mimeAlias));
                                    audioDecoder.setRawContentFormat(mimeAlias);
                                    protocolInfo = audioDecoder.toString();
                                    break;
                                }
                            }
                    }
                } catch (ProtocolInfoException e) {
                    log.warning("bad protocol info: " + e);
                }
            }
            serializer.attribute(null, "protocolInfo", protocolInfo);
        }

        // The two subtitle attributes are written in their own namespace only when a subtitles URI
        // is given.
        if (subtitlesUri != null) {
            serializer.attribute("http://www.pv.com/pvns/", "subtitleFileType", "SRT");
            serializer.attribute("http://www.pv.com/pvns/", "subtitleFileUri", subtitlesUri);
        }

        if (_bitsPerSample != null)
            serializer.attribute(null, "bitsPerSample", String.valueOf(_bitsPerSample));
        if (_bitrate != null)
            serializer.attribute(null, "bitrate", String.valueOf(_bitrate));
        if (_sampleFrequency != null)
            serializer.attribute(null, "sampleFrequency", String.valueOf(_sampleFrequency));
        if (_nrAudioChannels != null)
            serializer.attribute(null, "nrAudioChannels", String.valueOf(_nrAudioChannels));
        if (_size != null && _size > 0)
            serializer.attribute(null, "size", String.valueOf(_size));

        // Locale.US keeps the digits ASCII, as in "1920x1080".
        if (_resolutionWidth != 0 && _resolutionHeight != 0)
            serializer.attribute(null, "resolution", String.format(Locale.US, "%dx%d", _resolutionWidth, _resolutionHeight));

        if (_duration > 0)
        {
            // Precision is whole seconds, so the fraction is always written as ".000".
            String durationMilli = TimeUtils.formatTime(_duration, true, true) + ".000";
            serializer.attribute(null, "duration", durationMilli);
        }

        // Only the output text is cleaned of invalid XML characters; _uri itself stays as it is.
        serializer.text(org.seamless.xml.XmlPullParserUtils.removeInvalidXMLChars(_uri));

        serializer.endTag(null, "res");
    }

    public void setBitrate(Long bitrate) {
        _bitrate = bitrate;
    }

    /**
     * Converts kbps to bytes per second: 192 gives 192*1000/8 = 24000, and null clears the
     * bitrate.
     */
    public void setBitrateKbps(Long bitrate) {
        if (bitrate == null)
            _bitrate = null;
        else
            _bitrate = bitrate * 1000 / 8;
    }

    public void setBitsPerSample(Long bitsPerSample) {
        _bitsPerSample = bitsPerSample;
    }

    public void setDuration(long duration) {
        _duration = duration;
    }

    public void setNrAudioChannels(Long nrAudioChannels) {
        _nrAudioChannels = nrAudioChannels;
    }

    public void setProtocolInfo(String protocolInfo) {
        _protocolInfo = protocolInfo;
    }

    public void setSampleFrequency(Long sampleFrequency) {
        _sampleFrequency = sampleFrequency;
    }

    public void setSize(Long size) {
        _size = size;
    }

    public void setURI(String uri) {
        _uri = uri;
    }

    /**
     * Joins the known parts with ", ". Lossy resources show kbps and lossless ones show bit depth.
     * For a lossless codec C with 24 bits, 2 channels and 96000 Hz the result is "C, 24 bits,
     * stereo, 96000 Hz", followed by size and URI when those are present.
     */
    public String toString(boolean showURI) {
        List<String> subStrings = new ArrayList<String>();
        InfoService.Details details = getDetails();
        if (details.codec != null)
            subStrings.add(details.codec);

        if (!details.lossless) {
            if (details.bitrate != -1)
                subStrings.add(String.format(Locale.ROOT, "%d kbps", details.bitrate));
        } else if (details.bitdepth != -1)
            subStrings.add(String.format(Locale.ROOT, "%d bits", details.bitdepth));

        if (_nrAudioChannels != null && _nrAudioChannels > 0) {
            if (_nrAudioChannels == 1)
                subStrings.add("mono");
            else
            if (_nrAudioChannels == 2)
                subStrings.add("stereo");
            else
                subStrings.add(String.format(Locale.ROOT, "%d channels", _nrAudioChannels));
        }
        if (details.samplerate != -1)
            subStrings.add(String.format(Locale.ROOT, "%d Hz", details.samplerate));
        if (_resolutionHeight != 0 && _resolutionWidth != 0)
            subStrings.add(String.format(Locale.ROOT, "%dx%d", _resolutionWidth, _resolutionHeight));
        if (_size != null)
            subStrings.add(org.apache.commons.io.FileUtils.byteCountToDisplaySize(_size));
        if (showURI && _uri != null)
            subStrings.add(_uri);


        return CommonUtils.join(subStrings, ", ");
    }

    /**
     * Sorts by width in ascending order, so resources with unknown width (0) come first.
     */
    public static Comparator<Resource> IMAGE_WIDTH_COMPARATOR = new Comparator<Resource>() {
        public int compare(Resource o1, Resource o2) {
            return o1.getResolutionWidth() < o2.getResolutionWidth() ? -1 : (o1.getResolutionWidth() == o2.getResolutionWidth() ? 0 : 1);
        }
    };

}
