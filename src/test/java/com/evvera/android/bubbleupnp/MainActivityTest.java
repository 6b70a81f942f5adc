/*
 * Launches MainActivity with different intents and reads the one activity it starts next, checking
 * three routes. An app whose licence data has lapsed finishes with nothing started. The first MAIN
 * launch goes to FirstRunActivity and a later one goes to MainTabActivity. VIEW and SEND intents
 * reach MainTabActivity with their action, data, type and text extra intact.
 */
package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** MainActivity's routing through the real app class. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app with licence data whose expiry date ("2000-01-01") is past. */
    public static class ExpiredApp extends BubbleUpnpApp {
        @Override
        public String getLicenseData() {
            return "MjAwMC0wMS0wMQ"; // base64 of "2000-01-01" without its "=="
        }
    }

    /**
     * Drives the activity only through create(); every check below reads what it started, or
     * whether it is finishing, at that point.
     */
    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).create();
    }

    /**
     * Returns null when nothing was started; each call takes the next recorded intent off the
     * queue, so each launch is read once.
     */
    private static Intent started(ActivityController<MainActivity> c) {
        return Shadows.shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    @Config(application = ExpiredApp.class)
    public void expiredAppFinishesWithoutForwarding() {
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(c.get().isFinishing());
        assertNull(started(c));
    }

    /**
     * The second launch differs only through state the first one left behind, so the order of
     * these two launches matters.
     */
    @Test
    public void mainGoesToFirstRunOnceThenToMainTab() {
        ActivityController<MainActivity> first = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(FirstRunActivity.class.getName(), started(first).getComponent().getClassName());
        assertTrue(first.get().isFinishing());

        ActivityController<MainActivity> second = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainTabActivity.class.getName(), started(second).getComponent().getClassName());
    }

    @Test
    public void viewAndSendAreForwardedUnchanged() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1:1/a.mp3"), "audio/mpeg");
        Intent fwd = started(launch(view));
        assertEquals(MainTabActivity.class.getName(), fwd.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, fwd.getAction());
        assertEquals(view.getData(), fwd.getData());
        assertEquals("audio/mpeg", fwd.getType());

        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:1/b").setType("text/plain");
        fwd = started(launch(send));
        assertEquals(MainTabActivity.class.getName(), fwd.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, fwd.getAction());
        assertEquals("http://127.0.0.1:1/b", fwd.getStringExtra(Intent.EXTRA_TEXT));
    }
}
