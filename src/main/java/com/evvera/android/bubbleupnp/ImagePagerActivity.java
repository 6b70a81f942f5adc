/*
 * Full-screen image pager that shows a list of images handed over through extras, loads each page
 * with Universal Image Loader and, when a remote renderer is active, sends the page on screen to
 * it through the bound AndroidUpnpService. The extras or saved state fill parallel lists indexed
 * by pager position, and ImagePagerAdapter builds each page from them and starts its load with a
 * per-page MyImageLoadingListener. A slideshow is driven by _slideShowHandler:
 * showNextSlideShowImage moves the pager, doAdvance sends the item and asks the current page's
 * listener to post the next step, and the listener waits until its image has loaded or failed.
 * setStartIntent must be called before the activity is created if it should supply the extras, and
 * the first send waits for the service connection.
 */
package com.evvera.android.bubbleupnp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ImageTouchViewPager;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import androidx.viewpager.widget.ViewPager;

import app.audio.CommonUtils;
import app.upnp.dlna.DlnaProtocols;

import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl;
import com.evvera.android.utils.AppUtils;
import android.os.AsyncTask;
import com.evvera.android.utils.DisplayUtils;
import com.evvera.android.utils.LifecycleLoggingActivity;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.Resource;
import com.real1.bebin2tv.R;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.jupnp.model.action.ActionException;

public class ImagePagerActivity extends LifecycleLoggingActivity implements ViewPager.OnPageChangeListener {
    /**
     * Preference keys; the duration and transition keys store spinner positions, not seconds or
     * enum values.
     */
    public static final String SLIDESHOW_DURATION_POS = "slideshow_duration_pos";
    private static final String SLIDESHOW_TRANSITION_POS = "slideshow_transition_pos";
    private static final String SLIDESHOW_TRANSITION_FADE = "slideshow_transition_fade";
    private static final String SLIDESHOW_REVERSE = "slideshow_reverse";
    private static final String SLIDESHOW_LOOP = "slideshow_loop";
    private static final Logger log = Logger.getLogger(ImagePagerActivity.class.getName());
    /**
     * Menu item ids handled in onOptionsItemSelected; more ids are declared further down.
     */
    private static final int OPTION_SLIDESHOW_PLAY = 2;
    private static final int OPTION_SHARE = 1;
    private static final int OPTION_DOWNLOAD = 0;
    private static final int OPTION_TIPS = 7;
    private Toolbar _toolbar;

// used to pass constructor args to activity
    static private Intent _startIntent = null;

    /**
     * Static, so it is shared by every instance; set only at the end of a successful onCreate and
     * cleared in onDestroy.
     */
    static private boolean _isRunning = false;

