/*
 * Exposes a single audio-cast track as a content-directory container, with each resource pointing
 * at the audio-cast streaming servlet. createAudioCastItem is the shared builder. It takes the
 * title and description from the current audio-cast status, then attaches a raw PCM resource and,
 * unless the request comes from a PS3 or an Xbox 360, a WAV resource. The protocol info of each
 * resource is shaped to the requesting client as reported by ReceivingActionContext. browse2
 * returns that one item at 44100 Hz, or an error item when the request is remote and remote
 * audio-cast browsing is turned off in preferences.
 */
package com.evvera.android.bubbleupnp.mediaserver;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.prefs.MediaServerRemoteBrowsingPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.AudioCastServlet;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.AudioUtils;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

import org.jupnp.protocol.sync.ReceivingActionContext;

public class AudioCastDirectory extends ContentDirectoryServiceImpl.ContainerHandler {
	static private final Logger LOGGER = Logger.getLogger(AudioCastDirectory.class.getName());
	ContentDirectoryServiceImpl service;

	public AudioCastDirectory(String containerId,
			ContentDirectoryServiceImpl service) {
		super(containerId);
		this.service = service;
	}

	/**
	 * Matches on the fixed id that createAudioCastItem assigns, so the two must change together; a
	 * null item gives false.
	 */
	static public boolean isAudioCastItem(DIDLItem item) {
		return item != null && "audio_cast".equals(item.getId());
	}
	
	/**
	 * dmrDevice may be null, as browse2 passes it. It is used only for the Kodi check and for the
	 * stream path built by AudioCastServlet.makePath. Because per-request flags are read from
	 * ReceivingActionContext, the same arguments can yield different protocol info for different
	 * clients.
	 */
	static public Item createAudioCastItem(ContentDirectoryServiceImpl service, AbstractRenderer dmrDevice, int sampleRate) {
		String status = AudioCastPrefsActivity.getAudioCastStatusString();
		String description = null;
		
		// With no status string, the app name serves as both status and description, and the
		// status becomes a time-limit message when fallback is not allowed. Otherwise the
		// description points remote clients to the help tips and tells local ones to tap for more.
		if (status == null) {
			status = BubbleUpnpApp.getInstance2().getString(R.string.app_name);
			description = status;
			if (!BubbleUpnpApp.getInstance2().isFallbackAllowed()) {
				status = BubbleUpnpApp.getInstance2().getString(R.string.free_version_limited_to_x_minutes, 20);				
			}
		} else 
			description = ReceivingActionContext.isRemoteRequest() ? BubbleUpnpApp.getInstance2().getString(R.string.check_help_tips_for_info) : BubbleUpnpApp.getInstance2().getString(R.string.tap_for_more_info);
		
		String id = "audio_cast";
		
		MusicTrack track = new MusicTrack(id, "audio_cast_folder", "Audio Cast", description, status, description);

		String pcmMimeType = "audio/L16";
		// Computed by AudioUtils.byteRate from the sample rate and two fixed arguments, then set
		// as the bitrate on both resources.
		long bitrate = AudioUtils.byteRate(sampleRate, 2, 2);
		
		ProtocolInfo pcmProtocolInfo;
		// Kodi or XBMC renderers and WMP clients get a bare audio/L16 type with a wildcard DLNA
		// field. Others get the LPCM profile, with rate and channel parameters in the type except
		// on Xbox 360. For example, at 44100 Hz the type is audio/L16;rate=44100;channels=2.
		if ( (dmrDevice != null && dmrDevice.isXBMCOrKodi()) || ReceivingActionContext.isWMPRequest()) {
			pcmProtocolInfo = new ProtocolInfo(Protocol.HTTP_GET,  ProtocolInfo.WILDCARD, pcmMimeType, ProtocolInfo.WILDCARD);
		} else {
			String contentFormat = ReceivingActionContext.isXbox360Request() ? pcmMimeType : String.format(Locale.US, pcmMimeType+";rate=%d;channels=%d", sampleRate, 2);
			pcmProtocolInfo = new ProtocolInfo(Protocol.HTTP_GET,  ProtocolInfo.WILDCARD, contentFormat,
					"DLNA.ORG_PN=LPCM");
		}

		// Size and duration are left null; the URL is the servlet path for this renderer with the
		// lpcm suffix.
		Res pcmRes = new Res(pcmProtocolInfo, (Long) null, null, null,
				service.makeStreamUrl(AudioCastServlet.makePath(dmrDevice, "lpcm")));
		
		pcmRes.setNrAudioChannels(2L);
		pcmRes.setBitsPerSample(16L);
		pcmRes.setSampleFrequency((long) sampleRate);
		pcmRes.setBitrate(bitrate);
		track.addResource(pcmRes);
		
		// PS3 and Xbox 360 requests get only the PCM resource; every other client also gets a WAV
		// alternative with the same audio fields.
		if (!ReceivingActionContext.isPS3Request() && !ReceivingActionContext.isXbox360Request()) {
			ProtocolInfo wavProtocolInfo = new ProtocolInfo(Protocol.HTTP_GET,  ProtocolInfo.WILDCARD, "audio/wav", ProtocolInfo.WILDCARD);
			// The WAV size is fixed at 0xFFFFFFFF, the largest unsigned 32-bit value, rather than
			// a measured length.
			Res wavRes = new Res(wavProtocolInfo, Long.valueOf(0xFFFFFFFFL), null, null,
					service.makeStreamUrl(AudioCastServlet.makePath(dmrDevice, "wav")));
			wavRes.setNrAudioChannels(2L);
			wavRes.setBitsPerSample(16L);
			wavRes.setSampleFrequency((long) sampleRate);
			wavRes.setBitrate(bitrate);
			track.addResource(wavRes);
		}
		
		// Two album-art properties are added, one plain and one with the PNG thumbnail profile.
		service.addObjectAlbumArtProperty(track, "android", null);
		service.addObjectAlbumArtProperty(track, "android_tn", DLNAProfiles.PNG_TN);
		return track;
	}

	@Override
	public List<DIDLObject> browse2(SortCriterion[] orderby) throws Exception {
		List<DIDLObject> l =new ArrayList<DIDLObject>();
			
		// Remote clients get an error item when remote audio-cast browsing is disabled; local
		// requests skip this check.
		if (ReceivingActionContext.isRemoteRequest() && !MediaServerRemoteBrowsingPrefsActivity.isAudioCastRemoteEnabled(BubbleUpnpApp.getInstance2()))
			return service.genRemoteBrowsingDisabledErrorMessageItem(containerId, R.string.audio_cast);		
		// No renderer is passed, so within createAudioCastItem the wildcard branch is taken here
		// only for WMP requests.
		l.add(createAudioCastItem(service, null, 44100));
		return l;
	}

}
