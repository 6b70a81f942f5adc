package com.evvera.upnp.googlecast;

import java.net.URI;
import java.util.logging.Logger;

import org.fourthline.cling.support.avtransport.AVTransportErrorCode;
import org.fourthline.cling.support.avtransport.AVTransportException;
import org.fourthline.cling.support.avtransport.AbstractAVTransportService;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.DeviceCapabilities;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PlayMode;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.SeekMode;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportSettings;

import s.c.a.i.f;
import s.c.a.i.x.h0;
import s.c.a.i.x.o_2;

/**
 * The Class GoogleCastAVTransport.
 */
public class GoogleCastAVTransport extends AbstractAVTransportService {

	/** The log. */
	private static Logger log = Logger.getLogger(GoogleCastAVTransport.class.getName());

	/** The state. */
	final CastRenderer state;

	protected GoogleCastAVTransport(LastChange lastChange, CastRenderer state) {
		super(lastChange);
		this.state = state;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#
	 * getCurrentInstanceIds()
	 */
	@Override
	public h0[] getCurrentInstanceIds() {
		// Always returns an empty array of instance ids.
		return new h0[] {};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#getCurrentTransportActions
	 * (s.c.a.i.x.h0)
	 */
	@Override
	protected TransportAction[] getCurrentTransportActions(h0 paramUnsignedIntegerFourBytes) throws Exception {
		return state.getCurrentTransportActions();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#getDeviceCapabilities
	 * (s.c.a.i.x.h0)
	 */
	@Override
	public DeviceCapabilities getDeviceCapabilities(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
		// Reports NETWORK as the only storage medium.
		return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#getMediaInfo
	 * (s.c.a.i.x.h0)
	 */
	@Override
	public MediaInfo getMediaInfo(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
		return state.getMediaInfo();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#getPositionInfo
	 * (s.c.a.i.x.h0)
	 */
	@Override
	public PositionInfo getPositionInfo(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
		return state.getPositionInfo();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#getTransportInfo
	 * (s.c.a.i.x.h0)
	 */
	@Override
	public TransportInfo getTransportInfo(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
		return state.getTransportInfo();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#getTransportSettings
	 * (s.c.a.i.x.h0)
	 */
	@Override
	public TransportSettings getTransportSettings(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
		// Always reports NORMAL play mode. setPlayMode has no effect on this value.
		return new TransportSettings(PlayMode.NORMAL);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.fourthline.cling.support.avtransport.AbstractAVTransportService#next(s.c.a.i.x.h0)
	 */
	@Override
	public void next(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#pause(s.c.a.i.x.h0
	 * )
	 */
	@Override
	public void pause(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
		state.pause3();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#play(s.c.a.i.x.h0,
	 * java.lang.String)
	 */
	@Override
	public void play(h0 paramUnsignedIntegerFourBytes, String paramString) throws Exception {
		state.play2();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#previous(s.c.a.i.x.h0
	 * )
	 */
	@Override
	public void previous(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#record(s.c.a.i.x.h0
	 * )
	 */
	@Override
	public void record(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#seek(s.c.a.i.x.h0,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void seek(h0 paramUnsignedIntegerFourBytes, String paramString1, String paramString2) throws AVTransportException {

		try {
			// An unknown mode name throws IllegalArgumentException here and is reported the same
			// way as an unsupported mode.
			SeekMode paramSeekMode = SeekMode.valueOrExceptionOf(paramString1);
			// Only REL_TIME is accepted; every other valid mode is rejected with
			// SEEKMODE_NOT_SUPPORTED.
			if (!paramSeekMode.equals(SeekMode.REL_TIME)) {
				throw new IllegalArgumentException();
			}
			// The parsed target is multiplied by 1000 before the cast, so a value of 90 is passed
			// to seek as 90000. Values above 2147483 exceed the int range.
			state.seek((int) (f.c(paramString2) * 1000L));
		} catch (IllegalArgumentException ex) {
			throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, "Unsupported seek mode: " + paramString1);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#setAVTransportURI(s.c.a.i.x.
	 * h0, java.lang.String, java.lang.String)
	 */
	@Override
	public void setAVTransportURI(h0 paramUnsignedIntegerFourBytes, String paramString1, String paramString2)
			throws AVTransportException {
		URI currentURILocalAddress = null;
		try {
			currentURILocalAddress = new URI(paramString1);
		} catch (Exception ex) {
			// A null or unparsable CurrentURI becomes INVALID_ARGS; new URI throws
			// NullPointerException on null, and that is caught here as well.
			throw new AVTransportException(o_2.INVALID_ARGS, "CurrentURI can not be null or malformed");
		}

		try {
			state.setAVTransportURI(currentURILocalAddress, paramString2);
		} catch (Exception ex) {
			// Any failure while setting the URI on the renderer is reported as ACTION_FAILED, with
			// the exception text as the message.
			throw new AVTransportException(o_2.ACTION_FAILED, ex.toString());
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#setNextAVTransportURI(s.c.a
	 * .i.x.h0, java.lang.String, java.lang.String)
	 */
	@Override
	public void setNextAVTransportURI(h0 paramUnsignedIntegerFourBytes, String paramString1,
			String paramString2) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#setPlayMode(s.c.a.i.x.
	 * h0, java.lang.String)
	 */
	@Override
	public void setPlayMode(h0 paramUnsignedIntegerFourBytes, String paramString) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#setRecordQualityMode(s.c.a
	 * .i.x.h0, java.lang.String)
	 */
	@Override
	public void setRecordQualityMode(h0 paramUnsignedIntegerFourBytes, String paramString) throws AVTransportException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.fourthline.cling.support.avtransport.AbstractAVTransportService#stop(s.c.a.i.x.h0)
	 */
	@Override
	public void stop(h0 paramUnsignedIntegerFourBytes) throws AVTransportException {
		try {
			state.stop3();
		} catch (Exception ex) {
			// Stop failures are reported as ACTION_FAILED. Pause and play let their exceptions
			// through unwrapped.
			throw new AVTransportException(o_2.ACTION_FAILED, ex.toString());
		}

	}

}
