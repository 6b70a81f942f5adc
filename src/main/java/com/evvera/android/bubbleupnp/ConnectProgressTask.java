/*
 * Runs a remote network connect or disconnect task while an indeterminate, cancellable progress
 * dialog on the given activity tracks it. onPreExecute builds and shows the dialog, the log
 * callbacks change its message as the parent task reports progress, and completion or cancellation
 * dismisses it. Backing out of the dialog by either route calls abort(). On a connection error it
 * can also raise an alert naming the device and the error text.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import org.jupnp.bridge.BridgeUpnpService;

public class ConnectProgressTask extends RemoteNetworkConnectTask {

	final Activity activity;
	ProgressDialog progressDialog;
	final boolean showErrorDialog;
	
	
	public ConnectProgressTask(BridgeUpnpService upnpService, Activity activity, RemoteServer remoteServer, boolean disconnect, boolean showErrorDialog) {
		super(upnpService, remoteServer, disconnect);
		this.activity = activity;
		this.showErrorDialog = showErrorDialog;
	}
	
	/**
	 * Each callback that sets the dialog message relies on onPreExecute having created
	 * progressDialog first; before that the field is null.
	 */
	@Override
	protected void logDeviceLoading(String s) {
		super.logDeviceLoading(s);
		progressDialog.setMessage(s);
	}
	
	@Override
	protected void logConnected() {
		super.logConnected();
	}
	
	@Override
	protected void logConnectionError(String message) {
		super.logConnectionError(message);
		
		if (showErrorDialog) {

			// The raw message has already gone to super; here it is slotted, with the device name,
			// into the connecting-failed string for the alert.
			message = BubbleUPnPBaseApplication.getInstance2().getString(R.string.connecting_to_remote_network_failed, device.getName(), message);
			
			AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(activity, android.R.drawable.ic_dialog_alert,
					activity.getString(R.string.connection_failed), message);
			// A null listener lets OK simply close the alert.
			builder.setPositiveButton(android.R.string.ok, null);
	
			AppUtils.showDialog(builder);
		}
	}
	
	@Override
	protected void logConnecting() {
		super.logConnecting();
		progressDialog.setMessage(activity.getString(R.string.loading_device_list));	
	}
	
	@Override
	protected void logDisconnecting() {
		super.logDisconnecting();
		progressDialog.setMessage(activity.getString(R.string.disconnecting));		
	}
	
	/**
	 * Only dismisses the dialog and does not call super; the result is not read here, so failures
	 * surface through logConnectionError.
	 */
	@Override
	protected void onPostExecute(Boolean success) {
		AppUtils.dismissDialog(progressDialog);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		AppUtils.dismissDialog(progressDialog);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		// When connectOnly is true the title uses the disconnecting string, otherwise the
		// connecting-to text formatted with the device name.
		progressDialog.setTitle(connectOnly?activity.getString(R.string.disconnecting):String.format(activity.getString(R.string.connecting_to), device.getName()));		
		progressDialog.setIndeterminate(true);
		
		progressDialog.setCancelable(true);
		
		// Both the cancel listener and the negative button route to abort(), so the task stops
		// however the user backs out.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			
			@Override
			public void onCancel(DialogInterface dialog) {
				abort();
				
			}
		});
		
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				abort();
			}
		});
		
		AppUtils.showDialogSafely(progressDialog);
	}

}
