/*
 * Base for the app's settings screens: it themes the window to match the main tab activity, adds
 * optional reset and help toolbar actions, and builds per-device preference keys. Subclasses opt
 * into reset by overriding hasResetAction and doResetPreferences. Confirming the reset dialog runs
 * doResetPreferences and then relaunches this activity from its own intent. A subclass that calls
 * setRestartMainTabActivity(true) makes onDestroy finish the main tab activity and start it again
 * in a new task one second later. Shared preferences are fetched lazily once and kept in a static
 * field.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.utils.AppPreferenceActivity;
import com.evvera.android.utils.ContextUtils;
import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.mediaserver.MediaServer;
import com.real1.bebin2tv.R;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import app.audio.BitFlags;

public abstract class BasePreferenceActivity extends AppPreferenceActivity {
	/**
	 * Menu item ids matched in onOptionsItemSelected.
	 */
	static final int OPTION_RESET = 100000;
	static final int OPTION_HELP = 100001;

    private static final Logger log = Logger.getLogger(BasePreferenceActivity.class.getName());
    private static SharedPreferences prefs;
    /**
     * Set by subclasses through setRestartMainTabActivity; read and cleared once in onDestroy.
     */
    private boolean _restartMainTabActivity;
    /**
     * Computed in onCreate; decides whether onCreateOptionsMenu adds the help item.
     */
    private boolean _hasHelpFile;

    /**
     * Synchronized so concurrent first calls create the cached instance only once; later calls
     * return the same object.
     */
    protected static synchronized SharedPreferences getPrefs()
    {
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance());

        return prefs;
    }

    /**
     * A null renderer is logged and passes a null udn on, so with key "volume" the result is
     * "volume_null", because string concatenation turns null into that text.
     */
    protected static String makeDevicePrefKey(AbstractRenderer renderer, String key)
    {
        if (renderer == null) {
            log.warning(String.format("makeDevicePrefKey(%s): renderer is null", key));
        }
        return makeDevicePrefKey(renderer == null ? null : renderer.getUDN(), key);
    }

    protected static String makeDevicePrefKey(MediaServer mediaServer, String key)
    {
        if (mediaServer == null) {
            log.warning(String.format("makeDevicePrefKey(%s): media server is null", key));
        }
        // The udn comes from the server device's identity, so the key has the same form as the
        // renderer variant.
        return makeDevicePrefKey(mediaServer == null ? null : mediaServer.getDevice().getIdentity().getUdn().getIdentifierString(), key);
    }

    /**
     * Example: udn "abc" and key "volume" give "volume_abc".
     */
    protected static String makeDevicePrefKey(String udn, String key)
    {
        return key + "_" + udn;
    }

    private void showResetPreferencesDialog()
	{
		AlertDialog.Builder builder = AppUtils.createTextDialogBuilder(this, getString(R.string.ask_reset_settings))
	           .setNegativeButton(R.string.cancel, null)
	           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
	            	   // After resetting, starting this activity again from its own intent and
	            	   // finishing this instance rebuilds the screen so it shows the reset values.
	            	   doResetPreferences();

	            	   startActivity(getIntent());
	            	   finish();
	               }
           });

        AppUtils.showDialog(builder);
	}

    /**
     * Does nothing by default; subclasses that return true from hasResetAction override it.
     */
    protected void doResetPreferences() {	}

    protected void restartMainTabActivity()
    {
        Intent i = new Intent(BasePreferenceActivity.this, MainTabActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task so the main tab activity starts fresh,
        // and it receives the theme_change extra.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("theme_change", true);
        startActivity(i);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Activity mainTabActivity = MainTabActivity.getInstance();

		// The flag is cleared before acting so the restart happens only once; if the main tab
		// activity no longer exists, nothing is restarted.
		if (_restartMainTabActivity && mainTabActivity != null) {
			_restartMainTabActivity = false;

			mainTabActivity.finish();

			// The restart is posted one second later on a Handler bound to the current thread's
			// looper, after the old main tab activity has been asked to finish.
			new Handler().postDelayed(this::restartMainTabActivity, 1000);
		}
	}


    protected void showRestartAppToast() {
        AppUtils.showLongToast(this, getString(R.string.restart_app_toast, com.evvera.android.bubbleupnp.AppUtils.getExitBreadcrumb()));
	}

	protected boolean hasResetAction() { return false; }

    protected int getLayoutResId()
    {
        return R.layout.base_preference_activity;
    }

    @Override public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Lets ContextUtils adjust the configuration before it is applied to this activity.
        ContextUtils.applyConfiguration(overrideConfiguration);
        super.applyOverrideConfiguration(overrideConfiguration);
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // On Jelly Bean MR1 and later an empty configuration is pushed through
        // applyOverrideConfiguration, so ContextUtils can fill it in.
        if (AppUtils.isJellyBeanMr1OrLater())
            applyOverrideConfiguration(new Configuration());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in effect when the views are inflated.
        setThemeResId(DisplayPrefsActivity.getResolvedTheme());

		super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

		if (AppUtils.isLollipopOrLater()) {
            // bring same navigation bar color.
			Activity mainTabActivity = MainTabActivity.getInstance();
			if (mainTabActivity != null) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Copies the main tab activity's navigation bar color so both screens look the
                // same; this is skipped if that activity is gone.
                getWindow().setNavigationBarColor(mainTabActivity.getWindow().getNavigationBarColor());

                if (AppUtils.isOreoOrLater()) {
                    int systemUiFlag = this.getWindow().getDecorView().getSystemUiVisibility();
                    final int mainTabActivityUiFlag = mainTabActivity.getWindow().getDecorView().getSystemUiVisibility();

                    // Only the light-navigation-bar bit is copied from the main tab activity's
                    // decor view; this window's other flags stay as they were.
                    systemUiFlag = BitFlags.isBitSet(mainTabActivityUiFlag, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) ?
                            BitFlags.combineFlags(systemUiFlag, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) :
                            BitFlags.removeFlags(systemUiFlag, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    this.getWindow().getDecorView().setSystemUiVisibility(systemUiFlag);
                }
            }
		}

        // The layout from getLayoutResId is expected to contain a view with id toolbar; it becomes
        // the action bar that getSupportActionBar returns below.
        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _hasHelpFile = com.evvera.android.bubbleupnp.AppUtils.hasAsset(this);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        // Icons are tinted with the color last stored by ThemeColors.applyTheme.
        int iconColor = ThemeColors.getControlNormalColor();

		if (hasResetAction()) {
			MenuItem item = menu.add(0, OPTION_RESET, 0, R.string.reset);
            item.setIcon(com.evvera.android.bubbleupnp.AppUtils.createColoredIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getReset(), iconColor));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

        if (_hasHelpFile) {
            MenuItem item = menu.add(0, OPTION_HELP, 0, R.string.help);
            item.setIcon(com.evvera.android.bubbleupnp.AppUtils.createColoredIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getHelp(), iconColor));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        // The up arrow simply finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

		if (item.getItemId() == OPTION_RESET) {
			showResetPreferencesDialog();
			return true;
		}

        if (item.getItemId() == OPTION_HELP) {
            com.evvera.android.bubbleupnp.AppUtils.openHelpPage(this);
            return true;
        }

        // Returning false lets default handling or a subclass process any other item.
        return false;
	}


	/**
	 * Rewrites the key of each preference in the category to originalKey + "_" + key, so "volume"
	 * with key "abc" becomes "volume_abc". The children are collected first, so the category is
	 * not changed while it is walked by index. Each preference is removed before its key changes
	 * and re-added afterwards.
	 */
	protected void setPreferencesDeviceKey(PreferenceCategory prefsCategory, String key) {
		List<Preference> prefsToReAdd = new ArrayList<>();

	    for (int i = 0; i < prefsCategory.getPreferenceCount(); i++) {
	    	prefsToReAdd.add(prefsCategory.getPreference(i));
	    }

		for (Preference preference : prefsToReAdd) {
			prefsCategory.removePreference(preference);
			preference.setKey(makeDevicePrefKey(key, preference.getKey()));
		}

		for (Preference preference : prefsToReAdd) {
			prefsCategory.addPreference(preference);
		}		
	}

	protected void setRestartMainTabActivity(boolean b) {
		_restartMainTabActivity = b;
	}
}
