/*
 * Applies the chosen display theme before super.onCreate runs, so every subclass's views inflate
 * with that theme.
 */
package com.evvera.android.bubbleupnp;

import android.os.Bundle;

import com.evvera.android.utils.LifecycleLoggingActivity;

public abstract class BaseDisplayActivity extends LifecycleLoggingActivity {
    public void onCreate(Bundle savedInstanceState) {
        DisplayPrefsActivity.applyTheme(this);
        super.onCreate(savedInstanceState);
    }
}
