/*
 * Shows the install-server instructions of the setup wizard with clickable links. On onNext it
 * renames the remote server whose id came in the remote_server_id extra to the home label, gives
 * it the default network type and saves it. It then hands the same id to RemoteServerPrefs with
 * fromWizard set.
 */
package com.evvera.android.bubbleupnp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.real1.bebin2tv.R;

public class RemoteUpnpWizardInstallServerActivity extends BaseActivity {
    @Override
    protected void onNext() {

        Intent intent = getIntent();
        // A missing extra falls back to id 0, so that slot is loaded and overwritten.
        int serverId = intent.getIntExtra("remote_server_id", 0);

        RemoteServer remoteServer = RemoteServer.load(this, serverId);
        remoteServer.setName(getString(R.string.home));
        remoteServer.setNetworkType(RemoteServer.getDefaultNetworkType());
        remoteServer.saveWithId(this, null);

        Intent i = new Intent(this, RemoteServerPrefs.class);
        i.putExtra("remote_server_id", serverId);
        i.putExtra("fromWizard", true);
        startActivity(i);
        // Finishing removes this step from the back stack, so pressing back in the prefs screen
        // does not return here.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.setup_wizard);

        TextView textView = (TextView) findViewById(R.id.text);
        Spanned text = Html.fromHtml(getString(R.string.remote_upnp_wizard_install_server));
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
