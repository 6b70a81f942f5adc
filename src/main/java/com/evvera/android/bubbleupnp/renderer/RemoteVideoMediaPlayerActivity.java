/*
 * Plays video by handing the URI to an external app (MX Player, VLC or the system-chosen player)
 * while presenting the AudioPlayer interface. onCreate picks the target component and its
 * media-button receivers. setDataSource probes the duration, prepareAsync reports ready at once,
 * and start/seekTo launch the app with ACTION_VIEW extras suited to it. Pause and resume go out as
 * simulated media-key broadcasts, and position is estimated from uptime rather than read from the
 * app. stop brings this activity back and blocks on a static latch that onDestroy releases.
 */
package com.evvera.android.bubbleupnp.renderer;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.evvera.android.bubbleupnp.AppUtils;
import com.evvera.android.bubbleupnp.BubbleUPnPBaseApplication;
import com.evvera.android.bubbleupnp.LocalRendererPrefsActivity;
import com.evvera.android.bubbleupnp.RemoteVideoPlayerUtils;
import com.evvera.android.bubbleupnp.mediaserver.MetadataExtractor;
import com.evvera.android.utils.LifecycleLoggingActivity;
import com.real1.bebin2tv.R;

import app.audio.CommonUtils;

import org.jupnp.support.avtransport.AVTransportException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

public class RemoteVideoMediaPlayerActivity extends LifecycleLoggingActivity implements AudioPlayer {

    private static final Logger logger = Logger.getLogger(RemoteVideoMediaPlayerActivity.class.getName());

    /**
     * Set in onCreate and cleared in onDestroy, and stop() does nothing while it is null.
     */
    private static RemoteVideoMediaPlayerActivity instance = null;

    public static RemoteVideoMediaPlayerActivity getInstance() {
        return instance;
    }

    String mediaUri;
    AudioPlayer.PlayerPreparedListener preparedListener;
    MediaPlayer.OnSeekCompleteListener seekCompleteListener;

    /**
     * One-shot latch: the next onResume counts it down and clears it, so a waiting thread learns
     * that the activity came to the foreground.
     */
    public static CountDownLatch resumeLatch;
    /**
     * Created by stop() and released by onDestroy. It is cleared after use because a
     * CountDownLatch cannot be reset.
     */
    public static CountDownLatch stopLatch;

    /**
     * Uptime base for getCurrentPosition. At launch it is set 5000 ms ahead, so the app's start-up
     * time is not counted as playback.
     */
    long startTime;
    boolean launched;
    boolean paused;
    boolean useVlc;
    boolean useMxPlayer;
    String subtitleUri;
    boolean supportsMediaKeys;
    List<String> receiverClassNames;
    PowerManager.WakeLock wakeLock;
    KeyguardManager keyguardManager;
    int duration = 0;
    String title;
    ComponentName component;
    boolean useDefaultPlayer;
    /**
     * Position in ms saved at pause or at a positive launch position, and time elapsed since
     * startTime is added on top while playing.
     */
    int accumulatedPosition;
    private Handler handler = new Handler();
    MediaPlayer.OnCompletionListener completionListener;

    public RemoteVideoMediaPlayerActivity() {
        receiverClassNames = new ArrayList<>();
    }

