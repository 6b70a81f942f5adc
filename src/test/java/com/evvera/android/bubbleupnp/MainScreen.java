package com.evvera.android.bubbleupnp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The main screen as MainActivity opens it, bound to the engine service, whose local renderer is
 * the active renderer; and what a user's finger does on it: taps, and picks in popup menus.
 */
class MainScreen implements AutoCloseable {

    final AndroidUpnpService service;
    final MainTabActivity activity;
    private final ServiceController<AndroidUpnpService> engine;
    private final ActivityController<MainTabActivity> controller;

    MainScreen(Intent intent) {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), AndroidUpnpService.class);
        engine = Robolectric.buildService(AndroidUpnpService.class, bind).create();
        service = engine.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), service.onBind(bind));
        waitFor(() -> service.getActiveRenderer() != null);
        controller = Robolectric.buildActivity(MainTabActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** An intent that reaches the screen while it runs (singleTask). */
    void deliver(Intent intent) {
        controller.newIntent(intent);
        idle();
    }

    /** The screen MainActivity forwards the intent to, as it forwards it. */
    static Intent forwardedByMainActivity(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The screen comes back to the front (from a screen it started). */
    void resume() {
        controller.pause().resume();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    static void tap(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** Taps the row of a list (a device list, a popup menu) whose text is text. */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null || text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    /** The row shown for item (a device, say), or null; other devices on the LAN may share its name. */
    static View rowOf(ListView list, Object item) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getItemAtPosition(list.getFirstVisiblePosition() + i) == item)
                return list.getChildAt(i);
        return null;
    }

    static void tapItem(ListView list, Object item) {
        View row = rowOf(list, item);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The row shown in a list that holds text, or null. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        return null;
    }

    /** The list of the popup menu shown last. */
    static ListView shownPopupList() throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<View> roots = (List<View>) views.get(global);
        for (int i = roots.size() - 1; i >= 0; i--) {
            ListView list = findList(roots.get(i));
            if (list != null)
                return list;
        }
        throw new AssertionError("no popup shown");
    }

    static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
        engine.destroy();
    }
}
