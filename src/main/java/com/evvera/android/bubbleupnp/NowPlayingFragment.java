/*
 * Drives the now-playing screen: the current item's title, artist, album, cover art and technical
 * details, the transport, shuffle, repeat and volume controls, and the dialogs for subtitles,
 * sources, senders, sleep timer, booklets and shared intents. Playback state arrives through the
 * base-class callbacks and through playQueueListener, which onSourceChange moves onto the current
 * player's playlist. Covers flow from onSelectionChanged through loadCoverUri or showCover into
 * setCoverBitmap2, which fills the hidden ViewFlipper child, sets scaling and palette colors, then
 * flips; while the fragment is inactive the cover waits in delayedCoverData until activate replays
 * it. Toolbar items, the overflow popup and cover taps all end in handleMenuItem.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.evvera.android.bubbleupnp.chromecast.ChromecastRenderer;
import com.evvera.android.bubbleupnp.fling.FireTV;
import com.evvera.android.bubbleupnp.mediaserver.AudioCastDirectory;
import com.evvera.android.bubbleupnp.mediaserver.DropboxFolderContainer;
import com.evvera.android.bubbleupnp.mediaserver.QobuzContentProvider;
import com.evvera.android.bubbleupnp.mediaserver.TidalRootContainer;
import com.evvera.android.bubbleupnp.mediaserver.servlet.BubbleUPnPServerMediaCache;
import com.evvera.android.bubbleupnp.mediaserver.servlet.ExtractStreamURLServlet;
import com.evvera.android.bubbleupnp.renderer.UpnpRenderer;
import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.BitmapUtils;
import com.evvera.android.utils.DelayedProgressDialog;
import com.evvera.android.utils.DisplayUtils;
import com.evvera.android.utils.ElapsedTimeUpdater;
import com.evvera.android.utils.SwipeGestureListener;
import com.evvera.android.utils.counter.SelectionState;
import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.OpenHomeSender;
import com.evvera.upnp.linn.Player;
import com.evvera.upnp.linn.PlayerListener;
import com.evvera.upnp.linn.davaar.DavaarPlayerService;
import com.evvera.upnp.linn.davaar.DavaarStatusService;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.servlets.FfmpegPCMDecodeServlet;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLUtils;
import com.evvera.upnp.utils.didl.Resource;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.joanzapata.iconify.widget.IconButton;
import com.real1.bebin2tv.R;

import app.album.PlayQueue;
import app.audio.AudioUtils;
import app.audio.BitFlags;
import app.audio.CommonUtils;
import app.audio.StopWatch;
import app.audio.TimeUtils;
import app.upnp.avrenderer.UPnPAVRenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import com.takusemba.spotlight.Spotlight;

import org.jupnp.support.model.TransportAction;

import retrofit.RetrofitError;

import org.apache.commons.lang3.StringUtils;

public class NowPlayingFragment extends MainFragmentBase {
    private static final Logger log = Logger.getLogger(NowPlayingFragment.class.getName());
    /**
     * Top padding of the cover area, 16 dp converted to pixels once at class load; setCoverBitmap2
     * applies it except where the cover is stretched to fill or square-cover mode starts it at
     * zero.
     */
    static final int coverPaddingPx = DisplayUtils.dpToPx(16);
    /**
     * Static, so the no-connectivity dialog in checkConnectivity appears at most once per process,
     * even if the fragment is recreated.
     */
    private static boolean sleepWarningShown = false;

    TextView timeRemainingView;
    /**
     * Result of the last FFmpeg decode-info fetch. While it is non-null onPlayingItemDetailsChange
     * returns at once, so the FFmpeg description keeps the details line; the Stopped state, a
     * fetch that yields null, or a renderer without the REST service sets it back to null.
     */
    FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo previousFFmpegDecodeInfo;
    /**
     * Holds the enqueue chooser opened by handleEnqueueIntent; dismissEnqueueDialog closes and
     * clears it, and deactivate calls that.
     */
    private Dialog booletDialog;
    /**
     * Decoded from a drawable resource only in embedded mode; onSelectionChanged shows it for the
     * auxiliary input cover paths, and outside embedded mode it stays null so those paths get the
     * placeholder icon.
     */
    private Bitmap auxCoverBitmap;
    /**
     * Sender dialog and its list view; populateSenderList refills the list whenever
     * onLinnDevicesChanged reports senders, and dismissSenderDialog nulls both so a later refill
     * knows there is no open dialog.
     */
    private androidx.appcompat.app.AlertDialog senderDialog;
    private ListView senderListView;
    private androidx.appcompat.app.AlertDialog sourceDialog;
    private CoverGestureListener gestureHandler;
    /**
     * Last details passed to onPlayingItemDetailsChange, replayed when playback stops and when
     * setCacheStatus changes the cache suffix.
     */
    private InfoService.Details lastDetails;
    private GestureDetector gestureDetector;
    /**
     * Pixel size of the item-type icon drawn when there is no cover bitmap, read from a dimension
     * resource in onCreateView.
     */
    int defaultPlaceholderSize;
    boolean tabletLayout;
    boolean landscape;
    boolean colorArtEnabled;
    Context themedContext;
    ProgressDialog lastNetworkSearchDialog;
    View trackInfoPanel;
    TextView titleView;
    TextView artistView;
    /**
     * Cover whose display was deferred because setCoverBitmap2 ran while the fragment was
     * inactive. activate consumes it; loadCoverUri, setCoverBitmap2 and onDestroy clear it so a
     * stale cover cannot overwrite a newer one.
     */
    DelayedCoverData delayedCoverData;
    TextView albumView;
    TextView genreView;
    View coverFlipperLayout;
    /**
     * Set from the select_renderer_close_ui extra in onDevicesAdded; closeDeviceDialog finishes
     * the activity when it is true and then resets it.
     */
    boolean finishOnReturn;
    ViewFlipper coverFlipper;
    ImageView coverImage1;
    ProgressDialog loadingPlaylistDialog;
    ImageView coverImage2;
    /**
     * Screen width in pixels, halved in landscape; the size asked from the image loader and
     * written into the w query parameter of proxied cover URLs.
     */
    int coverSizePx;
    FloatingActionButton fab;
    ImageView badgeView;
    /**
     * defaultPalette comes from theme attributes in onCreateView; currentPalette colors texts and
     * controls, targetColor is what showFragment hands to the toolbar when color art is off, and
     * coverColor tints the floating action button in updateCurrentItem.
     */
    SelectionState defaultPalette;
    SelectionState currentPalette;
    SelectionState targetColor;
    SelectionState coverColor;
    Spotlight spotlight;
    IconButton prevButton;
    IconButton nextButton;
    IconButton playPauseButton;
    IconButton stopButton;
    IconButton shuffleButton;
    IconButton repeatButton;
    TextView overflowButton;
    SeekBar volumeBar;
    Button volumeIncButton;
    Button volumeDecButton;
    Button muteButton;
    /**
     * While true, onTimeChange leaves the elapsed text, remaining text and position bar as they
     * are.
     */
    boolean timeUpdatesPaused;
    TextView detailsView;
    /**
     * Details text as last passed to setDetailsText, before the volume suffix is appended, so
     * onVolumeChange and onMuteChange can rebuild the line with the new volume.
     */
    String lastScannedText;
    View volumePanel;
    View playbackControls;
    SeekBar trackPosBar;
    TextView timeElapsedView;
    /**
     * Toggled by menu id 392 in handleMenuItem; when true populateOverflowMenu adds the Blargh
     * entry that toggles it again.
     */
    boolean blarghEnabled = false;
    /**
     * Item on display; DIDLItem.NullItem stands for no item, and the code compares against it by
     * identity in many places.
     */
    private DIDLItem lastItem = DIDLItem.NullItem;
    /**
     * Reset to 0 on stop and set through setCacheStatus; getCacheStatusText reads 1 as caching and
     * 2 as cached, and showBufferingProgress stops drawing buffering for proxied items once it
     * reaches 2.
     */
    private int cacheStatus = 0;
    /**
     * Delay before play/pause takes focus on devices without a touchscreen: 2000 ms on the first
     * activate, 0 on later ones.
     */
    int lastFocusDelay = 2000;
    /**
     * Whether onTimeChange may enable the position bar once a duration is known; cleared for
     * receiver sources and for a local renderer that does not list the Seek action.
     */
    boolean seekEnabled = false;
    boolean seeking = false;
    /**
     * Updater bound to timeElapsedView; startPlaybackTimer creates one only when none exists, so
     * repeated Paused events do not stack updaters, and stopPlaybackTimer stops and drops it.
     */
    private ElapsedTimeUpdater lastTimeUpdater = null;
    /**
     * Player whose playlist carries playQueueListener and whose state gates many checks;
     * setRenderer resets it to Player.DEFAULT and onSourceChange replaces it.
     */
    private Player player = Player.DEFAULT;

    /**
     * Reads the tap action from preferences at each tap, so a changed setting applies without
     * rebuilding the listener; CoverGestureListener calls it with a null view.
     */
    View.OnClickListener tapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int tapAction = NowPlayingPrefsActivity.getTapCoverAction(BubbleUpnpApp.getInstance2());
            handleTapAction(tapAction);
        }
    };

    /**
     * Same as tapListener but for the long-press preference; returning true consumes the long
     * press.
     */
    View.OnLongClickListener longTapListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            int tapAction = NowPlayingPrefsActivity.getLongPressCoverAction(BubbleUpnpApp.getInstance2());
            handleTapAction(tapAction);
            return true;
        }
    };

    /**
     * Songcast senders from onLinnDevicesChanged; the overflow menu offers the sender dialog only
     * when this list is non-empty and the renderer is a LinnDS with a receiver service.
     */
    List<OpenHomeSender> openHomeSenders = new ArrayList<>();
    /**
     * setRenderer skips the first null renderer it receives and clears this flag, so later nulls
     * go through.
     */
    boolean ignoreNullRenderer = true;
    /**
     * Mirrors the last value given to setStatusBarVisible so activate can restore it on the main
     * activity.
     */
    boolean statusBarVisible = true;

    /**
     * Only selection and transport-state changes affect this screen; insertions, removals and
     * clears are ignored.
     */
    PlayQueue.PlayQueueListener playQueueListener = new PlayQueue.PlayQueueListener() {
        @Override
        public void onItemsInserted(List<DIDLItem> items) {
        }

        @Override
        public void onItemsRemoved(List<DIDLItem> items) {
        }

        @Override
        public void onCleared() {
        }

        @Override
        public void onSelectionChanged(DIDLItem item) {
            // The handler can fire while the service is gone or the fragment is detached, when the
            // views cannot be updated.
            if (upnpService == null || !isAdded())
                return;

            // metatext mode drives the displayed metadata
            if (metaTextActive)
                return;

            if (item == null) {
                log.warning("WTF null DIDLItem!");
                return;
            }
            // ignore the transient null item in library shuffle mode
            if (upnpService.getShuffleMode() == 2 && item == DIDLItem.NullItem) {
                return;
            }

            log.info("selected item changed: " + item.getTitle());

            // The flipper child that is not on screen; the new cover goes there and
            // setCoverBitmap2 flips to it.
            ImageView placeholder = getCoverImageView();

            // Captured before updateCurrentItem overwrites lastItem, so the same-album test
            // compares the new item with the one it replaces.
            DIDLItem previousItem = lastItem;

            updateCurrentItem(item);

            // same album as before: keep the current cover
            if (!NowPlayingPrefsActivity.isForceCoverRefresh(BubbleUpnpApp.getInstance2()) && placeholder.getDrawable() != null
                    && !item.isSHOUTcast() && DIDLUtils.isSameAlbum(item, previousItem) && !item.isVideo() && !item.isImage()) {
                // Keeping the old cover applies to playlist sources or no source; any other source
                // reloads the cover even for the same album.
                if (source == null || source.isPlaylist()) {
                    return;
                }
            }

            String coverURI;
            // Image items use their first resource as the cover and other items their album-art
            // URI; an image without resources ends with no URI and the placeholder.
            if (item.getUpnpClassId() == DIDLItem.ITEM_IMAGE) {
                if (!item.getResources().isEmpty()) {
                    coverURI = ((Resource) item.getResources().get(0)).getURI();
                } else {
                    coverURI = null;
                }
            } else {
                coverURI = item.getAlbumArtURI();
            }

            URI coverURL = null;
            if (coverURI != null) {
                try {
                    coverURL = new URI(coverURI);
                } catch (URISyntaxException e) {
                    // coverURL stays null
                }
            }
            // An absent or unparsable URI leaves no path, which shows the item-type placeholder.
            String coverPath = coverURL == null ? null : coverURL.getPath();
            if (coverPath == null) {
                showCover(placeholder, null, null, null);
            } else if ("/Analog".equals(coverPath)) {
                showCover(placeholder, auxCoverBitmap, coverPath, null);
            } else if ("/Toslink".equals(coverPath) || "/Digital".equals(coverPath) || "/UpnpAv".equals(coverPath) || "/Receiver".equals(coverPath)) {
                showCover(placeholder, auxCoverBitmap, coverPath, null);
            } else if ("/Spdif".equals(coverPath)) {
                showCover(placeholder, auxCoverBitmap, coverPath, null);
            } else {
                Bitmap bitmap = null;
                // A cover already in the server media cache is decoded from disk first; the image
                // loader fetches the URI only when that gives no bitmap, including a missing file.
                File coverFile = BubbleUPnPServerMediaCache.getCachedCoverFileIfExists(item);
                if (coverFile != null) {
                    try {
                        bitmap = BitmapUtils.decodeFileFully(coverFile);
                    } catch (FileNotFoundException e) {
                        // fall back to loading the cover URI
                    }
                    if (bitmap != null) {
                        showCover(placeholder, bitmap, coverFile.getPath(), null);
                        log.info("loaded cached cover: " + coverFile);
                    }
                }

                if (bitmap == null) {
                    // For proxied items whose URI already carries a w parameter, the query is
                    // rebuilt for this screen, e.g. coverSizePx 1080 gives w=1080&q=90, dropping
                    // other parameters. coverURL is non-null here because coverPath was.
                    if (upnpService != null && upnpService.isProxiedItem(item) && !StringUtils.isEmpty(new org.jupnp.http.Query(coverURL.getQuery()).get("w"))) {
                        try {
                            coverURL = new URI(coverURL.getScheme(), coverURL.getAuthority(), coverURL.getPath(), String.format(Locale.US, "w=%d&q=90", coverSizePx), coverURL.getFragment());
                        } catch (URISyntaxException e) {
                            log.warning("failed to create uri: " + e);
                        }
                    }
                    // Asynchronous: the loaded image comes back through CoverLoadCallback, not to
                    // this method.
                    loadCoverUri(coverURL.toString());
                }
            }
        }

        @Override
        public void onStateChanged(Player.TransportState2 state) {
            // State events can arrive after the fragment is detached.
            if (!isAdded())
                return;

            // Any running elapsed-time updater is stopped first; of the cases below only Paused
            // starts one again.
            stopPlaybackTimer();

            com.joanzapata.iconify.Icon playPauseIcon = null;
            switch (state) {
                case Stopped:
                    // Stopped resets the cache status and FFmpeg info so lastDetails can fill the
                    // details line again, and rewinds the time display to zero against the item's
                    // duration.
                    cacheStatus = 0;
                    playPauseIcon = com.evvera.android.bubbleupnp.AppUtils.playerIcons.getPlay();
                    previousFFmpegDecodeInfo = null;
                    if (lastDetails != null)
                        onPlayingItemDetailsChange(lastDetails);
                    onTimeChange(0, lastItem.getDuration());

                    // Stream metadata is dropped on stop; rerunning the selection handler restores
                    // the queue item's own texts and cover.
                    if (metaTextActive) {
                        metaTextActive = false;
                        NowPlayingFragment.this.playQueueListener.onSelectionChanged(lastItem);
                    }
                    break;

                case Transitioning:
                case Playing:
                    playPauseIcon = com.evvera.android.bubbleupnp.AppUtils.playerIcons.getPause();
                    // Each Playing or Transitioning event starts a new decode-info fetch for the
                    // current item.
                    startFFmpegInfoFetch();
                    break;

                case Paused:
                    playPauseIcon = com.evvera.android.bubbleupnp.AppUtils.playerIcons.getPlay();
                    startPlaybackTimer();
                    // Paused disables the position bar; a later onTimeChange with a known duration
                    // sets it from seekEnabled again.
                    trackPosBar.setEnabled(false);
                    break;

                default:
                    break;
            }

            if (playPauseIcon != null) {
                com.evvera.android.bubbleupnp.AppUtils.setIconText(playPauseButton, playPauseIcon);
            }
            // The keep-screen-on flag and the menus depend on the transport state, so both are
            // refreshed after every event.
            updateScreenFlags();
            invalidateOptions();
        }
    };

    boolean metaTextActive = false;
    private SubtitleFileAction lastDownloadCallback = new SubtitleFileAction();
    private boolean lastShuffleWarningShown = false;
    Boolean lastUnplugged = null;

    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered for ACTION_BATTERY_CHANGED only, but null or foreign
            // intents are still ignored.
            if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                return;

            int extraPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int extraStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

            // Counts as unplugged only when no power source is reported and the status is neither
            // charging nor full; for example plugged 0 with status full still counts as on power.
            boolean unplugged = extraPlugged == 0 && extraStatus != BatteryManager.BATTERY_STATUS_CHARGING && extraStatus != BatteryManager.BATTERY_STATUS_FULL;
            // Broadcasts with an unchanged result are ignored; the first one always passes because
            // lastUnplugged starts null.
            if (lastUnplugged != null && unplugged == lastUnplugged)
                return;

            log.info("battery EXTRA_PLUGGED: " + extraPlugged);
            log.info("battery EXTRA_STATUS: " + extraStatus);
            log.info(String.format("using battery changed: %s => %s", unplugged, lastUnplugged));

            lastUnplugged = unplugged;

            updateScreenFlags();
        }
    };

    /**
     * Steps to the next item through the service, then shows a one-time hint about the
     * next/previous buttons.
     */
    private void advance() {
        if (renderer == null)
            return;

        // Plain next is used while the playlist is not stopped, or when a real item is neither
        // audio nor video; a stopped audio or video item, or no item, uses the stopped variant.
        if (!lastItem.isAudioOrVideo() && lastItem != DIDLItem.NullItem || player.getPlaylist().getState() != Player.TransportState2.Stopped) {
            upnpService.next(player, true);
        } else {
            upnpService.nextWhenStopped(player);
        }

        // The hint is skipped in queue mode 1 and when the buttons already seek, since it tells
        // about the seek setting.
        if (mediaServer != null && (mediaServer.getQueueMode() == 1 || NowPlayingPrefsActivity.isNextPrevButtonsDoSeek(BubbleUpnpApp.getInstance2())))
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
        // The next_button_toast_shown preference limits the hint to once; commit writes it
        // synchronously before the toast.
        if (!prefs.getBoolean("next_button_toast_shown", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("next_button_toast_shown", true);
            editor.commit();
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(),
                    BubbleUpnpApp.getInstance2().getString(R.string.prev_next_button_toast,
                            NowPlayingPrefsActivity.getNextSeekDuration(BubbleUpnpApp.getInstance2()),
                            com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(getString(R.string.now_playing))));
        }
    }

    /**
     * Mode 1 is playlist shuffle, 2 library shuffle, anything else off; the text becomes the
     * button's content description and, with showToast, a main-tab message.
     */
    private void updateShuffleState(int shuffleMode, boolean showToast) {
        String shuffleMsg;
        if (shuffleMode == 1) {
            shuffleMsg = BubbleUpnpApp.getInstance2().getString(R.string.shuffle_x, getString(R.string.playlist));
        } else if (shuffleMode == 2) {
            shuffleMsg = BubbleUpnpApp.getInstance2().getString(R.string.shuffle_x, getString(R.string.library));
        } else {
            shuffleMsg = BubbleUpnpApp.getInstance2().getString(R.string.shuffle_off);
        }

        if (shuffleButton != null)
            shuffleButton.setContentDescription(shuffleMsg);

        if (showToast) {
            com.evvera.android.bubbleupnp.AppUtils.showIconInMainTab(com.evvera.android.bubbleupnp.AppUtils.playerIcons.getShuffle(), shuffleMsg);
            // Library shuffle in a version that is not the full one also warns about the track
            // limit, once per fragment instance through lastShuffleWarningShown.
            if (shuffleMode == 2 && !BubbleUpnpApp.getInstance2().isFullVersion() && !lastShuffleWarningShown) {
                AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.shuffle_library_restricted, AndroidUpnpService.libraryShuffleLimit));
                lastShuffleWarningShown = true;
            }
        }
    }

    /**
     * Records the value in statusBarVisible before passing it to the main activity, so activate
     * can reapply it.
     */
    private void setStatusBarVisible(boolean visible) {
        statusBarVisible = visible;
        getMainTabActivity().setStatusBarVisible(visible);
        log.warning("setCoverBitmap: setStatusBarVisible: " + visible);
    }

    /**
     * Mirror of advance: a stopped audio or video item uses previousWhenStopped, anything else
     * previous; then a one-time hint carrying the negated previous-seek duration.
     */
    private void advance_back() {
        if (renderer == null || upnpService == null)
            return;

        if (lastItem.isAudioOrVideo() && player.getPlaylist().getState() == Player.TransportState2.Stopped)
            upnpService.previousWhenStopped(player);
        else
            upnpService.previous(player);

        if (mediaServer != null && (mediaServer.getQueueMode() == 1 || NowPlayingPrefsActivity.isNextPrevButtonsDoSeek(BubbleUpnpApp.getInstance2())))
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
        if (!prefs.getBoolean("prev_button_toast_shown", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("prev_button_toast_shown", true);
            editor.commit();
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(),
                    BubbleUpnpApp.getInstance2().getString(R.string.prev_next_button_toast,
                            -NowPlayingPrefsActivity.getPrevSeekDuration(BubbleUpnpApp.getInstance2()),
                            com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(getString(R.string.now_playing))));
        }
    }

    private void setAlbumText(String newAlbum) {
        // With the album preference off nothing is written, so albumView keeps its previous text,
        // color and visibility.
        if (!NowPlayingPrefsActivity.isShowAlbum(BubbleUpnpApp.getInstance2())) {
            return;
        }
        setTextAndColor(albumView, newAlbum, currentPalette.getTertiaryTextColor());
    }

    /**
     * Clears any deferred cover first so a cover parked while inactive cannot replace this newer
     * request when activate runs.
     */
    private void loadCoverUri(String coverUri) {
        delayedCoverData = null;
        ImageView placeholder = getCoverImageView();
        BubbleUpnpApp.getInstance2().getImageLoader().loadImage(coverUri, placeholder, coverSizePx, null, new CoverLoadCallback(this, placeholder));
    }

    private void setArtistText(String newArtist) {
        setTextAndColor(artistView, newArtist, currentPalette.getSecondaryTextColor());
    }

    /**
     * Booklets are looked up only for music items, as the sanitized album name plus .pdf in the
     * booklet directory. Returns null for other items or when no directory is set; the returned
     * file may not exist.
     */
    private File getBookletFile(DIDLItem item) {
        if (item.getUpnpClassId() != DIDLItem.ITEM_MUSIC) {
            return null;
        }
        String bookletDir = BubbleUpnpApp.getBookletDir();
        if (bookletDir == null) {
            return null;
        }
        String fileName = CommonUtils.sanitizeFileName(item.getAlbum()) + ".pdf";
        return new File(bookletDir, fileName);
    }

    final void setTimeText(TextView textView, long seconds) {
        textView.setText(TimeUtils.formatDuration(seconds));
    }

    private void setTitleText(String newTitle) {
        setTextAndColor(titleView, newTitle, currentPalette.getPrimaryTextColor());
    }

    /**
     * Colors are extracted from the cover only for audio or video items that are not audio-cast
     * items; anything else, including no item, uses the theme palette.
     */
    final SelectionState getCoverPalette(String coverUri, Bitmap bitmap) {
        if (!AudioCastDirectory.isAudioCastItem(lastItem) && lastItem.isAudioOrVideo()) {
            return ThemeColors.loadColorArt(coverUri, bitmap, defaultPalette);
        }
        return defaultPalette;
    }

    /**
     * The flipper holds coverImage1 and coverImage2; returning the hidden one lets the next cover
     * be prepared off screen before showNext swaps them.
     */
    private ImageView getCoverImageView() {
        View current = coverFlipper.getCurrentView();
        if (current == coverImage1)
            return coverImage2;
        else
            return coverImage1;
    }

    /**
     * Two passes: with requestPermission the storage permission is requested and the accepted
     * listener re-enters with false; the second pass opens the PDF or explains why it cannot.
     */
    private void showBooklet(DIDLItem item, boolean requestPermission) {
        if (requestPermission) {
            app.permission.PermissionRequest permissionRequest = com.evvera.android.bubbleupnp.AppUtils.createPermissionRequest(getActivity(), "android.permission.READ_EXTERNAL_STORAGE",
                    R.string.read_storage_perm_required_rationale_booklet);
            permissionRequest.addAcceptedListener(new app.permission.listener.AcceptedListener() {
                @Override
                public void onAccepted(app.permission.PermissionResult result) {
                    showBooklet(item, false);
                }
            });
            permissionRequest.request();
            return;
        }

        File file = getBookletFile(item);
        if (file == null) {
            return;
        }
        // A missing file leads to a dialog naming the expected path, so the user knows where to
        // place the booklet.
        if (!file.exists()) {
            showBookletMissingDialog(file);
            return;
        }
        log.info(String.format("found local booklet for '%s': %s", item.getTitle(), file));
        if (!AppUtils.canOpenPdf(getActivity())) {
            showInstallPdfReaderDialog();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // When AppUtils.useFileProvider holds, the file is shared through the app's FileProvider
        // authority with a read grant; otherwise a plain file URI is used.
        if (AppUtils.useFileProvider()) {
            uri = FileProvider.getUriForFile(BubbleUpnpApp.getInstance2(), String.format("%s.fileprovider", BubbleUpnpApp.getInstance2().getPackageName()), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppUtils.showLongToast(getActivity(), BubbleUpnpApp.getInstance2().getString(R.string.no_booklet_app));
        }
    }

    private int getPaletteTextColor() {
        // White or dark gray depending on the palette background, with 70 as the luminance
        // threshold handed to pickByLuminance.
        return com.evvera.android.bubbleupnp.AppUtils.pickByLuminance(70, currentPalette.getBackgroundColor(), Color.WHITE, Color.DKGRAY);
    }

    private void showBookletMissingDialog(File file) {
        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(getActivity(), 0, BubbleUpnpApp.getInstance2().getString(R.string.booklet),
                String.format(BubbleUpnpApp.getInstance2().getString(R.string.attach_booklet_message),
                        BubbleUpnpApp.getInstance2().getString(R.string.app_name), file));
        builder.setPositiveButton(android.R.string.ok, null);
        AppUtils.showDialog(builder);
    }

    private int getToggleOffColor() {
        // Shuffle and repeat color when off: the luminance-picked text color under color art, the
        // theme's secondary text color otherwise.
        return colorArtEnabled && currentPalette != null ? getPaletteTextColor() : defaultPalette.getSecondaryTextColor();
    }

    private void showDialogById(int id) {
        // createDialog returns null without a renderer or for an unsupported id, and that result
        // is passed on unchanged.
        AppUtils.showDialogSafely(createDialog(id));
    }

    private int getAccentColor() {
        return androidx.core.content.ContextCompat.getColor(getContext(), R.color.colorAccent);
    }

    /**
     * The system audio-effect panel is opened for the local renderer's audio session; without a
     * service or local renderer nothing happens, and a missing app or any other failure ends in a
     * toast.
     */
    private void showEqualizer() {
        if (upnpService == null)
            return;

        UpnpRenderer localRenderer = upnpService.getLocalRenderer();
        if (localRenderer == null)
            return;

        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, localRenderer.getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, BubbleUpnpApp.getInstance2().getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);

        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            log.warning("cannot start activity: " + e);
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.no_equalizer_app));
        } catch (Throwable e) {
            log.warning("cannot start activity: " + e);
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), String.format(BubbleUpnpApp.getInstance2().getString(R.string.cannot_start_equalizer_app), e));
        }
    }

    final void handleChromecastSubtitleUri(Uri uri, String title) {
        // Only a Chromecast renderer takes uploaded subtitle files here; others return with a log
        // line.
        if (!(renderer instanceof ChromecastRenderer)) {
            log.info("handleChromecastSubtitleURI: active renderer is not a Chromecast");
            return;
        }
        log.info("handleChromecastSubtitleURI: " + uri);
        try {
            AppUtils.takePersistableUriPermission2(uri, 1);
            InputStream stream = getActivity().getContentResolver().openInputStream(uri);
            // available() serves as a size estimate; streams reporting more than 1,000,000 bytes
            // are rejected before any reading and closed.
            if (stream.available() > 1000000) {
                AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.srt_file_is_too_big));
                org.apache.commons.io.IOUtils.closeQuietly(stream);
                return;
            }
            // Without a title, an .srt path gives the file name without extension minus anything
            // up to the first colon, e.g. a name primary:Movie.srt becomes Movie; other paths keep
            // the untitled string.
            if (title == null) {
                title = BubbleUpnpApp.getInstance2().getString(R.string.untitled);
                String path = uri.getPath();
                if (path != null && path.toLowerCase(Locale.US).endsWith(".srt")) {
                    title = CommonUtils.withoutExtension(CommonUtils.fileNameOf(path));
                    // strip a leading "prefix:" from document ids
                    int idx = title.indexOf(":");
                    if (idx != -1 && idx < title.length()) {
                        title = title.substring(idx + 1);
                    }
                }
            }
            // Reading and upload run in SubtitleUploadTask, which closes the stream when done.
            new SubtitleUploadTask((ChromecastRenderer) renderer, stream, title).execute(new Void[0]);
        } catch (IOException | SecurityException e) {
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.cannot_add_subtitle));
        }
    }

    /**
     * Shows the select-renderer spotlight once, tracked by a preference: it waits for the FAB's
     * first layout, removes that listener, then posts a 1 s delayed call that checks the fragment
     * is still added and active before saving the flag and starting.
     */
    private void showFabSpotlight() {
        if (!BubbleUpnpApp.getInstance2().isSpotlightEnabled())
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs.getBoolean("select_renderer_fab_spotlight_shown", false))
            return;

        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private void showSpotlight(SharedPreferences preferences) {
                if (isAdded() && isActive() && MainTabActivity.getInstance() != null) {
                    preferences.edit().putBoolean("select_renderer_fab_spotlight_shown", true).commit();
                    MainTabActivity.getInstance().closeDrawer(false);

                    com.takusemba.spotlight.target.SimpleTarget.Builder targetBuilder = new com.takusemba.spotlight.target.SimpleTarget.Builder(getActivity());
                    targetBuilder.setPoint(fab);
                    targetBuilder.setShape(new com.takusemba.spotlight.shape.Circle(DisplayUtils.dipToPx(getActivity(), 64.0f)));
                    targetBuilder.setTitle(getString(R.string.select_renderer));
                    targetBuilder.setDescription(getString(R.string.select_renderer_spotlight_desc));
                    com.takusemba.spotlight.target.SimpleTarget target = targetBuilder.build();

                    Spotlight newSpotlight = Spotlight.with(getActivity());
                    newSpotlight.setOverlayColor(R.color.spotlight_overlay);
                    newSpotlight.setAnimation(new DecelerateInterpolator(2.0f));
                    newSpotlight.setTargets(new com.takusemba.spotlight.target.SimpleTarget[]{target});
                    newSpotlight.setClosedOnTouchedOutside(true);
                    spotlight = newSpotlight;
                    spotlight.start();
                }
            }

            @Override
            public void onGlobalLayout() {
                fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                handler.postDelayed(() -> showSpotlight(prefs), 1000L);
            }
        };
        fab.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    private void showInstallPdfReaderDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(getActivity(), 0, BubbleUpnpApp.getInstance2().getString(R.string.booklet),
                BubbleUpnpApp.getInstance2().getString(R.string.install_pdf_reader_app));
        builder.setPositiveButton(R.string.close, null);
        AppUtils.showDialog(builder);
    }

    private void enqueueIntent(Intent intent, int enqueueMode) {
        // The mode travels in the enqueue_mode extra of the same intent handed to the service.
        intent.putExtra("enqueue_mode", enqueueMode);
        upnpService.playIntent(getActivity(), intent);

        // close the UI when playing directly, unless a stream extractor still has to be installed
        if (enqueueMode == 1 && isAdded() && (!ExtractStreamURLServlet.isLocalExtractorSupported()
                || ExtractStreamURLServlet.getUseCloudExtractor() || ExtractStreamURLServlet.isExtractorInstalled())) {
            getActivity().finish();
        }
    }

    /**
     * Buffering progress is drawn for proxied items until cacheStatus reaches 2, and for Dropbox
     * objects; false without a service.
     */
    private boolean showBufferingProgress(DIDLItem item) {
        if (upnpService == null)
            return false;

        if (upnpService.isProxiedItem(lastItem) && cacheStatus != 2) {
            return true;
        }

        return DropboxFolderContainer.isDropboxObject(item);
    }

    /**
     * Warns once about ReplayGain, tracked by a preference, and only while the fragment is added.
     */
    private void showReplayGainWarning() {
        if (!isAdded())
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
        if (prefs.getBoolean("replaygain_warning_dialog_shown", false))
            return;

        prefs.edit().putBoolean("replaygain_warning_dialog_shown", true).commit();

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(getActivity(), 0, getString(R.string.warning), getString(R.string.replaygain_warning_dialog_text));
        builder.setPositiveButton(android.R.string.ok, null);
        AppUtils.showDialog(builder);
    }

    private void onMinus5Click(TextView durationView, View view) {
        adjustSleepTimer(-5, durationView);
    }

    /**
     * Hours, minutes and seconds are summed into seconds, e.g. 1:02:03 gives 3723; the seek is
     * sent only below the position bar's max, which onTimeChange sets to the duration.
     */
    private void showSeekToPositionDialog() {
        com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder picker = new com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder();
        picker.setFragmentManager(getFragmentManager());
        picker.setStyleResId(DisplayPrefsActivity.isDarkTheme(DisplayPrefsActivity.getThemeIndex())
                ? R.style.BetterPickersDialogFragment_Custom
                : R.style.BetterPickersDialogFragment_Light_Custom);
        picker.addHmsPickerDialogHandler(new com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment.HmsPickerDialogHandlerV2() {
            @Override
            public void onDialogHmsSet(int reference, boolean negative, int hours, int minutes, int seconds) {
                if (upnpService == null)
                    return;

                int position = hours * 3600 + minutes * 60 + seconds;
                if (position < trackPosBar.getMax()) {
                    upnpService.seek(position);
                } else {
                    AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), "Invalid seek position");
                }
            }
        });
        picker.show();
    }

    /**
     * Picking a sender points the LinnDS receiver service at the sender's resource URI and
     * metadata, waits 500 ms on the calling thread, then sends play. populateSenderList fills the
     * list; if it returns false no dialog is shown.
     */
    private void showSenderDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity());

        senderListView = new ListView(getActivity());
        senderListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        senderListView.setItemsCanFocus(false);
        senderListView.setDividerHeight(0);
        senderListView.setDivider(null);
        senderListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        senderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissSenderDialog();

                // The sender list may have changed since the dialog opened, so positions past its
                // end are dropped.
                if (position >= openHomeSenders.size())
                    return;

                DavaarPlayerService receiverService = ((LinnDS) renderer).getReceiverService();
                if (receiverService == null)
                    return;

                DavaarStatusService senderService = openHomeSenders.get(position).getSenderService();
                String uri = senderService.getResourceUri();
                if (uri == null) {
                    log.warning("OpenHome sender has no uri");
                    return;
                }
                try {
                    receiverService.setSender(uri, senderService.getMetadata());
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        // ignored
                    }
                    receiverService.sendPlay();
                } catch (org.jupnp.model.action.ActionException e) {
                    upnpService.showActionError(e);
                }
            }
        });
        // Listeners are set before populating because populateSenderList can close the dialog and
        // null senderListView.
        if (!populateSenderList())
            return;

        builder.setView(senderListView);
        builder.setTitle(R.string.select_sender);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissSenderDialog();
            }
        });

        senderDialog = AppUtils.showDialog(builder);
    }

    private void onPlus5Click(TextView durationView, View view) {
        adjustSleepTimer(5, durationView);
    }

    /**
     * Lists only visible sources and pre-checks the current one; a pick switches the renderer
     * source, reports action errors through the service, and closes the dialog.
     */
    private void showSourceDialog() {
        if (renderer == null)
            return;

        final List<Source> sources = renderer.getSources().getVisibleOnlySources();
        if (sources.isEmpty())
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity());

        ListView listView = new ListView(getActivity());
        listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        listView.setItemsCanFocus(false);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (renderer != null && position < sources.size()) {
                    try {
                        renderer.setSource((Source) sources.get(position));
                    } catch (org.jupnp.model.action.ActionException e) {
                        upnpService.showActionError(e);
                    }
                    dismissSourceDialog();
                }
            }
        });

        listView.setAdapter(new SourceListAdapter(getActivity(), sources));

        // indexOf gives -1 when the current source is not among the visible ones, and then nothing
        // is checked.
        int pos = sources.indexOf(source);
        if (pos != -1) {
            listView.setItemChecked(pos, true);
        }

        builder.setView(listView);
        builder.setTitle(R.string.source);
        builder.setOnCancelListener(AppUtils::dismissDialog);

        sourceDialog = AppUtils.showDialog(builder);
    }

    private void onMinus1Click(TextView durationView, View view) {
        adjustSleepTimer(-1, durationView);
    }

    /**
     * Each button nudges the offset by its step through adjustSubtitleOffset, and clear subtracts
     * the current offset to return to zero. Changes reach the renderer at once; the Close button
     * saves the subtitles only when the offset differs from its value at opening.
     */
    private void showSubtitleTimingDialog() {
        if (!(renderer instanceof ChromecastRenderer))
            return;

        ChromecastRenderer castRenderer = (ChromecastRenderer) renderer;
        ChromecastRenderer.ChromecastSubtitle subtitle = castRenderer.getSubtitle();
        if (subtitle == null)
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity());
        builder.setTitle(R.string.adjust_timing);
        builder.setCancelable(false);
        View view = getActivity().getLayoutInflater().inflate(R.layout.subtitles_adjust_timings_dialog, null);
        builder.setView(view);

        // Value at opening, compared on Close to decide whether saving is needed.
        double offsetSec = subtitle.getOffsetSec();
        TextView offsetView = (TextView) view.findViewById(R.id.offset);
        offsetView.setText(MainFragmentBase.formatOffset(offsetSec));

        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleOffset(castRenderer, offsetView, -subtitle.getOffsetSec());
            }
        });
        view.findViewById(R.id.minus_milli).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleOffset(castRenderer, offsetView, -0.001);
            }
        });
        view.findViewById(R.id.plus_milli).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleOffset(castRenderer, offsetView, 0.001);
            }
        });
        view.findViewById(R.id.minus_deci).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleOffset(castRenderer, offsetView, -0.01);
            }
        });
        view.findViewById(R.id.plus_deci).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleOffset(castRenderer, offsetView, 0.01);
            }
        });
        view.findViewById(R.id.minus_centi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleOffset(castRenderer, offsetView, -0.1);
            }
        });
        view.findViewById(R.id.plus_centi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleOffset(castRenderer, offsetView, 0.1);
            }
        });
        view.findViewById(R.id.minus1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleOffset(castRenderer, offsetView, -1.0);
            }
        });
        view.findViewById(R.id.plus1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustSubtitleOffset(castRenderer, offsetView, 1.0);
            }
        });
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (offsetSec != subtitle.getOffsetSec()) {
                    try {
                        castRenderer.saveSubtitles();
                    } catch (IOException | org.json.JSONException e) {
                        AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), String.format("failed to save offset to file: %s", org.seamless.util.Exceptions.getMessage(e)));
                    }
                }
            }
        });
        AppUtils.showDialog(builder);
    }

    /**
     * Describes where the current item's subtitles come from (none, the media server, or a local
     * file), lets the user switch sending subtitles to UPnP AV renderers, and, unless they sit on
     * the media server, offers download, file pick, embedded extraction and deletion.
     */
    private void showSubtitlesDialog() {
        if (upnpService == null || renderer == null || !isAdded())
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity());
        builder.setTitle(BubbleUpnpApp.getInstance2().getString(R.string.external_subtitles));
        View view = getActivity().getLayoutInflater().inflate(R.layout.subtitles_dialog, null);
        builder.setView(view);

        String subtitleURI = lastItem.getSubtitleURI();
        String locationText;
        File localFile;
        String detailsText;
        boolean storedOnMediaServer;
        if (subtitleURI == null) {
            locationText = BubbleUpnpApp.getInstance2().getString(R.string.none);
            localFile = null;
            detailsText = null;
            storedOnMediaServer = false;
        } else {
            // A subtitle URI without a local file counts as stored on the media server, which
            // later hides every action that changes local subtitles.
            localFile = com.evvera.android.bubbleupnp.AppUtils.getLocalSubtitleFile(subtitleURI);
            if (localFile == null) {
                locationText = BubbleUpnpApp.getInstance2().getString(R.string.yes_stored_on_media_server);
                if (renderer instanceof UPnPAVRenderer) {
                    detailsText = BubbleUpnpApp.getInstance2().getString(R.string.send_subtitles_details);
                } else {
                    detailsText = null;
                }
                storedOnMediaServer = true;
            } else {
                locationText = BubbleUpnpApp.getInstance2().getString(R.string.yes_stored_locally, localFile.getPath());
                detailsText = null;
                storedOnMediaServer = false;
            }
            // UPnP AV renderers get a remote-control hint appended to any existing text; Fire TV
            // gets its own text in place of it.
            if (renderer instanceof UPnPAVRenderer) {
                String useRemoteText = BubbleUpnpApp.getInstance2().getString(R.string.send_subtitles_details_use_remote);
                if (detailsText == null) {
                    detailsText = useRemoteText;
                } else {
                    detailsText = String.format("%s %s", detailsText, useRemoteText);
                }
            } else if (renderer instanceof FireTV) {
                detailsText = BubbleUpnpApp.getInstance2().getString(R.string.send_subtitles_details_use_remote_firetv);
            }
        }

        String location = String.format("%s: %s", StringUtils.capitalize(BubbleUpnpApp.getInstance2().getString(R.string.subtitles)), locationText);
        ((TextView) view.findViewById(R.id.subtitles_location)).setText(location);
        if (detailsText != null) {
            TextView detailsTextView = (TextView) view.findViewById(R.id.send_subtitles_details);
            detailsTextView.setVisibility(View.VISIBLE);
            detailsTextView.setText(detailsText);
        }

        CheckBox sendToRendererBox = (CheckBox) view.findViewById(R.id.send_subtitles_to_renderer);
        boolean sendToRenderer = NowPlayingPrefsActivity.isUpnpavSubtitlesEnabled();
        // Without a subtitle URI the checkbox shows the stored setting but cannot be changed.
        sendToRendererBox.setEnabled(subtitleURI != null);
        sendToRendererBox.setChecked(sendToRenderer);
        sendToRendererBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The setting is global: it is stored, pushed to every known UPnP AV renderer, and
                // needs a restart of the playing video.
                NowPlayingPrefsActivity.setUpnpavSubtitlesEnabled(isChecked);
                if (upnpService != null)
                    for (AbstractRenderer r : upnpService.getRenderers().values())
                        if (r instanceof UPnPAVRenderer)
                            ((UPnPAVRenderer) r).setSubtitlesEnabled(isChecked);
                if (upnpService != null && isAdded() && upnpService.getPlaylist().getState() != Player.TransportState2.Stopped) {
                    AppUtils.showShortToast(getActivity(), BubbleUpnpApp.getInstance2().getString(R.string.you_must_restart_the_video_to_apply_changes));
                }
            }
        });
        builder.setNegativeButton(R.string.close, null);
        androidx.appcompat.app.AlertDialog dialog = AppUtils.showDialog(builder);

        if (storedOnMediaServer) {
            view.findViewById(R.id.download_from_opensubtitles_org).setVisibility(View.GONE);
            view.findViewById(R.id.choose_srt_subtitle_file).setVisibility(View.GONE);
            view.findViewById(R.id.delete_local_subtitles).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.download_from_opensubtitles_org).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.dismissDialog(dialog);
                    OpenSubtitlesHelper.searchSubtitles(getActivity(), lastItem, lastDownloadCallback);
                }
            });
            view.findViewById(R.id.choose_srt_subtitle_file).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.dismissDialog(dialog);
                    pickSubtitleFile(1001);
                }
            });
            // Embedded extraction is offered only for containers that isMkvMp4MovWebmVideo
            // accepts; otherwise the button keeps its layout visibility.
            if (isMkvMp4MovWebmVideo(lastItem)) {
                View extractButton = view.findViewById(R.id.extract_embedded_subtitle);
                extractButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.dismissDialog(dialog);
                        extractEmbeddedSubtitle(lastItem, lastDownloadCallback);
                    }
                });
                extractButton.findViewById(R.id.extract_embedded_subtitle).setVisibility(View.VISIBLE);
            }
            Button deleteButton = (Button) view.findViewById(R.id.delete_local_subtitles);
            // Deletion is offered only for a writable local file; after deleting, handleFile(null)
            // runs the shared subtitle update without a file and, if that succeeds, the dialog is
            // rebuilt to show the new state.
            if (localFile != null && localFile.canWrite()) {
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        com.evvera.android.bubbleupnp.AppUtils.deleteLocalSubtitle(getActivity(), lastItem, new Runnable() {
                            @Override
                            public void run() {
                                if (lastDownloadCallback.handleFile(null)) {
                                    AppUtils.dismissDialog(dialog);
                                    showSubtitlesDialog();
                                }
                            }
                        });
                    }
                });
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    private void onPlus1Click(TextView durationView, View view) {
        adjustSleepTimer(1, durationView);
    }

    /**
     * One button both starts and stops: with no timer it starts one from the stored duration (20
     * minutes by default) and the end-of-track option; with a timer running it stops it.
     */
    private void onSleepTimerDialogPositive(AndroidUpnpService.SleepTimer sleepTimer, CheckBox playUntilEndOfTrackCheckBox, DialogInterface dialog, int which) {
        if (sleepTimer == null) {
            long durationMinutes = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).getLong("sleepTimerDurationMin", 20L);
            upnpService.startSleepTimer((int) durationMinutes, playUntilEndOfTrackCheckBox.isChecked());
        } else {
            upnpService.stopSleepTimer();
        }
    }

    private void onSleepTimerDialogCancel(DialogInterface dialog) {
    }

    private void onSleepTimerDialogNegative(DialogInterface dialog, int which) {
    }

    /**
     * Builds the overflow popup from current state each time it opens; ids added here are handled
     * in handleMenuItem. Items are added first, then a second pass sets enabled states and the
     * mute title and icon.
     */
    private void populateOverflowMenu(Menu menu) {
        if (upnpService == null)
            return;

        // Metadata and IMDb entries need a real item from a playlist source; IMDb also needs a
        // video.
        if (lastItem != DIDLItem.NullItem && source != null && source.isPlaylist()) {
            if (lastItem.isVideo()) {
                menu.add(Menu.NONE, 1008, Menu.NONE, R.string.view_on_imdb);
            }
            menu.add(Menu.NONE, 1005, Menu.NONE, R.string.show_metadata);
        }
        // Seek-to-position needs a playlist source, an audio or video item, an enabled position
        // bar and a positive known duration.
        if (source != null && source.isPlaylist() && lastItem.isAudioOrVideo() && trackPosBar.isEnabled() && currentDurationSec > 0L) {
            menu.add(Menu.NONE, 382, Menu.NONE, R.string.seek_to_position);
        }
        // Mute appears here only when the volume panel with its own mute button is hidden; its
        // empty title is replaced in the second pass.
        if (volumePanel == null || volumePanel.getVisibility() != View.VISIBLE) {
            menu.add(Menu.NONE, 383, Menu.NONE, "");
        }
        if (renderer != null && renderer.hasStandby()) {
            MenuItem standbyItem = menu.add(Menu.NONE, 384, Menu.NONE, R.string.standby);
            standbyItem.setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getPower()));
            if (DisplayUtils.isXLargeScreen(getActivity())) {
                standbyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        if (renderer != null && renderer.getSources().getVisibleOnlySources().size() > 1) {
            menu.add(Menu.NONE, 398, Menu.NONE, R.string.source);
        }
        if (!openHomeSenders.isEmpty() && renderer instanceof LinnDS && ((LinnDS) renderer).getReceiverService() != null) {
            MenuItem songcastItem = menu.add(Menu.NONE, 394, Menu.NONE, R.string.songcast);
            if (DisplayUtils.isLargeScreen(getActivity())) {
                songcastItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        if (upnpService.isLocalRenderer(renderer)) {
            menu.add(Menu.NONE, 390, Menu.NONE, R.string.equalizer);
        }
        // ReplayGain modes form the exclusive checkable group 2000; the parent shows checked for
        // track or album and is disabled when the service has no ReplayGain processor for the
        // renderer.
        if (renderer != null && BubbleUpnpApp.getInstance2().hasLocalLibrary()) {
            SubMenu replayGainMenu = menu.addSubMenu(R.string.replaygain);
            replayGainMenu.getItem().setCheckable(true);
            replayGainMenu.getItem().setEnabled(upnpService.getReplayGainProcessor(renderer) != null);
            String replayGainMode = NowPlayingPrefsActivity.getReplayGainMode();
            MenuItem dropItem = replayGainMenu.add(2000, 2001, Menu.NONE, R.string.do_not_apply_replaygain);
            MenuItem trackItem = replayGainMenu.add(2000, 2002, Menu.NONE, R.string.apply_track_replaygain);
            MenuItem albumItem = replayGainMenu.add(2000, 2003, Menu.NONE, R.string.apply_album_replaygain);
            replayGainMenu.setGroupCheckable(2000, true, true);
            if ("drop".equals(replayGainMode)) {
                replayGainMenu.getItem().setChecked(false);
                dropItem.setChecked(true);
            } else if ("track".equals(replayGainMode)) {
                replayGainMenu.getItem().setChecked(true);
                trackItem.setChecked(true);
            } else if ("album".equals(replayGainMode)) {
                replayGainMenu.getItem().setChecked(true);
                albumItem.setChecked(true);
            }
            menu.add(Menu.NONE, 388, Menu.NONE, getString(R.string.shuffle_x, getString(R.string.library)));
        }
        if (blarghEnabled) {
            log.severe("added blargh to menu");
            menu.add(Menu.NONE, 392, Menu.NONE, "Blargh");
        }
        // Album, artist, booklet, saved-playlist and favorites entries apply to audio from a
        // playlist source; favorites depend on whether the item is a Tidal or Qobuz object.
        if (lastItem.isAudio() && source != null && source.isPlaylist()) {
            if (lastItem.isDefinedMusicItem()) {
                menu.add(Menu.NONE, 389, Menu.NONE, R.string.booklet);
            }
            menu.add(Menu.NONE, 1000, Menu.NONE, R.string.show_album);
            if (!lastItem.isUnknownArtist()) {
                menu.add(Menu.NONE, 1007, Menu.NONE, BubbleUpnpApp.getInstance2().getString(R.string.albums_by, lastItem.getArtist()));
                menu.add(Menu.NONE, 1012, Menu.NONE, BubbleUpnpApp.getInstance2().getString(R.string.tracks_by, lastItem.getArtist()));
            }
            if (lastItem.isDefinedMusicItem()) {
                if (BubbleUpnpApp.getPlaylistDir() != null) {
                    menu.add(Menu.NONE, 1004, Menu.NONE, R.string.add_to_saved_playlist);
                }
                if (TidalRootContainer.isTidalObject(lastItem)) {
                    menu.add(Menu.NONE, 1009, Menu.NONE, getString(R.string.add_to_x_favorites, getString(R.string.tidal)));
                    if (upnpService.getTidalClient() != null) {
                        menu.add(Menu.NONE, 1011, Menu.NONE, R.string.play_tidal_track_radio);
                    }
                } else if (QobuzContentProvider.isQobuzObject(lastItem)) {
                    menu.add(Menu.NONE, 1010, Menu.NONE, getString(R.string.add_to_x_favorites, getString(R.string.qobuz)));
                }
            }
        }
        if (!BubbleUpnpApp.getInstance2().isEmbeddedMode() && lastItem.isAudioOrVideo() && lastItem.getAlbumArtURI() != null) {
            menu.add(Menu.NONE, 1006, Menu.NONE, R.string.show_in_image_viewer);
        }
        if (renderer != null) {
            menu.add(Menu.NONE, 397, Menu.NONE, R.string.sleep_timer);
        }

        MenuItem sourceItem = menu.findItem(398);
        if (sourceItem != null) {
            sourceItem.setEnabled(renderer != null);
        }
        MenuItem shuffleLibraryItem = menu.findItem(388);
        if (shuffleLibraryItem != null) {
            shuffleLibraryItem.setEnabled(renderer != null && mediaServer != null);
        }
        MenuItem muteItem = menu.findItem(383);
        if (muteItem != null) {
            // The title and icon name the action a tap performs, so while muted they offer unmute.
            int titleId = muted ? R.string.unmute : R.string.mute;
            muteItem.setIcon(muted ? R.drawable.ic_audio_vol : R.drawable.ic_audio_vol_mute);
            muteItem.setTitle(titleId);
            muteItem.setEnabled(renderer != null);
        }
        if (renderer != null && renderer.hasStandby()) {
            MenuItem standbyItem = menu.findItem(384);
            if (standbyItem != null) {
                standbyItem.setEnabled(renderer != null);
            }
        }
    }

    /**
     * Rebuilds the sender adapter from openHomeSenders and finds the entry whose resource URI
     * equals the receiver's current sender URI. Returns false after closing the dialog when there
     * is no list, no LinnDS renderer, no senders or no receiver service.
     */
    private boolean populateSenderList() {
        if (senderListView != null && renderer instanceof LinnDS && !openHomeSenders.isEmpty()) {
            DavaarPlayerService receiverService = ((LinnDS) renderer).getReceiverService();
            if (receiverService == null) {
                dismissSenderDialog();
                return false;
            }

            int lastSenderIndex = -1;
            String lastSenderURI = receiverService.getSenderUri();
            List<org.jupnp.model.meta.Device> senderDevices = new ArrayList<>();
            for (OpenHomeSender sender : openHomeSenders) {
                senderDevices.add(sender.getDevice());
                DavaarStatusService senderService = sender.getSenderService();
                if (senderService.getResourceUri() != null && senderService.getResourceUri().equals(lastSenderURI)) {
                    lastSenderIndex = senderDevices.size() - 1;
                }
            }

            AbstractDeviceListAdapter adapter = new DeviceListAdapter(getActivity(), upnpService, senderDevices);
            senderListView.setAdapter(adapter);
            adapter.setSelectable(false);

            // The match is checked only while the renderer plays from a receiver source; -1 means
            // no sender matched.
            if (source != null && source.isReceiver()) {
                senderListView.setItemChecked(lastSenderIndex, true);
            }
            return true;
        }
        dismissSenderDialog();
        return false;
    }

    /**
     * Adds the delta to the stored duration and ignores results of zero or below, e.g. 3 − 5 gives
     * −2 and leaves 3 stored, while 20 + 5 stores and shows 25.
     */
    private void adjustSleepTimer(int deltaMinutes, TextView durationView) {
        long sleepTimerDurationMinutes = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).getLong("sleepTimerDurationMin", 20L) + deltaMinutes;

        if (sleepTimerDurationMinutes <= 0L)
            return;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).edit();
        editor.putLong("sleepTimerDurationMin", sleepTimerDurationMinutes);
        editor.commit();
        durationView.setText(getResources().getQuantityString(R.plurals.number_of_minutes, (int) sleepTimerDurationMinutes, sleepTimerDurationMinutes));
    }

    private void adjustSubtitleOffset(ChromecastRenderer castRenderer, TextView offsetView, double offsetDeltaSec) {
        // The offset is read back from the label rather than the renderer, so label and renderer
        // stay in step only if every change goes through here.
        String text = offsetView.getText().toString();
        // the displayed offset ends with a unit character
        double offsetSec = Double.valueOf(text.substring(0, text.length() - 1)) + offsetDeltaSec;
        offsetView.setText(MainFragmentBase.formatOffset(offsetSec));

        try {
            castRenderer.setSubtitleOffsetSec(offsetSec);
        } catch (org.jupnp.model.action.ActionException e) {
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), e.getMessage());
        }
    }

    private void changeSubtitlePosition(int deltaPos) {
        if (!(renderer instanceof ChromecastRenderer))
            return;

        try {
            ((ChromecastRenderer) renderer).changeSubtitlePosY(deltaPos);
        } catch (org.jupnp.model.action.ActionException e) {
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), e.getMessage());
        }
    }

    final void showCover(ImageView placeholder, Bitmap bitmap, String coverUri, SelectionState palette) {
        // Full cover update, as opposed to the refresh-only call from the layout listener.
        setCoverBitmap2(placeholder, bitmap, coverUri, palette, false);
    }

    private void changeSubtitleSize2(int deltaSize) {
        if (!(renderer instanceof ChromecastRenderer))
            return;

        try {
            ((ChromecastRenderer) renderer).changeSubtitleSize(deltaSize);
        } catch (org.jupnp.model.action.ActionException e) {
            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), e.getMessage());
        }
    }

    /**
     * Lays out and shows a cover in the given image view: chooses scale type, matrix and top
     * padding from the bitmap and area shapes, picks palettes, recolors controls, sets the bitmap
     * or placeholder icon, and flips the ViewFlipper. With coverRefresh it stops after the layout
     * step.
     */
    private void setCoverBitmap2(ImageView placeholder, Bitmap coverBitmap, String coverUri, SelectionState palette, boolean coverRefresh) {
        // Any deferred cover is superseded by this call.
        delayedCoverData = null;

        // Zero-sized bitmaps are dropped before anything changes; a null bitmap is allowed and
        // shows the item-type icon.
        if (coverBitmap != null && (coverBitmap.getWidth() == 0 || coverBitmap.getHeight() == 0)) {
            log.warning("setCoverBitmap: bitmap with null height or width");
            return;
        }

        // While inactive the arguments are parked for activate and nothing on screen changes.
        if (!isActive()) {
            log.info("setCoverBitmap: fragment not visible, storing delayed run");
            DelayedCoverData data = new DelayedCoverData();
            delayedCoverData = data;
            data.imageView = placeholder;
            data.bitmap = coverBitmap;
            data.coverUri = coverUri;
            data.coverAction = palette;
            return;
        }

        int coverFlipperLayoutHeight = coverFlipperLayout.getHeight();

        log.info(String.format(Locale.ROOT, "setCoverBitmap: coverFlipperLayoutHeight real: %d", coverFlipperLayoutHeight));
        if (coverBitmap == null) {
            log.info("setCoverBitmap: bitmap: null");
        } else {
            log.info(String.format(Locale.ROOT, "setCoverBitmap: bitmap: %dx%d", coverBitmap.getWidth(), coverBitmap.getHeight()));
        }

        // Square-cover mode starts with no top padding, other layouts with coverPaddingPx.
        int topPaddingPx = isCoverSquareMode() ? 0 : coverPaddingPx;

        ImageView.ScaleType scaleType;
        Matrix imageViewMatrix;
        // Fullscreen scaling needs a real bitmap, an item that is not an audio-cast item and the
        // fullscreen preference; otherwise the cover is shown CENTER_INSIDE with the status bar.
        if (coverBitmap != null && !AudioCastDirectory.isAudioCastItem(lastItem) && NowPlayingPrefsActivity.isCoverScaleFullscreen(getActivity())) {
            float bitmapAspectRatio = (float) coverBitmap.getWidth() / coverBitmap.getHeight();
            // Bitmaps within 10% of square count as square, e.g. 1000×1000 gives 1.0; 1600×900
            // gives about 1.78 and is not square.
            boolean bitmapNotSquare = bitmapAspectRatio < 0.9f || bitmapAspectRatio > 1.1f;

            log.info(String.format(Locale.ROOT, "setCoverBitmap: bitmapAspectRatio (w/h): %f, bitmapNotSquare: %s", bitmapAspectRatio, bitmapNotSquare));

            setStatusBarVisible(false);

            float coverFlipperLayoutAspectRatio = (float) coverFlipperLayout.getWidth() / coverFlipperLayoutHeight;
            // The area uses a wider band of 18% around square; the result is logged.
            boolean coverFlipperLayoutNotSquare = coverFlipperLayoutAspectRatio < 0.82f || coverFlipperLayoutAspectRatio > 1.18f;

            log.info(String.format(Locale.ROOT, "setCoverBitmap: coverFlipperLayout: %dx%d", coverFlipperLayout.getWidth(), coverFlipperLayoutHeight));
            log.info(String.format(Locale.ROOT, "setCoverBitmap: coverFlipperLayoutAspectRatio (w/h): %f, coverFlipperLayoutNotSquare: %s", coverFlipperLayoutAspectRatio, coverFlipperLayoutNotSquare));

            // A square cover that is not an image item, with scale mode other than 4, is stretched
            // with FIT_XY and no padding; the status bar stays only in square-cover mode.
            if (NowPlayingPrefsActivity.getScaleCoverMode(getActivity()) != 4 && lastItem.getUpnpClassId() != DIDLItem.ITEM_IMAGE && !bitmapNotSquare) {
                // square cover: stretch it over the whole area
                setStatusBarVisible(isCoverSquareMode());
                scaleType = ImageView.ScaleType.FIT_XY;
                topPaddingPx = 0;
                imageViewMatrix = null;
            } else {
                setStatusBarVisible(true);
                // Example with a 500×500 bitmap, a 1080×900 area, no padding and dpToPx(16) = 48:
                // scaleX 2.16, scaleY 1.8, so padding becomes 48 and scale = min(2.16, 852/500 =
                // 1.704); the scaled width is 852 and the shift 540 − 426 = 114 px.
                if (!bitmapNotSquare && !landscape) {
                    // scale the cover to fit and center it horizontally
                    imageViewMatrix = new Matrix();
                    imageViewMatrix.mapRect(new RectF(0.0f, 0.0f, coverBitmap.getWidth(), coverBitmap.getHeight()));

                    int coverFlipperLayoutHeightMinusPadding = coverFlipperLayoutHeight - topPaddingPx;
                    float scaleX = (float) coverFlipperLayout.getWidth() / coverBitmap.getWidth();
                    float scaleY = (float) coverFlipperLayoutHeightMinusPadding / coverBitmap.getHeight();
                    float scale = Math.min(scaleX, scaleY);

                    log.info(String.format(Locale.ROOT, "setCoverBitmap: coverFlipperLayout (height minus padding): %dx%d", coverFlipperLayout.getWidth(), coverFlipperLayoutHeightMinusPadding));
                    log.info(String.format(Locale.ROOT, "setCoverBitmap: ratio coverFlipperLayout/bitmap: %fx%f", scaleX, scaleY));
                    log.info(String.format(Locale.ROOT, "setCoverBitmap: scale %f along %s", scale, scaleX < scaleY ? "X" : "Y"));

                    // When height limits the scale and there was no padding, padding is restored
                    // and the scale recomputed against the reduced height.
                    if (topPaddingPx == 0 && scaleY < scaleX) {
                        topPaddingPx = coverPaddingPx;
                        float newScaleX = (float) coverFlipperLayout.getWidth() / coverBitmap.getWidth();
                        float newScaleY = (float) (coverFlipperLayoutHeight - topPaddingPx) / coverBitmap.getHeight();
                        scale = Math.min(newScaleX, newScaleY);
                        log.info(String.format(Locale.ROOT, "setCoverBitmap: new scale %f along %s", scale, newScaleX < newScaleY ? "X" : "Y"));
                    }

                    imageViewMatrix.postScale(scale, scale);

                    RectF scaledRect = new RectF(0.0f, 0.0f, coverBitmap.getWidth(), coverBitmap.getHeight());
                    imageViewMatrix.mapRect(scaledRect);

                    // Only horizontal centering; vertically the image stays at the top, below the
                    // padding.
                    imageViewMatrix.postTranslate(coverFlipperLayout.getWidth() / 2.0f - scaledRect.centerX(), 0.0f);
                    scaleType = ImageView.ScaleType.MATRIX;
                } else {
                    // Non-square bitmaps, and square ones in landscape, are fitted and centered by
                    // the view.
                    scaleType = ImageView.ScaleType.FIT_CENTER;
                    imageViewMatrix = null;
                }
            }
        } else {
            setStatusBarVisible(true);
            scaleType = ImageView.ScaleType.CENTER_INSIDE;
            imageViewMatrix = null;
        }

        log.info(String.format(Locale.ROOT, "setCoverBitmap: topPaddingPx: %d", topPaddingPx));

        // Only the top padding changes; the other sides keep their values.
        coverFlipperLayout.setPadding(coverFlipperLayout.getPaddingLeft(),
                topPaddingPx,
                coverFlipperLayout.getPaddingRight(),
                coverFlipperLayout.getPaddingBottom());

        log.info(String.format("setCoverBitmap: scaleType: %s", scaleType.name()));
        placeholder.setScaleType(scaleType);
        placeholder.setImageMatrix(imageViewMatrix);

        // The layout-change listener passes coverRefresh true to redo scale and padding for a new
        // size without touching colors, image or flipper.
        if (coverRefresh) {
            log.info("setCoverBitmap: refresh only");
            return;
        }

        // With color art, the given or extracted palette recolors the background and the controls;
        // without it the theme palette stays, and targetColor takes cover colors only while the
        // status bar is hidden.
        if (colorArtEnabled) {
            if (palette == null)
                currentPalette = getCoverPalette(coverUri, coverBitmap);
            else
                currentPalette = palette;
            targetColor = currentPalette;

            getView().setBackgroundColor(currentPalette.getBackgroundColor());
            int palBestText = getPaletteTextColor();

            if (overflowButton != null)
                overflowButton.setTextColor(palBestText);

            // Shuffle and repeat take the accent color when their mode is on and the toggle-off
            // color when it is 0.
            if (shuffleButton != null)
                shuffleButton.setTextColor(upnpService.getShuffleMode() == 0 ? getToggleOffColor() : getAccentColor());

            if (repeatButton != null)
                repeatButton.setTextColor(upnpService.getRepeatMode() == 0 ? getToggleOffColor() : getAccentColor());

            if (prevButton != null)
                prevButton.setTextColor(palBestText);

            playPauseButton.setTextColor(palBestText);

            if (stopButton != null)
                stopButton.setTextColor(palBestText);

            if (nextButton != null)
                nextButton.setTextColor(palBestText);

            timeElapsedView.setTextColor(palBestText);
            timeRemainingView.setTextColor(palBestText);
            detailsView.setTextColor(palBestText);

            if (muteButton != null)
                muteButton.setTextColor(palBestText);

            if (volumeDecButton != null)
                volumeDecButton.setTextColor(palBestText);

            if (volumeIncButton != null)
                volumeIncButton.setTextColor(palBestText);

            if (volumeBar != null)
                tintSeekBar(volumeBar);
        } else {
            currentPalette = defaultPalette;
            if (statusBarVisible) {
                targetColor = currentPalette;
            } else if (palette == null) {
                targetColor = getCoverPalette(coverUri, coverBitmap);
            } else {
                targetColor = palette;
            }
        }

        // Copied so updateCurrentItem can tint the floating action button with it.
        coverColor = currentPalette;

        if (coverBitmap == null) {
            // No bitmap: an icon for the item type, sized and colored from resources, stands in.
            com.joanzapata.iconify.IconDrawable placeholderIcon = com.evvera.android.bubbleupnp.AppUtils.getIconForObject(lastItem);
            placeholderIcon.sizePx(defaultPlaceholderSize);
            placeholderIcon.alpha(ThemeColors.defaultArtSize);
            placeholderIcon.colorRes(R.color.media_icon_default_color);
            placeholder.setImageDrawable(placeholderIcon);
        } else {
            placeholder.setImageBitmap(coverBitmap);
        }

        tintSeekBar(trackPosBar);

        showFragment(currentPalette);

        // For a stretched cover outside square mode the cover runs under the system bars, so the
        // system UI style is set from the palette's primary text color.
        if (scaleType == ImageView.ScaleType.FIT_XY && !isCoverSquareMode() && MainTabActivity.getInstance() != null) {
            MainTabActivity.getInstance().applyLightSystemUi(currentPalette.getPrimaryTextColor());
        }

        // Flips to the view just filled, then rewrites the item texts so they pick up the new
        // palette colors.
        coverFlipper.showNext();
        updateCurrentItem(lastItem);

        trackInfoPanel.setVisibility(View.VISIBLE);
        getView().findViewById(R.id.now_playing_bottom_half).setVisibility(View.VISIBLE);

        // Menu entries depend on the item and palette, so the options are rebuilt last.
        invalidateOptions();
    }

    private boolean checkPlayItemIntentUri(Intent intent) {
        // Only text/plain intents are inspected: a missing URI or host rejects them, and Google
        // Docs file URLs are rejected with a toast. Other types pass.
        if ("text/plain".equals(intent.getType())) {
            Uri uri = intent.getData();
            if (uri == null) {
                log.warning("checkPlayItemIntentUri: null uri");
                return false;
            }
            if (uri.getHost() == null) {
                log.warning("checkPlayItemIntentUri: null host in uri");
                return false;
            }
            if (uri.toString().startsWith("https://docs.google.com/file")) {
                AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.browse_google_drive_warning, BubbleUpnpApp.getInstance2().getString(R.string.app_name)));
                return false;
            }
        }

        return true;
    }

    private void checkConnectivity() {
        // Only when Wi-Fi, Ethernet and mobile are all down. The positive button tries to enable
        // Wi-Fi, toasting on failure, and then shows the renderer search dialog; the negative
        // exits the app.
        if (!sleepWarningShown && !upnpService.getNetworkManager().isWifiConnected() && !upnpService.getNetworkManager().isEthernetConnected()
                && !upnpService.getNetworkManager().isMobileConnected()) {
            sleepWarningShown = true;
            androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(getActivity(), android.R.drawable.ic_dialog_alert,
                    BubbleUpnpApp.getInstance2().getString(R.string.no_connectivity),
                    String.format(BubbleUpnpApp.getInstance2().getString(R.string.no_connectivity_text),
                            BubbleUpnpApp.getInstance2().getString(R.string.app_name)));
            builder.setPositiveButton(R.string.enable_wifi, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!upnpService.getNetworkManager().enableWifi()) {
                        AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.cannot_enable_wifi));
                    }
                    onNetworkSearchStarted();
                }
            });
            builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BubbleUpnpApp.getInstance2().exitApp(getActivity());
                }
            });
            AppUtils.showDialog(builder);
        }
    }

    /**
     * The view is GONE when StringUtils.isEmpty(text) holds and VISIBLE otherwise.
     */
    private void setTextAndColor(TextView textView, String text, int intColor) {
        textView.setText(text);
        textView.setTextColor(intColor);
        textView.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Ids 100 and 101 are the Chromecast subtitle appearance and color dialogs, 385 and 386 the
     * video and audio track lists, 387 the subtitle list with extra buttons; other ids and a
     * missing renderer give null.
     */
    private Dialog createDialog(int id) {
        if (renderer == null)
            return null;

        if (id == 100)
            return createSubtitleAppearanceDialog();

        if (id == 101)
            return createSubtitleColorDialog();

        switch (id) {
            case 385:
                return createTrackSelectionDialog(R.string.video_track, null, renderer.getVideoTracks(),
                        renderer.getVideoTrackIndex(), false, true, new TrackIndexListener() {
                            @Override
                            public void onTrackSelected(int index) {
                                // The renderer may have changed or gone by the time a track is
                                // chosen, so it is read again here.
                                if (renderer == null)
                                    return;
                                try {
                                    renderer.setVideoTrackIndex(index);
                                } catch (org.jupnp.model.action.ActionException e) {
                                    AppUtils.showLongToast(getActivity(), e.getMessage());
                                }
                            }
                        });

            case 386:
                return createTrackSelectionDialog(R.string.audio_track, null, renderer.getAudioTracks(),
                        renderer.getAudioTrackIndex(), false, true, new TrackIndexListener() {
                            @Override
                            public void onTrackSelected(int index) {
                                if (renderer == null)
                                    return;
                                try {
                                    renderer.setAudioTrackIndex(index);
                                } catch (org.jupnp.model.action.ActionException e) {
                                    AppUtils.showLongToast(getActivity(), e.getMessage());
                                }
                            }
                        });

            case 387: {
                // The buttons row is inflated first so its handlers can dismiss the dialog built
                // around it.
                View buttonsView = getActivity().getLayoutInflater().inflate(R.layout.chromecast_subtitles_dialog_buttons, null);
                androidx.appcompat.app.AlertDialog dialog = createTrackSelectionDialog(R.string.subtitle, buttonsView,
                        renderer.getSubtitles(), renderer.getSubtitleIndex(), true, false, new TrackIndexListener() {
                            @Override
                            public void onTrackSelected(int index) {
                                if (renderer == null)
                                    return;
                                try {
                                    renderer.setSubtitleIndex(index);
                                } catch (org.jupnp.model.action.ActionException e) {
                                    AppUtils.showLongToast(getActivity(), e.getMessage());
                                }
                            }
                        });
                buttonsView.findViewById(R.id.choose_srt_subtitle_file).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.dismissDialog(dialog);
                        pickSubtitleFile(1001);
                    }
                });
                // Downloads and extraction started from this dialog report to a fresh
                // SavedFileHandler rather than lastDownloadCallback.
                MainFragmentBase.SubtitleDownloadCallback downloadCallback = new SavedFileHandler(this);
                buttonsView.findViewById(R.id.download_from_opensubtitles_org).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.dismissDialog(dialog);
                        OpenSubtitlesHelper.searchSubtitles(getActivity(), lastItem, downloadCallback);
                    }
                });
                if (isMkvMp4MovWebmVideo(lastItem)) {
                    View extractButton = buttonsView.findViewById(R.id.extract_embedded_subtitle);
                    extractButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.dismissDialog(dialog);
                            extractEmbeddedSubtitle(lastItem, downloadCallback);
                        }
                    });
                    extractButton.findViewById(R.id.extract_embedded_subtitle).setVisibility(View.VISIBLE);
                }
                buttonsView.findViewById(R.id.clear_subtitles_list).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.dismissDialog(dialog);
                        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createTextDialogBuilder(getActivity(),
                                BubbleUpnpApp.getInstance2().getString(R.string.ask_clear_subtiles));
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface confirmDialog, int which) {
                                // The confirmation can arrive after the renderer changed, so the
                                // type is checked again before deleting the subtitle meta file.
                                if (!(renderer instanceof ChromecastRenderer))
                                    return;
                                ((ChromecastRenderer) renderer).deleteSubtitleMetaFile();
                            }
                        });
                        AppUtils.showDialog(builder);
                    }
                });
                buttonsView.findViewById(R.id.change_subtitles_appearance).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.dismissDialog(dialog);
                        showDialogById(100);
                    }
                });
                buttonsView.findViewById(R.id.adjust_timing).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.dismissDialog(dialog);
                        showSubtitleTimingDialog();
                    }
                });
                // Close only dismisses; a track choice applies as soon as it is picked.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, BubbleUpnpApp.getInstance2().getString(R.string.close), (DialogInterface.OnClickListener) null);
                return dialog;
            }

            default:
                return null;
        }
    }

    private void setMute(boolean mute) {
        // Sends the mute request and shows a main-tab message; the mute button itself is redrawn
        // later by onMuteChange.
        if (upnpService == null || !isAdded())
            return;

        upnpService.setMute(mute);
        com.evvera.android.bubbleupnp.AppUtils.MaterialIcons icons = com.evvera.android.bubbleupnp.AppUtils.materialIcons;
        com.joanzapata.iconify.Icon icon = mute ? icons.getVolumeMute() : icons.getVolumeUp();
        int msgId = mute ? R.string.muted : R.string.unmuted;
        com.evvera.android.bubbleupnp.AppUtils.showIconInMainTab(icon, BubbleUpnpApp.getInstance2().getString(msgId));
    }

    /**
     * Each control applies its change to the renderer at once: font, size, vertical position,
     * color, bold and background opacity. Returns null when the renderer is not a Chromecast or
     * offers no fonts.
     */
    private Dialog createSubtitleAppearanceDialog() {
        if (!(renderer instanceof ChromecastRenderer))
            return null;

        ChromecastRenderer castRenderer = (ChromecastRenderer) renderer;
        List<String> subtitleFontNames = castRenderer.getSubtitleFontNames();
        if (subtitleFontNames.isEmpty())
            return null;

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity());
        builder.setTitle(R.string.subtitle_appearance);
        builder.setNegativeButton(R.string.close, null);
        String[] fontNames = new String[subtitleFontNames.size()];
        subtitleFontNames.toArray(fontNames);
        builder.setSingleChoiceItems(fontNames, castRenderer.getSubtitleFontIndex(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    castRenderer.setSubtitleFontIndex(which);
                } catch (org.jupnp.model.action.ActionException e) {
                    AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), e.getMessage());
                }
            }
        });

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.subtitle_appearance_dialog, null);
        ((Button) view.findViewById(R.id.inc_size)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSubtitleSize2(1);
            }
        });
        ((Button) view.findViewById(R.id.dec_size)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSubtitleSize2(-1);
            }
        });
        ((Button) view.findViewById(R.id.up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSubtitlePosition(-1);
            }
        });
        ((Button) view.findViewById(R.id.down)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSubtitlePosition(1);
            }
        });
        ((Button) view.findViewById(R.id.color)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogById(101);
            }
        });

        CheckBox boldBox = (CheckBox) view.findViewById(R.id.bold);
        boldBox.setChecked(castRenderer.getSubtitleBold());
        boldBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box reads the current renderer at click time rather than the captured one.
                if (!(renderer instanceof ChromecastRenderer))
                    return;
                ChromecastRenderer currentRenderer = (ChromecastRenderer) renderer;
                try {
                    currentRenderer.setSubtitleBold(((CheckBox) v).isChecked());
                } catch (org.jupnp.model.action.ActionException e) {
                    AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), e.getMessage());
                }
            }
        });

        SeekBar opacityBar = (SeekBar) view.findViewById(R.id.opacity);
        // Opacity 0–1 maps linearly onto the bar, e.g. max 100 and opacity 0.6 give progress 60,
        // and progress is divided back on change.
        double maxOpacity = opacityBar.getMax();
        double subtitleBackgroundOpacity = castRenderer.getSubtitleBackgroundOpacity();
        opacityBar.setProgress((int) (maxOpacity * subtitleBackgroundOpacity));
        opacityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double opacity = (double) progress / (double) seekBar.getMax();
                try {
                    castRenderer.setSubtitleBackgroundOpacity(opacity);
                } catch (org.jupnp.model.action.ActionException e) {
                    AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), e.getMessage());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        builder.setView(view);
        return builder.create();
    }

    /**
     * Colors travel as #rrggbb strings: parsing drops the # and forces full alpha, and applyColor
     * masks alpha off again, e.g. 0xFF12AB34 becomes #12ab34. Live changes and OK apply the color,
     * while cancel restores the one at opening.
     */
    private Dialog createSubtitleColorDialog() {
        if (!(renderer instanceof ChromecastRenderer))
            return null;

        ChromecastRenderer castRenderer = (ChromecastRenderer) renderer;
        // colors are stored as "#rrggbb", force them opaque
        int initialColor = Integer.parseInt(castRenderer.getSubtitleColor().substring(1), 16) | 0xff000000;
        int defaultColor = Integer.parseInt(castRenderer.getSubtitleDefaultColor().substring(1), 16) | 0xff000000;
        return new yuku.ambilwarna.AmbilWarnaDialog(getActivity(), initialColor, Integer.valueOf(defaultColor), new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onColorChanged(int color) {
                applyColor(color);
            }

            @Override
            public void onOk(yuku.ambilwarna.AmbilWarnaDialog colorDialog, int color) {
                applyColor(color);
            }

            @Override
            public void onCancel(yuku.ambilwarna.AmbilWarnaDialog colorDialog) {
                applyColor(initialColor);
            }

            private void applyColor(int color) {
                String colorText = String.format(Locale.ROOT, "#%06x", color & 0xffffff);
                try {
                    castRenderer.setSubtitleColor(colorText);
                } catch (org.jupnp.model.action.ActionException e) {
                    AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), e.getMessage());
                }
            }
        }).getDialog();
    }

    /**
     * Stores the item and refreshes the texts: for playlist or receiver sources audio shows artist
     * and album, other items show them empty, and a stopped playlist resets the time to zero
     * against the item's duration. With metatext active the texts are rewritten unchanged to pick
     * up new colors.
     */
    private void updateCurrentItem(DIDLItem item) {
        lastItem = item;

        String newArtist;
        String newAlbum;
        if (source != null && (source.isPlaylist() || source.isReceiver()) && lastItem != DIDLItem.NullItem) {
            if (lastItem.isAudio()) {
                newArtist = com.evvera.android.bubbleupnp.AppUtils.getArtistLabel(item);
                newAlbum = item.getAlbum();
            } else {
                newArtist = "";
                newAlbum = "";
            }
            if (player.getPlaylist().getState() == Player.TransportState2.Stopped) {
                onTimeChange(0L, item.getDuration());
            }
        } else {
            newArtist = "";
            newAlbum = "";
        }

        if (metaTextActive) {
            setTitleText(titleView.getText().toString());
            setArtistText(artistView.getText().toString());
            setAlbumText(albumView.getText().toString());
        } else {
            setTitleText(com.evvera.android.bubbleupnp.AppUtils.getTrackLabelWithPlaylist(item, player.getPlaylist()));
            setArtistText(newArtist);
            setAlbumText(newAlbum);
        }

        if (genreView != null) {
            genreView.setText(com.evvera.android.bubbleupnp.AppUtils.getGenreAndYearLabel(item));
            if (colorArtEnabled) {
                genreView.setTextColor(getPaletteTextColor());
            }
        }

        // With no item the details line is cleared as well.
        if (lastItem == DIDLItem.NullItem) {
            setDetailsText("");
        }

        // Square-cover mode depends on the item type, so the main activity is told whenever the
        // item changes while active.
        if (isActive())
            getMainTabActivity().setCoverSquareMode(isCoverSquareMode());

        if (fab != null)
            com.evvera.android.bubbleupnp.AppUtils.setFabColors(fab, coverColor);
    }

    private void dismissEnqueueDialog() {
        AppUtils.dismissDialog(booletDialog);
        booletDialog = null;
    }

    /**
     * Mode 1 repeats the playlist, 2 the track with the repeat-one icon, anything else is off; the
     * text becomes the content description and, with showToast, a main-tab message.
     */
    private void updateRepeatState(int repeat, boolean showToast) {
        com.evvera.android.bubbleupnp.AppUtils.PlayerIcons icons = com.evvera.android.bubbleupnp.AppUtils.playerIcons;
        com.joanzapata.iconify.Icon repeatIcon = icons.getRepeat();
        String repeatMsg;

        if (repeat == 1) {
            repeatMsg = BubbleUpnpApp.getInstance2().getString(R.string.repeat_x, getString(R.string.playlist));
        } else if (repeat == 2) {
            repeatIcon = icons.getRepeatOne();
            repeatMsg = BubbleUpnpApp.getInstance2().getString(R.string.repeat_track);
        } else {
            repeatMsg = BubbleUpnpApp.getInstance2().getString(R.string.repeat_off);
        }

        if (repeatButton != null)
            repeatButton.setContentDescription(repeatMsg);

        if (showToast)
            com.evvera.android.bubbleupnp.AppUtils.showIconInMainTab(repeatIcon, repeatMsg);
    }

    private void dismissLoadingPlaylistDialog() {
        AppUtils.dismissDialog(loadingPlaylistDialog);
        loadingPlaylistDialog = null;
    }

    private void clearKeepScreenOn() {
        // The window belongs to the activity, which is unavailable once the fragment is detached.
        if (!isAdded())
            return;

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void dismissSenderDialog() {
        AppUtils.dismissDialog(senderDialog);
        senderDialog = null;
        senderListView = null;
    }

    private void setKeepScreenOn() {
        if (!isAdded())
            return;

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void dismissSourceDialog() {
        AppUtils.dismissDialog(sourceDialog);
        sourceDialog = null;
    }

    /**
     * Keeps the screen on only when all hold: external power (lastUnplugged false, so no broadcast
     * yet counts as no), the keep-screen-on preference, an active fragment and a Playing playlist;
     * anything else clears the flag.
     */
    private void updateScreenFlags() {
        if (player != null && player.getPlaylist() != null && lastUnplugged != null && !lastUnplugged
                && NowPlayingPrefsActivity.isKeepScreenOn(BubbleUpnpApp.getInstance2()) && isActive()
                && player.getPlaylist().getState() == Player.TransportState2.Playing) {
            setKeepScreenOn();
            return;
        }
        clearKeepScreenOn();
    }

    /**
     * Central dispatch by item id for the toolbar, the overflow popup and cover taps; returns true
     * when handled. Track and subtitle ids open the Chromecast dialogs for a Chromecast renderer
     * and the generic subtitles dialog otherwise.
     */
    private boolean handleMenuItem(int id) {
        switch (id) {
            case 381:
                BubbleUpnpApp.getInstance2().exitApp(getActivity());
                return true;

            case 382:
                showSeekToPositionDialog();
                return false;

            case 383:
                setMute(!muted);
                return true;

            case 384:
                if (upnpService != null)
                    upnpService.setStandby(!standby);
                return true;

            case 385:
            case 386:
            case 387:
                if (renderer instanceof ChromecastRenderer) {
                    showDialogById(id);
                } else {
                    showSubtitlesDialog();
                }
                return true;

            case 388:
                showShuffleLibraryDialog();
                return true;

            case 389:
                showBooklet(lastItem, true);
                return true;

            case 390:
                showEqualizer();
                return true;

            case 392:
                blarghEnabled ^= true;
                log.severe("toggle show blargh to: " + blarghEnabled);
                invalidateOptions();
                return true;

            case 394:
                showSenderDialog();
                return true;

            case 397:
                showSleepTimerDialog();
                return true;

            case 398:
                showSourceDialog();
                return true;

            case 1000:
                getMainTabActivity().showAlbum(lastItem);
                return true;

            case 1004:
                showAddToPlaylistDialog(Collections.singletonList(lastItem), null, R.string.select_playlist, false);
                return true;

            case 1005:
                com.evvera.android.bubbleupnp.AppUtils.showItemMetadata(getActivity(), upnpService, lastItem, null);
                return true;

            case 1006:
                com.evvera.android.bubbleupnp.AppUtils.openImageViewer(getActivity(), lastItem.getAlbumArtURI());
                return true;

            case 1007:
                getMainTabActivity().showAlbumsByArtist(lastItem.getArtist());
                return true;

            case 1008:
                com.evvera.android.bubbleupnp.AppUtils.showVideoTraktInfo(getActivity(), lastItem);
                return true;

            case 1009: {
                LibraryFragment fragment = getMainTabActivity().getLibraryFragment();
                if (fragment != null)
                    fragment.addToTidalFavorites(lastItem);
                return true;
            }

            case 1010: {
                LibraryFragment fragment = getMainTabActivity().getLibraryFragment();
                if (fragment != null)
                    fragment.addToQobuzFavorites(lastItem);
                return true;
            }

            case 1011: {
                LibraryFragment fragment = getMainTabActivity().getLibraryFragment();
                if (fragment != null)
                    fragment.playTidalTrackRadio(lastItem, true);
                return true;
            }

            case 1012:
                getMainTabActivity().showTracksByArtist(lastItem.getArtist());
                return true;

            // replaygain
            case 2001:
                NowPlayingPrefsActivity.setReplayGainMode("drop");
                invalidateOptions();
                return true;

            case 2002:
                NowPlayingPrefsActivity.setReplayGainMode("track");
                // Track and album modes warn, once through a preference; drop does not.
                showReplayGainWarning();
                invalidateOptions();
                return true;

            case 2003:
                NowPlayingPrefsActivity.setReplayGainMode("album");
                showReplayGainWarning();
                invalidateOptions();
                return true;

            default:
                return false;
        }
    }

    private void tintSeekBar(SeekBar seekBar) {
        // The default palette clears any tint; another palette tints track and thumb with its
        // tertiary text color. The thumb is mutated so the tint stays off other users of the same
        // drawable.
        if (currentPalette == defaultPalette) {
            seekBar.getProgressDrawable().clearColorFilter();
            seekBar.getThumb().mutate().clearColorFilter();
        } else {
            seekBar.getProgressDrawable().setColorFilter(currentPalette.getTertiaryTextColor(), PorterDuff.Mode.SRC_ATOP);
            seekBar.getThumb().mutate().setColorFilter(currentPalette.getTertiaryTextColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops queue callbacks while paused.
        if (player != null) {
            player.getPlaylist().removeListener(playQueueListener);
        }
    }

    protected void seekForward() {
        // Jumps forward by the configured duration only if the target stays below the track
        // length, e.g. at 290 of 300 with a 30 s step the press is ignored.
        if (!trackPosBar.isEnabled() || upnpService == null)
            return;

        int newPos = trackPosBar.getProgress() + NowPlayingPrefsActivity.getNextSeekDuration(BubbleUpnpApp.getInstance2());
        if (newPos < trackPosBar.getMax())
            upnpService.seek(newPos);
    }

    public void updateTechnicalInfo() {
        // INVISIBLE rather than GONE keeps the line's space in the layout.
        boolean visible = NowPlayingPrefsActivity.isShowTechnicalInfo(BubbleUpnpApp.getInstance2()) && detailsView.getText().length() > 0;
        detailsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    protected void seekBackward() {
        if (!trackPosBar.isEnabled() || upnpService == null)
            return;

        // Clamps at 1, e.g. at 8 s with a 10 s step it seeks to 1.
        int newPos = Math.max(trackPosBar.getProgress() - NowPlayingPrefsActivity.getPrevSeekDuration(BubbleUpnpApp.getInstance2()), 1);
        upnpService.seek(newPos);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume checks for a pending launch intent.
        handleLaunchIntent();
    }

    String getCacheStatusText() {
        // Only for the local renderer; other renderers and unknown statuses give null, which
        // callers treat as no suffix.
        if (upnpService != null && upnpService.isLocalRenderer(renderer)) {
            if (cacheStatus == 1) {
                return BubbleUpnpApp.getInstance2().getString(R.string.caching);
            }
            if (cacheStatus == 2) {
                return BubbleUpnpApp.getInstance2().getString(R.string.cached);
            }
        }
        return null;
    }

    public void updateVolumePanel() {
        if (volumePanel == null)
            return;

        boolean visible = NowPlayingPrefsActivity.isVolumeBarShown(getActivity());
        // Volume-only sources show the panel whatever the preference.
        if (source != null)
            visible = source.isVolumeOnly() || visible;

        volumePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean increaseVolume(boolean fromTapGesture) {
        // Keeps the slider in step when the base class applied a change.
        boolean res = super.increaseVolume(fromTapGesture);
        if (!res || volumeBar == null)
            return res;

        volumeBar.setProgress((int) volume);

        return true;
    }

    @Override
    protected void closeDeviceDialog() {
        // finishOnReturn applies to one chooser session and is reset afterwards.
        super.closeDeviceDialog();

        if (finishOnReturn && isAdded())
            getActivity().finish();

        finishOnReturn = false;
    }

    /**
     * Handles the activity's launch intent once: it is detached with setIntent(null) before
     * parsing, so the later calls from onResume and setRenderer find nothing. VIEW intents go to
     * the single-item path, SEND intents are reduced to a data URI or a SEND_MULTIPLE list, and
     * SEND_MULTIPLE plays each valid URI with a running index.
     */
    protected void handleLaunchIntent() {
        // Without the service or a live main activity the intent stays attached for a later call.
        if (upnpService == null || getMainTabActivity() == null || getMainTabActivity().isUiDestroyed())
            return;

        Intent intent = getActivity().getIntent();
        if (intent == null)
            return;

        getActivity().setIntent(null);

        // Intents relaunched from recents were handled before and are ignored.
        if (BitFlags.isBitSet(intent.getFlags(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
            return;

        AppUtils.sanitizeIntent(intent);

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (intent.getData() == null) {
                log.warning("ACTION_VIEW with null data");
                return;
            }
            // VIEW intents carrying from_bubbleupnp are not played; a dialog about local video
            // playback offers to open the default video player settings.
            if (intent.getBooleanExtra("from_bubbleupnp", false)) {
                androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(getActivity(), 0, getString(R.string.local_video_playback), getString(R.string.choose_video_player_loopback));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setNegativeButton(R.string.fix, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() == null)
                            return;

                        LocalRendererPrefsActivity.openDefaultVideoPlayerSettings(getActivity());
                    }
                });
                AppUtils.showDialog(builder);
                return;
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if (intent.getExtras() == null) {
                log.warning("ACTION_SEND with null extras");
                return;
            }
            // EXTRA_STREAM may hold a Uri or a String; other types count as absent.
            Object extra = intent.getExtras().get(Intent.EXTRA_STREAM);
            Uri uri;
            if (extra instanceof Uri) {
                uri = (Uri) extra;
            } else if (extra instanceof String) {
                uri = Uri.parse((String) extra);
            } else {
                uri = null;
            }

            // Content URIs whose authority starts with com.chrome are discarded, so the shared
            // text is used instead.
            if (uri != null && uri.getAuthority() != null && uri.getAuthority().startsWith("com.chrome")) {
                log.warning("ignoring Chrome content Uri");
                uri = null;
            }

            if (uri == null) {
                CharSequence text = intent.getExtras().getCharSequence(Intent.EXTRA_TEXT);
                if (text == null) {
                    log.warning("ACTION_SEND with null EXTRA_STREAM and EXTRA_TEXT");
                    return;
                }
                String[] parts = text.toString().split("\n");
                if (parts.length > 1) {
                    // several lines: keep the valid URLs only
                    ArrayList<Uri> itemList = new ArrayList<>();
                    for (String part : parts) {
                        try {
                            new URL(part);
                        } catch (MalformedURLException e) {
                            log.warning("handleIntent: discarding invalid URL: " + e);
                            continue;
                        }
                        itemList.add(Uri.parse(part));
                    }

                    // Exactly one valid line becomes a single URI; zero or several turn the intent
                    // into SEND_MULTIPLE with that list, e.g. three lines with two valid URLs give
                    // a two-item list.
                    if (itemList.size() == 1) {
                        uri = itemList.get(0);
                    } else {
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, itemList);
                    }
                } else {
                    String data = text.toString();
                    // drop any text before the URL
                    if (!data.startsWith("http")) {
                        int idx = data.indexOf("http");
                        if (idx == -1) {
                            log.warning("EXTRA_TEXT doesn't contain an URL");
                            return;
                        }
                        data = data.substring(idx);
                    }

                    // drop any text after the URL
                    int idx = data.indexOf(" ");
                    // For text such as watch <url> now, the earlier step leaves <url> now and this
                    // cut keeps <url>.
                    uri = Uri.parse(idx != -1 ? data.substring(0, idx) : data);
                }
            }

            if (uri != null) {
                // The original MIME type is kept alongside the extracted URI.
                intent.setDataAndType(uri, intent.getType());
            }
        } else {
            if (!Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                // Other actions are dropped.
                getActivity().setIntent(null);
                return;
            }
            if (!intent.hasExtra(Intent.EXTRA_STREAM)) {
                log.warning("ACTION_SEND_MULTIPLE with null EXTRA_STREAM");
                return;
            }
        }

        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            // With an enqueue_mode extra the playlist tab is shown and indices start at 1,
            // otherwise at 0; only accepted URIs advance the index, so skipped entries leave no
            // gaps.
            int itemIndex = 1;
            if (intent.hasExtra("enqueue_mode")) {
                MainTabActivity mainTabActivity = getMainTabActivity();
                if (mainTabActivity == null) {
                    return;
                }
                mainTabActivity.showPlaylistFragment(false);
            } else {
                itemIndex = 0;
            }

            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri uri : uris) {
                // Each URI is sent as its own playIntent call, reusing the same intent with new
                // data and index.
                if (uri != null && uri.getScheme() != null && uri.getPath() != null) {
                    intent.setDataAndType(uri, null);
                    intent.putExtra("index", itemIndex);
                    upnpService.playIntent(getActivity(), intent);
                    itemIndex++;
                    continue;
                }
                log.warning("discarding invalid uri in EXTRA_STREAM: " + uri);
            }
        } else if (checkPlayItemIntentUri(intent)) {
            handleEnqueueIntent(intent);
        }
    }

    /**
     * Mode from preferences: any value but 3 plays directly when the renderer is not playing;
     * while playing, 2 opens the chooser and other values enqueue with that value; 3 always opens
     * the chooser.
     */
    void handleEnqueueIntent(Intent intent) {
        if (renderer == null || upnpService == null || !isAdded())
            return;

        int enqueueAction = ControlPrefsActivity.getIntentEnqueueMode(BubbleUpnpApp.getInstance2());
        if (enqueueAction != 3) {
            if (renderer.getPlaylist() == null || renderer.getPlaylist().getState() != Player.TransportState2.Playing) {
                upnpService.playIntent(getActivity(), intent);
                return;
            }
            if (enqueueAction != 2) {
                enqueueIntent(intent, enqueueAction);
                return;
            }
        }

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity());
        View enqueueChooserContent = LayoutInflater.from(getActivity()).inflate(R.layout.enqueue_chooser, null);

        CheckBox alwaysUse = (CheckBox) enqueueChooserContent.findViewById(R.id.always_use_this_action);
        alwaysUse.setText(getString(R.string.always_use_this_action,
                com.evvera.android.bubbleupnp.AppUtils.buildSettingsBreadcrumb(getString(R.string.control), getString(R.string.sharing_handling))));

        ListView list = (ListView) enqueueChooserContent.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{BubbleUpnpApp.getInstance2().getString(R.string.enqueue_and_play),
                        BubbleUpnpApp.getInstance2().getString(R.string.enqueue)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismissEnqueueDialog();
                if (upnpService == null)
                    return;
                // The chooser position doubles as the mode and is stored as the new preference
                // when the box is checked.
                if (alwaysUse.isChecked()) {
                    ControlPrefsActivity.setIntentEnqueueMode(getActivity(), position);
                }
                enqueueIntent(intent, position);
            }
        });

        builder.setView(enqueueChooserContent);
        builder.setTitle(R.string.choose_action);
        builder.setNegativeButton(R.string.cancel, null);
        // Cancelling the chooser also finishes the activity.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissEnqueueDialog();
                if (isAdded())
                    getActivity().finish();
            }
        });

        booletDialog = AppUtils.showDialog(builder);
    }

    /**
     * The phone landscape layout, where the cover and the controls share the width.
     */
    boolean isCompactLayout() {
        return landscape && !tabletLayout;
    }

    /**
     * False only for an audio item on a phone layout that is either not tall or landscape; every
     * other case, including no item, is square mode.
     */
    public boolean isCoverSquareMode() {
        if (!tabletLayout && (!DisplayUtils.isTallActivity(getActivity()) || landscape)) {
            if (lastItem != DIDLItem.NullItem && lastItem.isAudio()) {
                return false;
            }
        }
        return true;
    }

    /**
     * First use shows a hint that leads to the mode choice; the flag is saved as the hint is
     * shown, so later calls go straight to the tracks or albums choice, which starts
     * ShuffleLibraryTask with mode 0 or 1.
     */
    public void showShuffleLibraryDialog() {
        final Runnable showModes = new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;

                androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(getActivity(), 0,
                        BubbleUpnpApp.getInstance2().getString(R.string.shuffle_x, getString(R.string.library)),
                        BubbleUpnpApp.getInstance2().getString(R.string.shuffle_library_mode));

                builder.setNeutralButton(R.string.cancel, null);

                builder.setPositiveButton(R.string.tracks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ShuffleLibraryTask(0).execute(new Void[0]);
                    }
                });

                builder.setNegativeButton(R.string.albums, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ShuffleLibraryTask(1).execute(new Void[0]);
                    }
                });

                AppUtils.showDialog(builder);
            }
        };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
        if (prefs.getBoolean("shuffleLibraryHintDialogShown", false)) {
            showModes.run();
            return;
        }

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(getActivity(), 0,
                BubbleUpnpApp.getInstance2().getString(R.string.shuffle_x, getString(R.string.library)),
                BubbleUpnpApp.getInstance2().getString(R.string.shuffle_library_hint));

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showModes.run();
            }
        });
        AppUtils.showDialog(builder);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("shuffleLibraryHintDialogShown", true);
        editor.commit();
    }

    @Override
    protected boolean canShowSettings() {
        return false;
    }

    @Override
    protected boolean decreaseVolume(boolean fromTapGesture) {
        boolean res = super.decreaseVolume(fromTapGesture);
        if (!res || volumeBar == null)
            return res;

        volumeBar.setProgress((int) volume);

        return true;
    }

    /**
     * With no timer the dialog edits the stored duration and end-of-track option and its button
     * starts a timer; with one running it shows elapsed minutes, disables editing, and its button
     * stops it.
     */
    public void showSleepTimerDialog() {
        if (!isAdded())
            return;

        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createDialogBuilder(getActivity());
        builder.setTitle(R.string.sleep_timer);

        View sleepTimerView = getActivity().getLayoutInflater().inflate(R.layout.sleep_timer, null);
        builder.setView(sleepTimerView);

        AndroidUpnpService.SleepTimer sleepTimer = upnpService.getSleepTimer();

        TextView statusView = (TextView) sleepTimerView.findViewById(R.id.status);
        TextView durationView = (TextView) sleepTimerView.findViewById(R.id.duration);
        CheckBox playUntilEndOfTrackCheckBox = (CheckBox) sleepTimerView.findViewById(R.id.play_until_end_of_track);
        Button minus5Button = (Button) sleepTimerView.findViewById(R.id.minus5);
        Button plus5Button = (Button) sleepTimerView.findViewById(R.id.plus5);
        Button minus1Button = (Button) sleepTimerView.findViewById(R.id.minus1);
        Button plus1Button = (Button) sleepTimerView.findViewById(R.id.plus1);

        long sleepTimerDurationMinutes;
        String statusText;
        if (sleepTimer == null) {
            statusText = BubbleUpnpApp.getInstance2().getString(R.string.stopped);
            sleepTimerDurationMinutes = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).getLong("sleepTimerDurationMin", 20L);
        } else {
            int minutes = (int) sleepTimer.getElapsedMinutes();
            Application application = BubbleUpnpApp.getInstance2();
            statusText = application.getString(R.string.sleep_timer_elapsed, getResources().getQuantityString(R.plurals.number_of_minutes, minutes, minutes));

            sleepTimerDurationMinutes = sleepTimer.getDurationMinutes();
            plus1Button.setEnabled(false);
            plus5Button.setEnabled(false);
            minus1Button.setEnabled(false);
            minus5Button.setEnabled(false);
            playUntilEndOfTrackCheckBox.setEnabled(false);
        }
        // The count is passed twice: once to pick the plural form, once as the formatted number.
        durationView.setText(getResources().getQuantityString(R.plurals.number_of_minutes, (int) sleepTimerDurationMinutes, sleepTimerDurationMinutes));
        statusView.setText(statusText);

        minus5Button.setOnClickListener(v -> onMinus5Click(durationView, v));
        plus5Button.setOnClickListener(v -> onPlus5Click(durationView, v));
        minus1Button.setOnClickListener(v -> onMinus1Click(durationView, v));
        plus1Button.setOnClickListener(v -> onPlus1Click(durationView, v));

        playUntilEndOfTrackCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).getBoolean("sleepTimerPlayTillEndOfTrack", false));
        playUntilEndOfTrackCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2()).edit();
            editor.putBoolean("sleepTimerPlayTillEndOfTrack", isChecked);
            editor.commit();
        });

        int positiveButtonTextId = sleepTimer == null ? R.string.start : R.string.stop;
        // The timer is captured when the dialog opens, so the button acts on the state it showed.
        builder.setPositiveButton(positiveButtonTextId, (dialog, which) -> onSleepTimerDialogPositive(sleepTimer, playUntilEndOfTrackCheckBox, dialog, which));
        builder.setOnCancelListener(dialog -> onSleepTimerDialogCancel(dialog));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> onSleepTimerDialogNegative(dialog, which));

        AppUtils.showDialog(builder);
    }

    protected void startPlaybackTimer() {
        // Creates and starts an updater only when none exists.
        if (lastTimeUpdater == null) {
            lastTimeUpdater = new ElapsedTimeUpdater(timeElapsedView);
            lastTimeUpdater.start();
        }
    }

    @Override
    protected void deactivate() {
        super.deactivate();
        stopPlaybackTimer();
        dismissLoadingPlaylistDialog();
        dismissSourceDialog();
        dismissSenderDialog();
        dismissEnqueueDialog();
        AppUtils.unregisterReceiverSafely(BubbleUpnpApp.getInstance2(), batteryReceiver);
        clearKeepScreenOn();
    }

    protected void stopPlaybackTimer() {
        if (lastTimeUpdater != null) {
            lastTimeUpdater.stop();
            lastTimeUpdater = null;
        }
    }

    /**
     * Replays a deferred cover first and returns; the recursive call then takes the normal path
     * once setCoverBitmap2 has cleared delayedCoverData. The normal path restores square mode,
     * status bar, palette, badge and item texts, registers the battery receiver, whose sticky
     * broadcast sets lastUnplugged, and focuses play/pause on devices without a touchscreen.
     */
    @Override
    public void activate() {
        if (!isAdded())
            return;

        super.activate();

        // If isAdded() or the service is not ready, the method returns and keeps the deferred cover.
        // Palette, receiver registration and focus handling then wait for a later call.
        if (delayedCoverData != null) {
            if (isAdded() && upnpService != null) {
                log.info("onFragmentVisible: running delayed setCoverBitmap()");
                DelayedCoverData data = delayedCoverData;
                showCover(data.imageView, data.bitmap, data.coverUri, data.coverAction);
                activate();
            }
            return;
        }

        getMainTabActivity().setCoverSquareMode(isCoverSquareMode());
        getMainTabActivity().setStatusBarVisible(statusBarVisible);
        showFragment(currentPalette);
        refreshRendererBadge();
        updateCurrentItem(lastItem);
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        BubbleUpnpApp.getInstance2().registerReceiver(batteryReceiver, filter);
        updateScreenFlags();
        if (!AppUtils.hasTouchscreen()) {
            playPauseButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playPauseButton.requestFocus();
                }
            }, lastFocusDelay);
            lastFocusDelay = 0;
        }
        showFabSpotlight();
    }

    @Override
    public void onDevicesAdded(List<org.jupnp.model.meta.Device> devices) {
        super.onDevicesAdded(devices);
        invalidateOptions();
        // An empty device list closes the source dialog.
        if (devices.isEmpty()) {
            dismissSourceDialog();
        }

        if (isAdded()) {
            Intent intent = getActivity().getIntent();
            // A select_renderer extra opens the device chooser once; both extras are removed so
            // later device arrivals do not reopen it.
            if (intent != null && intent.getBooleanExtra("select_renderer", false)) {
                finishOnReturn = intent.getBooleanExtra("select_renderer_close_ui", false);
                intent.removeExtra("select_renderer");
                intent.removeExtra("select_renderer_close_ui");
                showDeviceChooser(null);
            }
        }
    }

    @Override
    public boolean onKeyDownEvent(int keyCode, KeyEvent event) {
        // Back closes an open spotlight and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && spotlight != null) {
            spotlight.closeSpotlight();
            spotlight = null;
            return true;
        }
        return super.onKeyDownEvent(keyCode, event);
    }

    @Override
    public void onLinnDevicesChanged(List<OpenHomeSender> senders) {
        // The menu and any open sender dialog reflect the new sender list at once.
        openHomeSenders = senders;
        invalidateOptions();
        populateSenderList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the current palette to the toolbar once the activity exists.
        showFragment(currentPalette);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded())
            return;

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;

        // Request 1001 is the subtitle file pick: a Chromecast renderer gets the file uploaded,
        // other renderers get it stored through downloadSubtitle with lastDownloadCallback.
        if (requestCode == 1001 && data != null && data.getData() != null) {
            if (renderer instanceof ChromecastRenderer) {
                handleChromecastSubtitleUri(data.getData(), null);
            } else {
                downloadSubtitle(data.getData(), lastItem, lastDownloadCallback);
            }
        }
    }

    @Override
    public void onServiceReady() {
        super.onServiceReady();

        if (BubbleUpnpApp.getInstance2().isEmbeddedMode()) {
            checkConnectivity();
        }

        // A renderer search already running when the service connects gets its progress dialog.
        if (upnpService.isSearchingRenderer()) {
            onNetworkSearchStarted();
        }

        // Button colors and descriptions are set from the service's modes without a toast.
        updateShuffleState(upnpService.getShuffleMode(), false);
        onShuffleChange(upnpService.getShuffleMode() != 0);
        updateRepeatState(upnpService.getRepeatMode(), false);
        onRepeatChange(upnpService.getShuffleMode() != 0);

        // The slider starts disabled in onCreateView and becomes usable once the service is ready.
        if (volumeBar != null)
            volumeBar.setEnabled(true);
    }

    public void onNetworkSearchEnded() {
        log.info("onNetworkSearchEnded");

        AppUtils.dismissDialog(lastNetworkSearchDialog);
        lastNetworkSearchDialog = null;
    }

    public void onDeviceUpdated(org.jupnp.model.meta.Device device) {
        // Badges are refreshed only while the fragment is active.
        if (!isActive())
            return;

        refreshRendererBadge();
    }

    /**
     * Track buttons appear whenever the renderer lists tracks. The subtitle button needs a video
     * item and then a Chromecast renderer that is playing or paused, a UPnP AV renderer that is
     * neither local nor an embedded player, or a Fire TV.
     */
    @Override
    public void addExtraMenuItems(Menu menu) {
        if (upnpService == null || renderer == null)
            return;

        if (!renderer.getVideoTracks().isEmpty()) {
            MenuItem item = menu.add(Menu.NONE, 385, Menu.NONE, R.string.video_track);
            item.setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getVideoTrack()));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (!renderer.getAudioTracks().isEmpty()) {
            MenuItem item = menu.add(Menu.NONE, 386, Menu.NONE, R.string.audio_track);
            item.setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getAudioTrack()));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        if (player == null || player.getPlaylist() == null || !lastItem.isVideo())
            return;

        if (!(renderer instanceof ChromecastRenderer)
                || player.getPlaylist().getState() != Player.TransportState2.Playing && player.getPlaylist().getState() != Player.TransportState2.Paused) {
            if ((!(renderer instanceof UPnPAVRenderer) || upnpService.isLocalRenderer(renderer) || ((UPnPAVRenderer) renderer).isEmbeddedPlayer())
                    && !(renderer instanceof FireTV)) {
                return;
            }
        }

        MenuItem item = menu.add(Menu.NONE, 387, Menu.NONE, R.string.subtitle);
        item.setIcon(com.evvera.android.bubbleupnp.AppUtils.createActiveIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getSubtitles()));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Cancelling, by back or the button, stops the renderer search; the dialog uses the themed
     * context so it matches the now-playing theme.
     */
    public void onNetworkSearchStarted() {
        if (!isAdded())
            return;

        log.info("onNetworkSearchStarted");
        lastNetworkSearchDialog = new ProgressDialog(themedContext);
        lastNetworkSearchDialog.setMessage(BubbleUpnpApp.getInstance2().getString(R.string.waiting_for_last_active_renderer));
        lastNetworkSearchDialog.setIcon(0);
        lastNetworkSearchDialog.setIndeterminate(true);
        lastNetworkSearchDialog.setCancelable(true);
        lastNetworkSearchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, BubbleUpnpApp.getInstance2().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppUtils.cancelDialog(dialog);
            }
        });
        lastNetworkSearchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (upnpService == null)
                    return;
                upnpService.cancelRendererSearch();
            }
        });
        AppUtils.showDialogSafely(lastNetworkSearchDialog);
    }

    @Override
    public void onRendererChanged(AbstractRenderer updatedRenderer) {
        super.onRendererChanged(updatedRenderer);
        if (isActive()) {
            showFragment(currentPalette);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void refreshRendererBadge() {
        // The badge shows the renderer's device icon and hides when there is no renderer or icon.
        if (upnpService == null || !isActive())
            return;

        Bitmap badgeBitmap = renderer == null ? null : upnpService.getDeviceIcon(renderer.getDevice());
        if (badgeView != null) {
            badgeView.setVisibility(badgeBitmap == null ? View.GONE : View.VISIBLE);
            badgeView.setImageBitmap(badgeBitmap);
        }
    }

    @Override
    public void showFragment(SelectionState palette) {
        if (!colorArtEnabled) {
            if (!isCoverSquareMode()) {
                getMainTabActivity().setToolbarPalette(targetColor);
            }
            return;
        }

        if (palette == defaultPalette) {
            palette = ThemeColors.primaryPalette;
        }

        super.showFragment(palette);
        String rendererName = null;
        if (renderer != null && upnpService != null)
            rendererName = upnpService.getRendererDisplayName(renderer);
        setToolbarTitle(getString(R.string.now_playing), com.evvera.android.bubbleupnp.AppUtils.pickTextColor(palette.getBackgroundColor()));
        setToolbarSubtitle(rendererName, com.evvera.android.bubbleupnp.AppUtils.pickTextColor(palette.getBackgroundColor()));
    }

    public void updateAlbumVisibility() {
        // Landscape always shows the album view; portrait hides it when the preference is off.
        albumView.setVisibility(!NowPlayingPrefsActivity.isShowAlbum(BubbleUpnpApp.getInstance2()) && !landscape ? View.GONE : View.VISIBLE);
    }

    public void setCacheStatus(final int status) {
        // Posted through handler, so the field change and the details refresh run on the handler's
        // thread rather than the caller's.
        handler.post(new Runnable() {
            @Override
            public void run() {
                log.info("cache status: " + status);
                cacheStatus = status;
                if (lastDetails == null) {
                    log.warning("setCacheStatus: null details");
                    return;
                }
                onPlayingItemDetailsChange(lastDetails);
            }
        });
    }

    @Override
    public void notifyLongOperation(int operation, boolean started, Object data) {
        super.notifyLongOperation(operation, started, data);
        // Operation 0 is the one handled here, with a non-cancelable dialog about loading the
        // playlist while it runs.
        if (operation != 0)
            return;

        if (started) {
            if (isAdded()) {
                loadingPlaylistDialog = new ProgressDialog(getActivity());
                loadingPlaylistDialog.setMessage(BubbleUpnpApp.getInstance2().getString(R.string.loading_x, getString(R.string.playlist)));
                loadingPlaylistDialog.setIndeterminate(true);
                loadingPlaylistDialog.setCancelable(false);
                AppUtils.showDialogSafely(loadingPlaylistDialog);
            }
        } else {
            dismissLoadingPlaylistDialog();
        }
    }

    /**
     * Builds the view tree, reads theme colors and layout flags, and wires the controls to the
     * service; the fields it sets are assumed non-null by most other methods.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StopWatch stopWatch = new StopWatch();

        themedContext = new ContextThemeWrapper(getActivity(), DisplayPrefsActivity.getNowPlayingTheme());
        LayoutInflater themedInflater = LayoutInflater.from(themedContext);
        // Default palette from the theme: background from windowBackground, primary text from
        // textColorPrimary, and textColorSecondary for both secondary and tertiary text; red marks
        // a missing attribute.
        TypedArray styledAttributes = themedContext.obtainStyledAttributes(new int[]{
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary,
                android.R.attr.windowBackground});
        SelectionState defColor = new SelectionState(styledAttributes.getColor(2, Color.RED),
                Integer.valueOf(styledAttributes.getColor(0, Color.RED)),
                Integer.valueOf(styledAttributes.getColor(1, Color.RED)),
                Integer.valueOf(styledAttributes.getColor(1, Color.RED)));
        defaultPalette = defColor;
        currentPalette = defColor;
        coverColor = defColor;
        styledAttributes.recycle();

        tabletLayout = DisplayUtils.isTablet(getActivity());
        colorArtEnabled = DisplayPrefsActivity.isColorArtModeEnabled(BubbleUpnpApp.getInstance2(), 1);
        landscape = DisplayUtils.isLandscape(getActivity());
        defaultPlaceholderSize = (int) getResources().getDimension(R.dimen.now_playing_no_cover);

        super.onCreateView(themedInflater, container, savedInstanceState);

        gestureHandler = new CoverGestureListener(getActivity());
        gestureDetector = new GestureDetector(getActivity(), gestureHandler);

        View root = themedInflater.inflate(R.layout.now_playing, container, false);

        // In landscape the FAB stub on the left is inflated when album or technical info is shown
        // outside the TV layout, the one on the right otherwise.
        if (landscape) {
            boolean fabOnLeft = !getMainTabActivity().isTvLayout()
                    && (NowPlayingPrefsActivity.isShowAlbum(getContext()) || NowPlayingPrefsActivity.isShowTechnicalInfo(getContext()));
            ((ViewStub) root.findViewById(fabOnLeft ? R.id.now_playing_fab_stub_land_left : R.id.now_playing_fab_stub_land_right)).inflate();
        }
        if (getMainTabActivity().hasSideNavigation()) {
            root.setPadding(DisplayUtils.dpToPx(16), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom());
        }

        artistView = (TextView) root.findViewById(R.id.artist);
        albumView = (TextView) root.findViewById(R.id.album);
        titleView = (TextView) root.findViewById(R.id.title);

        // Volume control type 0 uses the button panel, other types the slider panel, which alone
        // sets volumeBar.
        if (NowPlayingPrefsActivity.isVolumeBarShown(getActivity())) {
            if (NowPlayingPrefsActivity.getVolumeControlType(BubbleUpnpApp.getInstance2()) == 0) {
                volumePanel = root.findViewById(R.id.volume_button_panel);
                muteButton = (Button) root.findViewById(R.id.mute_toggle_button_panel);
            } else {
                volumePanel = root.findViewById(R.id.volume_slider_panel);
                muteButton = (Button) root.findViewById(R.id.mute_toggle_slider_panel);
                volumeBar = (SeekBar) root.findViewById(R.id.volume_bar);
            }
            updateVolumePanel();
            if (muteButton != null) {
                muteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (renderer == null)
                            return;

                        setMute(!muted);
                    }
                });
            }
        }

        if (BubbleUpnpApp.getInstance2().isEmbeddedMode()) {
            auxCoverBitmap = BitmapUtils.decodeResource(BubbleUpnpApp.getInstance2(), R.drawable.auxsource);
        }

        if (DisplayUtils.isTallActivity(getActivity())) {
            genreView = (TextView) root.findViewById(R.id.genre);
            if (genreView != null) {
                genreView.setVisibility(View.VISIBLE);
                if (landscape) {
                    genreView.setPadding(genreView.getPaddingLeft(), DisplayUtils.dpToPx(16), genreView.getPaddingRight(), genreView.getPaddingBottom());
                }
            }
        }

        updateAlbumVisibility();

        coverFlipperLayout = root.findViewById(R.id.cover_flipper_layout);
        // Recomputes a matrix-scaled cover when the area is resized, since the matrix was built
        // for the old size.
        coverFlipperLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                log.info(String.format(Locale.ROOT, "setCoverBitmap: coverFlipperLayout.addOnLayoutChangeListener: new height: %d", bottom - top));
                ImageView coverImageView = (ImageView) coverFlipper.getCurrentView();
                // recompute the cover matrix for the new layout size
                if (isActive() && coverImageView != null
                        && coverImageView.getScaleType() == ImageView.ScaleType.MATRIX
                        && coverImageView.getDrawable() instanceof BitmapDrawable) {
                    BitmapDrawable drawable = (BitmapDrawable) coverImageView.getDrawable();
                    setCoverBitmap2(coverImageView, drawable.getBitmap(), null, currentPalette, true);
                }
            }
        });

        coverFlipper = (ViewFlipper) root.findViewById(R.id.cover_flipper);
        coverImage1 = (ImageView) root.findViewById(R.id.cover_image_1);
        coverImage2 = (ImageView) root.findViewById(R.id.cover_image_2);
        // Screen width in dp, halved in landscape, decides which optional buttons fit: under 200
        // shuffle, previous and next are hidden and nulled, under 300 repeat too; e.g. 360 dp in
        // landscape gives 180 and drops all four.
        int width = DisplayUtils.getWidthDp(getActivity());
        playbackControls = root.findViewById(R.id.playback_controls);
        if (landscape) {
            width /= 2;
        }

        com.evvera.android.bubbleupnp.AppUtils.PlayerIcons icons = com.evvera.android.bubbleupnp.AppUtils.playerIcons;
        prevButton = (IconButton) root.findViewById(R.id.prev_button);
        com.evvera.android.bubbleupnp.AppUtils.setIconText(prevButton, icons.getPrevious());
        nextButton = (IconButton) root.findViewById(R.id.next_button);
        com.evvera.android.bubbleupnp.AppUtils.setIconText(nextButton, icons.getNext());
        playPauseButton = (IconButton) root.findViewById(R.id.play_pause_button);
        com.evvera.android.bubbleupnp.AppUtils.setIconText(playPauseButton, icons.getPlay());
        // With a stop button the play/pause button shrinks to the medium size and loses its side
        // margins.
        if (NowPlayingPrefsActivity.isShowStopButton()) {
            com.joanzapata.iconify.Icon stopIcon = icons.getStop();
            if (stopIcon != null) {
                stopButton = (IconButton) root.findViewById(R.id.stop_button);
                stopButton.setVisibility(View.VISIBLE);
                com.evvera.android.bubbleupnp.AppUtils.setIconText(stopButton, stopIcon);
                LinearLayout.LayoutParams playPauseLayoutParams = (LinearLayout.LayoutParams) playPauseButton.getLayoutParams();
                playPauseLayoutParams.rightMargin = 0;
                playPauseLayoutParams.leftMargin = 0;
                playPauseLayoutParams.height = playPauseLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.playback_medium_button_size);
                playPauseButton.setLayoutParams(playPauseLayoutParams);
                playPauseButton.setTextSize(0, getResources().getDimensionPixelSize(R.dimen.playback_medium_button_text_size));
            }
        }

        volumeIncButton = (Button) root.findViewById(R.id.volume_inc);
        if (volumeIncButton != null) {
            volumeIncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (upnpService == null)
                        return;

                    // A tap steps the volume up through the service; the decrease button below
                    // mirrors it downward.
                    upnpService.changeVolume(0, true, true, false);
                }
            });
        }
        volumeDecButton = (Button) root.findViewById(R.id.volume_dec);
        if (volumeDecButton != null) {
            volumeDecButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (upnpService == null)
                        return;

                    upnpService.changeVolume(0, false, true, false);
                }
            });
        }

        timeElapsedView = (TextView) root.findViewById(R.id.time_elapsed);
        setTimeText(timeElapsedView, 0L);
        timeRemainingView = (TextView) root.findViewById(R.id.time_remaining);
        timeRemainingView.setVisibility(View.INVISIBLE);

        shuffleButton = (IconButton) root.findViewById(R.id.shuffle_toggle);
        // Later code checks these fields for null rather than visibility.
        if (width < 200) {
            shuffleButton.setVisibility(View.GONE);
            shuffleButton = null;
            prevButton.setVisibility(View.GONE);
            prevButton = null;
            nextButton.setVisibility(View.GONE);
            nextButton = null;
        } else {
            com.evvera.android.bubbleupnp.AppUtils.setIconText(shuffleButton, icons.getShuffle());
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (renderer == null)
                        return;

                    int shuffleMode = upnpService.toggleShuffle();
                    updateShuffleState(shuffleMode, true);
                }
            });
        }

        repeatButton = (IconButton) root.findViewById(R.id.repeat_toggle);
        if (width < 300) {
            repeatButton.setVisibility(View.GONE);
            repeatButton = null;
        } else {
            com.evvera.android.bubbleupnp.AppUtils.setIconText(repeatButton, icons.getRepeat());
            repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (renderer == null)
                        return;

                    int repeat = upnpService.toggleRepeat();
                    updateRepeatState(repeat, true);
                }
            });
        }

        overflowButton = (TextView) root.findViewById(R.id.button_overflow);
        if (overflowButton != null) {
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View toolbarAnchor = getMainTabActivity().getToolbarAnchor(true);
                    View anchor = toolbarAnchor == null ? overflowButton : toolbarAnchor;
                    PopupMenu popup = new PopupMenu(getMainTabActivity(), anchor, 8388693);
                    populateOverflowMenu(popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            handleMenuItem(menuItem.getItemId());
                            return true;
                        }
                    });
                    AppUtils.showPopupMenu(popup);
                }
            });
        }

        detailsView = (TextView) root.findViewById(R.id.details);

        trackPosBar = (SeekBar) root.findViewById(R.id.track_pos_bar);
        // The thumb is made transparent rather than removed, after mutate so the shared drawable
        // is untouched.
        if (!NowPlayingPrefsActivity.isShowSeekThumb()) {
            trackPosBar.getThumb().mutate().setAlpha(0);
        }

        // The compact layout pulls the bar 16 dp to the left.
        if (isCompactLayout() && trackPosBar.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) trackPosBar.getLayoutParams()).leftMargin = DisplayUtils.dpToPx(-16);
            trackPosBar.setLayoutParams(trackPosBar.getLayoutParams());
        }

        trackPosBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        if (volumeBar != null) {
            volumeBar.setEnabled(false);
            volumeBar.setMax(100);
            volumeBar.setKeyProgressIncrement(1);

            // Local renderers follow the slider freely. For remote renderers a move of up to 10%
            // of the max per callback is applied live; a larger jump snaps back and becomes one
            // volume step on release. With max 100 the allowed move is 10, or 5 for a LinnDS; a
            // jump from 40 to 70 sets pendingDirection up and holds the bar at 40.
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private int startProgress;
                private int lastProgress;
                private Boolean pendingDirection;
                private boolean ignoreCallbacks;
                private boolean tracking = false;

                // ignoreCallbacks marks the programmatic setProgress so it is not taken for user
                // input.
                private void setProgressSilently(SeekBar seekBar, int progress) {
                    ignoreCallbacks = true;
                    seekBar.setProgress(progress);
                    ignoreCallbacks = false;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (upnpService == null)
                        return;

                    // a touch outside of the thumb changes the progress without tracking
                    if (!tracking && fromUser) {
                        lastProgress = progress;
                        onStopTrackingTouch(seekBar);
                        return;
                    }

                    if (ignoreCallbacks)
                        return;

                    // Once a jump is pending, further movement is undone until release.
                    if (pendingDirection != null) {
                        setProgressSilently(seekBar, startProgress);
                        return;
                    }

                    if (fromUser) {
                        if (!upnpService.isLocalRenderer(renderer)) {
                            // large jumps are turned into a single volume step in that direction
                            int maxDelta = (int) Math.ceil(seekBar.getMax() * 0.1);
                            int allowedDelta = renderer instanceof LinnDS ? maxDelta / 2 : maxDelta;
                            int delta = Math.abs(progress - lastProgress);
                            if (delta <= allowedDelta) {
                                setVolumeFromSlider(progress, progress > lastProgress);
                            } else {
                                pendingDirection = progress > lastProgress;
                                setProgressSilently(seekBar, startProgress);
                            }
                        }
                        lastProgress = progress;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    tracking = true;
                    pendingDirection = null;
                    ignoreCallbacks = false;
                    lastProgress = startProgress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (upnpService == null)
                        return;

                    int newPosition;
                    if (pendingDirection == null) {
                        newPosition = lastProgress;
                    } else {
                        newPosition = upnpService.getVolumeStep((int) volume, pendingDirection ? 1 : -1, false);
                        if (newPosition < 0) {
                            pendingDirection = null;
                            tracking = false;
                            return;
                        }
                        setVolumeFromSlider(newPosition, pendingDirection);
                    }
                    setProgressSilently(seekBar, newPosition);
                    upnpService.setVolume(newPosition);
                    pendingDirection = null;
                    tracking = false;
                }
            });
        }

        // Without a stop button, the first press shows a one-time snackbar hint before toggling
        // play and pause.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (upnpService == null)
                    return;

                if (stopButton == null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
                    if (!prefs.getBoolean("playpause_button_snack_shown", false) && getMainTabActivity() != null) {
                        prefs.edit().putBoolean("playpause_button_snack_shown", true).commit();
                        Snackbar snackBar = getMainTabActivity().showSnackbar(BubbleUpnpApp.getInstance2().getString(R.string.playpause_button_toast));
                        if (snackBar == null)
                            return;

                        snackBar.setAction(R.string.got_it, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                            }
                        });
                        snackBar.show();
                    }
                }

                upnpService.playPause(player);
            }
        });

        // Without a stop button, a long press on play/pause stops playback.
        if (stopButton == null) {
            playPauseButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (upnpService != null)
                        upnpService.stop();
                    return true;
                }
            });
        } else {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (upnpService == null)
                        return;

                    // Stopping a Chromecast that is not an audio device or group, while playing or
                    // paused, shows a one-time toast.
                    if (renderer instanceof ChromecastRenderer && !((ChromecastRenderer) renderer).isChromecastAudioOrGroup()
                            && player.getPlaylist().getState() != Player.TransportState2.Stopped) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BubbleUpnpApp.getInstance2());
                        if (!prefs.getBoolean("chromecast_stop_toast_shown", false)) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("chromecast_stop_toast_shown", true);
                            editor.commit();
                            AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.chromecast_stop_toast));
                        }
                    }

                    upnpService.stop();
                }
            });
        }

        // Tap and long press swap roles with the seek preference: tap seeks and long press
        // advances when it is set, the reverse otherwise; in queue mode 1 a long press resets the
        // queue before advancing.
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NowPlayingPrefsActivity.isNextPrevButtonsDoSeek(BubbleUpnpApp.getInstance2()))
                        seekForward();
                    else
                        advance();
                }
            });

            nextButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (upnpService == null)
                        return true;

                    if (mediaServer != null && mediaServer.getQueueMode() == 1) {
                        mediaServer.resetQueue();
                        advance();
                    } else if (NowPlayingPrefsActivity.isNextPrevButtonsDoSeek(BubbleUpnpApp.getInstance2())) {
                        advance();
                    } else {
                        seekForward();
                    }
                    return true;
                }
            });
        }

        // Same swap as for next, with seekBackward and advance_back.
        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NowPlayingPrefsActivity.isNextPrevButtonsDoSeek(BubbleUpnpApp.getInstance2()))
                        seekBackward();
                    else
                        advance_back();
                }
            });

            prevButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (upnpService == null)
                        return true;

                    if (NowPlayingPrefsActivity.isNextPrevButtonsDoSeek(BubbleUpnpApp.getInstance2()))
                        advance_back();
                    else
                        seekBackward();
                    return true;
                }
            });
        }

        // Pixel width, halved in landscape where the cover takes half the screen.
        int coverViewSize = DisplayUtils.getWidthPx(getActivity());
        if (landscape) {
            coverSizePx = coverViewSize / 2;
        } else {
            coverSizePx = coverViewSize;
        }

        // Both cover views feed the gesture detector, which turns taps, long presses and vertical
        // swipes into actions.
        View.OnTouchListener coverTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        coverImage1.setOnTouchListener(coverTouchListener);
        coverImage2.setOnTouchListener(coverTouchListener);

        trackInfoPanel = root.findViewById(R.id.track_info_panel);

        TextViewCompat.setTextAppearance(artistView, R.style.TextAppearance_AppCompat_Title);

        // Phone layouts outside TV use a smaller title and body-sized artist; tablets and TV use
        // larger styles and, in portrait, bottom padding on the info panel.
        if (!tabletLayout && !getMainTabActivity().isTvLayout()) {
            titleView.setTextSize(18.0f);
            TextViewCompat.setTextAppearance(artistView, R.style.TextAppearance_AppCompat_Body1);
            TextViewCompat.setTextAppearance(albumView, R.style.TextAppearance_AppCompat_Caption);
        } else {
            if (!landscape) {
                trackInfoPanel.setPadding(trackInfoPanel.getPaddingLeft(), 0, trackInfoPanel.getPaddingRight(), DisplayUtils.dpToPx(16));
            }
            TextViewCompat.setTextAppearance(artistView, R.style.TextAppearance_AppCompat_Subhead);
            TextViewCompat.setTextAppearance(albumView, R.style.TextAppearance_AppCompat_Body1);
        }

        // TV layouts enlarge the title by 6 and the other texts by 4 through setTextSizeAdjusted.
        if (getMainTabActivity().isTvLayout()) {
            AppUtils.setTextSizeAdjusted(6, titleView);
            AppUtils.setTextSizeAdjusted(4,
                    artistView,
                    albumView,
                    genreView,
                    timeElapsedView,
                    timeRemainingView,
                    detailsView,
                    muteButton,
                    volumeIncButton,
                    volumeDecButton);
        }

        fab = (FloatingActionButton) root.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAdded())
                    return;

                showDeviceChooser(null);
            }
        });

        com.evvera.android.bubbleupnp.AppUtils.shrinkFab(getActivity(), fab);

        // The badge view is looked up only when badges are enabled, so refreshRendererBadge sees
        // null otherwise.
        if (DisplayPrefsActivity.isShowDeviceBadge()) {
            badgeView = (ImageView) root.findViewById(R.id.badge);
            ViewCompat.setElevation(badgeView, DisplayUtils.dipToPx(getActivity(), 14.0f));
        }

        // Starts from NullItem so texts and FAB colors are set before any selection arrives.
        updateCurrentItem(DIDLItem.NullItem);

        stopWatch.logElapsed("NowPlayingFragment.onCreateView()");

        return root;
    }

    @Override
    public void onAudioTrackIndexChange(int index) {
    }

    @Override
    public void onAudioTrackListChange(List<PlayerListener.MediaTrack> tracks) {
        invalidateOptions();
    }

    @Override
    public void onMuteChange(boolean mute) {
        super.onMuteChange(mute);
        updateMuteButton();
        setDetailsText(lastScannedText);
    }

    /**
     * Builds the details line from codec, bitrate, sample rate, bit depth, channels and cache
     * status joined by a bullet; e.g. lossless FLAC at 44100 Hz, 16 bits, 2 channels gives codec,
     * formatted rate and 16 bits. Skipped while FFmpeg info is present.
     */
    @Override
    public void onPlayingItemDetailsChange(InfoService.Details details) {
        if (previousFFmpegDecodeInfo != null)
            return;

        lastDetails = details;

        if (lastItem == DIDLItem.NullItem) {
            setDetailsText("");
            return;
        }

        List<String> parts = new ArrayList<>();
        String codec = details.codec;
        if (codec != null && codec.length() > 0) {
            parts.add(details.codec);
        }
        // Bitrate only for lossy formats at 16 kbps or more.
        if (!details.lossless && details.bitrate >= 16L) {
            parts.add(details.bitrate + " kbps");
        }
        long samplerate = details.samplerate;
        if (samplerate > 0L) {
            parts.add(AudioUtils.formatSampleRate((int) samplerate));
        }
        if (details.lossless && details.bitdepth != -1L) {
            Resources resources = BubbleUpnpApp.getInstance2().getResources();
            long bitdepth = details.bitdepth;
            parts.add(resources.getQuantityString(R.plurals.bits, (int) bitdepth, bitdepth));
        }
        Long channelCount = lastItem.getChannelCount();
        // A channel label only for counts other than stereo.
        if (channelCount != null && channelCount >= 1L && channelCount != 2L) {
            parts.add(com.evvera.android.bubbleupnp.AppUtils.getChannelLabel(channelCount.intValue()));
        }
        String cacheStatusText = getCacheStatusText();
        if (cacheStatusText != null) {
            parts.add(cacheStatusText);
        }
        setDetailsText(CommonUtils.join(parts, " \u2022 "));
    }

    /**
     * Stream metadata replaces the displayed texts and, when it has art, the cover, if a source is
     * set, the item has a title and playback is not stopped; otherwise metatext mode ends and
     * queue selections drive the display again.
     */
    @Override
    public void onPlayingItemMetatextChange(DIDLItem item) {
        metaTextActive = false;
        if (source != null && item != DIDLItem.NullItem && !item.isUnknownTitle() && player.getPlaylist().getState() != Player.TransportState2.Stopped) {
            metaTextActive = true;
            setTitleText(item.getTitle());
            setArtistText(item.getArtist());
            setAlbumText(item.getAlbum());
            String albumArtURI = item.getAlbumArtURI();
            if (albumArtURI != null) {
                loadCoverUri(albumArtURI);
            }
        }
    }

    @Override
    public void onRepeatChange(boolean repeat) {
        if (upnpService == null)
            return;

        if (repeatButton != null) {
            int repeatColor = getAccentColor();
            com.joanzapata.iconify.Icon repeatIcon;
            String repeatDescription;

            switch (upnpService.getRepeatMode()) {
                case 0:
                    repeatIcon = com.evvera.android.bubbleupnp.AppUtils.playerIcons.getRepeat();
                    repeatDescription = BubbleUpnpApp.getInstance2().getString(R.string.repeat_off);
                    repeatColor = getToggleOffColor();
                    break;

                case 1:
                    repeatIcon = com.evvera.android.bubbleupnp.AppUtils.playerIcons.getRepeat();
                    repeatDescription = BubbleUpnpApp.getInstance2().getString(R.string.repeat_x, getString(R.string.playlist));
                    break;

                case 2:
                    repeatIcon = com.evvera.android.bubbleupnp.AppUtils.playerIcons.getRepeatOne();
                    repeatDescription = BubbleUpnpApp.getInstance2().getString(R.string.repeat_track);
                    break;

                default:
                    return;
            }

            repeatButton.setContentDescription(repeatDescription);
            repeatButton.setTextColor(repeatColor);
            com.evvera.android.bubbleupnp.AppUtils.setIconText(repeatButton, repeatIcon);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        super.onSharedPreferenceChanged(preferences, key);
        // Only the volume bar mode and technical info keys are handled here; others go to the base
        // class alone.
        if (key.equals("show_volume_bar_mode")) {
            updateVolumePanel();
        } else if (key.equals("show_technical_info")) {
            updateTechnicalInfo();
        }
    }

    @Override
    public void onShuffleChange(boolean shuffle) {
        if (upnpService == null)
            return;

        if (shuffleButton != null) {
            int shuffleColor = getAccentColor();
            String shuffleDescription;
            switch (upnpService.getShuffleMode()) {
                case 0:
                    shuffleDescription = BubbleUpnpApp.getInstance2().getString(R.string.shuffle_off);
                    shuffleColor = getToggleOffColor();
                    break;

                case 1:
                    shuffleDescription = BubbleUpnpApp.getInstance2().getString(R.string.shuffle_x, getString(R.string.playlist));
                    break;

                case 2:
                    shuffleDescription = BubbleUpnpApp.getInstance2().getString(R.string.shuffle_x, getString(R.string.library));
                    break;

                default:
                    return;
            }
            shuffleButton.setTextColor(shuffleColor);
            shuffleButton.setContentDescription(shuffleDescription);
        }
    }

    /**
     * Moves playQueueListener from the old player's playlist to the new one and reshapes the
     * controls: volume-only hides both transport rows and disables cover taps, receivers hide
     * previous, next and stop and disable seeking, radio and receivers hide the time row.
     */
    @Override
    public void onSourceChange(Source newSource, Player newPlayer) {
        super.onSourceChange(newSource, newPlayer);
        log.info("source changed: " + newSource.getType());
        int visibility = View.VISIBLE;
        metaTextActive = false;
        player.getPlaylist().removeListener(playQueueListener);
        player = newPlayer;
        newPlayer.getPlaylist().addListener(playQueueListener);

        if (newSource.isVolumeOnly()) {
            getView().findViewById(R.id.playback_controls_layout1).setVisibility(View.INVISIBLE);
            getView().findViewById(R.id.playback_controls_layout2).setVisibility(View.INVISIBLE);
            setDetailsText("");
            gestureHandler.setClickListener(null);
            gestureHandler.setLongClickListener(null);
            trackPosBar.setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.playback_controls_layout1).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.playback_controls_layout2).setVisibility(View.VISIBLE);
            if (source.isReceiver()) {
                if (prevButton != null)
                    prevButton.setVisibility(View.GONE);
                if (nextButton != null)
                    nextButton.setVisibility(View.GONE);
                if (stopButton != null)
                    stopButton.setVisibility(View.GONE);
                seekEnabled = false;
            } else {
                if (prevButton != null)
                    prevButton.setVisibility(View.VISIBLE);
                if (nextButton != null)
                    nextButton.setVisibility(View.VISIBLE);
                if (stopButton != null)
                    stopButton.setVisibility(View.VISIBLE);
                seekEnabled = true;
            }

            gestureHandler.setClickListener(tapListener);
            gestureHandler.setLongClickListener(longTapListener);

            if (source.isRadio() || source.isReceiver()) {
                visibility = View.INVISIBLE;
            }
            trackPosBar.setVisibility(visibility);
            timeElapsedView.setVisibility(visibility);
            timeRemainingView.setVisibility(visibility);

            // Shuffle and repeat are GONE for non-playlist sources and otherwise share the time
            // row's visibility.
            if (!newSource.isPlaylist()) {
                visibility = View.GONE;
            }
            if (shuffleButton != null)
                shuffleButton.setVisibility(visibility);
            if (repeatButton != null)
                repeatButton.setVisibility(visibility);
        }

        // The album view stays hidden unless the source is a playlist or receiver.
        if (!newSource.isPlaylist() && !newSource.isReceiver()) {
            albumView.setVisibility(View.GONE);
        } else {
            updateAlbumVisibility();
        }

        updateVolumePanel();
        updateTechnicalInfo();
        invalidateOptions();
    }

    @Override
    public void onSubtitleIndexChange(int index) {
    }

    @Override
    public void onSubtitleListChange(List<PlayerListener.MediaTrack> tracks) {
        invalidateOptions();
    }

    /**
     * Updates elapsed and remaining texts and the position bar, in seconds. With no item both
     * values are treated as zero.
     */
    @Override
    public void onTimeChange(long position, long trackDuration) {
        super.onTimeChange(position, trackDuration);
        if (!isActive())
            return;

        if (timeUpdatesPaused)
            return;

        if (lastItem == DIDLItem.NullItem) {
            position = 0L;
            trackDuration = 0L;
        }
        setTimeText(timeElapsedView, position);
        // Zero duration means unknown length: bar reset and disabled, remaining time hidden.
        if (trackDuration == 0L) {
            trackPosBar.setProgress(0);
            trackPosBar.setSecondaryProgress(0);
            trackPosBar.setEnabled(false);
            timeRemainingView.setVisibility(View.INVISIBLE);
        } else {
            trackPosBar.setEnabled(seekEnabled);
            // -1 keeps the previous max, so the remaining time uses the last known duration.
            if (trackDuration != -1L) {
                trackPosBar.setMax((int) trackDuration);
            } else {
                trackDuration = trackPosBar.getMax();
            }
            trackPosBar.setProgress((int) position);
            timeRemainingView.setVisibility(View.VISIBLE);
            // Remaining mode shows the negated time left, e.g. duration 300 and position 120 give
            // −180; otherwise the total, 300.
            long remaining = NowPlayingPrefsActivity.isShowRemainingTime(BubbleUpnpApp.getInstance2()) ? -(trackDuration - position) : trackDuration;
            setTimeText(timeRemainingView, remaining);
        }
        // A zero position also clears the buffering mark, so a restarted track does not show old
        // buffering.
        if (position == 0L) {
            trackPosBar.setSecondaryProgress(0);
        }
    }

    @Override
    public void onTransportActionsChange(TransportAction[] actions) {
        // Applies to the local renderer only: seeking is enabled exactly when Seek is among the
        // actions.
        if (upnpService != null && upnpService.isLocalRenderer(renderer)) {
            seekEnabled = false;
            for (TransportAction action : actions) {
                if (action == TransportAction.Seek) {
                    seekEnabled = true;
                }
            }
            trackPosBar.setEnabled(seekEnabled);
        }
    }

    @Override
    public void onVideoTrackListChange(List<PlayerListener.MediaTrack> tracks) {
        invalidateOptions();
    }

    @Override
    public void onVolumeChange(long vol) {
        super.onVolumeChange(vol);
        // The slider and the mute button text follow renderer volume changes, and the details
        // suffix is rebuilt.
        if (volumeBar != null) {
            volumeBar.setProgress((int) vol);
        }
        updateMuteButton();
        setDetailsText(lastScannedText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The deferred cover is dropped and the local renderer's buffering listener removed so
        // neither refers to this fragment afterwards.
        delayedCoverData = null;
        if (upnpService != null) {
            UpnpRenderer localRenderer = upnpService.getLocalRenderer();
            if (upnpService.isLocalRenderer(renderer) && localRenderer != null) {
                localRenderer.setBufferingListener(null);
            }
        }
    }

    /**
     * Asks the BubbleUPnP Server serving this renderer for FFmpeg decode info on the current audio
     * item, keyed by a UDN and the item id; remote renderers use the local device's UDN. Without a
     * server or REST service the info is cleared so the regular details show.
     */
    protected void startFFmpegInfoFetch() {
        if (upnpService != null && renderer != null && lastItem.isAudio()) {
            BubbleUPnPServer bubbleUPnPServer = upnpService.getBubbleUPnPServer(renderer);
            if (bubbleUPnPServer != null) {
                BubbleUPnPServer.FFmpegPCMDecodeREST restService = bubbleUPnPServer.getFFmpegPCMDecodeREST();
                if (restService != null) {
                    String udn = upnpService.isRemoteRenderer(renderer) ? upnpService.getLocalDevice().getUDN() : renderer.getUDN();
                    new AsyncTask<BubbleUPnPServer.FFmpegPCMDecodeREST, Void, FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo>() {
                        // Item, renderer and activity are captured at request time so a late
                        // answer can be matched against the current ones.
                        final DIDLItem requestItem = lastItem;
                        final AbstractRenderer requestRenderer = renderer;
                        final Activity requestActivity = getActivity();

                        @Override
                        protected FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo doInBackground(BubbleUPnPServer.FFmpegPCMDecodeREST... params) {
                            try {
                                // Network errors count as no info.
                                return params[0].getFFmpegCurrentDecodeInfo(udn, requestItem.getId());
                            } catch (RetrofitError e) {
                                return null;
                            }
                        }

                        @Override
                        protected void onPostExecute(FfmpegPCMDecodeServlet.FFmpegPCMDecodeInfo decodeInfo) {
                            previousFFmpegDecodeInfo = decodeInfo;
                            // ignore results for a stale activity, renderer or item
                            if (isAdded() && requestActivity == getActivity()) {
                                if (previousFFmpegDecodeInfo != null && upnpService != null && requestRenderer == renderer
                                        && requestItem == lastItem) {
                                    // A server that is not local is labeled FFmpeg followed by the
                                    // remote string in parentheses.
                                    String engineName = !bubbleUPnPServer.isLocal()
                                            ? String.format("%s (%s)", "FFmpeg", getString(R.string.remote)) : "FFmpeg";
                                    String decodeText = com.evvera.android.bubbleupnp.AppUtils.describeAudioFormat(previousFFmpegDecodeInfo);
                                    String cacheStatusText = getCacheStatusText();
                                    String detailsText = cacheStatusText != null ? String.format("%s \u2022 %s", decodeText, cacheStatusText) : decodeText;
                                    setDetailsText(String.format("%s: %s", engineName, detailsText));
                                }
                            }
                        }
                    }.execute(new BubbleUPnPServer.FFmpegPCMDecodeREST[]{restService});
                    return;
                }
            }
        }
        previousFFmpegDecodeInfo = null;
    }

    @Override
    public void setRenderer(AbstractRenderer newRenderer) {
        if (upnpService == null)
            return;

        // The first null renderer is skipped once.
        if (newRenderer == null && ignoreNullRenderer) {
            ignoreNullRenderer = false;
            return;
        }

        // A new renderer ends any pending search and its dialog.
        if (upnpService.isSearchingRenderer()) {
            upnpService.setSearchingRenderer(false);
            onNetworkSearchEnded();
        }

        dismissSourceDialog();
        dismissSenderDialog();
        dismissLoadingPlaylistDialog();
        // Dialogs tied to the old renderer close and the player resets until onSourceChange
        // provides one.
        player = Player.DEFAULT;

        UpnpRenderer localRenderer = upnpService.getLocalRenderer();
        // Checked before super.setRenderer replaces renderer, so this still tests the outgoing
        // renderer.
        if (upnpService.isLocalRenderer(renderer) && localRenderer != null) {
            localRenderer.setBufferingListener(null);
        }

        super.setRenderer(newRenderer);

        if (renderer != null) {
            trackPosBar.setSecondaryProgress(0);
            if (upnpService.isLocalRenderer(renderer) && localRenderer != null) {
                localRenderer.setBufferingListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                        // Buffering percent becomes secondary progress on the bar, e.g. max 300
                        // and 45% give ceil(135.0) = 135; drawn only when it changed and
                        // showBufferingProgress allows it.
                        if (upnpService != null && percent >= 0 && trackPosBar.getMax() > 0) {
                            int secondaryProgress = (int) Math.ceil(trackPosBar.getMax() * (percent / 100.0));
                            if (trackPosBar.getSecondaryProgress() != secondaryProgress && showBufferingProgress(lastItem)) {
                                trackPosBar.setSecondaryProgress(secondaryProgress);
                            }
                        }
                    }
                });
            }
            if (volumeBar != null) {
                // The slider's range follows the renderer's maximum volume.
                volumeBar.setMax(newRenderer.getMaxVolume());
            }
            seekEnabled = true;
            // A launch intent needs a renderer, so one that arrived earlier is retried here.
            handleLaunchIntent();
        }
        refreshRendererBadge();
    }

    void updateMuteButton() {
        // Builds icon markup followed by the volume, e.g. {<key> baseline} 35, with the mute icon
        // while muted.
        if (muteButton == null)
            return;

        com.joanzapata.iconify.Icon icon = muted ? com.evvera.android.bubbleupnp.AppUtils.materialIcons.getVolumeMute() : com.evvera.android.bubbleupnp.AppUtils.materialIcons.getVolumeUp();
        muteButton.setText(String.format(Locale.ROOT, "{%s baseline} %d", icon.key(), volume));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Toolbar selections share the dispatch with the overflow popup.
        return handleMenuItem(menuItem.getItemId());
    }

    /**
     * When the volume bar is hidden the renderer's volume is appended, e.g. FLAC becomes FLAC •
     * Vol 35; while muted the muted string is appended instead, and an unknown volume of -1 adds
     * nothing. lastScannedText keeps the text without the suffix.
     */
    void setDetailsText(String text) {
        if (!isAdded() || getActivity() == null)
            return;

        lastScannedText = text;
        if (renderer != null && !StringUtils.isEmpty(text) && !NowPlayingPrefsActivity.isVolumeBarShown(getActivity())) {
            String volumeText = null;
            if (renderer.getMute() != null && renderer.getMute()) {
                volumeText = BubbleUpnpApp.getInstance2().getString(R.string.muted);
            } else if (renderer.getVolume() != -1L) {
                volumeText = String.format(Locale.ROOT, "Vol %d", renderer.getVolume());
            }
            if (volumeText != null) {
                text = String.format("%s \u2022 %s", text, volumeText);
            }
        }

        log.info("setSeekBarDetailsText: " + text);
        detailsView.setText(text);
        updateTechnicalInfo();
    }

    /**
     * Acts only on a real item from a playlist or receiver source: 3 shows metadata, 4 the album
     * for audio, 5 the cover in the image viewer for audio or video; other values do nothing.
     */
    void handleTapAction(int tapAction) {
        if (lastItem == DIDLItem.NullItem || source == null || !source.isPlaylist() && !source.isReceiver())
            return;

        switch (tapAction) {
            case 3:
                handleMenuItem(1005);
                break;

            case 4:
                if (lastItem.isAudio()) {
                    handleMenuItem(1000);
                }
                break;

            case 5:
                if (lastItem.isAudioOrVideo()) {
                    handleMenuItem(1006);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Shuffles the media server library in the background with a cancelable progress dialog; the
     * mode comes from the tracks or albums button.
     */
    private class ShuffleLibraryTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog dialog;
        int mode;

        public ShuffleLibraryTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            MediaServer server = mediaServer;
            // Without a media server the result is false, which leads to the unsupported message.
            if (server == null)
                return Boolean.FALSE;

            return server.shuffleLibrary(30000, mode);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isAdded())
                return;

            AppUtils.dismissDialog(dialog);

            if (upnpService == null)
                return;

            // Success sets shuffle mode 2, announces it and advances so playback starts from the
            // shuffled library.
            if (result) {
                upnpService.setShuffleMode(2);
                updateShuffleState(2, true);
                advance();
            } else {
                androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(getActivity(), android.R.drawable.ic_dialog_alert,
                        BubbleUpnpApp.getInstance2().getString(R.string.shuffle_x, getString(R.string.library)),
                        BubbleUpnpApp.getInstance2().getString(R.string.shuffle_library_unsupported));
                builder.setPositiveButton(android.R.string.ok, null);
                AppUtils.showDialog(builder);
            }
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle(getString(R.string.shuffle_x, getString(R.string.library)));
            dialog.setMessage(BubbleUpnpApp.getInstance2().getString(R.string.initializing));
            dialog.setIcon(0);
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlg) {
                    ShuffleLibraryTask.this.cancel(true);
                }
            });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, BubbleUpnpApp.getInstance2().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    AppUtils.cancelDialog(dlg);
                }
            });
            AppUtils.showDialogSafely(dialog);
        }
    }

    /**
     * Receives the index picked in a track selection dialog.
     */
    public interface TrackIndexListener {
        void onTrackSelected(int index);
    }

    /**
     * Reads a subtitle stream fully, uploads it as a Chromecast subtitle, then adds and selects it
     * on the renderer it was started for.
     */
    class SubtitleUploadTask extends AsyncTask<Void, Void, ChromecastRenderer.ChromecastSubtitle> {
        ProgressDialog progressDialog;
        final ChromecastRenderer renderer;
        final InputStream stream;
        final String title;

        SubtitleUploadTask(ChromecastRenderer renderer, InputStream stream, String title) {
            this.renderer = renderer;
            this.stream = stream;
            this.title = title;
        }

        @Override
        protected ChromecastRenderer.ChromecastSubtitle doInBackground(Void... params) {
            // The file is read fully into memory; out-of-memory and I/O errors give null, and the
            // stream is closed in every case.
            ChromecastRenderer.ChromecastSubtitle subtitle;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                org.apache.commons.io.IOUtils.copy(stream, bos);
                subtitle = new ChromecastRenderer.ChromecastSubtitle(title, null, false, bos.toByteArray());
                subtitle.upload();
            } catch (OutOfMemoryError | IOException e) {
                return null;
            } finally {
                org.apache.commons.io.IOUtils.closeQuietly(stream);
            }
            return subtitle;
        }

        @Override
        protected void onPostExecute(ChromecastRenderer.ChromecastSubtitle subtitle) {
            // The dialog is dismissed first so it never outlives the task; results are dropped if
            // the task was cancelled, the fragment detached, or the active renderer changed
            // meanwhile.
            AppUtils.dismissDialog(progressDialog);

            if (isCancelled() || !isAdded())
                return;

            if (NowPlayingFragment.this.renderer != renderer)
                return;

            if (subtitle == null)
                return;

            int subtitleIndex = -1;
            try {
                // addSRTSubtitle returning -1 or throwing both end in the cannot-add toast;
                // otherwise the new subtitle is selected.
                subtitleIndex = renderer.addSRTSubtitle(subtitle);
            } catch (IOException e) {
                // checked below
            }
            if (subtitleIndex == -1) {
                AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), BubbleUpnpApp.getInstance2().getString(R.string.cannot_add_subtitle));
                return;
            }
            try {
                renderer.setSubtitleIndex(subtitleIndex);
            } catch (org.jupnp.model.action.ActionException e) {
                AppUtils.showLongToast(BubbleUpnpApp.getInstance2(), e.getMessage());
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog appears only if the upload lasts longer than 1 s.
            DelayedProgressDialog dialog = new DelayedProgressDialog(getActivity());
            dialog.setShowDelay(1000);
            progressDialog = dialog;
            dialog.setMessage(BubbleUpnpApp.getInstance2().getString(R.string.please_wait));
            progressDialog.setIndeterminate(false);
            AppUtils.showDialogSafely(progressDialog);
        }
    }

    /**
     * Subtitle callback that applies the file to lastItem through the base class and asks for a
     * video restart while playback is not stopped.
     */
    class SubtitleFileAction extends MainFragmentBase.SubtitleDownloadCallback {
        SubtitleFileAction() {
            super();
        }

        @Override
        public boolean onSubtitleDownloaded(Activity activity, DIDLItem item, File subFile, String language) {
            return handleFile(subFile);
        }

        /**
         * Also called with null after a local subtitle is deleted; returns false when the base
         * update fails, true otherwise.
         */
        public boolean handleFile(File subFile) {
            if (!super.onSubtitleDownloaded(getActivity(), lastItem, subFile, null)) {
                return false;
            }
            if (upnpService.getPlaylist().getState() != Player.TransportState2.Stopped) {
                AppUtils.showShortToast(getActivity(), BubbleUpnpApp.getInstance2().getString(R.string.you_must_restart_the_video_to_apply_changes));
            }
            return true;
        }
    }

    /**
     * Arguments of a deferred setCoverBitmap2 call; coverAction holds the palette argument.
     */
    static class DelayedCoverData {
        ImageView imageView;
        Bitmap bitmap;
        String coverUri;
        SelectionState coverAction;
    }

    /**
     * Turns vertical swipes on the cover into volume steps when the swipe preference is set, and
     * forwards taps and long presses to the listeners onSourceChange installs or clears.
     */
    class CoverGestureListener extends SwipeGestureListener {
        View.OnClickListener clickListener;
        View.OnLongClickListener longClickListener;

        public CoverGestureListener(Activity activity) {
            super(activity);
        }

        @Override
        protected boolean onSwipeDown(MotionEvent e1, MotionEvent e2) {
            if (upnpService != null && NowPlayingPrefsActivity.isSwipeVolume(BubbleUpnpApp.getInstance2())) {
                upnpService.changeVolume(0, false, true, true);
            }
            return true;
        }

        @Override
        protected boolean onSwipeUp(MotionEvent e1, MotionEvent e2) {
            if (upnpService != null && NowPlayingPrefsActivity.isSwipeVolume(BubbleUpnpApp.getInstance2())) {
                upnpService.changeVolume(0, true, true, true);
            }
            return true;
        }

        public void setClickListener(View.OnClickListener listener) {
            clickListener = listener;
        }

        public void setLongClickListener(View.OnLongClickListener listener) {
            longClickListener = listener;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Null listeners, as set for volume-only sources, make long presses and taps do
            // nothing.
            if (longClickListener != null)
                longClickListener.onLongClick(null);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (clickListener != null)
                clickListener.onClick(null);
            return true;
        }
    }
}