    @Override
    public void reset() {

    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {

    }

    @Override
    public void setAudioSessionId(int volume) {

    }

    @Override
    public void setNextPlayer(AudioPlayer mediaPlayer) {

    }

    /**
     * Reads the media duration in ms with a MetadataExtractor. Any failure to open, read or parse
     * it yields -1, and the extractor is released on every path.
     */
    static class MediaDurationTask implements Callable<Integer> {
        private String uri;

        public MediaDurationTask(String uri) {
            this.uri = uri;
        }

        @Override
        public Integer call() {
            MetadataExtractor mediaMetadataRetriever = AppUtils.createDefaultServerHandler();
            try {
                try {
                    mediaMetadataRetriever.setDataSource(uri, new HashMap<String, String>());
                } catch (Exception e) {
                    logger.warning(String.format("cannot set data source '%s': %s", uri, e));
                    return -1;
                }

                // 9: duration metadata key
                String durationStr = mediaMetadataRetriever.extractMetadata(9);
                if (durationStr == null) {
                    logger.warning(String.format("cannot extract duration from '%s'", uri));
                    return -1;
                }

                // A non-numeric value gives null here, and therefore -1.
                Integer duration = CommonUtils.parseIntOrNull(durationStr);
                if (duration == null)
                    return -1;
                logger.info(String.format(Locale.ROOT, "video duration: %ds", duration / 1000));
                return duration;
            } finally {
                mediaMetadataRetriever.release();
            }
        }

    }

    /**
     * Runs the probe on a single named thread and waits at most 5 s. Calling shutdown() right
     * after submit lets the thread end when the task does, but it does not cancel a task that
     * outlives the timeout. A timeout or a task failure gives -1, while an interruption
     * propagates.
     */
    private static int getUriDuration(String uri) throws InterruptedException {
        org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder tfb = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
        tfb.namingPattern("RemoteVideoMediaPlayer-getUriDuration");
        ExecutorService executorService = Executors.newSingleThreadExecutor(tfb.build());
        int duration = -1;
        try {
            Future<Integer> f = executorService.submit(new MediaDurationTask(uri));
            executorService.shutdown();
            duration = f.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException e) {
            logger.warning("getUriDuration failed: " + e);
        }
        return duration;
    }

    @Override
    public void setDataSource(String uri) throws IOException {
        // The duration is probed only while it is still 0, so a value given through setDuration
        // wins. It is set to -1 first, and only MX Player or VLC trigger the probe. If nothing
        // usable comes back, it falls back to 3 × 3600 × 1000 = 10,800,000 ms.
        mediaUri = uri;
        if (duration == 0) {
            duration = -1;
            if (isRemote()) {
                try {
                    duration = getUriDuration(uri);
                } catch (InterruptedException e) {
                    // Wrapping in InterruptedIOException keeps the interrupt visible within the
                    // IOException signature.
                    throw new InterruptedIOException(e.toString());
                }
            }
            if (duration == -1)
                duration = 3 * 3600 * 1000; // 3h
        }
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    protected String getLifecycleLoggingTag() {
        return getClass().getSimpleName();
    }

    @Override
    public void setOnPreparedListener(AudioPlayer.PlayerPreparedListener playerCallback) {
        preparedListener = playerCallback;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        completionListener = onCompletionListener;
    }

    @Override
    public int getBitrate() {
        return 0;
    }

    @Override
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
        seekCompleteListener = onSeekCompleteListener;

    }

    /**
     * Without media-key support, the running app is not stopped first. In either case the app is
     * relaunched at msec, and a launch failure is only logged, never thrown.
     */
    @Override
    public void seekTo(int msec) {
        if (supportsMediaKeys)
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        try {
            launchVideoApp(msec);
        } catch (AVTransportException e) {
            logger.warning("cannot seek: " + e);
        }
    }

    @Override
    public boolean isRemote() {
        // True only for MX Player or VLC, the two apps that receive position and title extras in
        // launchVideoApp.
        return (useMxPlayer || useVlc);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Published before any other setup, so getInstance() returns this activity even if
        // onCreate returns early below.
        instance = this;
        setTheme(R.style.AppThemeDark_Custom_Black);
        super.onCreate(savedInstanceState);

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Screen-bright lock that also turns the screen on. It is acquired in onResume and
        // released in onPause.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, String.format("%s.RemoteVideoMediaPlayerActivity", getString(R.string.app_name)));

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // "Use the default video player": Android picks the player (the default one, else the
        // chooser), marked as sent by this app; else the player set for remote playback
        useDefaultPlayer = LocalRendererPrefsActivity.isUseDefaultVideoPlayer(this);
        ResolveInfo defaultPlayer = useDefaultPlayer ? LocalRendererPrefsActivity.resolveVideoPlayerActivity(this) : null;
        component = !useDefaultPlayer ? RemoteVideoPlayerUtils.getRemoteVideoAppComponent(this)
                : defaultPlayer == null || defaultPlayer.activityInfo == null ? null
                : new ComponentName(defaultPlayer.activityInfo.packageName, defaultPlayer.activityInfo.name);
        // With no component, both player flags stay false and no receivers are gathered, and
        // start() then reports the missing player.
        if (component == null)
            return;

        // MX Player is checked first, so the VLC test only runs when the component is not MX
        // Player.
        if ((useMxPlayer = LocalRendererPrefsActivity.isMxPlayer(component)))
            logger.info("use MX Player");
        else if ((useVlc = RemoteVideoPlayerUtils.isVlcComponent(component)))
            logger.info("use VLC");


        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);

        // Every media-button receiver in the target app's package is kept for sendMediaKey, and
        // finding any one marks the app as supporting media keys.
        for (ResolveInfo resolveInfo : getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;

            if (activityInfo == null)
                continue;
            if (component.getPackageName().equals(activityInfo.packageName)) {
                supportsMediaKeys = true;
                logger.info("found receiver: " + activityInfo.name);
                receiverClassNames.add(activityInfo.name);
            }
        }
        logger.info(String.format("%s supports media keys: %s", component.getPackageName(), supportsMediaKeys));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;

        // Releases a caller blocked in stop() before the completion listener is told, with a null
        // player argument.
        if (stopLatch != null) {
            stopLatch.countDown();
            stopLatch = null; // not re-usable
        }

        if (completionListener != null)
            completionListener.onCompletion(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (launched) {
            // we were woken up from a video app but did not un-pause:
            // simulate a stop then
            finish();
            return;
        }
        if (!wakeLock.isHeld())
            wakeLock.acquire();

        // Does nothing unless some caller created resumeLatch before this resume.
        if (resumeLatch != null) {
            resumeLatch.countDown();
            resumeLatch = null;
        }
    }

    @Override
    public void setVolume(float f) {
    }

    @Override
    public void pause() throws AVTransportException {
        // The position is captured before paused is set, so getCurrentPosition still adds the time
        // played since startTime.
        if (!supportsMediaKeys)
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, getString(R.string.remote_video_pause_unsupported));

        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        accumulatedPosition = getCurrentPosition();
        paused = true;
    }


