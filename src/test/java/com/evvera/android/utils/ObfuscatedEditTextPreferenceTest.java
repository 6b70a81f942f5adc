package com.evvera.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.audio.ByteCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Passwords typed in the settings are stored encoded and read back as typed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObfuscatedEditTextPreferenceTest {

    private static ObfuscatedEditTextPreference attach(Activity activity, PreferenceManager manager) {
        ObfuscatedEditTextPreference pref = new ObfuscatedEditTextPreference(activity, null);
        pref.setKey("remote_server_password");
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        screen.addPreference(pref);
        return pref;
    }

    @Test
    public void savedPasswordReadsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager manager = new PreferenceManager(activity, 0);
        // the empty password, as RemoteServerPrefs stores it when the server settings are reset
        manager.getSharedPreferences().edit()
                .putString("remote_server_password", ByteCodec.encode(AppUtils.decodeFromString(""))).commit();

        ObfuscatedEditTextPreference pref = attach(activity, manager);
        assertEquals("", pref.getText()); // the edit dialog shows the current value first
        pref.setText("p@ss wörd");

        String stored = manager.getSharedPreferences().getString("remote_server_password", null);
        assertNotNull(stored);
        assertNotEquals("p@ss wörd", stored);

        // the settings screen opened again
        assertEquals("p@ss wörd", attach(activity, manager).getText());
    }
}
