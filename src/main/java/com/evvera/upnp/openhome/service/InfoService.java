/*
 * Publishes the OpenHome Info service state of a renderer: the current track's URI and DIDL
 * metadata, plus audio details such as bit rate, bit depth, sample rate, codec and duration. The
 * constructor registers the service as the player's metadata and length listener, so the player
 * drives onMetadataChanged and OnPlayingLengthChanged. Each callback rewrites the state-variable
 * fields and then fires a property change naming those variables. The annotated actions have empty
 * bodies, so their outputs come from these same fields. While a track is playing and a decoder is
 * configured, values reported by the decoder override those taken from the metadata resource.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.evvera.upnp.utils.didl.Resource;

import java.util.logging.Logger;

import app.audio.AudioFormats;
import upnp.renderer.OpenHomeServices;
import upnp.renderer.RendererControl;

import retrofit.RetrofitError;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * Binds the class to service id and type Info in the av-openhome-org namespace, version 1; the
 * annotated fields become its state variables.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace= "av-openhome-org", value = "Info"), serviceType = @UpnpServiceType(namespace= "av-openhome-org", value = "Info", version = 1))
public class InfoService extends OpenHomeService implements RendererControl.MetadataListener, RendererControl.PlayingLengthListener {
	private static final Logger	log			= Logger.getLogger(InfoService.class.getName());

 	/**
 	 * Counters start at zero, and only trackCount is changed in this class, once per metadata
 	 * change.
 	 */
 	@UpnpStateVariable protected UnsignedIntegerFourBytes detailsCount = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable protected String metadata = "";
	@UpnpStateVariable protected String metatext = "";
	@UpnpStateVariable protected UnsignedIntegerFourBytes metatextCount = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable protected UnsignedIntegerFourBytes trackCount = new UnsignedIntegerFourBytes(0);
   @UpnpStateVariable protected String uri = "";

    /**
     * Set by resetInfo from the constructor and on each metadata change, so they are non-null once
     * construction ends.
     */
    @UpnpStateVariable protected UnsignedIntegerFourBytes 	bitRate;
   @UpnpStateVariable protected UnsignedIntegerFourBytes 	bitDepth;
   @UpnpStateVariable protected String	codecName;
   @UpnpStateVariable protected UnsignedIntegerFourBytes 	duration;
   @UpnpStateVariable protected boolean	lossless;
   @UpnpStateVariable protected UnsignedIntegerFourBytes 	sampleRate;
    /**
     * May be null; onMetadataChanged then skips the decoder query and uses metadata values only.
     */
    final OpenHomeServices.RendererSettings _transcodeUrlFactory;

    public InfoService(ServiceManager serviceManager, RendererControl player, OpenHomeServices.RendererSettings transcodeUrlFactory) {
		super(serviceManager, player);
        _transcodeUrlFactory = transcodeUrlFactory;
        player.addMetadataListener(this);
		player.addLengthListener(this);
		resetInfo();
	}
	/**
	 * Sets all six detail variables to zero, empty or false without firing an event; callers fire
	 * it.
	 */
	private void resetInfo() {
		bitRate = new UnsignedIntegerFourBytes(0);
		bitDepth = new UnsignedIntegerFourBytes(0);
		codecName = "";
		duration = new UnsignedIntegerFourBytes(0);
		lossless = false;
		sampleRate = new UnsignedIntegerFourBytes(0);
	}

	@Override
	public void OnPlayingLengthChanged(long playingLength) {
		// An unchanged length produces no event, so repeated reports of the same value stay
		// silent.
		if (duration.getValue().longValue() == playingLength) {
			return;
		}

		try {
			// A negative or too-large length is rejected here, so the old duration is kept and no
			// event is fired.
			duration = new UnsignedIntegerFourBytes(playingLength);
			firePropertyChange("Duration");
		} catch(NumberFormatException e) {
			log.warning("invalid duration: " + playingLength);
		}
	}

	/**
	 * Empty body: the outputs are read from the trackCount, detailsCount and metatextCount state
	 * variables.
	 */
	@UpnpAction(out={
			@UpnpOutputArgument(name = "TrackCount"),
			@UpnpOutputArgument(name = "DetailsCount"),
			@UpnpOutputArgument(name = "MetatextCount")
	})
	public void counters() {}

	@UpnpAction(out={
			@UpnpOutputArgument(name = "Duration"),
			@UpnpOutputArgument(name = "BitRate"),
			@UpnpOutputArgument(name = "BitDepth"),
			@UpnpOutputArgument(name = "SampleRate"),
			@UpnpOutputArgument(name = "Lossless"),
			@UpnpOutputArgument(name = "CodecName")
	})
	public void details() {}

	/**
	 * Returns the metatext state variable, which nothing in this class changes from empty.
	 */
	@UpnpAction(out=@UpnpOutputArgument(name = "Value", stateVariable = "Metatext"))
	public void metatext() {}

	@Override
    public void onMetadataChanged(String newUri, String newMetadata, Player.TransportState2 state) {
		// Details are cleared first, so any early return below publishes zeros rather than the
		// previous track's values.
		resetInfo();

		uri = newUri;
		metadata = newMetadata;
        // Counts every metadata change, even one whose metadata then fails to parse.
        trackCount.increment(true);

		// The finally block fires the event on every exit path, including the early returns after
		// a parse or lookup failure.
		try {

		    DIDLItem item;
		    try {
 				item = DIDLItem.fromDIDL(newMetadata);
		    } catch (Exception e) {
		    	logw(String.format("cannot parse metadata: %s: %s", e, newMetadata));
 		        return;
		    }
		    if (item == null) {
		    	logw("onMetadataChanged: null item: " + newMetadata);
 		        return;
		    }

 		    // Picks the resource whose URI matches the one being played; without it, no details
 		    // can be derived.
 		    Resource resource = item.getResourceFromURI(newUri);

			if (resource == null) {
				logw("cannot find resource for " + newUri);
				return;
			}

  			com.evvera.upnp.linn.service.InfoService.Details resourceDetails = resource.getDetails();
			long resourceDuration = resource.getDuration();

			if (state == Player.TransportState2.Playing && _transcodeUrlFactory != null) {
                BubbleUPnPServer.FFmpegPCMDecodeREST ffmpegDecodeREST = _transcodeUrlFactory.getDecoder();
                if (ffmpegDecodeREST != null) {
                    // retry while the decode info is not available yet (HTTP 404)
                    for (int i = 0; i < 10; i++) {
                        try {
                            // Falls back to the player's current track URI when no decode URI is
                            // configured.
                            String url = _transcodeUrlFactory.getDecodeUri();
                            if (url == null) {
                                url = _player.getTrackUri();
                            }

                            // Identifies the track by its DIDL id, or by the playing URI when the
                            // id is the unknown placeholder.
                            FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo info = ffmpegDecodeREST.getFFmpegCurrentDecodeInfo(url, item.getId().equals(DIDLObject.UNKNOWN_ID) ? newUri : item.getId());
                            // Converts bytes per second to kilobits per second: 16000 bytes/s
                            // gives 128, which is later stored as 128000.
                            resourceDetails.bitrate = info.bytesPerSecond * 8 / 1000;
                            resourceDetails.bitdepth = info.bitsPerSample;
                            if (info.duration != null) {
                                resourceDuration = info.duration.longValue();
                            }
                            resourceDetails.codec = AudioFormats.getFormatByMime(info.contentType);
                            resourceDetails.samplerate = info.samplerate;
                            break;
                        } catch (RetrofitError e) {
                            // The loop makes at most ten attempts 100 ms apart, about one second
                            // in all. Any other Retrofit error stops retrying and keeps the
                            // metadata values.
                            if (e.getResponse() != null && e.getResponse().getStatus() == 404) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e1) {
                                    // An interrupt abandons the update; the finally block still
                                    // fires the event with the cleared details.
                                    return;
                                }
                                continue;
                            }
                            break;
                        }
                    }
                }
            }

			// -1 marks an unknown value, and unknown fields keep the zeros set by resetInfo.
			if (resourceDetails.bitrate != -1) {
				try {
					bitRate = new UnsignedIntegerFourBytes(resourceDetails.bitrate * 1000);
				} catch(NumberFormatException e) {
					log.warning("invalid bitrate: " + resourceDetails.bitrate);
				}
			}
			// A lossy stream of unknown depth is reported as 16 bits, while a lossless one of
			// unknown depth stays 0.
			if (resourceDetails.bitdepth == -1 && !resourceDetails.lossless)
				resourceDetails.bitdepth = 16;

			if (resourceDetails.bitdepth != -1) {
				try {
					bitDepth = new UnsignedIntegerFourBytes(resourceDetails.bitdepth);
				} catch(NumberFormatException e) {
					log.warning("invalid bitdepth: " + resourceDetails.bitdepth);
				}
			}

			if (resourceDetails.codec != null) {
				codecName = resourceDetails.codec;
			}
			// Negative durations become 0 because the state variable is unsigned.
			if (resourceDuration < 0)
				resourceDuration = 0;
			try {
				duration = new UnsignedIntegerFourBytes(resourceDuration);
			} catch(NumberFormatException e) {
				log.warning("invalid duration: " + resourceDuration);
			}
			lossless = resourceDetails.lossless;
			if (resourceDetails.samplerate != -1) {
				try {
					sampleRate = new UnsignedIntegerFourBytes(resourceDetails.samplerate);
				} catch(NumberFormatException e) {
					log.warning("invalid samplerate: " + resourceDetails.samplerate);
				}
			}
		} finally {
			// One event lists, comma-separated, every variable this method may change.
			firePropertyChange("BitRate,BitDepth,CodecName,Duration,Lossless,Metadata,SampleRate,TrackCount,Uri");
		}
	}

	/**
	 * Outputs are read from the uri and metadata fields set in onMetadataChanged.
	 */
	@UpnpAction(out={
			@UpnpOutputArgument(name = "Uri"),
			@UpnpOutputArgument(name = "Metadata")
	})
	public void track() {
	}
}
