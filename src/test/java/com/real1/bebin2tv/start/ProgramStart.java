/*
 * main hands the run length to the test through a system property, runs it with JUnitCore and
 * exits 0 on success, 1 otherwise. The test forwards warning and error log lines and resolves the
 * app's launcher activity. It builds one activity after another from the intent each starts,
 * tapping an OK button when a screen waits. Before the second activity it creates the engine
 * service and registers its binder; startService intents seen later are delivered to it. Finally
 * it prints the reached screen's texts, saves a screenshot, and for the asked seconds advances the
 * looper while printing new sockets.
 */
package com.real1.bebin2tv.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): starts the program under Robolectric as a launcher would, follows
 * the activities it starts, prints the screen reached and writes a screenshot of it, then keeps
 * the program running for the given number of seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    public static void main(String[] args) {
        // a system property: the test runs in Robolectric's sandbox, with its own copy of this class
        System.setProperty("start.seconds", args.length > 0 && !args[0].isEmpty() ? args[0] : "0");
        // JUnitCore honours @RunWith, so the test runs inside Robolectric's sandbox.
        Result result = new JUnitCore().run(ProgramStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // the app logs through android.util.Log: its warnings and errors are shown
        org.robolectric.shadows.ShadowLog.stream = new java.io.PrintStream(new java.io.OutputStream() {
            // Collects bytes until a newline, then prints the line only if it starts with W/ or
            // E/; other lines are dropped.
            final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();

            // synchronized because the one buffer is shared by every thread that logs.
            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String text = line.toString();
                line.reset();
                if (text.startsWith("W/") || text.startsWith("E/"))
                    System.out.println(text);
            }
        }, true);
        // Limited to the app's own package, so only its launcher entries match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            System.out.println("stopped: the manifest names no launcher activity");
            return;
        }
        // The first match is taken; setting the class name gives the intent the component the loop
        // below needs.
        launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

        Activity activity = null;
        Intent next = launch;
        // Each pass builds the activity the last one started; an intent without a component, or no
        // intent at all, ends the chain.
        while (next != null && next.getComponent() != null) {
            String name = next.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("stopped: " + name + " is not in the build yet");
                break;
            }
            // prepareEngine runs from the second activity on, so the launcher activity is built
            // without the engine.
            if (activity != null)
                prepareEngine();
            System.out.println("starting " + name + " " + next);
            // setup() takes the activity through creation to a resumed, visible state.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            activity = controller.get();
            // Takes the next activity-start intent recorded for this activity, if there is one.
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null && !activity.isFinishing()) {
                // a screen that waits for an OK before going on (the first run's "what is new")
                View ok = find(activity.getWindow().getDecorView(), "OK");
                // With no OK button found, next stays null and the chain ends on this screen.
                if (ok != null) {
                    System.out.println("tapping OK on " + name);
                    ok.performClick();
                    // Runs the work the click posted before checking again for a started activity.
                    ShadowLooper.idleMainLooper();
                    next = shadowOf(activity).getNextStartedActivity();
                }
            }
            // The chain goes on only through screens that finish after starting the next, such as
            // a launcher that opens the main screen and closes. A screen that starts another but
            // stays open is the one reported.
            if (next != null && !activity.isFinishing())
                break;
        }
        // Null only when the launcher class could not be loaded.
        if (activity == null)
            return;

        ShadowLooper.idleMainLooper();
        // Drains every recorded startService intent. Only those naming the engine's class are
        // delivered, with start ids 1, 2 and so on. The rest are dropped, and all of them are
        // dropped when no engine was made.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (engine != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(engine.get().getClass().getName())) {
                System.out.println("service started: " + started);
                engine.withIntent(started).startCommand(0, ++startId);
            }
        }
        ShadowLooper.idleMainLooper();
        // "(finishing)" marks a screen that was already closing.
        System.out.println("screen reached: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        for (String text : texts(root, new ArrayList<>()))
            System.out.println("  text: " + text);
        // The path is relative to the working directory.
        screenshot(root, new File("target/screen.png"));

        // the engine opens its sockets in the background: print each one as it appears
        java.util.Set<String> printed = new java.util.HashSet<>();
        // counted in steps: the sandbox's clock is Robolectric's, not the wall clock
        int step = 0;
        do {
            // Each step advances the main looper by 100 ms of Robolectric time and sleeps 100 ms
            // of real time for background threads. Worked: start.seconds 5 gives 50 steps. Being a
            // do-while, 0 seconds still runs one step and reads the sockets once.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            if (step % 10 == 0) // the sockets are read once a second
                for (String served : servedAddresses())
                    if (printed.add(served))
                        System.out.println("serving on " + served);
        } while (++step < Integer.getInteger("start.seconds", 0) * 10);
    }

    /** The TCP ports this process listens on and its UDP sockets, read from /proc (Linux). */
    private static List<String> servedAddresses() throws Exception {
        // Gathers this process's socket inodes from /proc/self/fd, where a link such as
        // socket:[12345] yields 12345. It then keeps the rows of the kernel's tcp and udp tables
        // whose inode is among them. TCP rows count only in state 0A, listening, while every UDP
        // row counts.
        java.util.Set<String> inodes = new java.util.HashSet<>();
        File[] fds = new File("/proc/self/fd").listFiles();
        // listFiles gives null where /proc is absent, leaving no inodes and so no rows.
        for (File fd : fds == null ? new File[0] : fds) {
            try {
                String target = java.nio.file.Files.readSymbolicLink(fd.toPath()).toString();
                if (target.startsWith("socket:["))
                    inodes.add(target.substring(8, target.length() - 1));
            } catch (Exception ignored) {
                // closed meanwhile
            }
        }
        List<String> out = new ArrayList<>();
        for (String proto : new String[] {"tcp", "tcp6", "udp", "udp6"}) {
            File table = new File("/proc/self/net/" + proto);
            // A missing table, such as tcp6 on a host without IPv6, is skipped.
            if (!table.exists())
                continue;
            List<String> lines = java.nio.file.Files.readAllLines(table.toPath());
            // The first line of each table is the column header.
            for (String line : lines.subList(1, lines.size())) {
                String[] f = line.trim().split("\\s+");
                // Field 1 is the local address, field 3 the state and field 9 the inode.
                boolean listening = proto.startsWith("udp") || f[3].equals("0A");
                if (listening && inodes.contains(f[9])) {
                    String[] local = f[1].split(":");
                    String host = local[0].matches("0+") ? "all interfaces" : address(local[0]);
                    // The port is hex: 1F90 becomes 8080.
                    out.add(proto + " " + host + " port " + Integer.parseInt(local[1], 16));
                }
            }
        }
        return out;
    }

    /** An address as /proc/net prints it: 32-bit words in hex, each in the machine's byte order. */
    private static String address(String hex) throws Exception {
        // Eight hex digits make one 4-byte word: one word for IPv4, four for IPv6. Worked on a
        // little-endian machine: 0100007F is written back in native order as bytes 7F 00 00 01,
        // giving 127.0.0.1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int word = 0; word < bytes.length / 4; word++) {
            // Parsed as a long because words such as FFFFFFFF overflow Integer.parseInt; the cast
            // keeps the low 32 bits.
            int value = (int) Long.parseLong(hex.substring(word * 8, word * 8 + 8), 16);
            java.nio.ByteBuffer.wrap(bytes, word * 4, 4).order(java.nio.ByteOrder.nativeOrder()).putInt(value);
        }
        return java.net.InetAddress.getByAddress(bytes).getHostAddress();
    }

    /**
     * Loaded by name, so the start still runs when the class is absent.
     */
    static final String ENGINE = "com.evvera.android.bubbleupnp.AndroidUpnpService";
    /**
     * Null until prepareEngine succeeds; the service loop in start reads it too.
     */
    org.robolectric.android.controller.ServiceController<? extends android.app.Service> engine;
    /**
     * The last start id handed to the engine, incremented before each delivery.
     */
    int startId;

    /**
     * Stands in for the system's service manager once the launcher activity has let the start go
     * on: creates the engine service and hands its binder to the screens that bind to it.
     */
    private void prepareEngine() {
        // Once created, the engine is reused for every later screen.
        if (engine != null)
            return;
        Class<? extends android.app.Service> cls;
        try {
            cls = Class.forName(ENGINE).asSubclass(android.app.Service.class);
        } catch (ClassNotFoundException e) {
            System.out.println("note: the engine service is not in the build yet");
            return;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // create() runs onCreate only; onStartCommand comes from the start loop as intents arrive.
        engine = Robolectric.buildService(cls, intent).create();
        // Makes bindService with this intent connect to the binder the engine returns from onBind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), engine.get().onBind(intent));
    }

    /**
     * Searches depth-first and returns the first Button whose text is exactly the given string, or
     * null.
     */
    private static View find(View view, String text) {
        if (view instanceof android.widget.Button && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view, List<String> out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return out;
        // Buttons are TextViews too, so their labels are listed; texts come in tree order.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                texts(group.getChildAt(i), out);
        }
        return out;
    }

    private static void screenshot(View root, File file) throws Exception {
        // A root not yet laid out has zero size, and 480×800 is used then.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory if it does not exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath() + " (" + width + "x" + height + ")");
    }
}
