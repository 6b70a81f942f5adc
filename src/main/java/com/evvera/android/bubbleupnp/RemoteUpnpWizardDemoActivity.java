/*
 * Runs the demo step of the remote-server wizard. Once the UPnP service is bound, it either
 * reports an official server that is already configured or connects a new demo RemoteServer in the
 * background. onCreate binds at once when launched with the fromWizard extra; otherwise it shows
 * the intro text and waits for onNext. The service connection turns the next button into an OK
 * button that closes the screen, then picks one of the two paths. The connect task's callback
 * stores the server into the service's slot array and makes its proxied media server the active
 * one.
 */
package com.evvera.android.bubbleupnp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.mediaserver.MediaServer;
import com.real1.bebin2tv.R;

import java.util.Map;
import java.util.logging.Logger;

import org.jupnp.bridge.link.proxy.ProxyLocalDevice;
import org.jupnp.model.meta.Device;

public class RemoteUpnpWizardDemoActivity extends BaseActivity {

	private static final Logger logger = Logger.getLogger(RemoteUpnpWizardDemoActivity.class.getName());
	/**
	 * Set in onServiceConnected and cleared on disconnect; createDemoServer and
	 * findConfiguredServer dereference it, so they run only from the connection callback.
	 */
	AndroidUpnpService upnpService;
	Button nextButton;
	TextView textView;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			upnpService = ((AndroidUpnpService.LocalBinder) service).getService();
			// Without a service registry the user gets an error dialog, and the buttons keep their
			// original roles because the method returns before changing them.
			if (!upnpService.hasServiceRegistry()) {
				BubbleUPnPBaseApplication.getInstance2().showActivityDialog(RemoteUpnpWizardDemoActivity.this, getString(R.string.problem_init_upnp, getString(R.string.app_name)), false);
                return;
			}
			
			findViewById(R.id.cancel_button).setVisibility(View.GONE);	
            nextButton.setText(android.R.string.ok);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

			// When an official server is already configured, the screen only reports it and no
			// connection is attempted.
			RemoteServer configuredServer = findConfiguredServer();

			if (configuredServer != null) {
				textView.setText(Html.fromHtml(getString(R.string.demo_server_already_configured, getString(R.string.settings), getString(R.string.internet_access_with_bubbleupnp_server),
						configuredServer.getName(), getString(R.string.clear))));
			} else {
				createDemoServer();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			upnpService = null;
		}
	};

	private void createDemoServer() {
		// The next (now OK) button stays hidden while the connection runs, so the screen can't be
		// closed through it mid-task; onPostExecute shows it again.
		nextButton.setVisibility(View.GONE);
		textView.setText("");
		// The id from getFreeRemoteServerId later indexes the service's getPlaylistItems array, so
		// it must be a valid slot there.
		final RemoteServer remoteServer = new RemoteServer(upnpService.getFreeRemoteServerId(), getString(R.string.demo), "https://demo-server.example:58051", "demo", null, RemoteServer.getDefaultNetworkType(), false);
		remoteServer.setPassword("YOUR_DEMO_PASSWORD");

		ConnectProgressTask task = new ConnectProgressTask(upnpService.getRemoteServerConnector(), this, remoteServer, false, false) {

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				nextButton.setVisibility(View.VISIBLE);
				String message;
				if (result) {
					message = getString(R.string.remote_upnp_wizard_success, getString(R.string.settings), getString(R.string.internet_access_with_bubbleupnp_server), remoteServer.getName(), getString(R.string.clear));
                    // The connected server is stored in the slot at its id; the handle and server
                    // info are set through their own setters after copyFrom.
                    RemoteServer target = upnpService.getPlaylistItems()[remoteServer.getServerId()];
                    target.copyFrom(remoteServer);
                    target.setHandle(remoteServer.getHandle());
                    target.setServerInfo(remoteServer.getServerInfo());
                    remoteServer.save(RemoteUpnpWizardDemoActivity.this);
					// select the media server backed by the newly configured remote server
					for (Map.Entry<Device, MediaServer> entry : upnpService.getMediaServers().entrySet()) {
						Device device = entry.getKey();
						if (device instanceof ProxyLocalDevice) {
							// The match is by reference against the local remoteServer object, not
							// the slot copy, and the first matching proxy device becomes the
							// active media server.
							if (((ProxyLocalDevice)device).getIdentity().getEndpoint().getAttachment() == remoteServer) {
				                upnpService.setActiveMediaServer(entry.getValue(), false);
				                break;
							}
						}
					}
				} else 
                    message = getString(R.string.remote_upnp_wizard_failure);
				
				textView.setText(Html.fromHtml(message));
			}
		};		

		AppUtils.executeAsyncTask(task, new Void[0]);
	}

	private RemoteServer findConfiguredServer() {
		// Returns the first slot whose server reports isOfficialServer, or null when none does.
		for (RemoteServer server : upnpService.getPlaylistItems()) {
			if (server.isOfficialServer())
				return server;
		}
		return null;
	}
	
	@Override
	protected void onNext() {
		Intent i = new Intent(this, AndroidUpnpService.class);
		// The service is started before binding because bindService gets flags 0, without
		// BIND_AUTO_CREATE, so the binding only connects to a running service.
		ContextCompat.startForegroundService(this, i);
		if (!bindService(i, serviceConnection, 0)) {
			logger.severe("error binding to upnp service");
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.try_demo_server);

		nextButton = (Button)findViewById(R.id.next_button);
		textView = ((TextView)findViewById(R.id.text));
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		// Coming from the wizard skips the intro and binds at once; otherwise binding waits for
		// onNext.
		if (getIntent().getBooleanExtra("fromWizard", false))
			onNext();
		else
			textView.setText(Html.fromHtml(getString(R.string.remote_upnp_wizard_demo)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the binding made by onNext; on the intro path the user may leave before any
		// bind happened.
		AppUtils.unbindServiceSafely(this, serviceConnection);
	}
}
