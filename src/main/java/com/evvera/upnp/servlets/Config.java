/*
 * Abstract configuration reached through the static INSTANCE slot, which the servlets read
 * directly. Subclasses must supply the HTTP client, the ffmpeg binary, the capability flags, the
 * cloud-ffprobe permission and the routable-address lookup. Every other member has a default:
 * encoder names, GPU and QSV turned off, sleep prevention doing nothing, and URL helpers that hand
 * back their input or null. The verbose flag is the only state an instance holds.
 */
package com.evvera.upnp.servlets;

import com.evvera.upnp.bubbleupnpserver.MediaInfo2;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import app.audio.StringTransformer;
import cz.msebera.android.httpclient.client.HttpClient;

import javax.servlet.http.HttpServletRequest;

public abstract class Config
{
	/**
	 * Read with no null check, so a subclass instance has to be stored here before any request is
	 * handled.
	 */
	public static Config INSTANCE;

	public abstract HttpClient getHttpClient();
	public abstract File getFFmpegExecutable();

	public abstract int getFFMPEGCapabilities();
	public int getFFprobeTimeoutSec()
	{
		// Default ffprobe timeout of 30 seconds.
		return 30;
	}
	public abstract boolean getAllowCloudFfprobe();

	public abstract String getRoutableServerIpAddressFor(String ipaddress);

	public String getAC3Encoder()
	{
		return "ac3";
	}

	public String getOpusEncoder()
	{
		return "libopus";
	}

	public String getEAC3Encoder()
	{
		return "eac3";
	}

	public boolean getUseSoxResampler()
	{
		return false;
	}

	public boolean getAllowGPUTranscoding()
	{
		return false;
	}

	public boolean canUseQSVHwAccel()
	{
		return false;
	}

	/**
	 * Does nothing by default, so GPUTranscodeTestException can only come from an override.
	 */
	public void checkGPUTranscodingUsable(boolean allowTranscodeTest) throws ChromecastTranscodeServlet.GPUTranscodeTestException
	{
	}

	public String getAACEncoder()
	{
		return "aac";
	}

	public boolean doGPUTranscodeTest(String ffmpegExecutable) throws ChromecastTranscodeServlet.GPUTranscodeTestException
	{
		return false;
	}

	public boolean isRemoteIPAddress(String ipAddress)
	{
		return false;
	}

	public void startPreventSleeping()
	{
	}

	public void stopPreventSleeping()
	{
	}

	/**
	 * Public, so it can be written directly as well as through setVerboseFFMpegRun.
	 */
	public boolean isVerboseFFMpegRun;

	public boolean isVerboseFFMpegRun()
	{
		return isVerboseFFMpegRun;
	}

	public void setVerboseFFMpegRun(boolean verboseFFMpegRun)
	{
		this.isVerboseFFMpegRun = verboseFFMpegRun;
	}

	public String getMP3Encoder()
    {
        return "libmp3lame";
    }

	public boolean isAndroid()
	{
		return false;
	}

	public boolean setPerformanceMode(boolean on) {
		return false;
	}

	public String getChromecastImageTranscodeUrl(HttpServletRequest req, StringTransformer stringTransformer, String baseUrl, String imageUrl)
	{
		// Default returns baseUrl as is and ignores imageUrl, so no image transcoding happens.
		return baseUrl;
	}

	public String makeChromecastProxyStreamUrl(HttpServletRequest req, StringTransformer stringTransformer, String location)
	{
		// Null by default, so callers must cope with having no proxy URL.
		return null;
	}

	public MediaInfo2 getFFProbeInfoCloud(String filePath, String useragent, Map<String, String> headers, int timeout) throws IOException
    {
        // Null by default, meaning no cloud probe result is available.
        return null;
    }

	public String fixNatLoopbackURL(String url, StringTransformer _urlEncoder)
	{
		// Returns url unchanged by default, so callers' loopback adjustment has no effect unless a
		// subclass overrides this.
		return url;
	}
}
