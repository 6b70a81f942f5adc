/*
 * Drives a playlist-based renderer transport with blocking UPnP actions and follows its state
 * through a subscription. The callback applies TransportState changes to the shared playlist
 * model. When the Id state variable changes, the callback selects that track there and records it
 * in currentId for getCurrentTrackId. Playback commands become Play, Pause, Stop, Next, Previous,
 * SeekId, SeekSecondAbsolute, SetRepeat and SetShuffle actions. insertItem, deleteItem and
 * fetchItems edit and read the renderer's list through Insert, DeleteId and ReadList.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.linn.service.LinnService;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.cara.DsService;
import com.evvera.upnp.linn.Player.TransportState2;
import com.evvera.upnp.linn.service.AbstractPlaylistService;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.List;
import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class PlaylistService2 extends AbstractPlaylistService {
	
	/**
	 * Track id last reported by the Id variable; it is null until the first such event after a
	 * callback is created. The callback writes it and getCurrentTrackId reads it.
	 */
	private Long currentId = null;
	
	public PlaylistService2(ControlPoint controlPoint, Service service, LinnDS listener, AbstractRenderer.ItemResolver localItemResolver) {
		super(controlPoint, service, listener, localItemResolver);
	}

	protected class PlaylistCallback extends AbstractPlaylistService.PlaylistCallback {
		/**
		 * Starts empty, so the first non-null TransportState always updates the playlist.
		 */
		private String lastTransportState = "";
		
		public PlaylistCallback(Service service, ControlPoint controlPoint) {
			super(service, controlPoint);
			// Resetting here makes the first Id event of a new subscription select its track, even
			// when it matches the id seen before.
			currentId = null;
		}

		@Override
		protected void failed(org.jupnp.model.gena.GENASubscription invocation, UpnpResponse operation, Exception defaultMsg, String msg)
		{
			// Failures are only logged.
			LinnService.logger.warning(msg);
		}

		
		@Override
		public void updateState(Map<String, StateVariableValue> stateVariables)
		{
			// The base class processes the event first.
			super.updateState(stateVariables);

    		if (stateVariables.containsKey("TransportState")) {
    			StateVariableValue tsVar = stateVariables.get("TransportState");
    			String transportState = (String)tsVar.getValue();
    			if (transportState == null) {
    				LinnService.logger.warning("ignoring Transported with null value");
    			} else {
        			// Repeated events with the same state string do not call setState again.
        			if (!transportState.equals(lastTransportState))
        				playlist.setState(LinnDS.parseTransportState(transportState));
        			lastTransportState = transportState;
    			}
    		}

			if (stateVariables.containsKey("Id")) {
				StateVariableValue id = (StateVariableValue) stateVariables.get("Id");
				// The cast expects the Id value to arrive as UnsignedIntegerFourBytes.
				UnsignedIntegerFourBytes uint = (UnsignedIntegerFourBytes) id.getValue();
				long longId = uint.getValue();
				// Only a changed id triggers selectByTrackId: Id events 5, 5, 7 select track 5,
				// skip the repeat, then select 7.
				if (currentId == null || longId != currentId.longValue()) {
					if (longId != -1)
						playlist.selectByTrackId(longId);
				}
				currentId = longId;
			}
		}
	}
	
	@Override
	public void deleteItem(long id) throws ActionException {
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "DeleteId");
		// Ids are sent as decimal strings, as in the other id-taking actions here.
		action.addArgument("Value", "" + id);

		action.awaitResult();
	}	

	@Override
	public DsService.State getTrackInfo() throws ActionException {
		return null;
	}
	
	@Override
	public Long getCurrentTrackId() {
		// Null until the first Id event of the current subscription.
		return currentId;
	}

	@Override
	public void pause() throws ActionException {
		sendPause();
	}

	@Override
	protected org.jupnp.controlpoint.SubscriptionCallback createCallback() {
		return new PlaylistCallback(service, controlPoint);
	}
	
	@Override
	public void playItem(final DIDLItem item, String itemUrl, boolean streamChanged) throws ActionException {
		// Sends Play only to resume the same stream while paused; any other case seeks to the
		// item's track id on the renderer.
		if (!streamChanged && playlist.getState() == TransportState2.Paused) {
			sendPlay();
		} else {
			sendSeekId(item.getTrackId());

			// Renderers reporting isBoulder also get an explicit Play after SeekId.
			if (((LinnDS)listener).isBoulder())
				sendPlay();
		}
	}

	@Override
	public void playNext() throws ActionException {
		sendNext();
	}

	@Override
	public void playPrev() throws ActionException {
		sendPrevious();
	}

	public void sendPause() throws ActionException {
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "Pause");
		action.awaitResult();
	}


	public void sendPlay() throws ActionException {
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "Play");
		action.awaitResult();
	}

	public void sendPrevious() throws ActionException
	{
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "Previous");
		action.awaitResult();
	}

	public void sendSeekId(long id) throws ActionException
	{
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "SeekId");
		action.addArgument("Value", "" + id);

		action.awaitResult();
	}
	
	public void seekAbsolute(long nbSeconds) throws ActionException
	{
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "SeekSecondAbsolute");
		action.addArgument("Value", "" + nbSeconds);

		action.awaitResult();
	}	
	
	public void sendSetRepeat(boolean value) throws ActionException
	{
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "SetRepeat");
		action.addArgument("Value", value);

		action.awaitResult();
	}	

	@Override
	public void seek(long nbSeconds) throws ActionException {
		seekAbsolute(nbSeconds);
	}

	@Override
	public void setRepeat(boolean repeat) throws ActionException {
		sendSetRepeat(repeat);
	}
	
	public void sendSetShuffle(boolean value) throws ActionException
	{
		app.upnp.dlna.action.UpnpAction setShuffleAction = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "SetShuffle");
		setShuffleAction.addArgument("Value", value);
		
		setShuffleAction.awaitResult();
	}	

	@Override
	public void setShuffle(boolean shuffle) throws ActionException {
		sendSetShuffle(shuffle);
	}

	public void sendStop() throws ActionException
	{
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "Stop");
		action.awaitResult();
	}	

	@Override
	public void stop() throws ActionException {
		sendStop();
	}

	@Override
	public long insertItem(long afterTrackId, String itemUrl, String itemMetadata) throws ActionException {
		// The new entry goes after afterTrackId, and Insert's single output is returned as a Long.
		app.upnp.dlna.action.SingleOutputAction<Long> insertAction = new app.upnp.dlna.action.SingleOutputAction<Long>(controlPoint, service, "Insert");
		insertAction.addArgument("AfterId", "" + afterTrackId);
		insertAction.addArgument("Uri", itemUrl);
		insertAction.addArgument("Metadata", itemMetadata);
		return insertAction.getReturnValue();
	}

	public void sendNext() throws ActionException
	{
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "Next");
		action.awaitResult();
	}

	@Override
	public List<DIDLItem> fetchItems(List<Long> ids) throws ActionException {
		StringBuilder idList = new StringBuilder(256);

		int idx = 0;

		// Builds a space-separated list with no trailing space, for example [3, 8, 12] gives "3 8
		// 12".
		for (long id : ids) {
			idList.append(id);
			if (idx != ids.size() - 1)
				idList.append(" ");
			idx += 1;
		}

    	app.upnp.dlna.action.SingleOutputAction<String> ReadListAction = new app.upnp.dlna.action.SingleOutputAction<String>(controlPoint, service, "ReadList");
    	ReadListAction.addArgument("IdList", idList.toString());
    	// Allows up to 30000 ms, since the reply carries metadata for all requested ids.
    	ReadListAction.setTimeoutMs(30000);
    	String metaDataList = ReadListAction.getReturnValue();

		 TrackList trackList;
		try {
			// The reply is parsed with the TrackList root element. On a parse error the raw reply
			// is logged and an ActionException with code -1 is thrown.
			trackList = new TrackList(metaDataList);
		} catch (Exception e) {
			logger.warning("could not deserialize metadata list: " + metaDataList);
			throw new ActionException(-1, "could not deserialize metadata list");
		} 

		return trackList.getItems();
    }
}
