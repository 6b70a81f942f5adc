/*
 * Runs a remote network connect or disconnect task and, when showToasts is set, reports connecting
 * and disconnecting as short toasts naming the remote device. Each toast follows the parent task's
 * own handling of that event.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;

import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import org.jupnp.bridge.BridgeUpnpService;

public class NotifyingConnectTask extends RemoteNetworkConnectTask {

	Context context;
	boolean showToasts;
	
	public NotifyingConnectTask(BridgeUpnpService upnpService, Context context, boolean showToasts, RemoteServer remoteServer, boolean disconnect) {
		super(upnpService, remoteServer, disconnect);
		this.context = context;
		this.showToasts = showToasts;
	}
	
	@Override
	protected void logConnected() {
		super.logConnected();
	
		if (showToasts) 
			AppUtils.showShortToast(context, context.getString(R.string.connected_to_remote_upnp_network, device.getName()));
	}
	

	@Override
	protected void logDisconnected() {
		super.logDisconnected();
	
		if (showToasts) 
			AppUtils.showShortToast(context, context.getString(R.string.disconnected_from_remote_upnp_network, device.getName()));
	}

}