    @Override
    public boolean isReady() {
        return launched && !paused;
    }

    @Override
    public void release() {
    }

    @Override
    public void prepareAsync() {
        // Reports ready synchronously, so setOnPreparedListener must have been called first.
        preparedListener.onPrepared(this);
    }

    @Override
    public void start() throws AVTransportException {
        // The checks run in order: no player component, then a locked screen, then already
        // playing. The first two post work that ends the activity and throw ACTION_FAILED, while
        // the third just returns.
        if (component == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final Context appContext = BubbleUPnPBaseApplication.getInstance2().getApplicationContext();
                    com.evvera.android.utils.AppUtils.showLongToast(appContext, getString(R.string.no_remote_video_player, AppUtils.buildSettingsBreadcrumb(getString(R.string.local_renderer), getString(R.string.video_player_remote_control), getString(R.string.title_local_renderer_remote_video_player))));
                    finish();
                }
            });
            final Context appContext = BubbleUPnPBaseApplication.getInstance2().getApplicationContext();
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, appContext.getString(R.string.no_remote_video_player2, AppUtils.buildSettingsBreadcrumb(appContext.getString(R.string.local_renderer), appContext.getString(R.string.video_player_remote_control), appContext.getString(R.string.title_local_renderer_remote_video_player))));
        }

        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            handler.post(this::finish);
            final Context appContext = BubbleUPnPBaseApplication.getInstance2().getApplicationContext();
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, appContext.getString(R.string.no_remote_video_player3));
        }

        if (isReady()) {
            logger.warning("cannot start video app: already running");
            return;
        }

        // A paused VLC resumes by media key with startTime reset to now, so position continues
        // from accumulatedPosition. Any other paused app is relaunched with startPos 0, and a
        // fresh start uses -1.
        if (paused) {
            if (useVlc) {
                sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                startTime = SystemClock.uptimeMillis();
            } else {
                launchVideoApp(0);
            }
            paused = false;
        } else { // not paused
            launchVideoApp(-1);
        }
    }

    @Override
    public void stop() {
        // The CLEAR_TOP | SINGLE_TOP intent brings this activity back over the video app. onResume
        // sees launched and finishes, and onDestroy then counts down stopLatch. The wait lasts up
        // to 5000 ms, so a call on the main thread would hold up those same callbacks until the
        // timeout. finish() runs after the wait whether or not it timed out, but not when
        // interrupted.
        if (!launched || instance == null)
            return;

        Intent wakeupIntent = new Intent(this, RemoteVideoMediaPlayerActivity.class);
        wakeupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        stopLatch = new CountDownLatch(1);
        logger.info("waiting for RemoteVideoMediaPlayerActivity to stop...");

        startActivity(wakeupIntent);

        try {
            boolean timedout = !stopLatch.await(5000, TimeUnit.MILLISECONDS);
            if (timedout)
                logger.warning("waiting for RemoteVideoMediaPlayerActivity to stop timeouted");
            else
                logger.info("RemoteVideoMediaPlayerActivity stopped");
            finish();
        } catch (InterruptedException e) {
            logger.info("waiting for RemoteVideoMediaPlayerActivity to stop interrupted");
        }
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
    }

    /**
     * For example, accumulatedPosition 60000 and a launch at uptime 100000 give a startTime of
     * 105000. At 103000 the elapsed time is negative, so the result is 60000, and at 115000 it is
     * 70000. While paused, only accumulatedPosition is returned.
     */
    @Override
    public int getCurrentPosition() {
        int position = accumulatedPosition;
        if (!paused) {
            int elapsed = (int) (SystemClock.uptimeMillis() - startTime);
            if (elapsed > 0)
                position += elapsed;
        }
        return position;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSubtitleUri(String subtitleUri) {
        this.subtitleUri = subtitleUri;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * startPos is a position in ms when positive, 0 when a paused playback is relaunched, and -1
     * for a fresh start.
     */
    public void launchVideoApp(int startPos) throws AVTransportException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri parsedMediaUri = Uri.parse(mediaUri);
        intent.setDataAndType(parsedMediaUri, "video/*");
        if (!useDefaultPlayer)
            intent.setComponent(component);
        // flagged as ours: whichever player opens it, the app's Now Playing says so instead of looping
        intent.putExtra("from_bubbleupnp", true);

        if (startPos > 0)
            accumulatedPosition = startPos;

        // MX Player gets startPos as its position for 0 and above, and 1 for -1. Subtitles go into
        // both "subs" and "subs.enable" as the same one-element array.
        if (useMxPlayer) {
            if (startPos >= 0)
                intent.putExtra("position", startPos);
            else
                intent.putExtra("position", 1);

            if (title != null)
                intent.putExtra("title", title);

            if (subtitleUri != null) {
                logger.info("using subtitle: "+ subtitleUri);
                Uri[] subUris = {Uri.parse(subtitleUri)};

                intent.putExtra("subs", subUris);
                intent.putExtra("subs.enable", subUris);
            }

            intent.putExtra("video_list", new Parcelable[] {parsedMediaUri});

        } else if (useVlc) {
            // VLC gets a position only when it is positive, and otherwise it is told to play from
            // the start.
            if (startPos > 0)
                intent.putExtra("position", startPos);
            else
                intent.putExtra("from_start", true);
            if (title != null)
                intent.putExtra("title", title);
            if (subtitleUri != null) {
                logger.info("using subtitle: "+ subtitleUri);
                RemoteVideoPlayerUtils.addSubtitleFromUrl(intent, subtitleUri);
            }
        }

        try {
            logger.info("launching video app: " + component);
            com.evvera.android.utils.AppUtils.logIntentExtras(intent);
            startActivity(intent);
            // launched is set only after startActivity returns, so a missing app leaves the
            // previous state. A positive start position notifies the seek listener at once, so
            // that listener must be set.
            launched = true;
            startTime = SystemClock.uptimeMillis() + 5000;
            if (startPos > 0)
                seekCompleteListener.onSeekComplete(null);
        } catch (ActivityNotFoundException e) {
            // The toast and finish() are posted to the handler, and the exception reports the same
            // missing player to the caller.
            final Context appContext = BubbleUPnPBaseApplication.getInstance2().getApplicationContext();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    com.evvera.android.utils.AppUtils.showLongToast(appContext, getString(R.string.no_remote_video_player, AppUtils.buildSettingsBreadcrumb(getString(R.string.local_renderer), getString(R.string.video_player_remote_control), getString(R.string.title_local_renderer_remote_video_player))));
                    finish();
                }
            });
            throw new AVTransportException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, appContext.getString(R.string.no_remote_video_player2, AppUtils.buildSettingsBreadcrumb(appContext.getString(R.string.local_renderer), appContext.getString(R.string.video_player_remote_control), appContext.getString(R.string.title_local_renderer_remote_video_player))));
        }
    }

    private void sendMediaKey(int keyCode) {

        logger.info("send media button keycode: " + keyCode);
        // Each receiver in the target package gets its own explicit broadcast pair, an ACTION_UP
        // event and then an ACTION_DOWN event, and with no receivers nothing is sent.
        for (String className : receiverClassNames) {
            /* Simulate button press */
            Intent keyIntentUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
            keyIntentUp.setClassName(component.getPackageName(), className);
            KeyEvent keyEventUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
            keyIntentUp.putExtra(Intent.EXTRA_KEY_EVENT, keyEventUp);
            sendBroadcast(keyIntentUp);

            Intent keyIntentDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
            keyIntentDown.setClassName(component.getPackageName(), className);
            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
            keyIntentDown.putExtra(Intent.EXTRA_KEY_EVENT, keyEventDown);
            sendBroadcast(keyIntentDown);
        }
    }

}
