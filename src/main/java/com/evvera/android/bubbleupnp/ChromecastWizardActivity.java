/*
 * Shows install instructions for the server as HTML with clickable links, plus a cancel button. It
 * binds to the already-running UPnP service only to register itself as the state callback, and it
 * closes itself when the service calls onComplete. The callback is cleared and the service unbound
 * on destroy or disconnect.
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

import androidx.appcompat.widget.Toolbar;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.LifecycleLoggingActivity;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

public class ChromecastWizardActivity extends LifecycleLoggingActivity implements AndroidUpnpService.Callback2 {

	@Override
	protected String getLifecycleLoggingTag() {
		return getClass().getName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.info("onCreate");	
		
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// use it.
		setTheme(DisplayPrefsActivity.getResolvedTheme());
		
		super.onCreate(savedInstanceState);

        setContentView(R.layout.chromecast_wizard);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setTitle(R.string.install_bubbleupnp_server);
        TextView textView = (TextView) findViewById(R.id.text);

		textView.setText(Html.fromHtml(getString(R.string.chromecast_bubbleupnp_server_install)));
		// Without this movement method, links in the HTML text would render but not respond to
		// taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		final Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
	    });
		
		// Flags 0 do not start the service; if binding fails, the wizard closes at once.
		if (!getApplicationContext().bindService(new Intent(this, AndroidUpnpService.class), serviceConnection, 0)) {
			logger.severe("error binding to upnp service");
			finish();
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (upnpService != null) {
			upnpService.setStateCallback(null);
			upnpService = null;
		}		
		AppUtils.unbindServiceSafely(getApplicationContext(), serviceConnection);
	}


	AndroidUpnpService upnpService;
	private static final Logger logger = Logger.getLogger(ChromecastWizardActivity.class.getName());

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			upnpService = ((AndroidUpnpService.LocalBinder) binder).getService();
			upnpService.setStateCallback(ChromecastWizardActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (upnpService == null) {
				return;
			}
			upnpService.setStateCallback(null);
			upnpService = null;
		}
	};
	
	@Override
	public void onComplete() {
		finish();
	}
}
