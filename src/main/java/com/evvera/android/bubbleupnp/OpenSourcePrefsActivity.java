/*
 * Preference screen that only shows the open source licence entries from R.xml.oss_prefs under its
 * own title.
 */
package com.evvera.android.bubbleupnp;

import android.os.Bundle;

import com.real1.bebin2tv.R;

public class OpenSourcePrefsActivity extends BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.open_source_licenses);

		addPreferencesFromResource(R.xml.oss_prefs);
	}
}
