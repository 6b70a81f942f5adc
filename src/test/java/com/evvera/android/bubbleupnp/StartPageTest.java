/*
 * The test sets the startup page in ControlPrefsActivity and closes that screen. It then binds the
 * engine service and opens MainTabActivity, expecting it on the library tab.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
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

/** The startup page chosen in the control settings is the tab the main screen opens on. */
@RunWith(RobolectricTestRunner.class)
public class StartPageTest {

    @Test
    public void mainScreenOpensOnTheChosenPage() {
        // ListPreference.setValue persists the value, so it outlives this activity.
        ActivityController<ControlPrefsActivity> control = Robolectric.buildActivity(ControlPrefsActivity.class).setup();
        ((ListPreference) control.get().findPreference("startup_page_index")).setValue(String.valueOf(MainTabActivity.TAB_LIBRARY));
        // The settings screen is fully torn down before the main screen opens.
        control.pause().stop().destroy();

        Application app = RuntimeEnvironment.getApplication();
        Intent service = new Intent(app, AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> engine = Robolectric.buildService(AndroidUpnpService.class, service).create();
        // Hands the created service's binder to the activity's bindService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), engine.get().onBind(service));
        ActivityController<MainTabActivity> main = Robolectric.buildActivity(MainTabActivity.class).setup();
        // Runs the posted startup work that selects the tab.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainTabActivity.TAB_LIBRARY, main.get().getCurrentTab());
        main.pause().stop().destroy();
        engine.destroy();
    }
}
