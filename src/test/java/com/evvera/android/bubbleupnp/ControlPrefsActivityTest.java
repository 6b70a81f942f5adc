/*
 * Builds ControlPrefsActivity and the AndroidUpnpService engine under Robolectric, then checks
 * what each setting does. A setting is changed either through the screen's own preference widgets
 * or by writing the shared preferences before an engine is built. The effect is then read back
 * from the package manager, from the service's self-stop flag, from the posted notification, from
 * the lock-screen session's actions, or from the activities the screen started. Each engine a test
 * starts is destroyed before the next one is built, and in a finally block wherever a check could
 * throw first.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * A setting changed on its screen takes effect; an unlicensed app keeps start-on-boot off.
 * The engine's settings (exit when inactive, battery saving, the notification) take effect.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlPrefsActivityTest {

    /**
     * Unchecking direct_share must turn ChooserTargetService's component state to disabled.
     */
    @Test
    public void directShareSettingSwitchesTheService() {
        ControlPrefsActivity activity = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();

        // The licence table: start on boot needs the full version.
        assertFalse(activity.findPreference("local_renderer_start_on_boot").isEnabled());

        ((CheckBoxPreference) activity.findPreference("direct_share")).setChecked(false);

        // The state is read right after setChecked, with no looper idling, so the change has to be
        // applied while the preference change is handled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, ChooserTargetService.class)));
    }

    /** The engine as the app starts it, without the local media server (it needs the cloud keys of a release build). */
    private static ServiceController<AndroidUpnpService> startEngine() {
        // Committed before the service is built, so that create() already sees the local media
        // server switched off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enable_local_media_server_new", false).commit();
        // Only create() runs here; callers add bind/unbind, onTaskRemoved or startCommand as their
        // case needs.
        return Robolectric.buildService(AndroidUpnpService.class).create();
    }

    @Test
    public void theEngineExitsWhenLeftInactiveAndAtOnceInBatterySavingMode() {
        // With the value "5" the engine must stop after five idle minutes and not after four, so
        // here the value counts minutes.
        ControlPrefsActivity screen = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();
        ((ListPreference) screen.findPreference("kill_on_inactivity")).setValue("5");
        // the screens bind and leave
        ServiceController<AndroidUpnpService> engine = startEngine().bind().unbind();
        // Four minutes of main-looper time have passed, one short of the limit, so the service
        // must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(shadowOf(engine.get()).isStoppedBySelf());
        // One more minute brings the total to five: 4 + 1 = 5 reaches the limit, and the service
        // stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(engine.get()).isStoppedBySelf());
        engine.destroy();

        // kill_on_inactivity is still "5" from above, yet with battery saving on the same
        // bind/unbind stops the engine with no looper time passing.
        BasePreferenceActivity.getPrefs().edit().putBoolean("battery_saving_mode", true).commit();
        engine = startEngine().bind().unbind();
        assertTrue(shadowOf(engine.get()).isStoppedBySelf());
        engine.destroy();
    }

    @Test
    public void removalFromTheRecentAppsExitsOrKeepsRunningAsSet() {
        ServiceController<AndroidUpnpService> engine = startEngine();
        // Called directly, with a null intent, in the way the system calls it when the task is
        // swiped away; with no setting saved the engine exits.
        engine.get().onTaskRemoved(null);
        assertTrue(shadowOf(engine.get()).isStoppedBySelf());
        engine.destroy();

        // Written before the next engine is built; with the value "0" the same removal leaves the
        // engine running.
        BasePreferenceActivity.getPrefs().edit().putString("removal_from_recent_apps", "0").commit();
        engine = startEngine();
        engine.get().onTaskRemoved(null);
        assertFalse(shadowOf(engine.get()).isStoppedBySelf());
        engine.destroy();
    }

    @Test
    public void theNotificationIsDarkAndItsExitButtonExits() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before startEngine, because the notification checked below is the one posted while
        // the service is created.
        BasePreferenceActivity.getPrefs().edit().putBoolean("lollipop_dark_notification", true).commit();
        ServiceController<AndroidUpnpService> engine = startEngine();
        try {
            // The notification is looked up by the service's NOTIFICATION_ID in the shadow
            // NotificationManager.
            Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(AndroidUpnpService.NOTIFICATION_ID);
            assertTrue(notification.extras.getBoolean(Notification.EXTRA_COLORIZED));
            // The exit button is taken to be the last action, and its title must match the exit
            // string.
            Notification.Action exit = notification.actions[notification.actions.length - 1];
            assertEquals(app.getString(com.real1.bebin2tv.R.string.exit), exit.title);
            // Delivers the action's saved intent to onStartCommand as a tap would; the engine must
            // then stop, which shows up as the application's next stopped service.
            engine.withIntent(shadowOf(exit.actionIntent).getSavedIntent()).startCommand(0, 1);
            assertEquals(AndroidUpnpService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            engine.destroy();
        }
    }

    /** The transport buttons the lock screen shows for the client (its session's playback state's actions); -1 when unregistered. */
    private static long lockScreenButtons(Object client) throws Exception {
        // A null session means the client is not registered, and that is reported as -1.
        if (client.getClass().getMethod("getMediaSession").invoke(client) == null)
            return -1;
        // Reads the client's private mSessionPlaybackState by reflection and returns its actions
        // bitmask.
        java.lang.reflect.Field state = client.getClass().getDeclaredField("mSessionPlaybackState");
        state.setAccessible(true);
        return ((android.media.session.PlaybackState) state.get(client)).getActions();
    }

    @Test
    public void theLockScreenControlsFollowTheirSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AndroidUpnpService> engine = startEngine();
        try {
            // The client object is fetched once, so both later checks read the same object after
            // the settings change.
            Object client = engine.get().remoteControlClient.getActualRemoteControlClientObject();
            assertTrue((lockScreenButtons(client) & android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT) != 0);
            ControlPrefsActivity screen = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();
            ((CheckBoxPreference) screen.findPreference("enable_ics_lockscreen")).setChecked(false);
            // The checkbox change starts the service with an intent; Robolectric only records it,
            // so the test hands it on to startCommand (start ids 1, then 2).
            engine.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            // With the ICS lock screen off the session stays but offers no buttons (0); with the
            // remote control client also off it is unregistered (-1).
            assertEquals(0, lockScreenButtons(client));
            ((CheckBoxPreference) screen.findPreference("enable_remote_control_client")).setChecked(false);
            engine.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertEquals(-1, lockScreenButtons(client));
        } finally {
            engine.destroy();
        }
    }

    /** The screen shows what the code does: direct share on by default, IMDb pages in the app's web view (value 1). */
    @Test
    public void showsTheSettingsTheCodeUses() {
        ControlPrefsActivity activity = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();
        assertTrue(((CheckBoxPreference) activity.findPreference("direct_share")).isChecked());
        // The entry shown for value 1 of view_on_imdb.
        assertEquals("Internal web browser", ((ListPreference) activity.findPreference("view_on_imdb")).getEntry());
    }

    /** Mute on phone calls asks for the phone state: refused with the question still allowed, the app's system settings stay closed; refused for good, they open. */
    @Test
    public void aRefusedPhoneStateOpensTheAppsSettingsOnlyWhenRefusedForGood() {
        // true: the refusal still lets the app ask again (rationale allowed); false: it was
        // refused for good.
        for (boolean askAgain : new boolean[]{true, false}) {
            ControlPrefsActivity screen = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();
            shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE, askAgain);
            ControlPrefsActivity.requestPhoneStatePermission(screen);
            // Idling lets the permission fragment be added, so the lookup by tag finds it.
            shadowOf(Looper.getMainLooper()).idle();
            ((app.permission.PermissionFragment) screen.getFragmentManager().findFragmentByTag("PERMISSION_FRAGMENT_WEEEEE")).onRequestPermissionsResult(23,
                    new String[]{android.Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
            // Drains every recorded started activity and notes whether any of them opened the
            // app's details settings.
            boolean settingsOpened = false;
            for (android.content.Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; )
                settingsOpened |= android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.getAction());
            // With askAgain true nothing must open; with false the settings must open.
            assertEquals(!askAgain, settingsOpened);
        }
    }
}
