/*
 * Answers screen-shape questions (size class, tablet or phone, TV, orientation, aspect ratio,
 * multi-window) and converts between pixels, dp and sp. Methods taking an activity read that
 * activity's resources and window; the no-argument forms read the application instance and the
 * default display. Every tablet test reduces to a smallest width of at least 600dp, which does not
 * change on rotation, while the width, height and landscape tests read the current orientation and
 * do. It also caches the largest hardware bitmap size in two static fields backed by default
 * shared preferences, and sets window flags for translucent status and immersive mode.
 */
package com.evvera.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.app.UiModeManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;
import java.util.logging.Logger;

public class DisplayUtils {

    private static Logger logger = Logger.getLogger(DisplayUtils.class.getName());

    /**
     * Reads the application's configuration, so no activity is needed.
     */
    public static boolean isSmallestWidth720() {
        return getSmallestScreenWidthDp() >= 720;
    }

    /**
     * The generalized screen size classes (as logDisplayInfo names them): large and xlarge are
     * exclusive, an xlarge screen is not large.
     */
    private static int getScreenLayoutSize(Resources r) {
        // screenLayout packs several fields into one int; the mask keeps only the size class so it
        // can be compared with the SIZE_ constants.
        return r.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * The no-argument forms read the application's resources, the others the given activity's.
     */
    public static boolean isLargeScreen() { return getScreenLayoutSize(BaseApplication.getInstance().getResources()) == Configuration.SCREENLAYOUT_SIZE_LARGE; }
    public static boolean isLargeScreen(Activity activity) { return getScreenLayoutSize(activity.getResources()) == Configuration.SCREENLAYOUT_SIZE_LARGE; }
    public static boolean isXLargeScreen() { return getScreenLayoutSize(BaseApplication.getInstance().getResources()) == Configuration.SCREENLAYOUT_SIZE_XLARGE; }
    public static boolean isXLargeScreen(Activity activity) { return getScreenLayoutSize(activity.getResources()) == Configuration.SCREENLAYOUT_SIZE_XLARGE; }

    /**
     * The default display's current width, like isWidthAtLeast600 but without an activity.
     */
    public static boolean isWideScreen() {
        // Unlike isTablet600, this uses the current width, so the answer can change when the
        // device rotates.
        return BaseApplication.getInstance().getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static boolean isTV(Activity activity) {
        // A missing UI mode service gives false instead of an exception.
        UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Grids suit the larger screens and TVs; lists the rest.
     */
    public static boolean useGridByDefault(Activity activity) {
        return isTablet(activity) || isTV(activity);
    }

    /**
     * The locked drawer (see DisplayPrefsActivity.isDrawerLocked) only exists on tablets of at least
     * 720dp smallest width, so elsewhere the setting changes nothing.
     */
    public static boolean isDrawerLockRestartNeeded(Activity activity) {
        return isTablet(activity) && getSmallestScreenWidthDp(activity) >= 720;
    }

    /**
     * Width comes from getWidthPx converted at the activity's density: 1080 px at density 2.625 is
     * 411 dp, so both tests are false.
     */
    public static boolean isWidthAtLeast600(Activity activity) { return getWidthDp(activity) >= 600; }
    public static boolean isWidthAtLeast720(Activity activity) { return getWidthDp(activity) >= 720; }

    public static int pxToDp(Activity activity, int px) {
        // The cast truncates rather than rounds: 301 px at density 2.0 gives 150 dp, and
        // dpToPx(150) gives back 300, so a round trip can lose a unit.
        float r = activity.getResources().getDisplayMetrics().density;
        return (int) (px / r);
    }

    public static float pxToSp(Context activity, float px) {
        // scaledDensity includes the user's font scale, so the same pixels give fewer sp when
        // large text is set.
        return px / activity.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Zero means not known yet; the getters then read preferences, and saveMaxBitmapSize sets both
     * fields.
     */
    static int maxBitmapWidth = 0;

    static int maxBitmapHeight = 0;

    /**
     * The cache is updated before the preferences so the getters see the new values at once;
     * commit writes synchronously, blocking the caller until both keys are stored.
     */
    public static void saveMaxBitmapSize(Context ctx, int width, int height) {
        maxBitmapWidth = width;
        maxBitmapHeight = height;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("maxBitmapHardwareWidth", maxBitmapWidth);
        editor.putInt("maxBitmapHardwareHeight", maxBitmapHeight);
        editor.commit();
        logger.info(String.format(Locale.ROOT, "saved max bitmap hardware size: %dx%d", maxBitmapWidth, maxBitmapHeight));
    }

    /**
     * Does nothing before KitKat. Only the translucent-status bit is toggled, and other window
     * flags are kept.
     */
    public static void setTranslucentStatus(Activity activity, boolean on) {
        if (!AppUtils.isKitKatOrLater())
            return;

        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // The flag change reaches the window only through setAttributes below.
        int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public static void logDisplayInfo(Activity activity) {
        Resources r = activity.getResources();
        // Without resources nothing is logged.
        if (r == null)
            return;

        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Diagonal from each side's pixels over that axis's physical dpi: 1080x1920 px at 420 dpi
        // on both axes is about 2.57 by 4.57 inches, so about 5.24 inches.
        float diagonalInches = (float) Math.sqrt(
                (size.x / displayMetrics.xdpi) * (size.x / displayMetrics.xdpi)
                        +
                        (size.y / displayMetrics.ydpi) * (size.y / displayMetrics.ydpi));

        String generalizedSize = "Unknown";
        // Same bits as getScreenLayoutSize; a value outside the five cases leaves the text
        // "Unknown".
        int screenLayoutSize = r.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(screenLayoutSize) {
            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                generalizedSize = "undefined";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                generalizedSize = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                generalizedSize = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                generalizedSize = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                generalizedSize = "xlarge";
                break;
        }

        logger.info(String.format("screen generalized size: %s", generalizedSize));
        logger.info(String.format(Locale.ROOT, "screen generalized density: %d dpi", displayMetrics.densityDpi));
        logger.info(String.format(Locale.ROOT, "logical density factor: %f", displayMetrics.density));
        logger.info(String.format(Locale.ROOT, "screen size (pixels): %dx%d", size.x, size.y));
        logger.info(String.format(Locale.ROOT, "screen size (dp): %dx%d", pxToDp(activity, size.x), pxToDp(activity, size.y)));
        logger.info(String.format(Locale.ROOT, "screen size (inches): %fx%f, diagonal: %f", size.x / displayMetrics.xdpi, size.y / displayMetrics.ydpi, diagonalInches));
        // Height over width, so the ratio is below 1 in landscape.
        logger.info(String.format(Locale.ROOT, "screen size aspect ratio (h/w): %f", (float)size.y/size.x));
        logger.info(String.format(Locale.ROOT, "isTallActivity: %s", isTallActivity(activity)));
        logger.info(String.format(Locale.ROOT, "isTallDevice: %s", isTallDevice()));
        logger.info(String.format("isInMultiWindowMode: %s", isInMultiWindow(activity)));
        logger.info(String.format(Locale.ROOT, "xdpi: %f", displayMetrics.xdpi));
        logger.info(String.format(Locale.ROOT, "ydpi: %f", displayMetrics.ydpi));
        logger.info(String.format("landscape: %s", isLandscape(activity)));
        logger.info(String.format("isPhoneSize: %s", isPhone(activity)));
        logger.info(String.format(Locale.ROOT, "smallest width (dp): %d", getSmallestScreenWidthDp(activity)));
    }

    public static int dpToPx(int dp) {
        float r = BaseApplication.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds non-negative results to nearest: 3 dp at density
        // 1.5 is 4.5, giving 5.
        return (int) (dp * r + 0.5f);
    }

    public static int dpToPx(Activity activity, int dp) {
        float r = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * r + 0.5f);
    }

    public static float dipToPx(Activity activity, float dip) {
        // Returns the unrounded platform conversion, so fractions of a pixel are kept.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, activity.getResources().getDisplayMetrics());
    }

    public static int clampBitmapSize(int size) {
        // assumption: supported bitmap size is determined by the device screen pixels count

        WindowManager w = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point screenSize = new Point();
        w.getDefaultDisplay().getSize(screenSize);
        // The limit is six times the screen's pixel count, and size is lowered in steps of 50
        // until size*4*size fits: on 1080x1920 the limit is 12,441,600, so a request of 2000
        // (16,000,000) ends at 1750 (12,250,000).
        int maxBitmapPixels = screenSize.x*6 * screenSize.y;
        while (size*4*size > maxBitmapPixels) size -= 50;

        return size;
    }

    public static int getSmallestScreenWidthDp() {
        // smallestScreenWidthDp is the shorter screen side in dp and stays the same in both
        // orientations.
        return BaseApplication.getInstance().getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static int getSmallestScreenWidthDp(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp;
    }

    private static int getOrientation(Activity activity) {
        // The cast sends the call to the Context overload below instead of back into this method.
        return getOrientation((Context)activity);
    }

    private static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static int getLongestSideDp(Activity activity) {
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // The longer side at the activity's density, whatever the orientation: 1080x2340 px at
        // 2.75 gives 850 dp.
        return DisplayUtils.pxToDp(activity, Math.max(screenWidth, screenHeight));
    }

    public static int getMaxBitmapHeight(Context ctx) {
        // A nonzero cache is returned directly; a stored 0 or missing key leaves it at 0, so
        // preferences are read and logged again on each call until a size is saved.
        if (maxBitmapHeight != 0)
            return maxBitmapHeight;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        maxBitmapHeight = sp.getInt("maxBitmapHardwareHeight", 0);
        logger.info(String.format(Locale.ROOT, "max bitmap hardware height: %d", maxBitmapHeight));
        return maxBitmapHeight;
    }

    public static int getMaxBitmapWidth(Context ctx) {
        // Same caching as getMaxBitmapHeight, for the width key.
        if (maxBitmapWidth != 0)
            return maxBitmapWidth;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        maxBitmapWidth = sp.getInt("maxBitmapHardwareWidth", 0);
        logger.info(String.format(Locale.ROOT, "max bitmap hardware width: %d", maxBitmapWidth));
        return maxBitmapWidth;
    }

    public static int getHeightDp(Activity activity) {
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int screenHeight = size.y;
        // Current height of the default display, truncated to whole dp by pxToDp.
        return DisplayUtils.pxToDp(activity, screenHeight);
    }

    public static int getWidthDp(Activity activity) {
        return DisplayUtils.pxToDp(activity, getWidthPx(activity));
    }

    public static int getWidthPx(Activity activity) {
        WindowManager w = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = w.getDefaultDisplay();
        // getSize gives the area available to apps, which excludes system decorations such as the
        // navigation bar and can be smaller than the panel.
        display.getSize(size);
        return size.x;
    }

    public static int getScreenWidth(Context ctx) {
        Point size = new Point();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        // Accepts any context; the width is that of the current orientation.
        return size.x;
    }

    public static int getScreenHeight(Context ctx) {
        Point size = new Point();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        // Same as getScreenWidth, for the height.
        return size.y;
    }

    /**
     * No permanent menu key and no hardware back key: the system draws its navigation bar.
     */
    public static boolean hasSoftNavigationBar(Activity activity) {
        return !ViewConfiguration.get(activity).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static void setImmersiveMode(Activity activity, boolean on) {
        View decorView = activity.getWindow().getDecorView();
        // The layout flags are set in both states so content stays laid out behind the system bars
        // and does not shift when they hide; turning it on hides both bars, and the sticky flag
        // lets a swipe reveal them briefly before they hide again.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (on)
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(flags);
    }

    public static boolean isInMultiWindow(Activity activity) {
        try {
            // The version test short-circuits, so isInMultiWindowMode is only called on Nougat or
            // later; a NullPointerException from it is logged and reported as false.
            return AppUtils.isNougatOrLater() && activity.isInMultiWindowMode();
        } catch (NullPointerException e) {
            BaseApplication.logError(e);
        }
        return false;
    }

    public static boolean isLandscapePhone(Activity activity) {
        return isLandscape(activity) && isPhone(activity);
    }

    public static boolean isLandscapeTablet(Activity activity) {
        return isLandscape(activity) && isTablet(activity);
    }

    public static boolean isLandscape(Activity activity) {
        // A null activity counts as not landscape instead of throwing, as do portrait and
        // undefined orientations.
        return (activity != null) && (getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Phone means exactly not tablet, so under the 600dp smallest-width rule a device is always
     * one or the other.
     */
    public static boolean isPhone() { return !isTablet(); }

    public static boolean isPhone(Activity activity) { return !isTablet(activity); }

    public static boolean isTablet() { return isTablet600(); }

    public static boolean isTablet(Activity activity) { return isTablet600(activity); }

    public static boolean isTallActivity(Activity activity) {
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // Uses the current orientation, so 1080x2160 gives 2.0 and true in portrait, but below 1
        // and false once rotated.
        return ((float)size.y/(float)size.x)>1.8f;
    }

    public static boolean isTallDevice() {
        WindowManager w = (WindowManager) BaseApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = w.getDefaultDisplay();
        display.getSize(size);
        // Longest over shortest side, so the answer stays the same on rotation: 1080x1920 gives
        // about 1.78, false, and 1080x2340 about 2.17, true.
        return ((float) Math.max(size.x, size.y) / (float) Math.min(size.x, size.y)) > 1.8f;
    }

    public static boolean isTablet600() { return getSmallestScreenWidthDp() >= 600; }

    public static boolean isTablet600(Activity activity) { return getSmallestScreenWidthDp(activity) >= 600; }
}
