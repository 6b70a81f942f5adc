/*
 * Hosts DevicesFragment on its own screen, under a toolbar titled with the hide-devices string and
 * an up button that closes the activity. The fragment gets the isStandaloneMode argument set to
 * true.
 */
package com.evvera.android.bubbleupnp;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvera.android.utils.LifecycleLoggingActivity;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class HideDevicesActivity extends LifecycleLoggingActivity {
    private static final Logger logger = Logger.getLogger(HideDevicesActivity.class.getName());

    @Override
    protected void attachBaseContext(Context newBase) {
        // Fonts and inflation are routed through ViewPump by wrapping the base context before the
        // activity attaches to it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected String getLifecycleLoggingTag() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up.
        DisplayPrefsActivity.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hide_devices_activity);
        androidx.appcompat.widget.Toolbar mToolbar = (androidx.appcompat.widget.Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.hide_devices);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment on its own; adding another here
        // would stack a second copy in the container.
        if (savedInstanceState != null)
            return;

        Fragment fragment = new DevicesFragment();
        Bundle args = new Bundle();
        args.putBoolean("isStandaloneMode", true);
        fragment.setArguments(args);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled, by finishing. Other items return false without
        // calling super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}
