/*
 * Checks the direct-share targets that ChooserTargetService builds in three cases: from a
 * recent-renderer map saved through AppUtils, from a renderer the engine selects, and from a share
 * intent whose renderer_udn extra decides where the content plays. The last two tests start
 * AndroidUpnpService and idle the main looper until discovery yields an active renderer. Each of
 * them destroys its service controller in finally, so the engine is torn down even when an
 * assertion fails.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.chooser.ChooserTarget;

import com.evvera.android.bubbleupnp.renderer.MediaFiles;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import app.audio.LruMap;

/** Direct share offers the recent renderers, the latest first, each naming its renderer; a renderer chosen becomes one, with its icon, and content shared to one plays there. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTargetServiceTest {

    @Test
    public void targetsAreTheRecentRenderers() {
        // Capacity 3 holds both entries, so nothing is evicted; Lounge is put after Kitchen, and
        // the assertions below expect it first.
        LruMap<String, AppFileRef> recent = new LruMap<>(3);
        recent.put("uuid:kitchen", new AppFileRef("uuid:kitchen", "Kitchen"));
        recent.put("uuid:lounge", new AppFileRef("uuid:lounge", "Lounge"));
        // Saved before the service is set up, so onGetChooserTargets finds both entries.
        AppUtils.saveRendererChooserTargets(recent);

        ChooserTargetService service = Robolectric.setupService(ChooserTargetService.class);
        // The null second argument is the matched IntentFilter, which this test leaves out; only
        // the saved map shapes the result.
        List<ChooserTarget> targets = service.onGetChooserTargets(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), null);

        assertEquals(2, targets.size());
        assertEquals("Lounge", targets.get(0).getTitle().toString());
        // The UDN travels in the target's intent extras under renderer_udn, the same key the third
        // test puts on its share intent.
        assertEquals("uuid:lounge", targets.get(0).getIntentExtras().getString("renderer_udn"));
        assertEquals("Kitchen", targets.get(1).getTitle().toString());
    }

    @Test
    public void chosenRendererBecomesATarget() throws Exception {
        // Committed before create(), so the engine starts with the local media server switched
        // off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("enable_local_media_server_new", false).commit();
        ServiceController<AndroidUpnpService> controller = Robolectric.buildService(AndroidUpnpService.class).create();
        AndroidUpnpService engine = controller.get();
        try {
            // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each time
            // so posted discovery work runs; on timeout renderer stays null and the calls below
            // fail.
            for (int i = 0; i < 200 && engine.getActiveRenderer() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            AbstractRenderer renderer = engine.getActiveRenderer();
            // Clears the selection and then selects the same renderer again with the flag true;
            // after that, the assertions expect it as the first target.
            engine.selectRenderer(null, false);
            engine.selectRenderer(renderer, true);

            ChooserTargetService service = Robolectric.setupService(ChooserTargetService.class);
            List<ChooserTarget> targets = service.onGetChooserTargets(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), null);
            assertEquals(renderer.getDisplayName(), targets.get(0).getTitle().toString());
            assertEquals(renderer.getUDN(), targets.get(0).getIntentExtras().getString("renderer_udn"));
            // shown with its device's icon, not the app's
            assertEquals(Icon.TYPE_BITMAP, targets.get(0).getIcon().getType());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void contentSharedToATargetPlaysOnItsRenderer() throws Exception {
        // The engine has an OpenHome renderer as well as the local one, so the share can name a
        // renderer other than the active one.
        ServiceController<AndroidUpnpService> engine = AndroidUpnpServiceTest.startWithOpenHomeRenderer();
        AndroidUpnpService service = engine.get();
        try (MediaFiles files = new MediaFiles()) {
            assertTrue(AndroidUpnpServiceTest.await(() -> service.getActiveRenderer() != null && AndroidUpnpServiceTest.openHomeRenderer(service) != null));
            // the OpenHome renderer active, the share names the local AV renderer
            AbstractRenderer target = service.getActiveRenderer();
            // With OpenHome active, playback on target can only come from the share's
            // renderer_udn, not from the current selection.
            service.selectRenderer(AndroidUpnpServiceTest.openHomeRenderer(service), false);
            assertNotSame(target, service.getActiveRenderer());
            String url = files.put("/a.wav", MediaFiles.wav(8000, 2, 16000));
            // Robolectric's player is given this URL's duration of 600000 ms, with no preparation
            // delay, so the local renderer can prepare it and play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
            Intent share = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/wav").putExtra("renderer_udn", target.getUDN());
            // setup() drives the activity through create to resume, which is where it handles the
            // share intent.
            ActivityController<MainTabActivity> screen = Robolectric.buildActivity(MainTabActivity.class, share).setup();
            assertTrue(AndroidUpnpServiceTest.await(() -> target.getPlaylist().getState() == Player.TransportState2.Playing));
            // Playing on the named renderer also made it the active one again.
            assertSame(target, service.getActiveRenderer());
            screen.pause().stop().destroy();
        } finally {
            engine.destroy();
        }
    }
}
