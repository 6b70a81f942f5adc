/*
 * Drives ExportServlet through a real Jetty server on loopback and checks the status each export
 * request ends with. start mounts the servlet, request sends a GET with a chosen User-Agent from
 * an executor thread, and awaitPrompt waits for the notification the servlet posts for a pending
 * request. A test then answers through handleExportAllowed, or lets the wait run out, and reads
 * the status the blocked request finally gets. Only one request is prompted for at a time, so each
 * test waits for the previous prompt to be removed before it sends the next request.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Settings export to another device: asked by /export, answered once the user allows or denies it. */
@RunWith(RobolectricTestRunner.class)
public class ExportServletTest {

    /**
     * Runs the request on an executor thread because getResponseCode blocks until the servlet
     * answers, and a pending export is only answered after the test acts on the prompt. The
     * connection is returned so the caller can read its code and body later.
     */
    private static Future<HttpURLConnection> request(ExecutorService executor, String url, String userAgent) {
        return executor.submit((Callable<HttpURLConnection>) () -> {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty("User-Agent", userAgent);
            // Sends the request and waits for the status line; the caller's later getResponseCode
            // returns this same cached code.
            c.getResponseCode();
            return c;
        });
    }

    /**
     * Polls up to 100 times, 50 ms apart, which is about 5 s, for the servlet's notification. It
     * then requires exactly one notification, so a stale prompt left over from an earlier request
     * fails here.
     */
    private static void awaitPrompt(NotificationManager notifications) throws InterruptedException {
        for (int i = 0; i < 100 && Shadows.shadowOf(notifications).getAllNotifications().isEmpty(); i++)
            Thread.sleep(50);
        assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().size());
    }

    private static Server start(ExportServlet servlet) throws Exception {
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        context.addServlet(new ServletHolder(servlet), ExportServlet.SERVLET_PATH);
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * Two threads are needed: the first request holds one of them until it times out, while the
     * second must get its refusal in the meantime.
     */
    @Test
    public void anUnansweredRequestTimesOutAndFreesTheSlotASecondOneIsRefusedMeanwhile() throws Exception {
        BubbleUpnpApp app = BubbleUpnpApp.getInstance2();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ExportServlet servlet = new ExportServlet();
        Server server = start(servlet);
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            String url = "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + ExportServlet.SERVLET_PATH;
            String userAgent = app.getAppName() + "/1.0";
            // Taken before the first request is sent, so the elapsed time checked below covers the
            // whole wait the servlet imposed.
            long start = System.currentTimeMillis();
            Future<HttpURLConnection> unanswered = request(executor, url, userAgent);
            awaitPrompt(notifications);
            // While the first request still holds the prompt, a second one is turned away at once
            // with 503 rather than queued.
            assertEquals(503, request(executor, url, userAgent).get().getResponseCode());
            // Blocks until the unanswered request gets 408, which only comes once the servlet's
            // own timeout has run out.
            assertEquals(408, unanswered.get().getResponseCode());
            // The 408 must not arrive before TIMEOUT_MS has passed since the request was sent.
            assertTrue(System.currentTimeMillis() - start >= ExportServlet.TIMEOUT_MS);
            // its prompt is taken away, and the slot is free again: the next request is prompted for
            for (int i = 0; i < 100 && !Shadows.shadowOf(notifications).getAllNotifications().isEmpty(); i++)
                Thread.sleep(50);
            // Only sent once the expired prompt has been removed, so awaitPrompt's count of
            // exactly one applies to this request's prompt.
            Future<HttpURLConnection> next = request(executor, url, userAgent);
            awaitPrompt(notifications);
            // Denying answers the pending request with 403, which shows the slot was taken by this
            // new request.
            servlet.handleExportAllowed(false);
            assertEquals(403, next.get().getResponseCode());
        } finally {
            executor.shutdownNow();
            server.stop();
        }
    }

    @Test
    public void exportsTheSettingsOnlyWhenAllowed() throws Exception {
        BubbleUpnpApp app = BubbleUpnpApp.getInstance2();
        // commit writes synchronously, so the preference file already holds the key when the
        // servlet zips the settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("exported_setting", "value").commit();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ExportServlet servlet = new ExportServlet();
        Server server = start(servlet);
        // One thread is enough here, because each request is resolved with get before the next one
        // is sent.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            String url = "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + ExportServlet.SERVLET_PATH;
            String userAgent = app.getAppName() + "/1.0";

            // another program's request is not answered
            assertEquals(404, request(executor, url, "curl/8").get().getResponseCode());

            // Carries the app's own User-Agent, which is what makes the servlet prompt instead of
            // answering 404.
            Future<HttpURLConnection> denied = request(executor, url, userAgent);
            awaitPrompt(notifications);
            servlet.handleExportAllowed(false);
            assertEquals(403, denied.get().getResponseCode());
            // the answered request takes its prompt away
            for (int i = 0; i < 100 && !Shadows.shadowOf(notifications).getAllNotifications().isEmpty(); i++)
                Thread.sleep(50);

            // This request is only sent after the denied request's prompt has gone, so the prompt
            // awaited next belongs to it.
            Future<HttpURLConnection> allowed = request(executor, url, userAgent);
            awaitPrompt(notifications);
            servlet.handleExportAllowed(true);
            HttpURLConnection c = allowed.get();
            assertEquals(200, c.getResponseCode());
            boolean found = false;
            // The 200 body is read as a zip archive of the exported settings.
            try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    // Android names the default shared preferences file after the package plus
                    // "_preferences.xml"; this entry must contain the key written above.
                    if (e.getName().equals(app.getPackageName() + "_preferences.xml"))
                        found = new String(zip.readAllBytes()).contains("exported_setting");
                }
            }
            assertTrue(found);
        } finally {
            executor.shutdownNow();
            server.stop();
        }
    }
}
