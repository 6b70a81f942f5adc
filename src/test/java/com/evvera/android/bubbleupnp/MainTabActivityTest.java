package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.real1.bebin2tv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Job 2: the main screen comes up bound to the engine service, and shows each of its tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    @Test
    public void mainScreenShowsItsTabs() {
        Intent service = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        ServiceController<AndroidUpnpService> engine = Robolectric.buildService(AndroidUpnpService.class, service).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                service, service.getComponent(), engine.get().onBind(service));

        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainTabActivity activity = controller.get();

        assertTrue(activity.getNowPlayingFragment().isActive());
        assertEquals(engine.get(), activity.getUpnpService());

        // Each tab of the bottom navigation is shown in turn.
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        for (int i = 0; i < tabs.getMenu().size(); i++) {
            tabs.setSelectedItemId(tabs.getMenu().getItem(i).getItemId());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tabs.getMenu().getItem(i).getItemId(), activity.getCurrentTab());
        }
        controller.pause().stop().destroy();
        engine.destroy();
    }
}
