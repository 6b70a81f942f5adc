package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.service.chooser.ChooserTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.audio.LruMap;

/** Job 21: direct share offers the recent renderers, the latest first, each naming its renderer. */
@RunWith(RobolectricTestRunner.class)
public class ChooserTargetServiceTest {

    @Test
    public void targetsAreTheRecentRenderers() {
        LruMap<String, AppFileRef> recent = new LruMap<>(3);
        recent.put("uuid:kitchen", new AppFileRef("uuid:kitchen", "Kitchen"));
        recent.put("uuid:lounge", new AppFileRef("uuid:lounge", "Lounge"));
        AppUtils.saveRendererChooserTargets(recent);

        ChooserTargetService service = Robolectric.setupService(ChooserTargetService.class);
        List<ChooserTarget> targets = service.onGetChooserTargets(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), null);

        assertEquals(2, targets.size());
        assertEquals("Lounge", targets.get(0).getTitle().toString());
        assertEquals("uuid:lounge", targets.get(0).getIntentExtras().getString("renderer_udn"));
        assertEquals("Kitchen", targets.get(1).getTitle().toString());
    }
}
