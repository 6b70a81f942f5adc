/*
 * Each test here runs against process-wide statics, so the @After method clears three cached
 * static fields by reflection, and each test starts from unset caches. The first test serves a
 * remote config over local HTTP and waits until AppUtils reports the served number. The second
 * test keeps the default threshold, raises the stored startup counter one past it, binds the
 * engine service and opens the main screen. It then reads the newest dialog's positive button.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.real1.bebin2tv.R;

import servicestandin.JsonService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * An unlicensed app starts Firebase and fetches its remote config from the remote-config
 * host, else reads the defaults; the rate-app prompt comes once the app has started more often
 * than the default count (7).
 */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    /**
     * Writes a static field by name through reflection, so private fields can be written too; with
     * a null target, Field.set throws NullPointerException if the field is an instance field.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void setFirstRunForVersion(Boolean value) throws Exception {
        // This is com.evvera.android.utils.AppUtils, a different class from the unqualified
        // AppUtils used below, which resolves to this test's own package.
        setStatic(com.evvera.android.utils.AppUtils.class, "firstRunForVersion", value);
    }

    /**
     * Also called directly inside the first test, after the config URL property is set, so the
     * remote config instance is rebuilt while that property is in place.
     */
    @After
    public void newProcess() throws Exception {
        setFirstRunForVersion(null);
        setStatic(AppUtils.class, "firebaseAvailable", null);
        setStatic(com.google.firebase.remoteconfig.FirebaseRemoteConfig.class, "instance", null);
    }

    @Test
    public void remoteConfigIsFetchedFromItsHost() throws Exception {
        // Every request gets the same body: an "entries" object that maps the threshold key to the
        // string "3".
        JsonService host = new JsonService() {
            @Override
            protected Object answer(Request r) {
                return obj("entries", obj("ratingDialogRequiredStartupCount", "3"));
            }
        };
        // host.start() supplies the base URL, and "/remoteconfig" is appended to it.
        System.setProperty("firebase.remoteconfig.url", host.start() + "/remoteconfig");
        try {
            newProcess();
            // Polls until the served string "3" comes back from getRemoteLong as the long 3.
            MainScreen.waitFor(() -> AppUtils.getRemoteLong("ratingDialogRequiredStartupCount") == 3);
        } finally {
            // Cleared and stopped in finally, so later tests never read the URL of a stopped host.
            System.clearProperty("firebase.remoteconfig.url");
            host.stop();
        }
    }

    @Test
    public void rateAppPromptAfterTheDefaultStartupCount() throws Exception {
        setFirstRunForVersion(false); // a later process of this version
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        // A counter of 7 equals the default threshold, which is asserted next with no remote host
        // set. At 7 the prompt must not show, so the count has to be strictly above the threshold;
        // the increment makes it 8.
        PrefsActivity.getPrefs().edit().putInt("startup_counter", 7).commit();

        assertEquals(7, AppUtils.getRemoteLong("ratingDialogRequiredStartupCount"));
        assertFalse(AppUtils.shouldShowRatingDialog());
        PrefsActivity.incrementStartupCounter();

        Intent service = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> engine = Robolectric.buildService(AndroidUpnpService.class, service).create();
        // Registers the created service's binder for this intent, so the activity's bindService
        // receives it without a real system.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), engine.get().onBind(service));
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        // Runs the tasks queued on the main looper by setup, which include the showing of the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt is identified only by its positive button text matching R.string.rate_app.
        assertEquals(controller.get().getString(R.string.rate_app), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The activity is torn down before the service it is bound to.
        controller.pause().stop().destroy();
        engine.destroy();
    }
}
