/*
 * Opens the local media server's settings activities under Robolectric and checks the mount-point
 * folder picker. One test registers the engine service's binder, so the screens' binding resolves
 * to it, then builds each screen. The other follows a mount point click through its dialog to the
 * picker activity it starts, then checks that picker's folder icon and button colour.
 */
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

    /**
     * setup drives the activity through creation to resume, so a screen that throws while building
     * its views fails here.
     */
    private static void opens(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        assertNotNull(activity.getWindow().getDecorView());
    }

    /** A mount point's folder picker shows its folders with the folder icon and its buttons on the app's contrast colour. */
    @Test
    public void folderPickerTakesTheAppsColours() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        FilesystemPrefsActivity screen = Robolectric.buildActivity(FilesystemPrefsActivity.class).setup().get();
        android.preference.Preference mountPoint = screen.findPreference("custom_mount_point1");
        // Clicking the preference shows a dialog; pressing its internal button starts the picker
        // for a result.
        mountPoint.getOnPreferenceClickListener().onPreferenceClick(mountPoint);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.real1.bebin2tv.R.id.internal).performClick();
        // Idling the main looper runs posted work, so the picker's start is recorded before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(com.evvera.android.bubbleupnp.ThemedFilePickerActivity.class, started).setup().get();
        android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the picker's layout is taken as the folder list and child 2 as the button
        // bar; the first row's left compound drawable is the folder icon.
        android.widget.TextView firstFolder = (android.widget.TextView) ((android.widget.ListView) layout.getChildAt(1)).getAdapter().getView(0, null, layout);
        assertNotNull(firstFolder.getCompoundDrawables()[0]);
        // The button bar's background must equal the colour the settings screen put in the intent;
        // a missing extra reads as 0.
        org.junit.Assert.assertEquals(started.getIntExtra("buttons_background_color", 0), ((android.graphics.drawable.ColorDrawable) layout.getChildAt(2).getBackground()).getColor());
    }

    @Test
    public void screensOpenBoundToTheEngine() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> engine = Robolectric.buildService(AndroidUpnpService.class, intent).create();
        // Registers the engine's binder for this intent, so a bindService call from a screen
        // connects to the created service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), engine.get().onBind(intent));
        try {

            opens(MediaServerPrefsActivity.class);
            opens(MediaServerRemoteBrowsingPrefsActivity.class);
            opens(AndroidLibraryPrefsActivity.class);
            opens(FilesystemPrefsActivity.class);
            opens(com.evvera.android.bubbleupnp.LibraryPrefsActivity.class);
        } finally {
            // Destroying in finally releases the engine even if a screen fails to open.
            engine.destroy();
        }
    }
}
