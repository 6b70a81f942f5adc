package com.evvera.android.bubbleupnp.mediaserver.prefs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvera.android.bubbleupnp.AndroidUpnpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The local media server's settings screens open bound to the app's engine service. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerPrefsScreensTest {

    private static void opens(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertNotNull(activity.getWindow().getDecorView());
    }

    @Test
    public void screensOpenBoundToTheEngine() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> engine = Robolectric.buildService(AndroidUpnpService.class, intent).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), engine.get().onBind(intent));
        try {

            opens(MediaServerPrefsActivity.class);
            opens(MediaServerRemoteBrowsingPrefsActivity.class);
            opens(AndroidLibraryPrefsActivity.class);
            opens(FilesystemPrefsActivity.class);
            opens(com.evvera.android.bubbleupnp.LibraryPrefsActivity.class);
        } finally {
            engine.destroy();
        }
    }
}
