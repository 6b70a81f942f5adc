/*
 * Writes a mix of keys into the default shared preferences, as if a restore had just put them
 * there. It then checks that the manifest names MyBackupAgent as the backup agent and calls
 * onRestoreFinished on an agent built by Robolectric. Finally it checks which keys are kept, which
 * are removed and which are rewritten.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Restored settings keep the user's choices but lose what belongs to the old device
 * (its IDs, hidden devices, first-run flags, accounts) and the cover actions it no longer offers.
 */
@RunWith(RobolectricTestRunner.class)
public class MyBackupAgentTest {

    @Test
    public void restoreKeepsSettingsAndDropsDeviceState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // as the backup transport restored them
        prefs.edit().putString("startup_page_index", "2").putString("install_uuid", "old-device")
                .putBoolean("device_hidden_uuid:tv", true).putBoolean("isFirstRun12", false)
                .putString("tidal_oauth2", "token").putString("tap_cover_action", "1")
                .putString("remote_server_host0", "http://host:port").commit();

        // Without this manifest entry the system would never call the agent after a device
        // restore.
        assertEquals(MyBackupAgent.class.getName(), RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName);
        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        // The test calls the hook directly because no backup transport runs here.
        agent.onRestoreFinished();

        // Plain settings such as the startup page keep their restored value.
        assertEquals("2", prefs.getString("startup_page_index", null));
        assertFalse(prefs.contains("install_uuid"));
        assertFalse(prefs.contains("device_hidden_uuid:tv"));
        assertFalse(prefs.contains("isFirstRun12"));
        assertFalse(prefs.contains("tidal_oauth2"));
        // A restored tap_cover_action of "1" must read "3" afterwards.
        assertEquals("3", prefs.getString("tap_cover_action", null));
        // The remote server host key stays present but is emptied rather than removed.
        assertEquals("", prefs.getString("remote_server_host0", null));
    }
}
