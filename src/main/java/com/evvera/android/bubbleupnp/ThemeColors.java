/*
 * Holds theme-derived colors in static fields and caches color palettes taken from artwork.
 * applyTheme reads the activity's theme attributes, plus those of its toolbar theme, into these
 * fields. It also builds the primary and background palettes and the activated-state selector. The
 * getters return whatever the last applyTheme call stored. loadColorArt looks for a palette first
 * in an in-memory LRU map, then in a file in the color art cache directory, and only then computes
 * it from the bitmap, storing the result back in both places.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.Nullable;

import com.evvera.android.utils.counter.SelectionState;
import com.real1.bebin2tv.R;

import androidx.appcompat.view.ContextThemeWrapper;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.LruMap;

import org.json.JSONException;

public class ThemeColors {
    public static int defaultArtSize = 128;
    public static SelectionState primaryPalette;
    public static SelectionState backgroundPalette;
    private static int windowBackground;
    private static int colorPrimary;
    private static int colorBackgroundContrast;
    private static StateListDrawable activatedSelector;
    private static int textColorPrimary;
    private static int colorControlNormal;
    private static int toolbarTextPrimary;
    private static int toolbarTextSecondary;
    private final static Logger log = Logger.getLogger(ThemeColors.class.getName());

    /**
     * Keyed by file name plus bitmap size, and created with a size of 50.
     */
    private static LruMap<String, SelectionState> colorArtCache = new LruMap<>(50);



    public static int getPrimaryColor() { return colorPrimary; }
    public static int getControlNormalColor() { return colorControlNormal; }
    public static int getToolbarTextPrimary() { return toolbarTextPrimary; }
    public static int getToolbarTextSecondary() { return toolbarTextSecondary; }

    // cache by file and image size to avoid reloads
    synchronized public static SelectionState loadColorArt(@Nullable String fileName, @Nullable Bitmap artBitmap, SelectionState defaultState) {

        SelectionState result = null;

        File cacheFile = null;

        if (fileName != null) {
            String cacheDir = BubbleUpnpApp.getColorArtCacheDir();
            // The disk file is named by the hash of the plain file name, so every bitmap size of
            // one file shares it, while the memory key includes the size.
            if (cacheDir != null)
                cacheFile = new File(new File(cacheDir), String.valueOf(fileName.hashCode()));

            if (artBitmap != null) {
                // Example: "a.jpg" with a 200x100 bitmap becomes the key "a.jpg_200x100"; the
                // memory cache is only consulted when a bitmap is given.
                fileName = String.format(Locale.US, "%s_%dx%d", fileName, artBitmap.getWidth(), artBitmap.getHeight());
                result = colorArtCache.get(fileName);
            }
        }

        // The disk cache comes next; a read or parse failure is only logged and falls through to
        // recomputing.
        if (result == null && cacheFile != null && cacheFile.exists()) {
            try {
                result = new SelectionState(cacheFile);
            } catch (IOException | JSONException e) {
                log.warning("failed to load cached color art: " + e);
            }
        }
        // Computing needs the bitmap; with no bitmap and no cached entry, defaultState is
        // returned.
        if (result == null && artBitmap != null) {
            result = new SelectionState(artBitmap);

            if (cacheFile != null) {
                try {
                    result.saveToFile(cacheFile);
                } catch (IOException | JSONException e) {
                    log.warning("failed to saved cached color art: " + e);
                }
            }
        }

        // The entry is stored under the sized key when a bitmap was given, otherwise under the
        // plain file name.
        if (fileName != null && result != null)
            colorArtCache.put(fileName, result);

        return result != null?result:defaultState;
    }

    public static int getBackgroundContrastColor() {
        return colorBackgroundContrast;
    }

    public static int getAccentColor() {
        return colorPrimary;
    }

    public static Drawable getActivatedDrawable() {
        // Each call returns a new drawable from the shared selector's constant state, so views do
        // not share one instance; applyTheme has to have run first so activatedSelector is set.
        return activatedSelector.getConstantState().newDrawable();
    }

    public static int getTextColorPrimary() {
        return textColorPrimary;
    }

    public static int getWindowBackgroundColor() {
        return windowBackground;
    }

    public static void applyTheme(Activity activity) {
        int resId;

        // The positions in this array are the indices passed to getColor below, so index 3 is
        // colorPrimary and index 8 is the list selector color.
        TypedArray attrs = activity.obtainStyledAttributes(new int[]{
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary,
                android.R.attr.textColorTertiary,
                R.attr.colorPrimary,
                android.R.attr.windowBackground,
                R.attr.colorBackgroundContrast,
                R.attr.colorPrimaryDark,
                R.attr.myToolbarAppTheme,
                R.attr.colorListSelector});


        // Missing color attributes fall back to the fixed value 0xffff0000.
        textColorPrimary = attrs.getColor(0, 0xffff0000);
        attrs.getColor(1, 0xffff0000);
        attrs.getColor(2, 0xffff0000);
        colorBackgroundContrast = attrs.getColor(5, 0xffff0000);
        colorPrimary = attrs.getColor(3, 0xffff0000);
        attrs.getColor(6, 0xffff0000);

        // Both palettes pair a base color with the text colors at indices 0 to 2, which default to
        // 0 here.
        primaryPalette = new SelectionState(colorPrimary, attrs.getColor(0, 0), attrs.getColor(1, 0), attrs.getColor(2, 0));

        windowBackground = attrs.getColor(4, 0xffff0000);
        backgroundPalette = new SelectionState(windowBackground, attrs.getColor(0, 0), attrs.getColor(1, 0), attrs.getColor(2, 0));

        // Index 7 holds a theme resource id; reading through a ContextThemeWrapper takes the
        // control and text colors from that toolbar theme rather than from the activity's theme.
        resId = attrs.getResourceId(7, 0);
        TypedArray actionBarAttrs = new ContextThemeWrapper(activity, resId).obtainStyledAttributes(new int[]{
                R.attr.colorControlNormal,
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary
        });

        colorControlNormal = actionBarAttrs.getColor(0, 0xffff0000);
        toolbarTextPrimary = actionBarAttrs.getColor(1, 0xffff0000);
        toolbarTextSecondary = actionBarAttrs.getColor(2, 0xffff0000);

        actionBarAttrs.recycle();

        resId = DisplayPrefsActivity.getThemeForActivity(activity);
        actionBarAttrs = new ContextThemeWrapper(activity, resId).obtainStyledAttributes(new int[]{
                android.R.attr.textColorSecondary
        });
        actionBarAttrs.getColor(0, 0xffff0000);

        actionBarAttrs.recycle();

        int activatedColor = attrs.getColor(8, 0xffff0000);

        // Activated and focused states draw the same color; any other state draws nothing.
        activatedSelector = new StateListDrawable();
        activatedSelector.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(activatedColor));
        activatedSelector.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(activatedColor));

        // attrs is recycled last because index 8 is still read after the toolbar arrays are done.
        attrs.recycle();
    }


}