    public static boolean isRunning() {
        return _isRunning;
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use checks it
     * first.
     */
    private AndroidUpnpService _upnpService;
    /**
     * Remote renderer that receives each image; stays null when remote control is off or the
     * active renderer is available locally.
     */
    private AbstractRenderer _renderer;

    private ImageTouchViewPager _pager;
    /**
     * Loader taken from the application object; onStop calls stop() on it.
     */
    private ImageLoader imageLoader = BubbleUpnpApp.getInstance2().getImageLoader();

    /**
     * Parallel lists indexed by pager position. onCreate requires _imageUrls to be non-empty and
     * _imageTitles to have the same size; the owner and parent id lists are null-checked before
     * use.
     */
    private ArrayList<String> _imageIds;
    private ArrayList<String> _imageUrls;
    private ArrayList<String> _imageMimeTypes;
    private ArrayList<String> _imageHighQualityUrls;
    private ArrayList<String> _imageHighQualityProtocolInfos;
    private ArrayList<String> _imageTitles;

    private ArrayList<String> _imageOwnerUdns;
    private ArrayList<String> _imageParentIds;

    /**
     * Only extended in onNewIntent, where each new image gets a 0 placeholder so these lists keep
     * their length.
     */
    private ArrayList<Integer> _imageWidths;
    private ArrayList<Integer> _imageHeights;

    private ImagePagerAdapter _pagerAdapter;

    /**
     * In media-player mode the options menu stays empty and doAdvance neither sends items nor sets
     * a result.
     */
    private boolean _isFromMediaPlayer;
    /**
     * When false, the first showUI call only flips this flag back to true and leaves the toolbar
     * hidden.
     */
    private boolean _initialShowToolPanel = true;
    private boolean _controlRemote = true;

    /**
     * False when the activity is rebuilt from saved state, so the first doAdvance does not resend
     * the image; doAdvance sets it back to true.
     */
    boolean _shouldPlayItem = true;
    /**
     * Read in onDestroy: while it is false, remote playback is stopped when the activity is
     * destroyed.
     */
    boolean _orientationChange = false;
    /**
     * Initial page from the extras, clamped to 0 when out of range; the service connection jumps
     * to it.
     */
    private int _position;

// handler is not null when slide show is in progress
    private Handler _slideShowHandler;

    /**
     * Keyed by pager position; entries are added in instantiateItem and removed in destroyItem, so
     * only pages the pager currently holds have a listener.
     */
    private Map<Integer, MyImageLoadingListener> _imageLoadingListeners = new HashMap<>();
    /**
     * Length of the simulated swipe that FakeDragTask plays for animated slideshow steps.
     */
    private int _slideShowFakeSlideDurationMs = 2000;
    private boolean _enableTransitionFade = false;
    /**
     * Transition spinner position: 0 and 1 give the standard effect, 2 a random one, and 3 or more
     * select enum entry position minus 2. Any value above 0 also makes slideshow steps use a fake
     * drag instead of a direct jump.
     */
    private int _transitionEffectPos = 0;
    private boolean _enableReverseSlideshow = false;
    private boolean _enableLoopSlideshow = false;
    /**
     * Seconds each loaded image stays on screen during a slideshow; set from the duration spinner.
     */
    private int _slideShowDurationSec;
    /**
     * Renderer that was active before a matching renderer replaced it in onServiceConnected;
     * onDestroy selects it again.
     */
    private LinnDS _ohRenderer;
    /**
     * Becomes true once an image has been sent to a renderer; from then on, new pages may be
     * cached on disk so they can be served from the local media server.
     */
    boolean _remoteControlEnabled;

    private Random _random = new Random();

    /**
     * Held in a static field; onCreate reads its extras only when there is no saved state and then
     * clears it, so the next launch does not reuse it.
     */
    static public void setStartIntent(Intent intent) {
        _startIntent = intent;
    }

    @Override
    protected String getLifecycleLoggingTag() {
        return getClass().getSimpleName();
    }

    static private final int OPTION_SLIDESHOW_DURATION = 5;
    static private final int OPTION_SLIDESHOW_TRANSITION = 4;
    private static final int OPTION_TRANSITION_FADE = 6;
    private static final int OPTION_SLIDESHOW_REVERSE = 8;
    private static final int OPTION_SLIDESHOW_LOOP = 9;

    /**
     * Builds one page per URL with the older View-based PagerAdapter callbacks and registers each
     * page view with _pager by position.
     */
    class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private List<String> imageUrls;
        private List<String> imageMimeTypes;
        private LayoutInflater inflater;

        /**
         * Keeps the list references it is given; onCreate passes the activity's own lists, so
         * items appended in onNewIntent show up here after notifyDataSetChanged.
         */
        ImagePagerAdapter(List<String> imageUrls, List<String> imageMimeTypes) {
            this.imageUrls = imageUrls;
            this.imageMimeTypes = imageMimeTypes;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(View view, int position, Object object) {
            // Dropping the listener means a slideshow step can no longer be scheduled for this
            // position until the page is built again.
            _imageLoadingListeners.remove(position);
            ((ViewPager) view).removeView((View) object);
            if (_pager != null)
                _pager.setObjectForPosition(null, position);
        }


        @Override
        public void finishUpdate(View view) { }

        @Override
        public int getCount() {
            // Page count follows the URL list, which only grows in onNewIntent.
            return imageUrls.size();
        }

        @SuppressWarnings("deprecation")
        @Override
        public Object instantiateItem(View view, final int position) {
            // Inflates the page, registers it with the pager, wires zoom and touch handling and
            // starts the image load for this position.
            View image_layout = inflater.inflate(R.layout.item_pager_image, null);

            if (_pager != null)
                _pager.setObjectForPosition(image_layout, position);

            ImageViewTouchOnZoom imageView = (ImageViewTouchOnZoom) image_layout.findViewById(R.id.image);

            imageView.setOnZoomListener(new ImageViewTouchOnZoom.OnZoomListener() {
                @Override
                public void onZoom(float scale) {
                    // Zooming in past the fitted scale hides the toolbar and navigation.
                    if (scale > imageView.getMinScale())
                        hideUI();
                }
            });

            final GestureDetector gestureDetector = new GestureDetector(ImagePagerActivity.this, new GestureDetector.SimpleOnGestureListener() {
               @Override
               public boolean onDoubleTap(MotionEvent e) {
                   // Returning false leaves the double tap to the image view's own handling, so it
                   // can still zoom.
                   hideUI();
                   return false;
               }

               @Override
               public boolean onSingleTapConfirmed(MotionEvent e) {
                   // While zoomed in, a single tap only toggles navigation visibility; at the
                   // fitted scale it toggles the whole UI.
                   if (imageView.getScale() > imageView.getMinScale())
                     _pager.toggleNavVisibility();
                   else {
                       toggleUI();
                   }
                   return true;
               }

               @Override
               public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                   // Not consumed, so swipes still reach the view and the pager.
                   return false;
               }
           });

           imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Any touch on an image ends a running slideshow before the gesture is
                    // processed.
                    stopSlideShow();
                    return gestureDetector.onTouchEvent(motionEvent);
                }
            });

            final ProgressBar spinner = (ProgressBar) image_layout.findViewById(R.id.loading);

            // Decode target size; 2048 is used for a side the display helper reports as 0.
            int screenWidth = DisplayUtils.getScreenWidth(BubbleUpnpApp.getInstance2());
            int screenHeight = DisplayUtils.getScreenHeight(BubbleUpnpApp.getInstance2());
            if (screenWidth == 0)
                screenWidth = 2048;
            if (screenHeight == 0)
                screenHeight = 2048;

            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder display_options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            display_options.showImageForEmptyUri(R.drawable.image_for_empty_url);
            display_options.cacheInMemory(true);
            // The DLNA protocol info goes to the downloader; the screen size is the decode target
            // (given with the display call below).
            display_options.extraForDownloader(DlnaProtocols.getProtocolInfo(imageMimeTypes.get(position)));

            // Once remote control is on, images from the local proxy path or from a non-local host
            // are also cached on disk. makeCachedDIDLItem later looks the file up in that disk
            // cache and serves it from the local media server.
            String imageUrl = imageUrls.get(position);
            if (_remoteControlEnabled) {
                try {
                    URL url = new URL(imageUrl);
                    if ((url.getHost().equals("127.0.0.1") && url.getPath().startsWith("/proxy")) || !CommonUtils.isLocalAddress(url.getHost())) {
                        display_options.cacheOnDisk(true);
                        log.info("cached image to disk");
                    }
                } catch (MalformedURLException e) {
                    log.warning("bad url: " + e);
                }
            }

            MyImageLoadingListener imageLoadingListener = new MyImageLoadingListener(imageView, spinner);
            // Loads into the image view at most at screen size; the listener drives the spinner,
            // the fitted zoom and deferred slideshow steps.
            imageLoader.displayImage(imageUrl, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView), display_options.build(),
                    new com.nostra13.universalimageloader.core.assist.ImageSize(screenWidth, screenHeight), imageLoadingListener, null);
            _imageLoadingListeners.put(position, imageLoadingListener);
            ((ViewPager) view).addView(image_layout, 0);

            return image_layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the page view itself.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View view) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (_isFromMediaPlayer)
            return true;

        // Inflating from the toolbar's context keeps the spinners styled like the toolbar.
        LayoutInflater layout_inflater = LayoutInflater.from(_toolbar.getContext());

        if (_pager != null) {
            MenuItem item = menu.add(Menu.NONE, OPTION_SLIDESHOW_TRANSITION, Menu.NONE, R.string.slideshow_transition);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            Spinner slideshow_transition_spinner = (Spinner) layout_inflater.inflate(R.layout.image_viewer_spinner, null);
            slideshow_transition_spinner.setDropDownWidth(DisplayUtils.dpToPx(96));
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(_toolbar.getContext(), R.array.transition_effects, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            slideshow_transition_spinner.setAdapter(adapter);

            slideshow_transition_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Saves the position and applies the effect at once, so the pager transition
                    // follows the choice without waiting for the next page change.
                    _transitionEffectPos = position;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this).edit();
                    editor.putInt(SLIDESHOW_TRANSITION_POS, position);
                    editor.commit();
                    setTransitionEffect();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Setting the stored selection (default 1, the standard effect) leads the spinner to
            // report it through onItemSelected, which applies it.
            slideshow_transition_spinner.setSelection(PreferenceManager.getDefaultSharedPreferences(this).getInt(SLIDESHOW_TRANSITION_POS, 1));
            item.setActionView(slideshow_transition_spinner);

        }

        {
            MenuItem item = menu.add(Menu.NONE, OPTION_SLIDESHOW_DURATION, Menu.NONE, R.string.slideshow_duration);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            Spinner slideshow_duration_spinner = (Spinner) layout_inflater.inflate(R.layout.image_viewer_spinner, null);

            // Spinner entry that prints its duration added to the fastest label. For example 0
            // gives the label alone, 5 gives the seconds form with 5, and 120 gives the minutes
            // form with 120 / 60 = 2.
            class DurationItem {
                private int _durationSec;
                DurationItem(int duration) {
                    _durationSec = duration;
                }

                public int getDurationSec() {
                    return _durationSec;
                }

                @Override
                public String toString() {
                    String text = getString(R.string.fastest);
                    if (_durationSec > 0) {
                        if (_durationSec >= 60)
                            text = String.format(Locale.ROOT, "%s+%d%s", text, _durationSec / 60, getString(R.string.minutes_label));
                        else
                            text = String.format(Locale.ROOT, "%s+%d%s", text, _durationSec, getString(R.string.seconds_label));
                    }
                    return text;
                }
            }


            ArrayList<DurationItem> durationItems = new ArrayList<>();
            // Durations in seconds; the stored preference is the index into this list, so
            // reordering it changes what a saved choice means.
            for (Integer duration :Arrays.asList(0, 1, 2, 3, 5, 7, 10, 15, 20, 30, 60, 120, 240, 480, 900)) {
                durationItems.add(new DurationItem(duration));
            }

            ArrayAdapter<DurationItem> adapter = new ArrayAdapter<>(_toolbar.getContext(), android.R.layout.simple_spinner_item, durationItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            slideshow_duration_spinner.setAdapter(adapter);

            slideshow_duration_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   // Keeps the seconds for the slideshow but saves the position; with the default
                   // position 2 this list gives 2 seconds.
                   DurationItem item = (DurationItem) parent.getItemAtPosition(position);
                   _slideShowDurationSec = item.getDurationSec();

                   SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ImagePagerActivity.this).edit();
                   editor.putInt(SLIDESHOW_DURATION_POS, position);
                   editor.commit();

                   // Reapplied here as well, which also picks a fresh effect when random is
                   // selected.
                   setTransitionEffect();
               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {

               }
           });
            slideshow_duration_spinner.setSelection(PreferenceManager.getDefaultSharedPreferences(this).getInt(SLIDESHOW_DURATION_POS, 2));
            item.setActionView(slideshow_duration_spinner);


        }
        // The slideshow action is always shown with a white icon; tips, download and share go to
        // the overflow menu.
        menu.add(Menu.NONE, OPTION_SLIDESHOW_PLAY, Menu.NONE, R.string.slideshow).setIcon(com.evvera.android.bubbleupnp.AppUtils.createColoredIconDrawable(com.evvera.android.bubbleupnp.AppUtils.materialIcons.getSlideshow(), Color.WHITE)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, OPTION_TIPS, Menu.NONE, R.string.tips);
        menu.add(Menu.NONE, OPTION_DOWNLOAD, Menu.NONE, R.string.download);
        menu.add(Menu.NONE, OPTION_SHARE, Menu.NONE, R.string.share);

        // Check states reflect the flags onCreate has already loaded from preferences before it
        // builds the menu.
        MenuItem item = menu.add(Menu.NONE, OPTION_SLIDESHOW_REVERSE, Menu.NONE, R.string.reverse_slideshow);
        item.setCheckable(true);
        item.setChecked(_enableReverseSlideshow);

        item = menu.add(Menu.NONE, OPTION_SLIDESHOW_LOOP, Menu.NONE, R.string.loop_slideshow);
        item.setCheckable(true);
        item.setChecked(_enableLoopSlideshow);


        return true;
    }

    /**
     * Hands scheduling to the listener of the page on screen. Does nothing outside a slideshow,
     * and only logs when that page has no listener, which leaves the slideshow without a next
     * step.
     */
    private void scheduleNextSlideShowImage(int additional_delay_ms) {
        if (_slideShowHandler == null)
            return;
        MyImageLoadingListener listener = _imageLoadingListeners.get(_pager.getCurrentItem());
        if (listener == null) {
            log.warning("image loading listener disappeared at pos " + _pager.getCurrentItem());
            return;
        }
        listener.scheduleNextSlideShowImage(additional_delay_ms);
    }

    /**
     * Maps _transitionEffectPos to an effect. For example position 5 gives enum entry 3, and
     * position 2 draws a new random entry on each call; a mapped index outside the enum keeps the
     * standard effect.
     */
    private void setTransitionEffect() {
        JazzyViewPager.TransitionEffect transition_effect = JazzyViewPager.TransitionEffect.Standard;
        JazzyViewPager.TransitionEffect[] tab = JazzyViewPager.TransitionEffect.values();
        switch (_transitionEffectPos) {
            case 0:
            case 1:
                break;
            case 2:
                transition_effect = tab[_random.nextInt(tab.length)];
                break;
            default:
                int effect_pos = _transitionEffectPos - 2;
                if (effect_pos >= 0 && effect_pos < tab.length)
                    transition_effect = tab[effect_pos];
                break;
        }
        _pager.setTransitionEffect(transition_effect);
    }

    /**
     * Per-page load listener that records load progress and posts the next slideshow step only
     * once its image has loaded or failed.
     */
    class MyImageLoadingListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
        ImageViewTouchOnZoom _imageView;
        ProgressBar _spinner;

        MyImageLoadingListener(ImageViewTouchOnZoom imageView, ProgressBar spinner) {
            _imageView = imageView;
            _spinner = spinner;
        }

        /**
         * Read by the scheduling methods to decide whether to post now, wait for the load or do
         * nothing.
         */
        ImageLoadStatus _loadStatus = ImageLoadStatus.NotStarted;
        /**
         * Slideshow handler active when a step was deferred; if the slideshow has been stopped or
         * restarted since, the deferred step is dropped.
         */
        Handler _capturedSlideShowHandler;
        /**
         * -1 means no step is waiting for this page's load to finish.
         */
        int _slideShowAdditionalDelay = -1;

        /**
         * Cancelled loads never schedule. A completed load posts after the slideshow duration, for
         * example 3 s gives 3000 ms, and a failed one after 1000 ms. A load that has not finished
         * records the current handler and returns, and the load callbacks resume it.
         */
        public void scheduleNextSlideShowImage(int additional_delay_ms) {
            if (_loadStatus == ImageLoadStatus.Cancelled)
                return;

            int delay_ms = 0;

            if (_loadStatus != ImageLoadStatus.Failed)
                delay_ms = _slideShowDurationSec * 1000;

            if (_loadStatus != ImageLoadStatus.Failed && _loadStatus != ImageLoadStatus.Complete) {
                if (_loadStatus != ImageLoadStatus.Started)
                    log.warning("scheduleNextSlideShowImage: image loading not started");
                _capturedSlideShowHandler = _slideShowHandler;
                _slideShowAdditionalDelay = 0;
                return;
            }

            if (_loadStatus == ImageLoadStatus.Failed)
                delay_ms = 1000; // small delay for failed images

            // Posted on the slideshow handler, so stopSlideShow's removeCallbacksAndMessages
            // cancels it.
            _slideShowHandler.postDelayed(() -> showNextSlideShowImage(), delay_ms);
        }

        /**
         * Called from the load callbacks; resumes only a step that was deferred under the handler
         * that is still running.
         */
        private void scheduleNextSlideShowImage() {
            if (_slideShowHandler == null || _slideShowHandler != _capturedSlideShowHandler || _slideShowAdditionalDelay == -1)
                return;
            scheduleNextSlideShowImage(_slideShowAdditionalDelay);
        }

        /**
         * The view reports a max scale of 0 until it is ready, so the call reposts itself until it
         * is valid or the retries run out (callers pass 10). Setting the min scale to the nominal
         * zoom stops the user zooming out below the fitted size.
         */
        private void setImageViewNominalZoom(final ImageViewTouchOnZoom imageViewOnTouch, final float nominalZoom, final int maxRetryCout) {
            if (maxRetryCout == 0)
                return;
            if (imageViewOnTouch.getMaxScale() == 0) { // wait until valid
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setImageViewNominalZoom(imageViewOnTouch, nominalZoom, maxRetryCout-1);
                    }
                });
                return;
            }
            imageViewOnTouch.setMinScale(nominalZoom);
            imageViewOnTouch.zoomTo(nominalZoom);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            log.warning("loading image cancelled");
            _loadStatus = ImageLoadStatus.Cancelled;
            _spinner.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            // Status is set first so a deferred step sees Complete when it runs at the end of this
            // method.
            _loadStatus = ImageLoadStatus.Complete;
            _spinner.setVisibility(View.GONE);
            WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Fit-to-screen factor, never below 1, so small images are enlarged and large ones are
            // not shrunk. For example a 540x720 bitmap on a 1080x1920 display gives min(2.0, 2.67)
            // = 2.0, while a 2160-wide bitmap gives 0.5, raised to 1.
            float scale = display.getWidth() / (float) bitmap.getWidth();
            scale = Math.min(scale, display.getHeight() / (float) bitmap.getHeight());
            scale = Math.max(1, scale);
            setImageViewNominalZoom(_imageView, scale, 10);

            // Resumes a slideshow step that was waiting for this load.
            scheduleNextSlideShowImage();

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            // Only the three listed reasons set a message; any other reason leaves it null.
            _loadStatus = ImageLoadStatus.Failed;
            String message = null;
            switch (failReason.getType()) {
                case IO_ERROR:
                    message = getString(R.string.error_downloading_image_from_server);
                    break;
                case OUT_OF_MEMORY:
                    message = "Out Of Memory error";
                    break;
                case UNKNOWN:
                    message = "Unknown error";
                    break;
            }
            AppUtils.showShortToast(ImagePagerActivity.this, message);
            _spinner.setVisibility(View.GONE);
            // The image is replaced by a system delete icon shown at scale 1.
            _imageView.setImageResource(android.R.drawable.ic_delete);
            setImageViewNominalZoom(_imageView, 1, 10);

            // A failed image still lets a waiting slideshow continue, after the 1000 ms failure
            // delay.
            scheduleNextSlideShowImage();
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // The title comes from the page on screen rather than this listener's page, because
            // neighbouring pages can start loading while they are off screen.
            _loadStatus = ImageLoadStatus.Started;
            int position = _pager.getCurrentItem();
            if (position >= 0 && position < _imageUrls.size())
                _toolbar.setTitle(_imageTitles.get(position));
            _spinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connection, chooses the renderer that will receive images and then shows the initial
     * page, since doAdvance needs the service to send anything.
     */
    private ServiceConnection _serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            _upnpService = ((AndroidUpnpService.LocalBinder) service).getService();
            if (_controlRemote) {
                _renderer = _upnpService.getActiveRenderer();
                // A renderer available locally is not controlled from here, so images are only
                // shown on the device.
                if (_upnpService.isRendererAvailableLocally(_renderer))
                    _renderer = null;
                 // For a LinnDS renderer with a matching renderer that supports images, the LinnDS
                 // playlist is cleared, the LinnDS renderer is kept in _ohRenderer for restoring
                 // later, and the match is selected. _renderer becomes the match even when it is
                 // null.
                 if (_renderer instanceof LinnDS) {
                     AbstractRenderer matchingRenderer = _upnpService.findMatchingRenderer(_renderer);
                     if (matchingRenderer != null && matchingRenderer.supportsImage()) {
                         if (_renderer.getPlaylistControls() != null) {
                             try {
                                 _renderer.getPlaylistControls().clear();
                             } catch (ActionException e) {
                                 log.warning("failed to clear playlist: " + e);
                             }
                         }
                         _ohRenderer = (LinnDS) _renderer;
                         _upnpService.selectRenderer(matchingRenderer, false);
                     }
                     _renderer = matchingRenderer;
                }
            }

            // Triggers the first doAdvance for the start position now that the service is known.
            if (_pager != null)
                setCurrentItem(_position);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            _upnpService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme, immersive mode and window flags are applied before super.onCreate.
        DisplayPrefsActivity.applyTheme(this);
        DisplayUtils.setImmersiveMode(this, true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (AppUtils.isLollipopOrLater()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        // extras come from the saved state, else from the static start intent, else from the launching intent
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            if (_startIntent == null)
                bundle = getIntent().getExtras();
            else
                bundle = _startIntent.getExtras();
        }

        // Stays canceled until doAdvance reports a shown image with RESULT_OK.
        setResult(RESULT_CANCELED);
        _shouldPlayItem = savedInstanceState == null;

        _startIntent = null;

        // Flags 0 means this bind does not create the service; onServiceConnected runs only once
        // the service is running.
        if (!bindService(new Intent(this, AndroidUpnpService.class), _serviceConnection, 0)) {
            log.severe("error binding to upnp service");
            finish();
            return;
        }

        if (bundle == null) {
            log.warning("bundle is null!");
            finish();
            return;
        }

        _isFromMediaPlayer = bundle.getBoolean("fromMediaPlayer", false);
        _controlRemote = bundle.getBoolean("controlRemote", true);

        _initialShowToolPanel = bundle.getBoolean("initialShowToolPanel", true);
        _imageUrls = bundle.getStringArrayList("imageUrls");
        _imageMimeTypes = bundle.getStringArrayList("imageMimeTypes");
        _imageHighQualityUrls = bundle.getStringArrayList("imageHighQualityUrls");
        _imageHighQualityProtocolInfos = bundle.getStringArrayList("imageHighQualityProtocolInfos");
        _imageTitles = bundle.getStringArrayList("imageTitles");
        // All later lookups by position rely on a non-empty URL list and titles of the same size.
        if (_imageUrls == null || _imageUrls.isEmpty() || _imageTitles == null || _imageTitles.size() != _imageUrls.size()) {
            log.warning("onCreate: preconditions failed");
            finish();
            return;
        }

        _imageOwnerUdns = bundle.getStringArrayList("imageOwnerUdns");
        _imageIds = bundle.getStringArrayList("imageIds");
        _imageParentIds = bundle.getStringArrayList("imageParentIds");
        _imageWidths = bundle.getIntegerArrayList("imageWidths");
        _imageHeights = bundle.getIntegerArrayList("imageHeights");

        setContentView(R.layout.image_pager);

        _toolbar = findViewById(R.id.toolbar);
        // ARGB 0x40000000 is black at about a quarter opacity, so the image stays visible behind
        // the toolbar.
        _toolbar.setBackgroundColor(0x40000000);

// guard against soft navigation bar
        if (DisplayUtils.hasSoftNavigationBar(this) && AppUtils.hasNavigationBar(getWindowManager())) {
            // Reads the platform navigation bar height by resource name and uses it as left and
            // right padding; a lookup returning 0 leaves the padding unchanged.
            int navigationBarHeightResourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (navigationBarHeightResourceId > 0) {
                int toolbarNavBarPadding = getResources().getDimensionPixelSize(navigationBarHeightResourceId);
                _toolbar.setPadding(toolbarNavBarPadding, _toolbar.getPaddingTop(), toolbarNavBarPadding, _toolbar.getPaddingBottom());
            }
        }

        _position = bundle.getInt("position", 0);

        // An out-of-range position falls back to the first image.
        if (_position < 0 || _position >= _imageUrls.size())
            _position = 0;

        _pager = (ImageTouchViewPager) findViewById(R.id.pager);
        _pager.setOnPageChangeListener(this);


        // The stored fade setting is applied only outside media-player mode.
        if (_pager != null  && !_isFromMediaPlayer) {
            _enableTransitionFade = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SLIDESHOW_TRANSITION_FADE, false);
            _pager.setFadeEnabled(_enableTransitionFade);
        }

        _enableReverseSlideshow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SLIDESHOW_REVERSE, false);
        _enableLoopSlideshow = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SLIDESHOW_LOOP, false);

        // The adapter shares the activity's lists, which onNewIntent extends.
        _pagerAdapter = new ImagePagerAdapter(_imageUrls, _imageMimeTypes);
        _pager.setAdapter(_pagerAdapter);

        // In media-player mode the screen is kept on and the UI starts hidden.
        if (_isFromMediaPlayer) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            hideUI();
        }

        // Toolbar clicks go to the same handler as options menu items.
        onCreateOptionsMenu(_toolbar.getMenu());
        _toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);

        // Set only once every check has passed, so onDestroy skips cleanup for instances that
        // finished early.
        _isRunning = true;

        showNoTouchTipsDialogOnce();
   }

    /**
     * On devices without a touchscreen, shows the tips dialog once; the flag is stored before the
     * dialog opens.
     */
    private void showNoTouchTipsDialogOnce() {
        if (AppUtils.hasTouchscreen())
            return;

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean tip_once = preferences.getBoolean("showNoTouchTipsDialogOnce", false);
        if (tip_once)
            return;
        preferences.edit().putBoolean("showNoTouchTipsDialogOnce", true).commit();
        showTipsDialog();
    }

    /**
     * Sends and schedules through doAdvance first, then jumps to the page without animation.
     */
    private void setCurrentItem(int position) {
        doAdvance(position);
        _pager.setCurrentItem(position, false);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
        if (!_isRunning)
            return;
		_isRunning = false;

		if (_controlRemote && _upnpService != null) {
		    if (!_orientationChange)
                if (_renderer != null)
		            _upnpService.stopPlayback();
		    if (_ohRenderer != null) // restore oh renderer
                _upnpService.selectRenderer(_ohRenderer, false);
		}

		AppUtils.unbindServiceSafely(this, _serviceConnection);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_pager != null)
            outState.putInt("position", _pager.getCurrentItem());

        outState.putBoolean("fromMediaPlayer", _isFromMediaPlayer);
        outState.putBoolean("controlRemote", _controlRemote);
        if (_imageOwnerUdns != null)
            outState.putStringArrayList("imageOwnerUdns", _imageOwnerUdns);
        outState.putStringArrayList("imageUrls", _imageUrls);
        outState.putStringArrayList("imageMimeTypes", _imageMimeTypes);
        outState.putStringArrayList("imageHighQualityUrls", _imageHighQualityUrls);
        outState.putStringArrayList("imageHighQualityProtocolInfos", _imageHighQualityProtocolInfos);
        outState.putStringArrayList("imageTitles", _imageTitles);
        outState.putStringArrayList("imageIds", _imageIds);
        outState.putStringArrayList("imageParentIds", _imageParentIds);
        outState.putIntegerArrayList("imageWidths", _imageWidths);
        outState.putIntegerArrayList("imageHeights", _imageHeights);

    }


    /**
     * Hides the toolbar and the pager's navigation together.
     */
    private void hideUI() {
        _toolbar.setVisibility(View.GONE);
        _pager.setNavVisibility(false);
	}

    /**
     * Any showUI call that does display the UI also ends a running slideshow.
     */
    private  void showUI() {
            if (!_initialShowToolPanel) {
                _initialShowToolPanel = true;
                return;
            }
            stopSlideShow();
            _toolbar.setVisibility(View.VISIBLE);
            _pager.setNavVisibility(true);
    }

	/**
	 * Chooses hide or show from the pager's navigation visibility.
	 */
	private void toggleUI() {
        if (_pager.isNavVisible())
            hideUI();
        else
            showUI();
	}

    /**
     * Builds the item used for downloads, preferring the high-quality URL and falling back to the
     * display URL when it is null. The id, high-quality URL and protocol info lists must be
     * present.
     */
    private DIDLItem makeDIDLItem(int position) {
        String imageUrl = _imageHighQualityUrls.get(position);
        if (imageUrl == null)
            imageUrl = _imageUrls.get(position);
        DIDLItem item = new DIDLItem();
        item.setId(_imageIds.get(position));
        if (_imageParentIds != null)
            item.setParentId(_imageParentIds.get(position));
        item.setUpnpClassId(DIDLItem.ITEM_IMAGE);
        item.setTitle(_imageTitles.get(position));
        if (_imageOwnerUdns != null)
            item.setOwnerUdn(_imageOwnerUdns.get(position));

        Resource resource = new Resource(imageUrl);
        resource.setProtocolInfo(_imageHighQualityProtocolInfos.get(position));
        item.addResource(resource);
        item.commit(null);

        return item;
    }

    /**
     * Builds the item sent to the renderer. When the display URL's file is in the disk cache and
     * the local media server is available, that server's URL for the file is used (skipped when
     * AppUtils.isChromecastGuest reports the renderer); otherwise the high-quality URL or the
     * display URL.
     */
    private DIDLItem makeCachedDIDLItem(int position) {
        String localServerCachedImageUrl = null;
        if (_upnpService != null && !com.evvera.android.bubbleupnp.AppUtils.isChromecastGuest(_renderer)) {
            File image = imageLoader.getDiskCache().get(_imageUrls.get(position));
            // The file exists only for images that instantiateItem cached on disk under remote
            // control.
            if (image.exists()) {
                if (_upnpService.isLocalMediaServerAvailable()) {
                    try {
                        String path = ContentDirectoryServiceImpl.encodeFilenameURLPath(image.getPath());
                        localServerCachedImageUrl = _upnpService.getLocalMediaServer().getUrl(path);
                        log.info("using cached image: " + path);
                    } catch (IOException e) {
                        log.warning("failed to encode path");
                    }
                }
            }
        }

        String imageUrl = localServerCachedImageUrl != null ? localServerCachedImageUrl : _imageHighQualityUrls.get(position);
        if (imageUrl == null)
            imageUrl = _imageUrls.get(position);
        DIDLItem item = new DIDLItem();
        item.setId(_imageIds.get(position));
        item.setParentId("0");
        item.setUpnpClassId(DIDLItem.ITEM_IMAGE);
        item.setTitle(_imageTitles.get(position));
        if (_imageOwnerUdns != null)
            item.setOwnerUdn(_imageOwnerUdns.get(position));

        Resource resource = new Resource(imageUrl);
        resource.setProtocolInfo(_imageHighQualityProtocolInfos.get(position));
        item.addResource(resource);
        item.commit(null);

        return item;
    }

    /**
     * Runs whenever a page settles. It sends the image to the renderer, schedules the next
     * slideshow step (1500 ms extra after a send) and reports the image id as the activity result.
     */
    private void doAdvance(int position) {
        if (_isFromMediaPlayer)
            return;

        boolean extend_duration = false;

        if (_controlRemote && _upnpService != null) {
            if (_renderer != null && _shouldPlayItem) {
                // Sending marks remote control as active, which changes how later pages are
                // cached.
                _upnpService.playFromPlaylist(_renderer.getPlaylistPlaybackControls(), makeCachedDIDLItem(position), false, true);
                _remoteControlEnabled = true;
                extend_duration = true;
            }
            _shouldPlayItem = true;
        }

        // Does nothing when no slideshow is running.
        scheduleNextSlideShowImage(extend_duration? 1500:0);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("lastImageId", _imageIds.get(position));
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Simulates a swipe: the drag starts on the UI thread, the background loop publishes offsets
     * with sleeps between them, and the drag ends on the UI thread. Each update drags by direction
     * times the current step value, so later steps move further.
     */
    class FakeDragTask extends AsyncTask<Void, Integer, Void> {
        int _startX;
        int _endX;
        int _stepX;
        int _direction;
        int _durationMs;

        public FakeDragTask(int startX, int endX, int stepX, int direction, int durationMs) {
            _startX = startX;
            _endX = endX;
            _stepX = stepX;
            _direction = direction;
            _durationMs = durationMs;

        }
        @Override
        protected void onPreExecute() {
            _pager.beginFakeDrag();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            int current_px = _startX;
            // Steps are turned into a per-step sleep by integer division. For example 0 to 384 px
            // in steps of 1 over 2000 ms gives 384 steps and 2000 / 384 = 5 ms each.
            int wait_ms = (_endX-_startX)/_stepX;

            wait_ms = _durationMs/wait_ms;

            while (current_px < _endX) {
                // Stops early when the drag was ended elsewhere.
                if (!_pager.isFakeDragging())
                    return null;
                Integer deltaPx = _direction*current_px;
                publishProgress(deltaPx);
                try {
                    Thread.sleep(wait_ms);
                } catch (InterruptedException e) {}
                current_px += _stepX;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!_pager.isFakeDragging())
                return;
            // Ending the drag lets the pager settle; the idle state then reaches
            // onPageScrollStateChanged, which calls doAdvance.
            _pager.endFakeDrag();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (!_pager.isFakeDragging())
                return;
            _pager.fakeDragBy(values[0]);
        }
    }

    private void shareImage() {
        // Shares the display URL and title of the page on screen; an invalid position does
        // nothing.
        int position = _pager.getCurrentItem();
        if (position < 0 || position >= _imageUrls.size())
            return;
        com.evvera.android.bubbleupnp.AppUtils.shareImage(this, _imageUrls.get(position), _imageTitles.get(position));

    }

    /**
     * A new handler marks the slideshow as running. The first step moves on at once instead of
     * waiting out the current image, and the screen is kept on while it runs.
     */
    private void startSlideShow() {
        log.info("startSlideShow");
        hideUI();
        _slideShowHandler = new Handler();
        showNextSlideShowImage();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void stopSlideShow() {
        // Clearing the handler cancels posted steps, and deferred listener steps are dropped
        // because their captured handler no longer matches.
        if (_slideShowHandler == null)
            return;
        log.info("stopSlideShow");
        _slideShowHandler.removeCallbacksAndMessages(null);
        _slideShowHandler = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Advances one step in the chosen direction, wrapping when looping. For example with 5 images
     * going forward, position 4 wraps to 0 when looping; without looping showNextImage returns
     * false and the slideshow stops.
     */
    private void showNextSlideShowImage() {
        if (_slideShowHandler == null)
            return;
        boolean result = false;
        if (_enableReverseSlideshow) {
            if (_enableLoopSlideshow && _pager.getCurrentItem() == 0) {
                result = true;
                setCurrentItem(_pagerAdapter.getCount() - 1);
            }
            else
                result = showPrevImage();
        } else {
            if (_enableLoopSlideshow && _pager.getCurrentItem() == _pagerAdapter.getCount() - 1) {
                result = true;
                setCurrentItem(0);
            } else
                result = showNextImage();
        }

        if (!result)
            stopSlideShow();
    }

    /**
     * Returns false at the last page. With a transition effect chosen it plays a fake drag to the
     * left; otherwise it jumps directly, which calls doAdvance.
     */
    private boolean showNextImage() {


        if (_pager.getCurrentItem() == _pagerAdapter.getCount() - 1)
            return false;

        hideUI();

        if (_transitionEffectPos > 0)
            fakeScrollToItem(-1);
        else
            setCurrentItem(_pager.getCurrentItem()+1);

        return true;
    }

    /**
     * Mirror of showNextImage: false at the first page, otherwise a fake drag to the right or a
     * direct jump.
     */
    private boolean showPrevImage() {


        if (_pager.getCurrentItem() == 0)
            return false;

        hideUI();

        if (_transitionEffectPos > 0)
            fakeScrollToItem(1);
        else
            setCurrentItem(_pager.getCurrentItem()-1);
        return true;
    }


    private void fakeScrollToItem(int direction) {
        // Drags over 192 dp in 1 px steps for the configured duration.
        FakeDragTask task = new FakeDragTask(0, DisplayUtils.dpToPx(this, 192), 1, direction, _slideShowFakeSlideDurationMs);
        task.execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == OPTION_DOWNLOAD) {
            donwloadImage();
        } else if (i == OPTION_SHARE) {
            shareImage();

        } else if (i == OPTION_SLIDESHOW_PLAY) {
            startSlideShow();

        } else if (i == android.R.id.home) {
            finish();
        } else if (i == OPTION_TRANSITION_FADE) {
            _enableTransitionFade = !_enableTransitionFade;
            item.setChecked(_enableTransitionFade);
            _pager.setFadeEnabled(_enableTransitionFade);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean(SLIDESHOW_TRANSITION_FADE, _enableTransitionFade);
            editor.commit();
        } else if (i == OPTION_TIPS) {
            showTipsDialog();
        } else if (i == OPTION_SLIDESHOW_REVERSE) {
            // Flips the flag, updates the check mark and persists the value.
            item.setChecked(_enableReverseSlideshow = !_enableReverseSlideshow);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean(SLIDESHOW_REVERSE, _enableReverseSlideshow);
            editor.commit();
        } else if (i == OPTION_SLIDESHOW_LOOP) {
            item.setChecked(_enableLoopSlideshow = !_enableLoopSlideshow);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean(SLIDESHOW_LOOP, _enableLoopSlideshow);
            editor.commit();

        } else {
            return false;
        }
        return true;
    }

    private void showTipsDialog() {
        // Picks the tip text for touch or non-touch devices.
        int messageId = AppUtils.hasTouchscreen() ? R.string.gallery_tips : R.string.gallery_tips_notouch;
        androidx.appcompat.app.AlertDialog.Builder builder = AppUtils.createTextDialogBuilder(this, getString(messageId));
        builder.setPositiveButton(android.R.string.ok, null);
        AppUtils.showDialog(builder);
    }

    /**
     * Load progress of one page, read by MyImageLoadingListener to decide when to schedule
     * slideshow steps.
     */
    enum ImageLoadStatus {
        NotStarted,
        Started,
        Failed,
        Complete,
        Cancelled,
    }

    protected void donwloadImage() {
        // Downloads the page on screen when the service is bound; the toast appears only when
        // downloadItems returns true.
        int position = _pager.getCurrentItem();
        if (_upnpService != null && position >= 0 && position < _imageUrls.size() &&
                _upnpService.downloadItems(this, Collections.singletonList(makeDIDLItem(position)), true, false))
            AppUtils.showLongToast(this, getString(R.string.downloading));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {

        case KeyEvent.KEYCODE_DPAD_UP:
            showUI();
            _toolbar.requestFocus();
            return true;

        case KeyEvent.KEYCODE_DPAD_DOWN:
            _pager.requestFocus();
            hideUI();
            return true;

        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (_pager.hasFocus())
                hideUI();

            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            if (_slideShowHandler == null)
                startSlideShow();
            else
                stopSlideShow();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 1 and 0 are the pager's dragging and idle states. Dragging hides the UI; idle picks the
        // effect for the next move and runs doAdvance for the settled page.
        if (state == 1) // dragging
            hideUI();
        else if (state == 0){ // idle
            setTransitionEffect();
            doAdvance(_pager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null)
            return;

        String action = intent.getAction();
        if ("ACTION_PREV_TRACK".equals(action)) {
            showPrevImage();
            return;
        }

        if ("ACTION_NEXT_TRACK".equals(action)) {
            showNextImage();
            return;
        }

        if ("ACTION_STOP_TRACK".equals(action)) {
            if (_slideShowHandler == null)
                finish();
            else
                showUI();
            return;
        }

        if ("ACTION_PLAY_TRACK".equals(action)) {
            if (_slideShowHandler == null)
                startSlideShow();
            return;
        }

        if ("ACTION_PLAY_PAUSE_TRACK".equals(action)) {
            if (_slideShowHandler == null)
                startSlideShow();
            else
                stopSlideShow();
            return;
        }

        // new uris
        if (action != null) {
            log.warning("unmanaged action: " +action);
            return;
        }

        ArrayList<String> imageUrls = intent.getStringArrayListExtra("imageUrls");
        ArrayList<String> imageMimeTypes = intent.getStringArrayListExtra("imageMimeTypes");
        // Only single-image intents are appended; others are ignored.
        if (_imageUrls == null || imageUrls == null || imageUrls.size() != 1) {
            return;
        }

        _isFromMediaPlayer = intent.getBooleanExtra("fromMediaPlayer", false);

        // Each list the pages rely on is appended so the parallel lists keep equal sizes; ids and
        // high-quality data are added only outside media-player mode.
        _imageUrls.addAll(imageUrls);
        _imageMimeTypes.addAll(imageMimeTypes);
        _imageTitles.addAll(intent.getStringArrayListExtra("imageTitles"));
        if (!_isFromMediaPlayer) {
            _imageIds.addAll(intent.getStringArrayListExtra("imageIds"));
            _imageHighQualityUrls.addAll(intent.getStringArrayListExtra("imageHighQualityUrls"));
            _imageHighQualityProtocolInfos.addAll(intent.getStringArrayListExtra("imageHighQualityProtocolInfos"));
        }
        if (_imageWidths != null && _imageHeights != null) {
            _imageWidths.add(0);
            _imageHeights.add(0);
        }
        // The adapter shares these lists, so it sees the new item after this call.
        _pagerAdapter.notifyDataSetChanged();

        // Unless the intent asks to enqueue, the pager jumps to the new last page.
        if (!intent.getBooleanExtra("enqueue", false))
            setCurrentItem(_pagerAdapter.getCount() - 1);
    }

    @Override
    public void onStop() {
        stopSlideShow();
        imageLoader.stop();
        super.onStop();
    }
}
