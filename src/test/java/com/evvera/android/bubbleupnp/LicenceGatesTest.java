package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.evvera.android.bubbleupnp.billing.BillingService;
import com.real1.bebin2tv.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The licence table: an unlicensed app keeps its limits; the unlocker bought in the store lifts them. */
@RunWith(RobolectricTestRunner.class)
public class LicenceGatesTest {

    @After
    public void unpaid() {
        BillingService.setPaidForTest(false);
    }

    @Test
    public void unlicensedAppKeepsTheLimits() {
        assertLimitsLifted(false);
    }

    @Test
    public void purchaseInTheStoreLiftsTheLimits() {
        BillingService.setPaidForTest(true);
        assertLimitsLifted(true);
    }

    private static void assertLimitsLifted(boolean lifted) {
        ControlPrefsActivity control = Robolectric.buildActivity(ControlPrefsActivity.class).setup().get();
        assertEquals(lifted, control.findPreference("local_renderer_start_on_boot").isEnabled());
        // Licensed, the purchase screen lists the benefits only.
        BuyUnlockerActivity buy = Robolectric.buildActivity(BuyUnlockerActivity.class).setup().get();
        assertEquals(lifted ? View.GONE : View.VISIBLE, buy.findViewById(R.id.button_layout).getVisibility());
        AboutHelpActivity about = Robolectric.buildActivity(AboutHelpActivity.class).setup().get();
        String summary = about.findPreference("version").getSummary().toString();
        assertEquals(summary, lifted, summary.contains(about.getString(R.string.license_found)));
        // The library-shuffle limit of the Now Playing screen and the service.
        assertEquals(lifted, BubbleUpnpApp.getInstance().isFullVersion());
    }
}
