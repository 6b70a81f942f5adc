package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evvera.android.bubbleupnp.billing.BillingService;
import com.real1.bebin2tv.R;

import org.junit.After;
import org.jupnp.support.model.BrowseFlag;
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

    /** The media server serves a saved playlist's songs once the unlocker is bought; before, a notice in their place. */
    @Test
    public void savedPlaylistIsServedOnceTheUnlockerIsBought() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PlaylistUtils.savePlaylist("Mix", java.util.List.of(AndroidUpnpServiceTest.item("Saved song", "http://127.0.0.1:9/saved.mp3")));
        try (MainScreen screen = new MainScreen(new android.content.Intent())) {
            MainScreen.waitFor(() -> screen.service.getLocalMediaServer() != null);
            com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl cds = screen.service.getLocalMediaServer().getContentDirectoryService();
            cds.browse("F", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null);
            // the notice (its text is one of the hidden strings, blank here) in the songs' place
            org.jupnp.support.model.BrowseResult unlicensed = cds.browse("F/Mix", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null);
            assertEquals(1, unlicensed.getCountLong());
            assertFalse(unlicensed.getResult().contains("Saved song"));
            BillingService.setPaidForTest(true);
            screen.service.handlePurchase(true);
            assertTrue(cds.browse("F/Mix", BrowseFlag.DIRECT_CHILDREN, "*", 0, 0, null).getResult().contains("Saved song"));
        }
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
