/*
 * Checks, under Robolectric, that choosing another theme in DisplayPrefsActivity finishes the
 * running MainTabActivity and starts a new one carrying the theme_change extra once the settings
 * screen is destroyed. The engine service is created first and its binder is registered for the
 * bind intent, so the main screen's bindService reaches it.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/** A new theme chosen in the display settings restarts the main screen once the settings close. */
@RunWith(RobolectricTestRunner.class)
public class ThemeRestartTest {

    @Test
    public void themeChangeRestartsTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> engine = Robolectric.buildService(AndroidUpnpService.class, service).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), engine.get().onBind(service));
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        ActivityController<DisplayPrefsActivity> display = Robolectric.buildActivity(DisplayPrefsActivity.class).setup();
        // Empties the queue of started activities, so the next one read after the change can only
        // be the restart.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the main screen started
        }

        ((ListPreference) display.get().findPreference("theme")).setValue("1");
        display.pause().stop().destroy();
        // Runs main-looper tasks due within the next second, so any work the destroy posted,
        // delayed or not, runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(main.get().isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        // The intent is the failure message, so a wrong activity or a missing extra shows in the
        // report.
        assertTrue(String.valueOf(restart), MainTabActivity.class.getName().equals(restart.getComponent().getClassName())
                && restart.getBooleanExtra("theme_change", false));
        main.pause().stop().destroy();
        engine.destroy();
    }
}
