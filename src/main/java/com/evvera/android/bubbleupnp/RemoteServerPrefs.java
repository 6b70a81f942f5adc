/*
 * Preference screen for one remote server entry, chosen by the remote_server_id extra, either on
 * its own or as a step of a setup wizard. It starts and binds AndroidUpnpService and keeps the
 * edited values in the default SharedPreferences. saveServer copies them into the service's server
 * entry, reconnects or disconnects it when needed, and then leaves through proceed. A change
 * listener, active only between onResume and onPause, marks unsaved changes, trims and checks the
 * host, and refreshes the summaries. Bulk writes unregister it first so they skip that logic.
 */
package com.evvera.android.bubbleupnp;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evvera.android.utils.AppUtils;
import com.real1.bebin2tv.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.ByteCodec;

import org.apache.commons.lang3.StringUtils;

public class RemoteServerPrefs extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final Logger logger = Logger.getLogger(RemoteServerPrefs.class.getName());

    /**
     * Index into upnpService.getPlaylistItems() of the server being edited. It is -1 when the
     * extra is missing, and onCreate then finishes.
     */
    int remoteServerId;
    AndroidUpnpService upnpService;
    boolean fromWizard;
    /**
     * Set by any remote_ preference change and cleared on save; decides whether Back asks before
     * discarding.
     */
    boolean hasChanges = false;

    private void saveServer() {
        setHasChanges(false);

        // Without a bound service nothing is saved and the screen stays open, although the changes
        // flag has already been cleared.
        if (upnpService == null)
            return;

        RemoteServer server = RemoteServer.load(this, null);

        server.setServerId(remoteServerId);

        RemoteServer r = upnpService.getPlaylistItems()[remoteServerId];

        boolean connectionParamsChanged = false;
        boolean disableConnectionFromCurrentServer = false;

        // Compares the freshly loaded values with the service's current entry r. This must happen
        // before r.copyFrom overwrites r.
        boolean isNowActive = server.hasHost() && server.isActiveOn(upnpService.getNetworkInfo());

        // If there is no host, or the server is not enabled on the current network, while r has a
        // handle, the connection is dropped. If the server is enabled and r has no handle yet, or
        // the host, login or password differ, it reconnects. Any other case needs no connection
        // task.
        if (!isNowActive && r.hasHandle())
            disableConnectionFromCurrentServer = true;
        else if (isNowActive && (!r.hasHandle() ||
                !server.getHost().equals(r.getHost()) ||
                !server.getLogin().equals(r.getLogin()) ||
                !server.getPassword().equals(r.getPassword())))
            connectionParamsChanged = true;

        boolean discoverableChanged = r.isAdvertise() != server.isAdvertise();

        r.copyFrom(server);
        r.save(this);

        // Only a change to the advertise setting makes the service refresh its devices.
        if (discoverableChanged)
            upnpService.refreshDevicesOnNetwork(r);

        setHasChanges(false);

        if (connectionParamsChanged || disableConnectionFromCurrentServer) {
            ConnectProgressTask connectProgressTask = new ConnectProgressTask(upnpService.getControlPoint(), this, r, disableConnectionFromCurrentServer, true) {
                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);

                    // Leaves the screen only when connecting or disconnecting succeeded; on
                    // failure the user stays to edit.
                    if (success)
                        proceed();
                }
            };
            AppUtils.executeAsyncTask(connectProgressTask);
            return;
        }
        proceed();
    }

    @Override
    public void onBackPressed() {
        if (hasChanges) {
            AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.confirm_action), getString(R.string.ask_discard_changes));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    RemoteServerPrefs.super.onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AppUtils.showDialog(builder);
        } else
            super.onBackPressed();
    }

    private void confirmClearServer() {
        AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this, 0, getString(R.string.confirm_action), getString(R.string.ask_clear_remote_network));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The listener is off during the bulk write. Otherwise each key would mark
                // changes, and the empty host would fail validateHost, showing a toast and
                // restarting the activity.
                getPrefs().unregisterOnSharedPreferenceChangeListener(RemoteServerPrefs.this);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RemoteServerPrefs.this).edit();
                editor.putString("remote_server_name", "");
                editor.putString("remote_server_host", "");
                editor.putString("remote_server_login", "");
                editor.putString("remote_server_password", ByteCodec.encode(AppUtils.decodeFromString("")));

                // Value 3 is the "Mobile / Wifi / Ethernet" entry from populateNetworkTypes, which
                // is also its default.
                editor.putString("remote_server_enable_network_type", String.valueOf(3));
                editor.putBoolean("remote_server_advertise", false);

                editor.commit();
                getPrefs().registerOnSharedPreferenceChangeListener(RemoteServerPrefs.this);

                // Applies the cleared values at once, so r is disconnected if it had a handle.
                saveServer();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        AppUtils.showDialog(builder);
    }

    private void setHasChanges(boolean hasChanges) {
        this.hasChanges = hasChanges;
    }

    /**
     * Entries and values are parallel lists. Each stored value is its position as a string, 0 to
     * 3, and the label shown is the matching entry.
     */
    private void populateNetworkTypes() {
        ListPreference nwtLP = (ListPreference) findPreference("remote_server_enable_network_type");

        List<String> entries = new ArrayList<>();
        List<String> values = new ArrayList<>();

        entries.add("Disabled");
        values.add(String.valueOf(0));

        entries.add("Mobile");
        values.add(String.valueOf(1));

        entries.add("Wifi / Ethernet");
        values.add(String.valueOf(2));

        entries.add("Mobile / Wifi / Ethernet");
        values.add(String.valueOf(3));

        nwtLP.setDefaultValue(String.valueOf(3));
        nwtLP.setEntries(entries.toArray(new String[entries.size()]));
        nwtLP.setEntryValues(values.toArray(new String[values.size()]));
    }

    private void testConnection() {
        RemoteServer server = RemoteServer.load(this, null);

        ConnectionTestTask connectionTestTask = new ConnectionTestTask(this, server, BubbleUpnpApp.getInstance2().getImageCache());
        AppUtils.executeAsyncTask(connectionTestTask);
    }

    private void validateHost(String host) {
        boolean isValid = true;

        try {
            new URL(host);
        } catch (MalformedURLException e1) {
            isValid = false;
        }

        if (isValid)
            return;

        AppUtils.showShortToast(this, getString(R.string.server_address_is_invalid));

        // Clears the bad host without re-entering onSharedPreferenceChanged. It then restarts this
        // activity with the same intent so the screen shows the cleared value.
        getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("remote_server_host", "");
        editor.commit();

        Intent intent = getIntent();
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fromWizard = getIntent().getBooleanExtra("fromWizard", false);

        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.remote_network_settings);

        remoteServerId = getIntent().getIntExtra("remote_server_id", -1);

        // No server index was passed, so there is nothing to edit.
        if (remoteServerId == -1) {
            finish();
            return;
        }

        Intent upnpService = new Intent(this, AndroidUpnpService.class);

        // The service is started first and then bound with flags 0, which does not create it, so
        // the bind relies on that start.
        ContextCompat.startForegroundService(this, upnpService);
        if (!bindService(upnpService, serviceConnection, 0)) {
            logger.severe("error binding to upnp service");
            finish();
        }

        // The wizard uses its own preference resource. It also hides the clear button and relabels
        // Apply as Next.
        if (fromWizard)
            addPreferencesFromResource(R.xml.remote_server_prefs_wizard);
        else
            addPreferencesFromResource(R.xml.remote_server_prefs);

        setContentView(R.layout.remote_server_prefs);

        if (fromWizard) {
            View wizardLayout = findViewById(R.id.wizard_layout);
            wizardLayout.setVisibility(View.VISIBLE);
            TextView headerTextView = findViewById(R.id.header_text);
            headerTextView.setText(Html.fromHtml(getString(R.string.remote_server_prefs_header_text)));
        }

        ListView listView = findViewById(android.R.id.list);
        listView.setCacheColorHint(0);

        Button clearButton = findViewById(R.id.clear);
        if (clearButton != null) {
            if (fromWizard)
                clearButton.setVisibility(View.GONE);
            else
                clearButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        confirmClearServer();
                    }
                });
        }

        Button testConnectionButton = findViewById(R.id.test_connection);
        testConnectionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                testConnection();
            }
        });

        Button applyButton = findViewById(R.id.apply);
        if (fromWizard)
            applyButton.setText(R.string.next);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveServer();
            }
        });

        Button cancelButton = findViewById(R.id.cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In the wizard, Cancel jumps to the main tabs instead of just closing this
                // screen.
                if (fromWizard)
                    startActivity(new Intent().setClass(RemoteServerPrefs.this, MainTabActivity.class));
                else
                    finish();
            }
        });

        EditTextPreference etp = (EditTextPreference) findPreference("remote_server_host");

        final EditText editText = etp.getEditText();
        editText.setHint("http(s)://host:port");
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                // pre-fill a URL template only when no address has been entered yet
                if (hasFocus && editText.getText().length() == 0) {
                    String s = String.format(Locale.ROOT, "http://:%d", Integer.valueOf(58050));
                    editText.setText(s);
                    new Handler().post(() -> editText.setSelection(7));
                }
            }
        });

        populateNetworkTypes();

        // Setting up the screen must not count as an edit.
        setHasChanges(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.unbindServiceSafely(this, serviceConnection);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Listens only while in the foreground, so changes made while paused do not mark this
        // screen as changed.
        getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only remote_ keys concern this screen, and any one of them marks unsaved changes.
        if (!key.startsWith("remote_"))
            return;

        setHasChanges(true);

        if (key.equals("remote_server_host")) {
            String host = sharedPreferences.getString(key, "");

            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
                sharedPreferences.edit().putString("remote_server_host", host).commit();
            }

            validateHost(host);
        }

        updateSummaries();
    }

    public void proceed() {
        // In the wizard the next step is the bitrate screen, flagged as part of the wizard. Either
        // way this screen closes.
        if (fromWizard) {
            Intent intent = new Intent(this, RemoteUpnpWizardBitrateActivity.class);
            intent.putExtra("fromWizard", true);
            startActivity(intent);
        }
        finish();
    }

    protected void updateSummaries() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty value shows the capitalized "unset" text. The password summary is always the
        // fixed mask, never the stored value.
        String unsetText = StringUtils.capitalize(getString(R.string.unset));

        String name = sharedPreferences.getString("remote_server_name", "");
        findPreference("remote_server_name").setSummary("".equals(name) ? unsetText : name);

        String host = sharedPreferences.getString("remote_server_host", "");
        findPreference("remote_server_host").setSummary("".equals(host) ? unsetText : host);

        String login = sharedPreferences.getString("remote_server_login", "");
        findPreference("remote_server_login").setSummary("".equals(login) ? unsetText : login);
        findPreference("remote_server_password").setSummary("****");

        ListPreference networkTypeLP = (ListPreference) findPreference("remote_server_enable_network_type");
        // The network type summary shows the label of the selected entry, not its stored number.
        if (networkTypeLP != null)
            networkTypeLP.setSummary(String.format(getString(R.string.network_types_summary), networkTypeLP.getEntry()));
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            AndroidUpnpService.LocalBinder binder = (AndroidUpnpService.LocalBinder) service;
            upnpService = binder.getService();

            // Without a service registry an error dialog is shown and the summaries are left
            // unfilled.
            if (!upnpService.hasServiceRegistry()) {

                BubbleUpnpApp.getInstance2().showActivityDialog(RemoteServerPrefs.this, getString(R.string.problem_init_upnp, getString(R.string.app_name)), false);
                return;
            }

            updateSummaries();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared so saveServer sees that the service is gone and returns early.
            upnpService = null;
        }
    };
}
