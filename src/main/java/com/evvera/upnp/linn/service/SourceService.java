/*
 * Wraps the device's source-selection service: it loads the source list, reads the current source
 * index and forwards source and standby changes to the LinnDS listener. loadSources must run
 * before the callback is created and before getPlaylistSource is called, since both read
 * sourceList. The evented keys come from volumeUp() and getStandbyKey(), which subclasses can
 * override.
 */
package com.evvera.upnp.linn.service;

import app.upnp.dlna.action.SingleOutputAction;
import app.upnp.dlna.action.UpnpAction;
import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.LinnDS;

import java.util.Map;

import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

abstract public class SourceService extends LinnService {
	protected String productKind;
	protected String productLabel;
	protected Source currentSource;
	protected SourceList sourceList;
	protected String sourceName;

	public SourceService(org.jupnp.controlpoint.ControlPoint controlPoint, Service service, LinnDS listener) {
		super(controlPoint, service, listener);
	}

	@Override
	protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
		return new SourceCallback(service, controlPoint);
	}

	public String getProductKind() {
		return productKind;
	}

	public Source getPlaylistSource() {
		return sourceList.getPlaylistSource();
	}

	public String getProductLabel() {
		return productLabel;
	}

	/**
	 * Despite its name, invokes the SourceIndex action with the short timeout and returns the
	 * current source index.
	 */
	public long volumeDown() throws org.jupnp.model.action.ActionException  {
		SingleOutputAction<Long> action = new SingleOutputAction<Long>(
			controlPoint, service, "SourceIndex");
		action.setTimeoutMs(UpnpAction.defaultShortTimeoutMs);
		return action.getReturnValue();
	}

	/**
	 * Despite its name, returns the evented variable key that carries the source index.
	 */
	protected String volumeUp() {
		return "ProductSourceIndex";
	}

	/**
	 * Reads the SourceXml action and parses it into a SourceList; a parse failure logs the raw
	 * text and is rethrown as an ActionException with code -1.
	 */
	public SourceList fetchSourceList() throws org.jupnp.model.action.ActionException {

		SingleOutputAction<String> action = new SingleOutputAction<String>(
			controlPoint, service, "SourceXml");
		String sources = action.getReturnValue();
		try {
			return new SourceList(sources);
		} catch (Exception ex) {
			logger.warning("could not deserialize sources list: " + sources);
			logger.warning(ex.toString());
			throw new org.jupnp.model.action.ActionException(- 1, "could not deserialize sources list");
		}
	}

	public SourceList getSourceList() {
		return sourceList;
	}

	abstract public void selectSourceIndex(long index) throws org.jupnp.model.action.ActionException;

	public void selectSource(Source source) throws org.jupnp.model.action.ActionException {
	  selectSourceIndex(source.getIndex());
	}

	abstract public void setStandby(boolean enable) throws org.jupnp.model.action.ActionException;

	/**
	 * Key of the evented standby variable that SourceCallback reads.
	 */
	protected String getStandbyKey() {
		return "ProductStandby";
	}

	/**
	 * currentIndex starts at -1 and standby at null, so the first event notifies the listener
	 * unless the constructor already fetched the same index.
	 */
	class SourceCallback extends ServiceSubscription {
		private long currentIndex = - 1;
		private Boolean standby;

		public SourceCallback(Service service, org.jupnp.controlpoint.ControlPoint controlPoint) {
			super(service, controlPoint);
			// Selects the device's current source as soon as the callback is built; action
			// failures and an index outside the list are logged and leave currentIndex unchanged.
			try {
				currentIndex = volumeDown();
				currentSource = sourceList.getByIndex(currentIndex);
				((LinnDS) listener).selectSource(currentSource);
			} catch (org.jupnp.model.action.ActionException ex) {
				LinnService.logger.warning("could not get initial source: " + ex);
			} catch (IndexOutOfBoundsException ex) {
				LinnService.logger.warning("could not get initial source: " + ex);
			}
		}

		@Override
		protected void failed(org.jupnp.model.gena.GENASubscription invocation, UpnpResponse operation, Exception defaultException, String defaultMsg) {
			LinnService.logger.warning(defaultMsg);
		}

		@Override
		public void updateState(Map<String, org.jupnp.model.state.StateVariableValue> values) {

			// Events lacking either the source-index or the standby variable are ignored entirely.
			if (! hasVariables(values, volumeUp(), getStandbyKey()))
				return;

			long index = ((UnsignedIntegerFourBytes) values.get(volumeUp()).getValue()).getValue();
			// The listener is told only when the index differs from the last one seen.
			if (index != currentIndex) {
				currentSource = sourceList.getByIndex(index);
				((LinnDS) listener).selectSource(currentSource);
			}
			currentIndex = index;

			boolean isStandby = (Boolean) values.get(getStandbyKey()).getValue();
			if (standby == null || isStandby != standby) {
				listener.onStandbyChange(isStandby);
			}
			standby = isStandby;
		}
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public void loadSources() throws org.jupnp.model.action.ActionException {
		sourceList = fetchSourceList();
	}
}
