/*
 * Records what a rendering endpoint can do: transcoding options, Chromecast settings, an HTTP port
 * and a version code with flags derived from it. One constructor describes the local side with
 * fixed values. The other reads a capabilities map, where each missing optional entry takes a
 * default. The getters only read the state set by these constructors.
 */
package com.evvera.upnp.bubbleupnpserver;

import java.util.Map;

public class RendererCapabilities {
    /**
     * -1 means no port; the map constructor also uses it when httpPort is absent.
     */
    int httpPort = -1;
    int versionCode;
    String chromecastTranscodeSupportString;
    int protocol;
    boolean audioTranscodingAvailable;
    boolean videoTranscodingAvailable;
    boolean videoTranscodingStartPosSupported;
    boolean matroskaTranscodingAvailable;
    boolean oggTranscodingAvailable;
    boolean imageQualityParamSupported;
    boolean transcodingAllowed;
    boolean chromecastAvailable;
    /**
     * These two defaults and the version flag defaults apply only to the local constructor,
     * because the map constructor overwrites all of them.
     */
    boolean chromecastTranscodeForce = true;
    boolean chromecastAc3Passthrough = true;
    boolean ffmpegPcmDecodeSupported;
    boolean supportsVersion68 = true, supportsVersion72 = true, supportsVersion80;

    public String getChromecastTranscodeSupportString() {
        return chromecastTranscodeSupportString;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getProtocol() {
        return protocol;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /**
     * Describes the local endpoint: full Chromecast transcoding support, every version flag true
     * and versionCode left at 0. Every other transcoding flag stays false.
     */
    public RendererCapabilities(int httpPort, boolean ffmpegPcmDecodeSupported) {
        this.chromecastTranscodeSupportString = "Audio: yes, Video: yes";
        this.ffmpegPcmDecodeSupported = ffmpegPcmDecodeSupported;
        this.httpPort = httpPort;
        this.supportsVersion80 = true;
    }

    /**
     * protocol and isAudioTranscodingAvailable are unboxed directly, so they must be present as
     * Integer and Boolean or construction throws. Every other key is optional: a missing boolean
     * becomes false, except isTranscodingAllowed, which becomes true, and a missing httpPort gives
     * -1.
     */
    public RendererCapabilities(Map capabilities) {
        this.protocol = (int) capabilities.get("protocol");
        this.audioTranscodingAvailable = (boolean) capabilities.get("isAudioTranscodingAvailable");
        Boolean videoTranscodingAvailable = (Boolean) capabilities.get("isVideoTranscodingAvailable2");
        this.videoTranscodingAvailable = videoTranscodingAvailable == null ? false : videoTranscodingAvailable;
        Boolean videoTranscodingStartPosSupported = (Boolean) capabilities.get("isVideoTranscodingStartPosSupported");
        this.videoTranscodingStartPosSupported = videoTranscodingStartPosSupported == null ? false : videoTranscodingStartPosSupported;
        Boolean imageQualityParamSupported = (Boolean) capabilities.get("isImageQualityParamSupported");
        this.imageQualityParamSupported = imageQualityParamSupported == null ? false : imageQualityParamSupported;
        Boolean transcodingAllowed = (Boolean) capabilities.get("isTranscodingAllowed");
        this.transcodingAllowed = transcodingAllowed == null ? true : transcodingAllowed;
        Boolean oggTranscodingAvailable = (Boolean) capabilities.get("isOggTranscodingAvailable");
        this.oggTranscodingAvailable = oggTranscodingAvailable == null ? false : oggTranscodingAvailable;
        Boolean matroskaTranscodingAvailable = (Boolean) capabilities.get("isMatroskaTranscodingAvailable");
        this.matroskaTranscodingAvailable = matroskaTranscodingAvailable == null ? false : matroskaTranscodingAvailable;
        Boolean chromecastAvailable = (Boolean) capabilities.get("isChromecastAvailable");
        this.chromecastAvailable = chromecastAvailable == null ? false : chromecastAvailable;
        Integer value = (Integer) capabilities.get("httpPort");
        this.httpPort = value == null ? -1 : value;
        // This is null when the map has no such entry.
        this.chromecastTranscodeSupportString = (String) capabilities.get("chromecastTranscodeSupportString");
        Boolean chromecastAc3Passthrough = (Boolean) capabilities.get("isChromecastTranscodeAC3PassthroughSupported");
        this.chromecastAc3Passthrough = chromecastAc3Passthrough == null ? false : chromecastAc3Passthrough;
        Boolean chromecastTranscodeForce = (Boolean) capabilities.get("isChromecastTranscodeForceSupported");
        this.chromecastTranscodeForce = chromecastTranscodeForce == null ? false : chromecastTranscodeForce;
        Integer versionCode = (Integer) capabilities.get("versionCode");
        // Without versionCode the field stays 0, so all three derived flags below become false.
        if (versionCode != null)
            this.versionCode = versionCode;
        Boolean ffmpegPcmDecodeSupported = (Boolean) capabilities.get("isFFmpegPCMdecodeSupported");
        this.ffmpegPcmDecodeSupported = ffmpegPcmDecodeSupported == null ? false : ffmpegPcmDecodeSupported;

        // For example, versionCode 75 makes the 68 and 72 flags true and the 80 flag false.
        this.supportsVersion68 = this.versionCode >= 68;
        this.supportsVersion72 = this.versionCode >= 72;
        this.supportsVersion80 = this.versionCode >= 80;
    }

    public boolean isMatroskaTranscodingAvailable() {
        return matroskaTranscodingAvailable;
    }

    public boolean isAudioTranscodingAvailable() {
        return audioTranscodingAvailable;
    }

    public boolean isOggTranscodingAvailable() {
        return oggTranscodingAvailable;
    }

    public boolean isChromecastAc3Passthrough() {
        return chromecastAc3Passthrough;
    }

    public boolean isVideoTranscodingStartPosSupported() {
        return videoTranscodingStartPosSupported;
    }

    public boolean isVersion68Supported() {
        return supportsVersion68;
    }

    public boolean isChromecastTranscodeForceSupported() {
        return chromecastTranscodeForce;
    }

    public boolean isChromecastAvailable() {
        return chromecastAvailable;
    }

    public boolean isFFmpegPcmDecodeSupported() {
        return ffmpegPcmDecodeSupported;
    }

    /**
     * For the local constructor, versionCode is 0 but supportsVersion68 is set, so this still
     * returns true.
     */
    public boolean supportsVersion62() {
        return supportsVersion68 || versionCode >= 62;
    }

    public boolean isImageQualityParamSupported() {
        return imageQualityParamSupported;
    }

    public boolean isTranscodingAllowed() {
        return transcodingAllowed;
    }

    public boolean isVersion80Supported() {
        return supportsVersion80;
    }

    public boolean isVideoTranscodingAvailable() {
        return videoTranscodingAvailable;
    }

    public boolean isVersion72Supported() {
        return supportsVersion72;
    }
}
