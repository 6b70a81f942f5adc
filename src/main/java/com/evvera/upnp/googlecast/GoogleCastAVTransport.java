/*
 * Adapts the jUPnP AVTransport service calls to one CastRenderer, held in state and shared with
 * the rest of the device. Queries for media, position, transport info and current actions are read
 * from state, while play, pause, seek, stop and setting the transport URI are forwarded to it.
 * Next, previous, record, next URI, play mode and record quality return without doing anything,
 * and device capabilities and transport settings are fixed values. Every method ignores the
 * instance id argument, and failures in URI parsing, seek mode or state calls are mapped to
 * AVTransportException error codes.
 */
package com.evvera.upnp.googlecast;

import java.net.URI;
import java.util.logging.Logger;

import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PlayMode;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.ErrorCode;

/**
 * The Class GoogleCastAVTransport.
 */
public class GoogleCastAVTransport extends AbstractAVTransportService {

	/** The log. */
	private static Logger log = Logger.getLogger(GoogleCastAVTransport.class.getName());

	/** The state. */
	final CastRenderer state;

	/**
	 * The LastChange passed here is the same object the owning renderer also hands to
	 * CastRenderer, so the service and state work on one LastChange.
	 */
	protected GoogleCastAVTransport(LastChange lastChange, CastRenderer state) {
		super(lastChange);
		this.state = state;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#
	 * getCurrentInstanceIds()
	 */
	@Override
	public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
		// Returns an empty array, so this service reports no instance ids of its own.
		return new UnsignedIntegerFourBytes[] {};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#getCurrentTransportActions
	 * (org.jupnp.model.types.UnsignedIntegerFourBytes)
	 */
	@Override
	protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws Exception {
		// The allowed actions are asked of state at each call and are not cached here.
		return state.getCurrentTransportActions();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#getDeviceCapabilities
	 * (org.jupnp.model.types.UnsignedIntegerFourBytes)
	 */
	@Override
	public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
		// Only NETWORK is listed as a storage medium, whatever the instance id.
		return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#getMediaInfo
	 * (org.jupnp.model.types.UnsignedIntegerFourBytes)
	 */
	@Override
	public MediaInfo getMediaInfo(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
		return state.getMediaInfo();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#getPositionInfo
	 * (org.jupnp.model.types.UnsignedIntegerFourBytes)
	 */
	@Override
	public PositionInfo getPositionInfo(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
		return state.getPositionInfo();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#getTransportInfo
	 * (org.jupnp.model.types.UnsignedIntegerFourBytes)
	 */
	@Override
	public TransportInfo getTransportInfo(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
		return state.getTransportInfo();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#getTransportSettings
	 * (org.jupnp.model.types.UnsignedIntegerFourBytes)
	 */
	@Override
	public TransportSettings getTransportSettings(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
		// Play mode is always reported as NORMAL; setPlayMode below accepts a mode and ignores it.
		return new TransportSettings(PlayMode.NORMAL);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jupnp.support.avtransport.AbstractAVTransportService#next(org.jupnp.model.types.UnsignedIntegerFourBytes)
	 */
	@Override
	public void next(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#pause(org.jupnp.model.types.UnsignedIntegerFourBytes
	 * )
	 */
	@Override
	public void pause(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
		// Exceptions from state.pause() propagate as they are, unlike stop(), which wraps them.
		state.pause();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#play(org.jupnp.model.types.UnsignedIntegerFourBytes,
	 * java.lang.String)
	 */
	@Override
	public void play(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString) throws AVTransportException {
		// The requested speed in paramString is not passed on, so state.play() is called the same
		// way for any speed.
		state.play();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#previous(org.jupnp.model.types.UnsignedIntegerFourBytes
	 * )
	 */
	@Override
	public void previous(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#record(org.jupnp.model.types.UnsignedIntegerFourBytes
	 * )
	 */
	@Override
	public void record(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#seek(org.jupnp.model.types.UnsignedIntegerFourBytes,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void seek(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString1, String paramString2) throws AVTransportException {

		// Only REL_TIME seeks are accepted; any IllegalArgumentException raised inside this block,
		// including the one thrown just below for another mode, is reported as
		// SEEKMODE_NOT_SUPPORTED with the mode string.
		try {
			SeekMode paramSeekMode = SeekMode.valueOrExceptionOf(paramString1);
			if (!paramSeekMode.equals(SeekMode.REL_TIME)) {
				throw new IllegalArgumentException();
			}
			// The target is turned into seconds by ModelUtil and then into milliseconds, so
			// "0:01:30" gives 90 seconds and state.seek(90000).
			state.seek((int) (ModelUtil.fromTimeString(paramString2) * 1000L));
		} catch (IllegalArgumentException ex) {
			throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, "Unsupported seek mode: " + paramString1);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#setAVTransportURI(org.jupnp.model.types.
	 * UnsignedIntegerFourBytes, java.lang.String, java.lang.String)
	 */
	@Override
	public void setAVTransportURI(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString1, String paramString2)
			throws AVTransportException {
		// paramString1 is the URI to load and paramString2 its metadata, which goes to state
		// unchanged; parsing comes first so an unusable URI is rejected with INVALID_ARGS before
		// state is touched.
		URI currentURILocalAddress = null;
		try {
			currentURILocalAddress = new URI(paramString1);
		} catch (Exception ex) {
			// A null string and a malformed one both land here, since Exception is caught rather
			// than only URISyntaxException.
			throw new AVTransportException(ErrorCode.INVALID_ARGS, "CurrentURI can not be null or malformed");
		}

		// Any exception from state, whatever its type, is rewrapped as ACTION_FAILED carrying its
		// toString(), so callers see one error code for every failed load.
		try {
			state.setAVTransportURI(currentURILocalAddress, paramString2);
		} catch (Exception ex) {
			throw new AVTransportException(ErrorCode.ACTION_FAILED, ex.toString());
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#setNextAVTransportURI(s.c.a
	 * .i.x.h0, java.lang.String, java.lang.String)
	 */
	@Override
	public void setNextAVTransportURI(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString1,
			String paramString2) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#setPlayMode(org.jupnp.model.types.
	 * UnsignedIntegerFourBytes, java.lang.String)
	 */
	@Override
	public void setPlayMode(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#setRecordQualityMode(s.c.a
	 * .i.x.h0, java.lang.String)
	 */
	@Override
	public void setRecordQualityMode(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes, String paramString) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.jupnp.support.avtransport.AbstractAVTransportService#stop(org.jupnp.model.types.UnsignedIntegerFourBytes)
	 */
	@Override
	public void stop(UnsignedIntegerFourBytes paramUnsignedIntegerFourBytes) throws AVTransportException {
		// As in setAVTransportURI, any failure in state.stop() is reported as ACTION_FAILED with
		// the exception's text.
		try {
			state.stop();
		} catch (Exception ex) {
			throw new AVTransportException(ErrorCode.ACTION_FAILED, ex.toString());
		}

	}

}
