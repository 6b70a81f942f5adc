/*
 * Shared base for the main tab fragments. It binds to AndroidUpnpService on each resume, registers
 * itself as a listener on that service and on the active renderer, and copies the renderer's
 * volume, mute, standby, position and source into fields that subclasses and its own helpers read.
 * onResume and the service connection add the listener registrations, onPause and onDestroy remove
 * them, and setRenderer moves them from the old renderer to the new one. The device chooser lists
 * renderers and either selects one or, through transferPlaybackTo, starts TransferPlaybackTask,
 * which rebuilds the target playlist and then mutes, plays, seeks, pauses and unmutes in the
 * background. Other helpers build track selection dialogs, save subtitle files for an item, add
 * items to saved playlists and open the image pager with URLs sized for the screen.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer;
import com.evvera.android.bubbleupnp.fling.FireTV;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl;
import com.evvera.android.bubbleupnp.mediaserver.prefs.AudioCastPrefsActivity;
import com.evvera.android.bubbleupnp.mediaserver.servlet.AudioCastServlet;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.DisplayUtils;
import com.evvera.android.utils.counter.SelectionState;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.BadXmlException;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.OpenHomeSender;
import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.linn.davaar.DavaarCredentialsService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.evvera.upnp.utils.didl.ProtocolInfo2;
import com.evvera.upnp.utils.didl.ProtocolInfoException;
import com.evvera.upnp.utils.didl.Resource;
import com.google.android.material.snackbar.Snackbar;
import com.real1.bebin2tv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.ConditionWaiter;
import app.audio.MediaFormats;
import app.audio.ThreadExecutor;
import app.upnp.avrenderer.UPnPAVRenderer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jupnp.support.model.TransportAction;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;

public abstract class MainFragmentBase extends Fragment implements PlayerListener, AndroidUpnpService.DeviceListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Device search receiver for the chooser sheet: it shows the sheet's progress view while a
     * search runs and sets it to INVISIBLE, which keeps its layout space, when the search stops.
     */
    class ProgressLoadingIndicator extends DeviceSearchReceiver {
        final View progressView;

        public ProgressLoadingIndicator(View progressView) {
            this.progressView = progressView;
        }

        @Override
        protected void onSearchStarted() {
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onSearchStopped() {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives a subtitle file saved for a playlist item and points the item's subtitle URI at the
     * local media server's URL for that file. It then marks the service playlist for refresh and
     * redraws the playlist tab's list so the change shows.
     */
    public class SubtitleDownloadCallback implements OpenSubtitlesHelper.OnSubtitleDownloadListener {

        public SubtitleDownloadCallback() {
        }

        @Override
        public boolean onSubtitleDownloaded(Activity activity, DIDLItem didl, File subtitleFile, String url) {
            // Returns false, touching nothing, when the call comes from an activity other than the
            // one this fragment is attached to, or when the service is not bound.
            if (getActivity() != activity || upnpService == null) {
                return false;
            }

            if (upnpService.isLocalMediaServerAvailable()) {
                try {
                    // A null file clears the subtitle, because the URI set on the item is then
                    // null. Otherwise the path is URL-encoded and turned into a URL on the local
                    // media server, and an encoding failure goes to the catch below.
                    String uri = subtitleFile == null ? null : upnpService.getLocalMediaServer().getUrl(
                            ContentDirectoryServiceImpl.encodeFilenameURLPath(subtitleFile.getPath()));

                    didl.setSubtitleURI(uri);
                    if (upnpService.getPlaylist() != null)
                        upnpService.getPlaylist().setNeedsRefresh(true);

                    MainTabActivity mainTabActivity = getMainTabActivity();
                    if (mainTabActivity != null && mainTabActivity.getPlaylistFragment() != null) {
                        mainTabActivity.getPlaylistFragment().getAdapter().notifyDataSetChanged();
                    }

                    // Nothing is logged for the clearing case, but it still counts as success.
                    if (subtitleFile != null)
                        LOG.info(String.format("onSubtitleDownloaded: %s => %s", subtitleFile.getPath(), uri));

                    return true;
                } catch (IOException e) {
                    // Only reached with a non-null file, because the encode call that throws runs
                    // only for one.
                    LOG.warning("onSubtitleDownloaded: failed to encode path: " + subtitleFile.getPath());
                }
            }

            // Reached when no local media server is available or the path could not be encoded;
            // the user sees a generic internal error and the caller gets false.
            BubbleUpnpApp.getInstance().showToast(BubbleUpnpApp.getInstance().getString(R.string.internal_error));
            return false;
        }

        /**
         * Uses the fragment's current activity, so the activity check in onSubtitleDownloaded
         * never fails; the url argument is not read by that method and is passed as null.
         */
        public boolean onSubtitleDownloadedQuiet(DIDLItem didl, File subtitleFile) {
            return onSubtitleDownloaded(getActivity(), didl, subtitleFile, null);
        }
    }

    /**
     * Background sequence that moves playback to a newly selected renderer. It optionally refills
     * the target playlist with the old renderer's items, mutes, starts the selected item, waits
     * for Playing, seeks to the old position, pauses if the old renderer was paused, and unmutes
     * in a finally block. Progress strings go to a progress dialog, and cancelling that dialog
     * cancels the task. The result is true only for a video or image that the local renderer
     * plays; onPostExecute then starts it on the UI thread.
     */
    private class TransferPlaybackTask extends AsyncTask<Void, String, Boolean> {
        ProgressDialog progressDialog;
        AbstractRenderer renderer;
        boolean clearPlaylist;
        int currentIndex;
        DIDLItem selectedItem;
        List<DIDLItem> items;
        /**
         * Captured at creation, so the task keeps using this service reference even if the
         * fragment's own field is cleared later.
         */
        final AndroidUpnpService upnpService;
        Context context;
        int seekPosition;
        Player.TransportState2 targetState;

        public TransferPlaybackTask(Context context, AndroidUpnpService upnpService, AbstractRenderer renderer, boolean clearPlaylist, List<DIDLItem> items, DIDLItem selectedItem, int currentIndex, int seekPosition,
                                    Player.TransportState2 targetState) {
            this.context = context;
            this.renderer = renderer;
            this.clearPlaylist = clearPlaylist;
            this.items = items;
            this.selectedItem = selectedItem;
            this.currentIndex = currentIndex;
            this.upnpService = upnpService;
            this.seekPosition = renderer.isPhilipsNP() ? -1 : seekPosition; // seek does not work on philips
            // Transitioning is treated as Playing, so the pause step later runs only when the old
            // renderer was reported Paused.
            this.targetState = (targetState == Player.TransportState2.Transitioning) ? Player.TransportState2.Playing : targetState;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The fragment may have switched to another renderer between scheduling and running;
            // the transfer is then abandoned.
            if (renderer != MainFragmentBase.this.renderer)
                return false;

            // Only when the target playlist is to be replaced: a failed clear is logged and the
            // add of the old items still happens.
            if (clearPlaylist) {
                try {
                    LOG.info("TransferPlaybackTask: clearing playlist");
                    renderer.getPlaylistControls().clear();

                } catch (ActionException e) {
                    LOG.warning("TransferPlaybackTask: failed to clear playlist: " + e);
                }

                // The add is issued on taskExecutor through executeAndWait; the runnable keeps the
                // Future returned by addItems so this background thread can block on its outcome.
                LibraryFragment.FutureRunnable task = new LibraryFragment.FutureRunnable() {
                    @Override
                    public void run() {
                        future = renderer.getPlaylistControls().addItems(items, null);
                    }
                };

                try {
                    publishProgress(BubbleUpnpApp.getInstance().getString(R.string.adding_to_x, getString(R.string.playlist)));
                    taskExecutor.executeAndWait(task);

                    Future future = task.getFuture();

                    if (future != null) {
                        try {
                            // Blocks until the add finishes; a failure is logged with its cause's
                            // message and ends the transfer.
                            future.get();
                        } catch (ExecutionException e) {
                            String message = BubbleUpnpApp.getInstance().getString(R.string.problem_completing_operation) + ":\n\n" + e.getCause().getMessage();
                            LOG.warning(message);
                            return false;
                        }
                        publishProgress(BubbleUpnpApp.getInstance().getString(R.string.fetching_playlists));

                        // Waits up to 10000 ms until the target playlist reports at least
                        // currentIndex items; for example, with the old selection at index 5 the
                        // count must reach 5. On timeout the transfer returns false.
                        if (!new ConditionWaiter("playlist to populate") {
                            @Override
                            public boolean isSatisfied() {
                                return renderer.getPlaylist().count() >= currentIndex;
                            }
                        }.awaitCondition(10000))
                            return false;

                    }
                } catch (InterruptedException e) {
                    LOG.info("TransferPlaybackTask: interrupted");
                    Future future = task.getFuture();

                    if (future != null)
                        future.cancel(true);

                    return false;
                }
            }

            // NullItem stands for no selection; with no item there is nothing to start, so the
            // transfer ends after the playlist copy.
            if (selectedItem == null || selectedItem == DIDLItem.NullItem) {
                LOG.info("TransferPlaybackTask: playlist has no selected item");
                return false;
            }

            // A video or image on the local renderer is not played from here: returning true
            // passes it to onPostExecute, which plays or shows it on the UI thread.
            if (selectedItem.getUpnpClassId() == DIDLObject.ITEM_VIDEO || selectedItem.getUpnpClassId() == DIDLObject.ITEM_IMAGE) {
                if (upnpService.isRendererAvailableLocally(renderer))
                    return true;
            }

            try {
                // Muting is used only for audio or video, and only on the local renderer or on the
                // renderer kinds tested here. It spans the play, seek and pause steps and is
                // undone in the finally block.
                boolean performMute = selectedItem.isAudioOrVideo()
                        && (upnpService.isRendererAvailableLocally(renderer)
                        || renderer.isJRMC()
                        || renderer.isWMP()
                        || renderer.isFoobar2000()
                        || renderer.isXBMCOrKodi()
                        || renderer.isBubbleUPnPRenderer());

                try {
                    if (performMute) {
                        LOG.info("TransferPlaybackTask: sending mute action");

                        // ignoreMuteChange is false for the duration of the mute sequence and set
                        // back to true in the finally block.
                        ignoreMuteChange = false;
                        publishProgress(BubbleUpnpApp.getInstance().getString(R.string.muting_renderer));

                        // For this renderer kind a one-second pause comes before the mute; an
                        // interrupt only ends the pause early.
                        if (renderer.isFoobar2000()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // ignored
                            }
                        }
                        renderer.setMute(true);

                        // muted is updated by onMuteChange from renderer events. The task waits up
                        // to 2 s for it to become true and continues either way.
                        new ConditionWaiter("mute state true") {
                            @Override
                            public boolean isSatisfied() {
                                return muted;
                            }
                        }.awaitCondition(2000);
                    }
                } catch (ActionException e) {
                    LOG.warning("TransferPlaybackTask: mute action failed: " + e);
                    // ignored
                }

                try {
                    publishProgress(BubbleUpnpApp.getInstance().getString(R.string.playing_current_item));

                    LOG.info("TransferPlaybackTask: sending play action");

                    // For a ChromecastRenderer, checkActionPossible is polled for up to 10 s.
                    // While it throws ActionException the condition is false, and if it never
                    // stops throwing the transfer aborts.
                    if (renderer instanceof ChromecastRenderer) {
                        if (!new ConditionWaiter("Chromecast check action possible") {
                            @Override
                            public boolean isSatisfied() {
                                try {
                                    ((ChromecastRenderer) renderer).checkActionPossible();
                                } catch (ActionException e) {
                                    return false;
                                }
                                return true;
                            }
                        }.awaitCondition(10000)) {
                            LOG.warning("TransferPlaybackTask: Chromecast not ready");
                            return false;
                        }
                    }

                    // Starts the selected item from the target playlist. A non-audio/video item
                    // ends the task right after this call, with no state wait, seek or pause.
                    upnpService.playFromPlaylist(renderer.getPlaylistPlaybackControls(), selectedItem, true, false);
                    if (!selectedItem.isAudioOrVideo())
                        return false;

                    // Waits up to 10 s for the target playlist to report Playing; no seek or pause
                    // is sent before that.
                    if (!new ConditionWaiter("playing state PLAYING") {
                        @Override
                        public boolean isSatisfied() {
                            return renderer.getPlaylist().getState() == Player.TransportState2.Playing;
                        }
                    }.awaitCondition(10000)) {
                        LOG.warning("TransferPlaybackTask: target renderer is not playing: aborting transfer");

                        return false;
                    }

                    // seekPosition is the old position in seconds, or -1 when the old duration was
                    // unknown or the target isPhilipsNP; 0 or less skips the seek.
                    if (seekPosition > 0) {
                        try {
                            LOG.info("TransferPlaybackTask: sending seek action");
                            publishProgress(BubbleUpnpApp.getInstance().getString(R.string.seeking));

                            renderer.getPlaylistPlaybackControls().seek(seekPosition);

                            // currentPositionSec is fed by onTimeChange. For example, a seek to 95
                            // waits until a time update of 95 s or more arrives, for up to 5 s.
                            new ConditionWaiter("seek") {
                                @Override
                                public boolean isSatisfied() {
                                    return currentPositionSec >= seekPosition;
                                }
                            }.awaitCondition(5000);
                        } catch (ActionException e) {
                            LOG.warning("TransferPlaybackTask: seek action failed: " + e);
                            // ignored
                        }
                    } else {
                        LOG.warning("TransferPlaybackTask: skipping seek on Philips renderer: not supported");
                    }

                    // Restores a paused state. On the local renderer an extra second passes after
                    // the seek before the pause is sent.
                    if (targetState == Player.TransportState2.Paused) {
                        if (upnpService.isRendererAvailableLocally(renderer)) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // ignored
                            }
                        }
                        LOG.info("TransferPlaybackTask: sending pause action");
                        upnpService.pausePlayback(renderer.getPlaylistPlaybackControls());
                    }
                    // false here only means that onPostExecute has no follow-up to run; the
                    // transfer steps have already been sent.
                    return false;
                } finally {
                    // Runs on every exit from the play block, including aborts. It unmutes only if
                    // the renderer is still reported muted, then sets ignoreMuteChange to true
                    // whether or not the unmute was sent.
                    if (performMute) {
                        if (muted) {
                            try {
                                LOG.info("TransferPlaybackTask: sending unmute action");
                                publishProgress(BubbleUpnpApp.getInstance().getString(R.string.unmuting_renderer));

                                renderer.setMute(false);
                                new ConditionWaiter("mute state false") {
                                    @Override
                                    public boolean isSatisfied() {
                                        return !muted;
                                    }
                                }.awaitCondition(2000);
                            } catch (ActionException e) {
                                LOG.warning("TransferPlaybackTask: unmute action failed: " + e);
                                // ignored
                            }
                        }
                        ignoreMuteChange = true;
                    }
                }
            } catch (InterruptedException e) {
                LOG.info("TransferPlaybackTask: interrupted");
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and shows a cancelable progress dialog
            // with the target device's icon. The Cancel button cancels the dialog, and any cancel
            // of the dialog calls cancel(true) on the task, interrupting doInBackground.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(BubbleUpnpApp.getInstance().getString(R.string.transferring_playback));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setIcon(new BitmapDrawable(getResources(), upnpService.getDeviceIcon(renderer.getDevice())));
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, BubbleUpnpApp.getInstance().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.cancelDialog(dialog);
                }
            });
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            AppUtils.showDialogSafely(progressDialog);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed first; the follow-up is skipped if the fragment has since
            // been detached.
            AppUtils.dismissDialog(progressDialog);
            if (!isAdded())
                return;

            if (result) {
                // Local availability is checked again because the renderer may have changed state
                // since doInBackground returned.
                if (upnpService.isRendererAvailableLocally(renderer)) {
                    if (selectedItem.getUpnpClassId() == DIDLObject.ITEM_VIDEO) {
                        upnpService.playItem(renderer.getPlaylistPlaybackControls(), selectedItem, true);
                    }

                    else if (selectedItem.getUpnpClassId() == DIDLObject.ITEM_IMAGE) {
                        // The pager gets all transferred items of upnp class id 102, with the
                        // selected item centred.
                        List<DIDLItem> selectedItemLi = DIDLUtils.filterByUpnpClass(items, 102);
                        showImageItems(selectedItemLi, selectedItem);
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each published string replaces the dialog message; only the first value of a call is
            // shown.
            progressDialog.setMessage(values[0]);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // After a cancel AsyncTask calls this instead of onPostExecute, so the dialog must be
            // dismissed here as well.
            AppUtils.dismissDialog(progressDialog);
        }
    }

    /**
     * Executor that TransferPlaybackTask uses to issue playlist additions through executeAndWait.
     */
    private ThreadExecutor taskExecutor = ThreadExecutor.create();

    public MainTabActivity getMainTabActivity() { return (MainTabActivity) getActivity(); }

    private static final Logger LOG = Logger.getLogger(MainFragmentBase.class.getName());

    /**
     * Set when the service connects and cleared on disconnect and in onDestroy; most methods check
     * it for null before use.
     */
    protected AndroidUpnpService upnpService;
    /**
     * The active renderer. setRenderer replaces it and moves this fragment's listener registration
     * from the old renderer to the new one.
     */
    protected AbstractRenderer renderer;
    protected MediaServer mediaServer;
    protected List<Device> renderersList;
    /**
     * Replaced as a whole by onDevicesAdded; it is the list the chooser shows, and an empty or
     * null list keeps the chooser from opening.
     */
    protected List<Device> devices;
    private ListView deviceListView;
    private Dialog deviceDialog;
    /**
     * Exists only while the device chooser is open; closeDeviceDialog unregisters it and sets it
     * to null.
     */
    DeviceSearchReceiver loadingIndicator;

    protected boolean ignoreMuteChange;
    /**
     * ignoreVolumeChange and ignoreStandbyChange are set on renderer switch and on resume, and
     * each is cleared by the next mute or standby notification.
     */
    protected boolean ignoreVolumeChange;
    protected boolean ignoreStandbyChange;
    /**
     * Whether this tab is active; showTitle only writes a title while it is true, and onResume
     * re-runs activate() when it is.
     */
    private boolean active;

    protected Handler handler = new Handler();
    /**
     * True only during the activate() call made from onResume.
     */
    protected boolean transferInProgress;

    protected boolean muted = false;
    protected boolean standby = false;
    /**
     * Last volume reported by the renderer. -1 means unknown, and the volume step methods do
     * nothing until a report arrives.
     */
    protected long volume = -1;

    /**
     * Position and duration in seconds from onTimeChange. transferPlaybackTo reads both, and
     * TransferPlaybackTask polls the position after a seek.
     */
    long currentPositionSec;
    long currentDurationSec;
    protected Source source;

    /**
     * Signed offset with millisecond precision in the ROOT locale: 1.5 gives "+1.500s", -0.25
     * gives "-0.250s", and 0 gives "0.000s", without a sign.
     */
    static String formatOffset(double seconds) {
        return String.format(Locale.ROOT, "%s%.3fs", seconds > 0 ? "+" : "", seconds);
    }

    /**
     * Builds a label such as "English [aac, 48000 Hz, 16 bit, stereo, 128 kbps, eng, Forced]". It
     * starts from the title, or the localized unknown text when the title is empty, then adds the
     * non-empty details in brackets joined by commas. Audio adds codec, rate, bits and channel
     * layout, video adds codec, resolution and frame rate, and any track adds language and the
     * forced flag.
     */
    final String buildTrackLabel(MediaTrack track) {
        String lang = track.getTitle();
        if (StringUtils.isEmpty(lang))
            lang = BubbleUpnpApp.getInstance().getString(R.string.unknown);

        List<String> extraInfo = new ArrayList<>();

        if ((track.isAudio() || track.isVideo()) && !StringUtils.isEmpty(track.getCodecName()))
            extraInfo.add(track.getCodecName());

        if (track.isAudio()) {
            if (track.getSamplerate() > 0)
                extraInfo.add(String.format(Locale.ROOT, "%d Hz", track.getSamplerate()));
            if (track.getBitsPerSample() > 0)
                extraInfo.add(String.format(Locale.ROOT, "%d bit", track.getBitsPerSample()));
            if (!StringUtils.isEmpty(track.getChannelLayout()))
                extraInfo.add(track.getChannelLayout());
        }

        else if (track.isVideo()) {
            if (!StringUtils.isEmpty(track.getResolutionString()))
                extraInfo.add(track.getResolutionString());
            if (track.getAvgFramerate() > 0)
                extraInfo.add(String.format(Locale.ROOT, "%.2f fps", track.getAvgFramerate()));
        }

        // Integer division, so 127999 bps shows as 127 kbps; a value under 1000 shows as 0 kbps.
        if ((track.isAudio() || track.isVideo()) && track.getVariantBitrate() > 0)
            extraInfo.add(String.format(Locale.ROOT, "%d kbps", track.getVariantBitrate() / 1000));

        if (!StringUtils.isEmpty(track.getLanguage()))
            extraInfo.add(track.getLanguage());

        if (track.isForced()) {
            extraInfo.add(BubbleUpnpApp.getInstance().getString(R.string.forced));
        }

        if (!extraInfo.isEmpty())
            lang = String.format("%s [%s]", lang, CommonUtils.join(extraInfo, ", "));

        // ChromecastSubtitle tracks with a non-zero offset get it appended after the brackets, for
        // example "Sub [srt] (+2.000s)".
        if (track instanceof ChromecastRenderer.ChromecastSubtitle) {
            ChromecastRenderer.ChromecastSubtitle chromecastSubtitle = (ChromecastRenderer.ChromecastSubtitle) track;
            double offsetSec = chromecastSubtitle.getOffsetSec();
            if (offsetSec != 0) {
                lang = String.format("%s (%s)", lang, formatOffset(offsetSec));
            }
        }

        return lang;
    }

    @Override
    public void onMediaServerChanged(MediaServer mediaServer) {
        setMediaServer(mediaServer);
    }

    @Override
    public void onRendererChanged(AbstractRenderer renderer) {
        setRenderer(renderer);
    }

    @Override
    public int getFlags() {
        return 0xFFFF;
    }

    public boolean isDeviceBusy() {
        return DisplayUtils.isLargeScreen(getActivity());
    }

    /**
     * A null server, or one whose UPnP search is off, is never browsable. Otherwise the server must be forced to search, or must
     * advertise search on upnp:class plus dc:title, or on upnp:artist for class ids 2 and 64.
     */
    public boolean canBrowseServer(int upnpClassId) {
        // Both preferences are read per server, so a change applies at the next call without any
        // refresh.
        if (mediaServer == null || !LibraryDevicePrefsActivity.isUpnpSearchEnabled(mediaServer))
            return false;

        if (LibraryDevicePrefsActivity.isForceUpnpSearch(mediaServer))
            return true;

        List<String> searchFields = new ArrayList<>();

        searchFields.add("upnp:class");

        if (upnpClassId != 2 && upnpClassId != 64)
            searchFields.add("dc:title");
        else
            searchFields.add("upnp:artist");

        return mediaServer.hasSearchCapabilities(searchFields);
    }

    protected void deactivate() {
        active = false;
    }

    protected void activate() {
        active = true;
    }

    protected boolean isActive() {
        return active;
    }

    /** The tab's list, which hides the mini player on scroll (a tab without one: null), and its own scroll listener. */
    protected android.widget.AbsListView getItemsView() {
        return null;
    }

    android.widget.AbsListView.OnScrollListener itemsScrollListener;

    /**
     * Steps the volume kept here down by one. It returns false without a change when there is no
     * volume control, the volume is still unknown (-1) or it is already 0. A muted renderer is
     * unmuted instead of stepped, and the step itself is then not made.
     */
    protected boolean decreaseVolume(boolean sendToRenderer) {
        if (renderer == null || !renderer.hasVolumeControl() || volume == -1)
            return false;

        if (muted) {
            upnpService.setMute(false);
            return false;
        }

        if (volume == 0)
            return false;

        volume -= 1;

        // The toast is shown only for a renderer that is not local.
        if (!upnpService.isRendererAvailableLocally(renderer))
            showVolumeToast(volume, false);

        // handleVolumeKeyDown passes false here, so only the value kept here and the toast change;
        // the renderer is not sent a step.
        if (sendToRenderer)
            upnpService.volumeDown();

        return true;
    }

    /**
     * Steps the volume up by one, stopping at the renderer's maximum, for example at 60 when
     * getMaxVolume() is 60. At 100 or above it returns false before the mute check, so a muted
     * renderer at 100 stays muted.
     */
    protected boolean increaseVolume(boolean sendToRenderer) {
        if (renderer == null || !renderer.hasVolumeControl() || volume == -1)
            return false;

        if (volume >= 100)
            return false;

        if (muted) {
            upnpService.setMute(false);
            return false;
        }

        if (volume == renderer.getMaxVolume())
            return false;

        volume += 1;

        if (!upnpService.isRendererAvailableLocally(renderer))
            showVolumeToast(volume, true);

        if (sendToRenderer)
            upnpService.volumeUp();

        return true;
    }

    /**
     * The volume slider's value: mirrored here and sent to the renderer. increase tells the
     * direction of the move, shown by the toast for a renderer that is not local.
     */
    protected void setVolumeFromSlider(int newVolume, boolean increase) {
        if (renderer == null || !renderer.hasVolumeControl() || upnpService == null)
            return;

        // Unlike the step methods, this runs even when the volume is still unknown (-1), and it
        // does not unmute.
        volume = newVolume;
        upnpService.setVolume(newVolume);

        if (!upnpService.isRendererAvailableLocally(renderer))
            showVolumeToast(volume, increase);
    }

    /**
     * Shows the up or down icon with the localized volume text and the value, for example "Volume
     * 42", in the main tab.
     */
    protected void showVolumeToast(long volume, boolean increase) {
        com.evvera.android.bubbleupnp.AppUtils.showIconInMainTab(increase
                        ? com.evvera.android.bubbleupnp.AppUtils.materialIcons.getVolumeUp()
                        : com.evvera.android.bubbleupnp.AppUtils.materialIcons.getVolumeDown(),
                BubbleUpnpApp.getInstance().getString(R.string.volume) + " " + volume);
    }

    /**
     * The settings entry appears only on devices without a touchscreen that run a version older
     * than Android 8.
     */
    protected boolean canShowSettings() {
        return !AppUtils.hasTouchscreen() && !AppUtils.isOreoOrLater();
    }

    protected boolean handleVolumeKeyDown(int keyCode) {
        // When the volume-keys preference is off the event is not consumed and the system handles
        // the key.
        if (!ControlPrefsActivity.isVolumeKeysEnabled(BubbleUpnpApp.getInstance()))
            return false;

        // only handle volume key event if local renderer is muted or if it is not active
        boolean handleKey = upnpService != null && (!upnpService.isRendererAvailableLocally(renderer) || muted);

        // Volume keys then move only the value kept here, with sendToRenderer false, and the event
        // is consumed even when the step method refused; other keys fall through.
        if (handleKey) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                increaseVolume(false);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                decreaseVolume(false);
                return true;
            }
        }
        return false;
    }

    protected boolean handleVolumeKeyUp(int keyCode) {
        if (!ControlPrefsActivity.isVolumeKeysEnabled(BubbleUpnpApp.getInstance()))
            return false;

        // only handle volume key event if local renderer is not active
        boolean handleKey = upnpService == null ? false : !upnpService.isRendererAvailableLocally(renderer);

        if (handleKey) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Sends the value kept here as an absolute volume, only when it is known (not -1)
                // and at most 100; the key is consumed either way.
                if (renderer != null && renderer.hasVolumeControl() && volume != -1 && volume <= 100) {
                    upnpService.setVolume((int) volume);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Long presses go through handleVolumeKeyUp and send the absolute value, while plain key-downs
     * only move the value kept here; key-ups are not handled.
     */
    public boolean onKeyLongPressEvent(int keyCode, KeyEvent event) {
        return handleVolumeKeyUp(keyCode);
    }

    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        return handleVolumeKeyDown(keyCode);
    }

    public boolean onKeyUpEvent(int keyCode, KeyEvent event) {
        return false;
    }

    protected void addSubclassMenuItems(Menu menu) {
    }

    public void addExtraMenuItems(Menu menu) {
    }

    public void addSettingsMenuItem(Menu menu) {
        if (!canShowSettings())
            return;
        // The settings action is always shown in the bar, with the active-tinted icon, and is
        // handled as MENU_SETTINGS in onOptionsItemSelected.
        menu.add(Menu.NONE, MENU_SETTINGS, 0, R.string.settings)
                .setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getSettings()))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    public void addMenuItems(Menu menu) {
    }

    /**
     * Any failure to launch, not only ActivityNotFoundException, becomes a long toast with the
     * stack trace instead of an uncaught exception.
     */
    @Override
    public void startActivity(Intent intent) {
        try {
            super.startActivity(intent);
        } catch (Throwable ex) {
            AppUtils.showLongToast(getActivity(), getString(R.string.failed_to_start_activity, ExceptionUtils.getStackTrace(ex)));
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Throwable ex) {
            AppUtils.showLongToast(getActivity(), getString(R.string.failed_to_start_activity, ExceptionUtils.getStackTrace(ex)));
        }
    }

    public void invalidateOptions() {
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs on every menu preparation, so addMenuItems is called each time invalidateOptions
        // redraws the menu.
        addMenuItems(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be called on
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Order of entries: settings first, then the extra items, then the subclass items.
        addSettingsMenuItem(menu);
        addExtraMenuItems(menu);
        addSubclassMenuItems(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FILTER:
                String text = null;
                if (text != null)
                    text.toString();
                break;

            case MENU_HELP_LIBRARY:
                // showSnackbar can return null, in which case nothing is shown.
                Snackbar snackbar = getMainTabActivity().showSnackbar(BubbleUpnpApp.getInstance().getString(R.string.how_to_use_the_playlist));
                if (snackbar != null) {
                    snackbar.setAction(BubbleUpnpApp.getInstance().getString(R.string.show),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                }
                            });
                    snackbar.show();
                }
                break;

            case MENU_SETTINGS:
                startActivity(new Intent().setClass(getActivity(), PrefsActivity.class));
                break;
        }
        // Returns false for every item, including the ones handled above, so the selection is
        // never reported as consumed.
        return false;
    }

    @Override
    public void onSourceChange(Source source, Player player) {
        // Kept for subclasses; nothing in this class reads it.
        this.source = source;
    }

    @Override
    public void onTransportActionsChange(TransportAction[] actions) {
    }

    @Override
    public void onPlayingItemMetatextChange(DIDLItem didl) {
    }

    @Override
    public void onPlayingItemDetailsChange(InfoService.Details details) {
    }

    @Override
    public void onAudioTrackListChange(List<MediaTrack> audioTracks) {
    }

    @Override
    public void onVideoTrackListChange(List<MediaTrack> videoTracks) {
    }

    @Override
    public void onSubtitleListChange(List<MediaTrack> subtitleTracks) {
    }

    @Override
    public void onAudioTrackIndexChange(int index) {
    }

    @Override
    public void onSubtitleIndexChange(int index) {
    }

    @Override
    public void onShuffleChange(boolean shuffle) {
    }

    @Override
    public void onRepeatChange(boolean repeat) {
    }

    @Override
    public void onVolumeChange(long volume) {
        // The log needs both the service and the renderer for the name; the stored value is
        // updated either way.
        if (upnpService != null && renderer != null)
            LOG.info(String.format(Locale.ROOT, "%s: MainFragmentBase.onVolumeChange: %d", upnpService.getRendererName(renderer), volume));
        this.volume = volume;
    }

    @Override
    public void onMuteChange(boolean newMuted) {
        // The new state is stored before any check, so muted is current even for suppressed
        // notifications, which TransferPlaybackTask relies on when it polls. The first
        // notification after a renderer switch or resume clears ignoreVolumeChange and does
        // nothing else; later ones redraw the menu only when the state changed.
        boolean changed = (muted != newMuted);

        this.muted = newMuted;

        if (ignoreVolumeChange) {
            ignoreVolumeChange = false;
            return;
        }

        if (!changed) {
            LOG.info("ignoring mute notification: did not change");
            return;
        }

        invalidateOptions();
    }

    @Override
    public void onStandbyChange(boolean newStandby) {
        // The state is stored first, then ignoreStandbyChange is consumed once, as in
        // onMuteChange; an unchanged state is only logged and nothing is redrawn here.
        boolean changed = (standby != newStandby);

        this.standby = newStandby;

        LOG.info("onStandbyChange: standby=" + standby + ", ignore=" + ignoreStandbyChange);
        if (ignoreStandbyChange) {
            ignoreStandbyChange = false;
            return;
        }

        if (!changed) {
            LOG.info("ignoring standby notification: did not change");
        }
    }

    @Override
    public void onTimeChange(long currentSec, long totalSec) {
        // Both values are stored as reported; transferPlaybackTo treats a duration of 0 or less as
        // unknown.
        currentPositionSec = currentSec;
        currentDurationSec = totalSec;
    }

    public void onServiceReady() {
    }

    @Override
    public void onDeviceRemoved(final Device device) {
        // Rebuilds the chooser's list if it is open; refreshDeviceList returns early otherwise.
        refreshDeviceList();
    }

    @Override
    public void onDevicesAdded(List<Device> devices) {
        // The callback's list replaces devices; an empty list closes any open chooser.
        this.devices = devices;
        if (devices.isEmpty()) {
            closeDeviceDialog();
        } else {
            refreshDeviceList();
        }
    }

    @Override
    public void onDevicesRemoved(List<Device> devices) {
        this.renderersList = devices;
    }

    @Override
    public void onLinnDevicesChanged(List<OpenHomeSender> linnDevices) {
    }

    @Override
    public void onCredentialStatusChanged(String host, DavaarCredentialsService.Status status) {
    }

    @Override
    public void onDIDLParseException(BadXmlException ex) {
    }

    private void updateDeviceSelection() {
        // Checks the active renderer's row in the open chooser; a renderer whose device is not in
        // the adapter's list leaves the rows as they are.
        if (deviceListView != null && renderer != null) {
            DeviceListAdapter adapter = (DeviceListAdapter) deviceListView.getAdapter();
            int rendererPos = adapter.getDevices().indexOf(renderer.getDevice());
            if (rendererPos != -1)
                deviceListView.setItemChecked(rendererPos, true);
        }
    }

    /**
     * Setting the same non-null renderer again does nothing, while setting null twice still runs
     * and redraws the menu. The old renderer is made inactive and stops notifying this fragment
     * before the new one is stored. For a new renderer the volume is reset to unknown (-1) until
     * it reports, and its first mute and standby notifications are suppressed by the one-shot
     * flags.
     */
    protected void setRenderer(AbstractRenderer renderer) {
        if (this.renderer == renderer && renderer != null)
            return;

        LOG.info("active renderer: " + (renderer == null ? "none" : renderer.getDisplayName()));

        if (this.renderer != null) {
            this.renderer.setInactive();
            this.renderer.removeListener(this);
        }

        this.renderer = renderer;

        if (renderer != null) {
            ignoreVolumeChange = true;
            ignoreStandbyChange = true;
            volume = -1;
            renderer.addListener(this);
        }

        updateDeviceSelection();

        invalidateOptions();
    }

    protected void setMediaServer(MediaServer mediaServer) {
        // Stores the server that canBrowseServer, showImagePager and showAddToPlaylistDialog read,
        // then redraws the menu.
        this.mediaServer = mediaServer;
        invalidateOptions();
    }

    @Override
    public void notifyLongOperation(int operation, boolean done, Object result) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // firstResume is set to true on every resume, and onPause reads it.
        firstResume = true;

        // Binds with flags 0, so this bind does not create the service; upnpService is set later
        // by onServiceConnected. A failed bind shows an error dialog and skips the listener setup.
        if (!BubbleUpnpApp.getInstance().bindService(new Intent(BubbleUpnpApp.getInstance(), AndroidUpnpService.class), serviceConnection, 0)) {
            LOG.severe("error binding to service");
            BubbleUpnpApp.getInstance().showActivityDialog(getActivity(), BubbleUpnpApp.getInstance().getString(R.string.cannot_connect_upnp), false);
        } else {
            // The listeners are added again here because onPause removed them; on the first resume
            // upnpService is still null, and onServiceConnected adds the listener instead.
            ignoreVolumeChange = true;
            ignoreStandbyChange = true;
            if (upnpService != null)
                upnpService.addListener(this);
            if (renderer != null)
                renderer.addListener(this);

            // An active tab is activated again, with transferInProgress true only during the call;
            // the finally resets it even if activate throws.
            if (isActive()) {
                try {
                    transferInProgress = true;
                    activate();
                } finally {
                    transferInProgress = false;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered on each activity creation and unregistered in onDestroy;
        // onSharedPreferenceChanged does nothing in this class.
        PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance()).registerOnSharedPreferenceChangeListener(this);
    }

    protected boolean firstResume = true;

    @Override
    public void onPause() {
        super.onPause();

        // The fragment stops listening to the service and the renderer while paused; onResume adds
        // both again.
        if (upnpService != null)
            upnpService.removeListener(this);

        if (renderer != null)
            renderer.removeListener(this);

        // On a non-tablet an active tab goes through deactivate(), then is marked active again, so
        // onResume activates it once more.
        if (isActive()) {
            if (firstResume && !DisplayUtils.isTablet(getActivity())) {
                deactivate();
            }
            active = true;
        }
    }

    public void showFragment(SelectionState selectionState) {
        // Each of the tab UI helpers below returns quietly when the fragment is not attached to
        // MainTabActivity; they pass this fragment as the calling tab.
        MainTabActivity mainTabActivity = getMainTabActivity();
        if (mainTabActivity == null)
            return;

        // Applies the tab theme for the selection state, then redraws the menu.
        mainTabActivity.applyTheme(this, selectionState);

        invalidateOptions();
    }

    protected void showStatusMessage(String text, Integer iconResId) {
        MainTabActivity mainTabActivity = getMainTabActivity();
        if (mainTabActivity == null)
            return;

        mainTabActivity.setToolbarTitle(this, text, iconResId);
    }

    protected void showTitledFragment(String title, Integer iconResId) {
        MainTabActivity mainTabActivity = getMainTabActivity();
        if (mainTabActivity == null)
            return;

        mainTabActivity.setSubtitle(this, title, iconResId);
    }

    protected void showTitle(String title) {
        MainTabActivity mainTabActivity = getMainTabActivity();
        if (mainTabActivity == null)
            return;

        // Only the active tab changes the title.
        if (!isActive())
            return;

        mainTabActivity.setTitle(this, title);
    }

    protected void setToolbarTitle(String title, int textColor) {
        MainTabActivity mainTabActivity = getMainTabActivity();
        if (mainTabActivity != null)
            mainTabActivity.setToolbarText(this, title, textColor, false);
    }

    protected void setToolbarSubtitle(String subtitle, int textColor) {
        MainTabActivity mainTabActivity = getMainTabActivity();
        if (mainTabActivity != null)
            mainTabActivity.setToolbarText(this, subtitle, textColor, true);
    }

    public void setSleepEnabled(boolean enabled) {
        MainTabActivity mainTabActivity = getMainTabActivity();
        if (mainTabActivity == null)
            return;

        // Forwards the flag to setSwipeAndDrawerLock on the activity.
        mainTabActivity.setSwipeAndDrawerLock(enabled);
    }

    protected void openPlaylistTab() {
        MainTabActivity mainTabActivity = getMainTabActivity();
        if (mainTabActivity != null)
            mainTabActivity.openPlaylistTab();
    }

    protected void closeDeviceDialog() {
        // Can be called with no chooser open. Clearing deviceListView makes later
        // refreshDeviceList and updateDeviceSelection calls return early, and the search receiver
        // is unregistered so it stops touching the closed sheet.
        AppUtils.dismissDialog(deviceDialog);
        deviceDialog = null;
        deviceListView = null;

        if (loadingIndicator != null) {
            loadingIndicator.unregister();
            loadingIndicator = null;
        }
    }

    /**
     * Switches to the renderer of device and, if the old renderer was playing or paused, carries
     * over its playlist, selection, position and paused state through TransferPlaybackTask. It
     * reads renderer and upnpService directly, so a current renderer and a bound service are
     * required.
     */
    public void transferPlaybackTo(Context context, final Device device) {
        if (!isAdded())
            return;

        // Picking the current renderer's device again does nothing.
        if (device == renderer.getDevice())
            return;

        // A device for which the service has no renderer is ignored.
        AbstractRenderer targetRenderer = upnpService.getRenderers().get(device);
        if (targetRenderer == null)
            return;

        // Without a playlist on the old renderer there is nothing to carry over, so the target is
        // simply selected.
        if (renderer.getPlaylist() == null) {
            upnpService.selectRendererInternal(targetRenderer, true, true, false);
            return;
        }

        AbstractRenderer previousRenderer = renderer;
        // These values are read before selectRendererInternal; the code after that call treats
        // renderer as the target, so previousRenderer and this copy keep the source state.
        List<DIDLItem> items = new ArrayList<>(renderer.getPlaylist().getItems());
        int index = renderer.getPlaylist().getSelectedIndex();

        DIDLItem selectedItem = renderer.getPlaylist().getSelectedItem();

        // Position in seconds, or -1 when no duration is known; for example, 95 s into a 240 s
        // track gives 95.
        int seekPosition = currentDurationSec > 0 ? (int) currentPositionSec : -1;

        Player.TransportState2 transportState = renderer.getPlaylist().getState();
        // Only a playing or paused source leads to a transfer task; the flag is also passed to
        // selectRendererInternal.
        boolean playChange = transportState == Player.TransportState2.Playing ||
                transportState == Player.TransportState2.Paused;

        // A ChromecastRenderer source is stopped before the switch, and a failed stop is ignored.
        if (renderer instanceof ChromecastRenderer) {
            try {
                ((ChromecastRenderer) renderer).stop();
            } catch (ActionException ignored) {
            }
        }

        upnpService.selectRendererInternal(targetRenderer, true, true, playChange);
        // From here renderer is the target; if it is null, or nothing was playing, the selection
        // alone is the result.
        if (renderer == null)
            return;

        if (!playChange) {
            return;
        }

        LOG.info(String.format(Locale.ROOT, "transfer playback on %s at %ds", renderer.getDisplayName(), seekPosition));

        // the target playlist is kept only when both renderers are AV renderers
        boolean clearTargetPlaylist = !(renderer instanceof UPnPAVRenderer) || !(previousRenderer instanceof UPnPAVRenderer);

        AppUtils.executeAsyncTask(new TransferPlaybackTask(context, upnpService, renderer, clearTargetPlaylist, items, selectedItem, index, seekPosition,
                transportState), new Void[0]);
    }

    void extractEmbeddedSubtitle(DIDLItem item, OpenSubtitlesHelper.OnSubtitleDownloadListener listener) {
        // Needs the fragment attached, a server that handles the item and a subtitle file path
        // inferred from the item; otherwise it does nothing.
        if (!isAdded() || upnpService == null)
            return;

        BubbleUPnPServer server = upnpService.getServerForItem(item);
        if (server == null)
            return;

        File subtitleFile = OpenSubtitlesHelper.inferSubtitleFile(item);
        if (subtitleFile == null)
            return;

        // The same server is passed as both probe server and extraction server. The task probes
        // the item's first URI and then runs the selection dialog and the extraction.
        new SubtitleExtractTask(this, getActivity(), server, subtitleFile, server, item, listener).execute(new String[]{item.getFirstURI()});
    }

    boolean isMkvMp4MovWebmVideo(DIDLItem item) {
        // True only for a video that has resources, a server and an inferable subtitle file, and
        // whose first resource's content format MediaFormats maps to one of the four names listed.
        // Unparsable protocol info counts as false.
        if (upnpService == null || item == null || !item.isVideo() || item.getResources().isEmpty())
            return false;

        BubbleUPnPServer server = upnpService.getServerForItem(item);
        if (server == null) {
            return false;
        }

        if (OpenSubtitlesHelper.inferSubtitleFile(item) == null)
            return false;

        try {
            ProtocolInfo2 firstProtocolInfo = new ProtocolInfo2(item.getResources().get(0).getProtocolInfo());
            String mediaFormat = MediaFormats.getFormatForMimeType(firstProtocolInfo.getContentFormat());
            return Arrays.asList("MKV", "MP4", "MOV", "WEBM").contains(mediaFormat);
        } catch (ProtocolInfoException ignored) {
            return false;
        }
    }

    /**
     * Builds, without showing it, a single-choice dialog of track labels, optionally led by a
     * "None" row. initialIndex is a track index, or -1 for disabled. With allowNone the rows shift
     * by one, so -1 checks None (row 0) and 2 checks row 3; without it, -1 falls back to row 0.
     * Clicks report the track index back, with None reported as -1.
     */
    protected AlertDialog createTrackSelectionDialog(int titleResId, View extraView, List<MediaTrack> tracks, int initialIndex, boolean allowNone, final boolean closeOnSelect, final NowPlayingFragment.TrackIndexListener trackIndexListener) {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity());
        builder.setTitle(titleResId);

        builder.setNegativeButton(R.string.cancel, null);

        int nTracks = tracks.size();
        // One row per track plus the optional None row, for example 3 tracks with allowNone give 4
        // rows.
        String[] trackIds = new String[allowNone ? nTracks + 1 : nTracks];

        int currentTrackId = initialIndex; // starts at 0 for tracks, -1 for disabled
        int trackId = 0;

        if (allowNone) {
            currentTrackId += 1;
            trackIds[trackId++] = BubbleUpnpApp.getInstance().getString(R.string.none);
        }

        for (MediaTrack track : tracks) {
            trackIds[trackId++] = buildTrackLabel(track);
        }

        View mainView = getLayoutInflater().inflate(R.layout.list_and_customview, null);
        final ListView lv = (ListView) mainView.findViewById(R.id.list);
        lv.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.list_item_single_choice, trackIds));

        lv.setItemChecked(currentTrackId >= 0 ? currentTrackId : 0, true);

        // extraView goes into the layout's custom frame below the list, for example the extraction
        // path text that SubtitleExtractTask adds.
        if (extraView != null) {
            FrameLayout flMessageBox = (FrameLayout) mainView.findViewById(R.id.custom_layout);
            flMessageBox.addView(extraView);
        }

        builder.setView(mainView);

        final AlertDialog m = builder.create();

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With closeOnSelect false the dialog stays open so a positive button can act on
                // the choice, as SubtitleExtractTask does.
                if (closeOnSelect)
                    AppUtils.dismissDialog(m);

                int clickIndex = lv.getCheckedItemPosition();
                // The checked row is mapped back to a track index, for example row 0 with
                // allowNone gives -1 (None), and row 2 gives track 1.
                int trackIndex = allowNone ? clickIndex - 1 : clickIndex;

                trackIndexListener.onTrackSelected(trackIndex);
            }
        });

        return m;
    }

    /**
     * Copies a user-picked document into the item's inferred subtitle file and reports it through
     * the callback, which sets the item's subtitle URI. A stream reporting more than 1,000,000
     * available bytes is refused with a toast. IOException and SecurityException become a toast
     * with the stack trace, and both streams are closed quietly on every path.
     */
    protected void downloadSubtitle(Uri uri, DIDLItem didl, SubtitleDownloadCallback subtitleDownloadCallback) {
        LOG.info("subtitle uri: " + uri);
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            AppUtils.takePersistableUriPermission2(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            is = getActivity().getContentResolver().openInputStream(uri);
            if (is.available() > 1000000) {
                AppUtils.showLongToast(BubbleUpnpApp.getInstance(), BubbleUpnpApp.getInstance().getString(R.string.srt_file_is_too_big));
                return;
            }

            File subtitleFile = OpenSubtitlesHelper.inferSubtitleFile(didl);
            // No inferable subtitle path for the item means nothing is written, and no message is
            // shown.
            if (subtitleFile == null)
                return;
            fos = new FileOutputStream(subtitleFile);
            IOUtils.copy(is, fos);
            if (subtitleDownloadCallback != null)
                subtitleDownloadCallback.onSubtitleDownloadedQuiet(didl, subtitleFile);
        } catch (IOException | SecurityException e) {
            LOG.warning("handleUPnPAVRendererSubtitleURI failed: " + e);
            AppUtils.showLongToast(getActivity(), "Failed: " + ExceptionUtils.getStackTrace(e));
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
    }

    protected void pickSubtitleFile(int requestCode) {
        // Opens the system document picker for any openable file, with the extra named
        // SHOW_ADVANCED set. The result comes back through onActivityResult with requestCode, and
        // the toast tells the user what to pick.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResult(intent, requestCode);
        AppUtils.showLongToast(getActivity(), BubbleUpnpApp.getInstance().getString(R.string.choose_srt_subtitle_file));
    }

    /**
     * Lists "New playlist..." first, then the default saved playlist names. Picking a name appends
     * the items and broadcasts ACTION_MODIFY_PLAYLIST with that title. The first entry asks for a
     * name, saves an empty playlist under it, adds the items, runs the post action on success,
     * opens the playlist tab and broadcasts ACTION_NEW_PLAYLIST. Null or empty items show nothing.
     */
    protected void showAddToPlaylistDialog(final List<DIDLItem> items, final Runnable postAddToPlaylistAction,
                                           int titleResId, boolean fromServer) {
        if (items == null || items.isEmpty())
            return;

        AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity());
        builder.setTitle(titleResId);
        builder.setNegativeButton(R.string.cancel, null);

        final List<String> names = PlaylistUtils.getDefaultPlaylistNames();

        String entry = BubbleUpnpApp.getInstance().getString(R.string.new_playlist) + "...";
        // Inserting at 0 shifts every saved name by one, which is why which == 0 is the
        // new-playlist entry and names.get(which) maps straight to the chosen title.
        names.add(0, entry);

        builder.setItems(names.toArray(new String[]{}), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    PlaylistUtils.showNewPlaylistDialog(getActivity(), R.string.new_playlist, null,
                            new PlaylistUtils.NameListener() {

                                @Override
                                public void onNameEntered(String name) {
                                    PlaylistUtils.savePlaylist(name, new ArrayList<DIDLItem>());

                                    if (PlaylistUtils.addToPlaylist(null, name, items))
                                        if (postAddToPlaylistAction != null)
                                            postAddToPlaylistAction.run();

                                    openPlaylistTab();

                                    LocalBroadcastManager.getInstance(BubbleUpnpApp.getInstance()).sendBroadcast(new Intent("ACTION_NEW_PLAYLIST"));
                                }
                            });
                    return;
                }

                String playlistName = names.get(which);

                // This path passes the service registry and does not run postAddToPlaylistAction.
                if (PlaylistUtils.addToPlaylist(upnpService.getControlPoint().getRegistry(), playlistName, items)) {
                    Intent intent = new Intent("ACTION_MODIFY_PLAYLIST");
                    intent.putExtra("SAVED_PLAYLIST_TITLE_EXTRA", playlistName);
                    LocalBroadcastManager.getInstance(BubbleUpnpApp.getInstance()).sendBroadcast(intent);
                }
            }
        });

        // A warning is added when the items may not be compatible with saved playlists. For items
        // from a server, the current server decides; otherwise any item whose server is unknown or
        // not compatible triggers it. With no service bound, no warning is shown.
        boolean showWarning = false;
        if (fromServer) {
            showWarning = mediaServer != null && !mediaServer.isSavedPlaylistCompatible();
        } else if (upnpService != null) {
            for (DIDLItem item : items) {
                MediaServer itemServer = upnpService.getMediaServerForItem(item);
                boolean isCarouselServer = (itemServer != null && itemServer.isSavedPlaylistCompatible());
                if (!isCarouselServer) {
                    showWarning = true;
                    break;
                }
            }
        }
        if (showWarning) {
            TextView msgView = new TextView(getActivity());
            msgView.setText(R.string.warning_add_to_saved_playlists);

            // 24 dp of padding on each side of the warning text.
            int padding = DisplayUtils.dpToPx(24);
            builder.setView(msgView, padding, padding, padding, padding);
        }

        AppUtils.showDialog(builder);
    }

    protected void showImageItems(List<DIDLItem> items, DIDLItem selectImage) {
        // The pager controls the renderer and opens with its tool panel shown.
        showImagePager(items, selectImage, true, true);
    }

    /**
     * Passes at most 300 items around the selected one to ImagePagerActivity as parallel lists,
     * one entry per item. For each item it picks a display resource sized for the screen and a
     * high-quality resource. Any item without resources aborts the whole call, while an item with
     * bad protocol info is only skipped.
     */
    protected void showImagePager(List<DIDLItem> items, DIDLItem selectImage, boolean controlRemote, boolean initialShowToolPanel) {
        if (!isAdded() || items.isEmpty() || upnpService == null)
            return;

        int deviceWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        int deviceHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        // The longer screen side in pixels, used as the target width for choosing and resizing
        // images; for example, 1080x2340 gives 2340.
        int displayArea = Math.max(deviceWidth, deviceHeight);

        boolean resizeImages = RemoteUPnPPrefs.isResizeImageMobile(BubbleUpnpApp.getInstance());
        int resizeQuality = RemoteUPnPPrefs.getResizeImageMobileQuality(BubbleUpnpApp.getInstance());

        ArrayList<String> imageOwnerUdns = new ArrayList<>();
        ArrayList<String> imageUrls = new ArrayList<>();
        ArrayList<String> imageMimeTypes = new ArrayList<>();
        ArrayList<String> imageHighQualityUrls = new ArrayList<>();
        ArrayList<String> imageHighQualityProtocolInfos = new ArrayList<>();
        ArrayList<String> imageTitles = new ArrayList<>();
        ArrayList<String> imageIds = new ArrayList<>();
        ArrayList<String> imageParentIds = new ArrayList<>();
        ArrayList<Integer> imageWidths = new ArrayList<>();
        ArrayList<Integer> imageHeights = new ArrayList<>();


        boolean wildcardSupported = mediaServer != null && mediaServer.supportsWildcard();

        final int itemsTotal = 300;
        final int itemsBefore = 150;

        int position = 0;

        if (selectImage != null) {
            position = items.indexOf(selectImage);
            if (position == -1) {
                position = 0;
                LOG.warning("cannot find position for center image item");
            }
        }

        // A window of up to 300 items with up to 150 before the selection. For example, position
        // 400 of 1000 gives items 250 to 549, and position 20 gives items 0 to 299.
        int limitInf = Math.max(0, position - itemsBefore);
        int limitSup = Math.min(items.size(), itemsTotal - (position - limitInf) + position);

        LOG.info(String.format(Locale.ROOT, "showImageItems: center: %d, limitInf: %d, limitSup: %d", position, limitInf, limitSup));

        items = items.subList(limitInf, limitSup);

        // The position is computed again inside the window, so 400 becomes 150; a null or missing
        // selection falls back to 0.
        position = items.indexOf(selectImage);
        if (position == -1) {
            position = 0;
            LOG.warning("cannot find position for center image item (2)");
        }

        for (DIDLItem imageItem : items) {

            if (imageItem.getResources().isEmpty()) {
                LOG.warning("found image item without resource");
                return;
            }

            Resource displayResource;
            Resource highQualityResource;

            // Without wildcard support, the resources are sorted with IMAGE_WIDTH_COMPARATOR; the
            // last one becomes the high-quality resource and the first whose width reaches
            // displayArea is the display candidate.
            if (!wildcardSupported) {
                List<Resource> resources = new ArrayList<>(imageItem.getResources());
                Collections.sort(resources, Resource.IMAGE_WIDTH_COMPARATOR);

                Resource smallestResource = null;

                int i = 0;
                for (Resource res : resources) {
                    if (res.getResolutionWidth() >= displayArea) {
                        if (i > 0) {
                            // in portrait mode with the local renderer, prefer the preceding smaller resource
                            if (res.getResolutionWidth() / (float) displayArea > 1.5 && !DisplayUtils.isLandscape(getActivity()) &&
                                    upnpService != null && upnpService.isRendererAvailableLocally(renderer)) {
                                smallestResource = resources.get(i - 1);
                                // if preceding resource is much smaller than displayArea, keep this res
                                if (smallestResource.getResolutionWidth() <= displayArea * 0.8f) {
                                    smallestResource = res;
                                }
                            } else {
                                smallestResource = res;
                            }
                        } else {
                            smallestResource = res;
                        }
                        break;
                    }
                    i++;
                }

                highQualityResource = resources.get(resources.size() - 1);
                // When no resource reaches displayArea, the high-quality one is also shown.
                displayResource = (smallestResource == null) ? highQualityResource : smallestResource;
            } else {
                // With wildcard support the first resource serves both roles.
                highQualityResource = imageItem.getResources().get(0);
                displayResource = highQualityResource;
            }

            ProtocolInfo2 protocolInfo;
            try {
                // An item with unparsable protocol info is skipped, not aborted.
                protocolInfo = new ProtocolInfo2(displayResource.getProtocolInfo());
            } catch (ProtocolInfoException ex) {
                LOG.warning("bad protocol info: " + ex);
                continue;
            }

            String url = displayResource.getURI();
            // null when no server is known for the item; the URL and dimensions are then used
            // unchanged.
            MediaServer itemMediaServer = upnpService.getMediaServerForItem(imageItem);

            int imageWidth = displayResource.getResolutionWidth();
            int imageHeight = displayResource.getResolutionHeight();

            // When resizing is on and the server is reached through a remote server link (the bridge's
            // proxy device, its endpoint holding the RemoteServer) with resize support, the query is replaced. For example ".../a.jpg?x=1" becomes
            // ".../a.jpg?w=2340&q=80", and the dimensions are zeroed. Any other reachable server
            // gets "?w=" appended, and only when the URL has no query.
            if (itemMediaServer != null) {
                int pos = url.indexOf('?');
                if (resizeImages && (itemMediaServer.getDevice() instanceof org.jupnp.bridge.link.proxy.ProxyLocalDevice)) {
                    if (((RemoteServer) ((org.jupnp.bridge.link.proxy.ProxyLocalDevice) itemMediaServer.getDevice()).getIdentity().getEndpoint().getAttachment()).getServerInfo().isImageQualityParamSupported()) {
                        if (pos != -1) {
                            url = url.substring(0, pos);
                        }
                        url = String.format(Locale.US, "%s?w=%d&q=%d", url, displayArea, resizeQuality);

                        // reset width/height, image dimensions do not apply
                        imageWidth = 0;
                        imageHeight = 0;
                    }
                } else if (upnpService.isServerReachable(itemMediaServer)) {
                    if (pos == -1)
                        url = String.format(Locale.US, "%s?w=%d", url, displayArea);
                }
            }

            // All ten lists grow together in one place, so index i in each list describes the same
            // item.
            imageOwnerUdns.add(imageItem.getOwnerUdn());
            imageUrls.add(url);
            imageMimeTypes.add(protocolInfo.getContentFormat());
            imageTitles.add(imageItem.getTitle());
            imageIds.add(imageItem.getId());
            imageParentIds.add(imageItem.getParentId());
            imageHighQualityUrls.add(highQualityResource.getURI());
            imageHighQualityProtocolInfos.add(highQualityResource.getProtocolInfo());
            imageWidths.add(imageWidth);
            imageHeights.add(imageHeight);
        }

        Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
        intent.putStringArrayListExtra("imageOwnerUdns", imageOwnerUdns);
        intent.putStringArrayListExtra("imageUrls", imageUrls);
        intent.putStringArrayListExtra("imageMimeTypes", imageMimeTypes);
        intent.putStringArrayListExtra("imageTitles", imageTitles);
        intent.putIntegerArrayListExtra("imageWidths", imageWidths);
        intent.putStringArrayListExtra("imageIds", imageIds);
        intent.putStringArrayListExtra("imageParentIds", imageParentIds);
        intent.putIntegerArrayListExtra("imageHeights", imageHeights);
        intent.putStringArrayListExtra("imageHighQualityUrls", imageHighQualityUrls);
        intent.putStringArrayListExtra("imageHighQualityProtocolInfos", imageHighQualityProtocolInfos);
        intent.putExtra("position", position);
        intent.putExtra("controlRemote", controlRemote);
        intent.putExtra("initialShowToolPanel", initialShowToolPanel);
        // The filled intent is handed over through setStartIntent, while the launch itself uses a
        // new intent with request code 0.
        ImagePagerActivity.setStartIntent(intent);
        startActivityForResult(new Intent(getActivity(), ImagePagerActivity.class), 0);
    }

    protected void openLastFmMetadata(DIDLObject didl) {
        Intent intent = new Intent();
        // Opens an external app's metadata screen by explicit component, with artist and track
        // extras; a launch failure is handled by this class's startActivity override, which shows
        // a toast.
        intent.setComponent(new ComponentName("fm.last.android", "fm.last.android.activity.Metadata"));
        intent.putExtra("artist", didl.getArtist());
        intent.putExtra("track", didl.getTitle());
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // ignore
        }
    }

    /**
     * Opens the renderer chooser sheet; it requires the fragment attached, a non-empty devices
     * list and the service. Tapping a row makes that device active, runs callback and closes the
     * sheet, while the adapter's DeviceAction transfers playback instead. A device search starts
     * as the sheet opens, and ProgressLoadingIndicator shows its progress.
     */
    public void showDeviceChooser(final Runnable callback) {
        if (!isAdded())
            return;
        if (devices == null || devices.isEmpty())
            return;

        if (upnpService == null)
            return;

        final boolean showAudioCast = AudioCastPrefsActivity.isAudioCastSupported();

        View mainView = getLayoutInflater().inflate(R.layout.bottomsheet_devices, null);
        loadingIndicator = new ProgressLoadingIndicator(mainView.findViewById(R.id.progress));

        // The audio-cast switch appears only when audio cast is supported and the current renderer
        // is not local, not a FireTV, and not one for which isChromecastGuest holds.
        if (showAudioCast && !upnpService.isRendererAvailableLocally(renderer) && !(renderer instanceof FireTV) && !com.evvera.android.bubbleupnp.AppUtils.isChromecastGuest(renderer)) {
            ViewStub stub = (ViewStub) mainView.findViewById(R.id.stub_audiocast_toggle);
            Switch audioCastToggle = (Switch) stub.inflate();

            audioCastToggle.setChecked(AudioCastServlet.isStarted());

            audioCastToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (upnpService == null)
                        return;

                    if (isChecked) {
                        if (!upnpService.startAudioCast()) {
                            // Setting the switch back calls this listener again with false, which
                            // runs removeAudioCastItem.
                            buttonView.setChecked(false);
                        }
                    } else {
                        upnpService.removeAudioCastItem();
                    }
                }
            });
        }

        // The header count is the service's renderer count minus the listed devices; for example,
        // 5 renderers and 3 listed devices give 2.
        int nbRenderers = upnpService.getRenderers().size() - devices.size();

        TextView title = (TextView) mainView.findViewById(R.id.title);
        title.setText(DevicesFragment.formatHeader(R.string.select_renderer, nbRenderers));

        deviceListView = (ListView) mainView.findViewById(R.id.list);
        ViewCompat.setNestedScrollingEnabled(deviceListView, true);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap after the fragment detached, the sheet closed or the service unbound does
                // nothing.
                if (!isAdded() || deviceListView == null || upnpService == null)
                    return;

                Device device = (Device) deviceListView.getItemAtPosition(position);

                AbstractRenderer renderer = upnpService.getRenderers().get(device);

                // A FireTV renderer gets the activity's warning before it is made active.
                if (renderer instanceof FireTV && getMainTabActivity() != null)
                    getMainTabActivity().showFireTvWarning();

                upnpService.setActiveDevice(device);
                if (callback != null)
                    callback.run();

                closeDeviceDialog();
            }
        });

        refreshDeviceList();

        deviceDialog = com.evvera.android.bubbleupnp.AppUtils.createDialog(getActivity(), mainView);
        // Cancelling the sheet runs the same cleanup as a selection.
        deviceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                closeDeviceDialog();
            }
        });

        // The search starts before the sheet is shown, and results arrive through onDevicesAdded
        // and onDeviceRemoved, which rebuild the list.
        upnpService.performDeviceSearch();
        AppUtils.showDialogSafely(deviceDialog);
    }

    private void refreshDeviceList() {
        // Builds a new adapter from devices on each call rather than updating the old one, then
        // checks the active renderer's row again; it returns early when the chooser is closed or
        // the fragment detached.
        if (deviceListView == null)
            return;

        if (!isAdded())
            return;

        com.evvera.android.bubbleupnp.AppUtils.DeviceAction deviceAction = new com.evvera.android.bubbleupnp.AppUtils.DeviceAction() {
            @Override
            public void execute(Device device) {
                // deviceListView is null once the chooser has closed, and the list's context is
                // needed for the transfer.
                if (deviceListView == null)
                    return;

                transferPlaybackTo(deviceListView.getContext(), device);
                closeDeviceDialog();
            }
        };

        final DeviceListAdapter adapter = new RendererListView(getActivity(), deviceListView.getContext(),
                upnpService, devices, deviceAction);
        // Device details are shown only when the show-all-devices preference is off.
        adapter.setShowDetails(!DisplayPrefsActivity.isShowAllDevices());
        deviceListView.setAdapter(adapter);

        updateDeviceSelection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onActivityCreated, then drops the listeners and the
        // binding; upnpService is set to null before unbinding.
        PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance()).unregisterOnSharedPreferenceChangeListener(this);
        if (renderer != null)
            renderer.removeListener(this);

        if (upnpService != null) {
            upnpService.removeListener(this);
            upnpService = null;
            AppUtils.unbindServiceSafely(BubbleUpnpApp.getInstance(), serviceConnection);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Receives the bound AndroidUpnpService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // A connection that arrives after the fragment is detached is ignored, and upnpService
            // stays unset.
            if (!isAdded()) {
                LOG.warning("onServiceConnected(): fragment not added");
                return;
            }

            upnpService = ((AndroidUpnpService.LocalBinder) service).getService();

            // Without a service registry, an error dialog is shown and upnpService is kept, but
            // the fragment does not listen to it and onServiceReady is not called.
            if (!upnpService.hasServiceRegistry()) {
                if (isAdded()) {
                    BubbleUpnpApp bubbleupnpApp = BubbleUpnpApp.getInstance();
                    BubbleUpnpApp.getInstance().showActivityDialog(getActivity(), bubbleupnpApp.getString(R.string.problem_init_upnp,
                            BubbleUpnpApp.getInstance().getString(R.string.app_name)), false);
                }
                return;
            }

            // onServiceReady runs before the listener is added; the menu is then redrawn.
            MainFragmentBase.this.onServiceReady();
            upnpService.addListener(MainFragmentBase.this);

            MainFragmentBase.this.invalidateOptions();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            LOG.info("onServiceDisconnected");
            // Listeners are not removed here; onPause and onDestroy do that.
            upnpService = null;
        }
    };

    /**
     * Menu ids handled in onOptionsItemSelected; MENU_FILTER is protected so subclasses can use
     * it.
     */
    private static final int MENU_HELP_LIBRARY = 2;
    private static final int MENU_SETTINGS = 5;
    protected static final int MENU_FILTER = 3;

}
