/*
 * Serves a one-at-a-time HTTP export of the app's preferences, which the device user must approve
 * first. doGet accepts only clients whose User-Agent contains the app name. It asks for approval
 * through a notification or an in-app dialog, then suspends the request as a Jetty continuation
 * kept in _continuation. handleExportAllowed later answers that held request with a zip body or a
 * 403. The continuation listener clears the prompt and _continuation once the request completes or
 * times out after TIMEOUT_MS.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.evvera.android.bubbleupnp.AndroidUpnpService;
import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.ExportImportPrefsActivity;
import com.evvera.android.bubbleupnp.MainTabActivity;
import com.evvera.android.utils.AppUtils;
import com.evvera.upnp.servlets.JettyUtils;
import com.real1.bebin2tv.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationListener;
import org.eclipse.jetty.continuation.ContinuationSupport;

public class ExportServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(ExportServlet.class.getName());

    static final int NOTIFICATION_ID = 34398;
    public static final String SERVLET_PATH = "/export";
    public static final int TIMEOUT_MS = 30000;
    static final String CHANNEL_ID = "export";

    NotificationManager _notificationManager;
    Context _context;
    /**
     * Built with the no-argument constructor, so posted Runnables run on the Looper of the thread
     * that constructed the servlet rather than on the request thread.
     */
    Handler _handler = new Handler();
    /**
     * The single pending export request; it is non-null from suspension until onComplete and is
     * guarded by the servlet's monitor, which doGet and handleExportAllowed hold through
     * synchronized.
     */
    Continuation _continuation;

    @Override
    public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        BubbleUpnpApp app = BubbleUpnpApp.getInstance2();

        String ua = request.getHeader("User-Agent");
        // A missing header is treated like a foreign client: 404 and no prompt.
        if (ua == null || !ua.contains(app.getAppName())) {
            JettyUtils.sendNotFoundError(response, "");
            return;
        }

        // Only one export can await approval; a second request gets 503 until the first completes
        // or times out.
        if (_continuation != null) {
            JettyUtils.sendError(response, 503, "A request is already in process");
            return;
        }

        final MainTabActivity activity = MainTabActivity.getInstance();
        // With no visible activity a dialog cannot be shown, so a notification is posted instead:
        // tapping it opens the activity with an authorize action, and its two buttons send deny or
        // allow actions to the service.
        if (activity == null || activity.isPaused()) {
            Intent intent = new Intent(_context, MainTabActivity.class);
            intent.setAction("ACTION_AUTHORIZE_EXPORT");
            PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID);

            // Priority and visibility take effect on devices before Oreo; from Oreo on, the
            // channel created in init decides how the notification is shown.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setSmallIcon(R.drawable.notification);

            builder.setContentText(_context.getString(R.string.export_notification_text, _context.getString(R.string.app_name)));
            // A tap removes the notification; onComplete also cancels it by NOTIFICATION_ID in
            // every other case.
            builder.setAutoCancel(true);
            builder.setShowWhen(false);
            builder.setContentIntent(pendingIntent);

            PendingIntent denyIntent = AndroidUpnpService.createServiceIntent(_context, "ACTION_DENY_EXPORT");
            builder.addAction(0, _context.getString(R.string.deny), denyIntent);

            PendingIntent allowIntent = AndroidUpnpService.createServiceIntent(_context, "ACTION_ALLOW_EXPORT");
            builder.addAction(0, _context.getString(R.string.allow), allowIntent);

            log.info("ExportServlet: show notification");
            _notificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    log.info("ExportServlet: show dialog");
                    activity.showExportAuthorization();
                }
            });
        }

        // The continuation is stored and given its listener and timeout before suspend, so the
        // completion and timeout callbacks are in place. Because this method holds the monitor,
        // handleExportAllowed cannot see a partly set-up continuation.
        _continuation = ContinuationSupport.getContinuation(request);
        _continuation.addContinuationListener(new MyContinuationListener());
        _continuation.setTimeout(TIMEOUT_MS);
        _continuation.suspend();
    }

    private class MyContinuationListener implements ContinuationListener {
        /**
         * Undoes the prompt however the request ended: removes the notification, dismisses any
         * dialog through the handler, then clears _continuation under the servlet's lock so the
         * next doGet is accepted.
         */
        @Override
        public void onComplete(Continuation continuation) {
            log.info("ExportServlet: onComplete");
            _notificationManager.cancel(NOTIFICATION_ID);
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    MainTabActivity activity = MainTabActivity.getInstance();
                    if (activity != null) {
                        activity.dismissAuthDialog();
                    }
                }
            });
            synchronized (ExportServlet.this) {
                _continuation = null;
            }
        }

        /**
         * After TIMEOUT_MS with no decision, answers 408 and completes the continuation, which
         * then runs onComplete's cleanup.
         */
        @Override
        public void onTimeout(Continuation continuation) {
            log.info("ExportServlet: onTimeout");
            HttpServletResponse response = (HttpServletResponse)continuation.getServletResponse();
            try {
                response.sendError(HttpURLConnection.HTTP_CLIENT_TIMEOUT, "timeout");
            } catch (IOException e) {
                // ignore: the response can no longer be written
            }
            continuation.complete();
        }
    }

    /**
     * Answers the held request with the user's decision and returns quietly when nothing is
     * pending, for example when a decision arrives after a timeout. Acceptance streams the
     * selected preferences as a zip body. An IOException in either branch is turned into an
     * attempted 500, and complete() then ends the request and triggers onComplete.
     */
    public synchronized void handleExportAllowed(boolean accepted) {
        if (_continuation == null) {
            return;
        }

        HttpServletResponse response = (HttpServletResponse)_continuation.getServletResponse();

        try {
            if (accepted) {
                log.info("ExportServlet: allow");
                response.setContentType("application/zip");
                ExportImportPrefsActivity.exportPrefs(response.getOutputStream(), ExportImportPrefsActivity.getPrefsToExport());

            } else {
                log.info("ExportServlet: deny");
                JettyUtils.sendError(response, HttpURLConnection.HTTP_FORBIDDEN, "Denied by user");
            }

        } catch (IOException e) {
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            } catch (IOException ignored) {
                // ignore: the response can no longer be written
            }
        }
        _continuation.complete();
    }

    /**
     * Takes the notification manager from the app context. The channel is created only on Oreo or
     * later, where notifications need one, with default importance and no badge.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        _context = BubbleUpnpApp.getInstance2();
        _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (AppUtils.isOreoOrLater()) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,_context.getString(R.string.export), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            _notificationManager.createNotificationChannel(channel);
        }
    }
}
