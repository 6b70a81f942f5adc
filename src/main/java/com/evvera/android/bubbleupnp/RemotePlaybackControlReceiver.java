/*
 * Turns hardware media-button broadcasts into playback action intents. These go to
 * AndroidUpnpService, or to ImagePagerActivity while that activity is running. A press is dropped
 * when media keys are disabled in settings, the service flag is off, the event is not a key-down,
 * or the video player is open. The headset hook key counts quick repeated clicks through the
 * shared static pendingHookAction and a delayed Runnable on a static Handler. One, two or three
 * quick clicks become play/pause, next or previous.
 */
package com.evvera.android.bubbleupnp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.evvera.android.bubbleupnp.renderer.RemoteVideoMediaPlayerActivity;

import java.util.logging.Logger;

public class RemotePlaybackControlReceiver extends BroadcastReceiver {
    private static final Logger logger = Logger.getLogger(RemotePlaybackControlReceiver.class.getName());
    static final Handler handler = new Handler();
    /**
     * Action of the last headset click still waiting out its 500 ms window, or null when nothing
     * is waiting. Both onReceive and the delayed Runnables read and write it.
     */
    static String pendingHookAction;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            logger.warning("playback control receiver got unmanaged Intent: " + intent);
            return;
        }

        if (!ControlPrefsActivity.isMediaKeysEnabled(context)) {
            logger.info("remote media key control is disabled");
            return;
        }

        if (!AndroidUpnpService.isFlagEnabled()) {
            logger.warning("service is not running. ignoring media key press");
            return;
        }

        KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (keyEvent == null) {
            logger.warning("playback control receiver got null KeyEvent");
            return;
        }

        // Only ACTION_DOWN is handled, so a press together with its release counts once.
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
            return;

        logger.info("got KeyEvent: " + keyEvent);

        if (RemoteVideoMediaPlayerActivity.getInstance() != null)  // ignore when video player active
            return;
        String actionName = null;
        int keyCode = keyEvent.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                actionName = "ACTION_STOP_TRACK";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                actionName = "ACTION_NEXT_TRACK";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                actionName = "ACTION_PREV_TRACK";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                actionName = "ACTION_PLAY_TRACK";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                actionName = "ACTION_PAUSE_TRACK";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                actionName = "ACTION_PLAY_PAUSE_TRACK";
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                // headset hook button:
                //  2 clicks: KEYCODE_MEDIA_NEXT
                //  3 clicks: KEYCODE_PREVIOUS

                if (pendingHookAction != null) {
                    if (pendingHookAction.equals("ACTION_PLAY_PAUSE_TRACK"))
                        actionName = "ACTION_NEXT_TRACK";
                    else if (pendingHookAction.equals("ACTION_NEXT_TRACK"))
                        actionName = "ACTION_PREV_TRACK";
                } else {
                    actionName = "ACTION_PLAY_PAUSE_TRACK";
                }
                break;
        }

        if (actionName != null) {

            // In the image viewer the action goes straight to the activity with no delay and the
            // pending hook is cleared, so every hook click there is a plain play/pause.
            if (ImagePagerActivity.isRunning()) {
                Intent serviceIntent = new Intent(context, ImagePagerActivity.class);
                serviceIntent.setAction(actionName);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(serviceIntent);
                pendingHookAction = null;
            } else {
                final Intent serviceIntent = new Intent(context, AndroidUpnpService.class);
                serviceIntent.setAction(actionName);

                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                    // wait a bit in case next headset key action is after

                    pendingHookAction = actionName;
                    logger.info("pendingHookAction: " + pendingHookAction);

                    // Each click posts its own Runnable holding its own intent, and the Runnable
                    // fires only if its action is still the pending one. Example: with two clicks
                    // 200 ms apart, the first Runnable finds next pending instead of play/pause
                    // and aborts, and the second fires next.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!serviceIntent.getAction().equals(pendingHookAction)) {
                                logger.info("pending headset action aborted: " + serviceIntent.getAction());
                                return;
                            }

                            logger.info("firing headset action: " + serviceIntent.getAction());
                            ContextCompat.startForegroundService(context, serviceIntent);
                            pendingHookAction = null;
                        }
                    }, 500);
                } else {
                    ContextCompat.startForegroundService(context, serviceIntent);
                    // Clearing here also makes any waiting hook Runnable abort, since its action
                    // no longer equals the pending one.
                    pendingHookAction = null;
                }
            }
            // Stops lower-priority receivers from also handling a key this receiver has acted on.
            if (isOrderedBroadcast())
                abortBroadcast();
        }
    }

}
