/*
 * Runs the look-and-feel preference screen and provides static getters that the rest of the app
 * uses to read display settings through getPrefs(). The "theme" preference is an index into
 * themeStyles. Its last entry, 0, means follow the system: getResolvedTheme then picks from the
 * dark or light list by night mode and by the matching system_*_theme index. The tabs, now
 * playing, bottom sheet and per-activity theme getters all start from that resolved theme. The
 * screen listens for preference changes only between onResume and onPause; changes to display keys
 * request a main tab restart, and the list/grid text size is cached in a static field that the
 * listener clears when that key changes.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.DisplayUtils;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

import app.audio.BitFlags;
import app.audio.ColorUtils;

import org.jupnp.model.meta.Device;

import yuku.ambilwarna.AmbilWarnaDialog;

public class DisplayPrefsActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    final private static Logger logger = Logger.getLogger(DisplayPrefsActivity.class.getName());

    /**
     * The index stored in "theme" selects a style here, e.g. "3" gives AppThemeDark_Custom_Black;
     * the trailing 0 is the follow-system sentinel that getResolvedTheme replaces.
     * getNowPlayingTheme and getTabsTheme index this array too, but only for non-zero indexes,
     * because their index 0 means "use the resolved theme".
     */
    private static final int themeStyles[] = new int[]{R.style.AppThemeLightDarkActionBar_Custom, R.style.AppThemeLight_Custom, R.style.AppThemeDark_Custom, R.style.AppThemeDark_Custom_Black, R.style.AppThemeWhite_Custom, R.style.AppThemeDark_Custom_PitchBlack, 0};
    /**
     * Equals 6, the position of the 0 sentinel; updatePreferenceSummaries enables
     * follow_system_theme only when the saved theme index equals it.
     */
    public static int systemThemeIndex = themeStyles.length - 1;  // points to 0 in themeStyles = follow system theme
    /**
     * Indexed by the system_light_theme value, so its order, not themeStyles order, decides the
     * result: "2" gives AppThemeWhite_Custom.
     */
    private static final int lightThemeStyles[] = new int[]{R.style.AppThemeLightDarkActionBar_Custom, R.style.AppThemeLight_Custom, R.style.AppThemeWhite_Custom};
    /**
     * Indexed by system_dark_theme: "0" is Dark, "1" Black, "2" PitchBlack.
     */
    private static final int darkThemeStyles[] = new int[]{R.style.AppThemeDark_Custom, R.style.AppThemeDark_Custom_Black, R.style.AppThemeDark_Custom_PitchBlack};

    /**
     * Null until getListGridTextSize first reads the preference; onSharedPreferenceChanged sets it
     * back to null so the next read picks up a new value.
     */
    static Integer cachedListGridTextSize;

    /**
     * Read by onBackPressed to decide between a normal back and closing this screen while
     * restarting the main tab activity.
     */
    boolean restartMainTab = false;

    /**
     * LightDarkActionBar is not counted as dark; both black variants are, via isBlackTheme.
     */
    public static boolean isDarkTheme(int theme) {
        return (theme == R.style.AppThemeDark_Custom || isBlackTheme(theme));
    }

    public static boolean isBlackTheme(int theme) {
        return (theme == R.style.AppThemeDark_Custom_Black || theme == R.style.AppThemeDark_Custom_PitchBlack);
    }

    public static boolean isWhiteTheme(int theme) {
        return (theme == R.style.AppThemeWhite_Custom);
    }


    @Override
    public void onBackPressed() {
        // The main tab restart needs both the flag and a live instance; without an instance this
        // falls back to a normal back press.
        if (restartMainTab && MainTabActivity.getInstance() != null) {
            finish();
            MainTabActivity.getInstance().restartActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called from onResume and after every preference change, so summaries and enabled states
     * always reflect the stored values.
     */
    private void updatePreferenceSummaries() {
        findPreference("follow_system_theme").setEnabled(getThemeIndex() == systemThemeIndex);

        AppUtils.updateListSummary(findPreference("language"));

        ListPreference preference = (ListPreference)findPreference("system_light_theme");
        // The summary combines the chosen entry with the light label and the theme and
        // follow-system titles, so the user can see which setting the entry applies to.
        preference.setSummary(getString(R.string.summary_follow_system_theme, preference.getEntry(), getString(R.string.light), getString(R.string.app_theme), getString(R.string.follow_system_theme)));

        preference = (ListPreference)findPreference("system_dark_theme");
        preference.setSummary(getString(R.string.summary_follow_system_theme, preference.getEntry(), getString(R.string.dark), getString(R.string.app_theme), getString(R.string.follow_system_theme)));

        AppUtils.updateListSummary(findPreference("theme"));
        AppUtils.updateListSummary(findPreference("drawer_theme"));
        AppUtils.updateListSummary(findPreference("now_playing_theme"));
        AppUtils.updateListSummary(findPreference("tabs_theme"));
        AppUtils.updateListSummary(findPreference("display_nav_tabs"));

        preference = (ListPreference) findPreference("side_menu_icon_location");
        preference.setSummary(getString(R.string.side_menu_icon_location_summary, preference.getEntry()));

        preference = (ListPreference)findPreference("color_art_mode");
        preference.setSummary(getString(R.string.color_art_mode_summary, preference.getEntry()));

        // The entry labels are rebuilt from strings on every refresh; the fourth label joins the
        // now playing and library labels with ", ".
        preference.setEntries(new String[]{
                getString(R.string.disabled),
                getString(R.string.now_playing),
                getString(R.string.library),
                String.format("%s, %s", getString(R.string.now_playing), getString(R.string.library))
        });

        AppUtils.updateListSummary(preference);

        preference = (ListPreference) findPreference("list_grid_text_size");
        preference.setSummary(getString(R.string.list_grid_text_size_summary, preference.getEntry()));

        // The miniplayer and side menu icon options are enabled only when the device has a
        // touchscreen.
        findPreference("show_miniplayer").setEnabled(AppUtils.hasTouchscreen());
        findPreference("side_menu_icon_location").setEnabled(AppUtils.hasTouchscreen());
    }

    /**
     * The key is "device_hidden_" followed by the device UDN identifier, and it defaults to false;
     * setDeviceHidden builds the same key, so the two formats must stay identical.
     */
    public static boolean isDeviceHidden(Device device) {
        String key = String.format("%s_%s", "device_hidden", device.getIdentity().getUdn().getIdentifierString());
        return getPrefs().getBoolean(key, false);
    }

    /**
     * Uses commit, so the value is written before this method returns.
     */
    public static void setDeviceHidden(Device device, boolean hidden) {
        String key = String.format("%s_%s", "device_hidden", device.getIdentity().getUdn().getIdentifierString());
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putBoolean(key, hidden);
        ed.commit();
    }

    public static void putHideBottomTabsOnScrollDown(Context context, SharedPreferences.Editor prefs) {
        // Writes the default (DisplayUtils.isTablet()) rather than a user choice. The caller
        // owns the editor and must commit it.
        prefs.putBoolean("hide_bottom_tabs_on_scroll_down", isHideBottomTabsDefault());
    }

    /**
     * Writes synchronously; isShowAllDevices reads this key with a default of true.
     */
    public static void setShowAllDevices(boolean showAll) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putBoolean("show_all_devices", showAll);
        ed.commit();
    }

    /**
     * Must run before the activity inflates its views, which is why FirstRunActivity calls it
     * before super.onCreate.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(getResolvedTheme());
    }

    /**
     * Stored as a string because the list preference keeps string values; getThemeIndex parses it
     * back.
     */
    public static void saveThemeIndex(int themeIndex) {
        getPrefs().edit().putString("theme", String.valueOf(themeIndex)).commit();
    }

    private void showMediaIconColorPicker() {
        int defaultColor = getDefaultMediaIconColor();
        final int previousColor = getMediaIconColor();
        // Opens on the current color; defaultColor is offered as the reset color.
        final AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, previousColor, defaultColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int newColor) {
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(DisplayPrefsActivity.this).edit();
                ed.putInt("media_icon_color", newColor);
                // Picking the default color removes the key, so getMediaIconColor falls back to
                // getDefaultMediaIconColor and follows any later change to that resource color.
                if(newColor == defaultColor)
                    ed.remove("media_icon_color");
                logger.info("color: " + ColorUtils.toHex(newColor));
                // Committing fires onSharedPreferenceChanged with "media_icon_color", which
                // requests the main tab restart.
                ed.commit();
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
            }

            @Override
            public void onColorChanged(int color) {
            }
        });

        AppUtils.showDialogSafely(dialog.getDialog());
    }

    public static void resetThemeOverrides() {
        // drawer_theme is set to "0" explicitly, while the other two keys are removed;
        // getTabsTheme then falls back to "0", and getNowPlayingTheme falls back to the resource
        // default index.
        getPrefs().edit().putString("drawer_theme", "0").remove("now_playing_theme").remove("tabs_theme").commit();
    }

    public static int getBottomSheetDialogTheme() {
        int theme = getResolvedTheme();
        // Black is tested first because isDarkTheme is also true for black themes; light themes
        // and LightDarkActionBar get the light bottom sheet.
        return isBlackTheme(theme) ? R.style.BottomSheetDialogBlack : isDarkTheme(theme) ? R.style.Theme_Design_BottomSheetDialog : R.style.Theme_Design_Light_BottomSheetDialog;
    }

    public static boolean isColorArtModeEnabled(Context context, int colorArtBit) {
        // The preference holds an integer bitmask; the caller passes the bit for one screen area,
        // and that area is enabled when its bit is set.
        int mode = Integer.parseInt(getPrefs().getString("color_art_mode", context.getString(R.string.default_color_art_mode)));
        return BitFlags.isBitSet(mode, colorArtBit);
    }

    public static boolean isLollipopDarkNotification() {
        return getPrefs().getBoolean("lollipop_dark_notification", false);
    }

    static public int getDisplayNavTabs() {
        int displayNavMode = Integer.parseInt(getPrefs().getString("display_nav_tabs", BubbleUpnpApp.getInstance().getString(R.string.default_display_nav_tabs)));
        // Mode 2 is folded into 1, so callers see only the other values, e.g. "2" returns 1.
        if(displayNavMode == 2)
            displayNavMode = 1;
        return displayNavMode;
    }

    public static boolean isDrawerLocked(Activity activity) {
        // All three conditions must hold: a tablet, a smallest width of at least 720dp, and the
        // drawer_locked preference, which defaults to true.
        return DisplayUtils.isTablet(activity) && DisplayUtils.getSmallestScreenWidthDp(activity) >= 720 && getPrefs().getBoolean("drawer_locked", true);
    }

    public static int getThemeForActivity(Activity activity) {
        int theme = getResolvedTheme();
        // LightDarkActionBar is never applied directly; it becomes Dark when the drawer is locked
        // and Light otherwise. Light becomes LightDrawer only when the drawer is locked, and every
        // other theme passes through unchanged.
        if (theme == R.style.AppThemeLightDarkActionBar_Custom) {
            if (isDrawerLocked(activity))
                theme = R.style.AppThemeDark_Custom;
            else
                theme = R.style.AppThemeLight_Custom;
        } else if (theme == R.style.AppThemeLight_Custom) {
            if (isDrawerLocked(activity))
                theme = R.style.AppThemeLightDrawer_Custom;
        }

        return theme;
    }

    public static boolean isDrawerTransparent() {
        return getPrefs().getBoolean("drawer_transparent", false);
    }

    public static boolean isHideBottomTabsOnScrollDown() {
        return getPrefs().getBoolean("hide_bottom_tabs_on_scroll_down", isHideBottomTabsDefault());
    }

    private static boolean isHideBottomTabsDefault() {
        return DisplayUtils.isTablet();
    }

    public static int getListGridTextSize() {
        // The preference is parsed once and then served from the static cache until the change
        // listener clears it; a non-numeric stored value makes Integer.parseInt throw.
        if(cachedListGridTextSize == null) {
            cachedListGridTextSize = Integer.parseInt(getPrefs().getString("list_grid_text_size", "0"));
        }
        return cachedListGridTextSize;
    }

    public static int getMediaIconColor() {
        return getPrefs().getInt("media_icon_color", getDefaultMediaIconColor());
    }

    static int getDefaultMediaIconColor() {
        return ContextCompat.getColor(BubbleUpnpApp.getInstance(), R.color.media_icon_default_color);
    }

    public static int getNowPlayingTheme() {
        int nowPlayingThemeIndex = Integer.parseInt(getPrefs().getString("now_playing_theme", BubbleUpnpApp.getInstance().getString(R.string.default_now_playing_theme_index)));
        // Index 0 means "same as the app theme"; any other index selects from themeStyles
        // directly, e.g. "2" gives AppThemeDark_Custom.
        if(nowPlayingThemeIndex == 0)
            return getResolvedTheme();
        return themeStyles[nowPlayingThemeIndex];
    }

    public static boolean isShowAllDevices() {
        return getPrefs().getBoolean("show_all_devices", true);
    }

    public static boolean isShowDeviceBadge() {
        return getPrefs().getBoolean("show_device_badge", true);
    }

    public static boolean isShowDevicesTab() {
        return getPrefs().getBoolean("show_devices_tab", false);
    }

    public static boolean isShowMiniplayer() {
        return getPrefs().getBoolean("show_miniplayer", true);
    }

    public static int getSideMenuIconLocation() {
        return Integer.parseInt(getPrefs().getString("side_menu_icon_location", BubbleUpnpApp.getInstance().getString(R.string.default_side_menu_icon_location)));
    }

    public static int getTabsTheme() {
        int tabsThemeIndex = Integer.parseInt(getPrefs().getString("tabs_theme", "0"));
        // With the default index 0, LightDarkActionBar maps to Dark; White stays White, and every
        // other resolved theme is returned as is.
        if(tabsThemeIndex == 0) {
            int theme = getResolvedTheme();
            if(theme == R.style.AppThemeLightDarkActionBar_Custom)
                theme = R.style.AppThemeDark_Custom;
            else if(theme == R.style.AppThemeWhite_Custom)
                theme = R.style.AppThemeWhite_Custom;

            return theme;
        }

        return themeStyles[tabsThemeIndex];
    }

    public static int getThemeIndex() {
        return Integer.parseInt(getPrefs().getString("theme", BubbleUpnpApp.getInstance().getString(R.string.default_theme_index)));
    }

    public static int getResolvedTheme() {
        int themeIndex = getThemeIndex();
        // Example: index 6 yields the 0 sentinel; in night mode with system_dark_theme unset, the
        // "0" default gives darkThemeStyles[0], AppThemeDark_Custom.
        int theme = themeStyles[themeIndex];
        if(theme == 0) {
            // follow system theme
            boolean isNight = (BubbleUpnpApp.getInstance().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            int[] currentThemeStyles = isNight?darkThemeStyles:lightThemeStyles;
            String key = isNight?"system_dark_theme":"system_light_theme";

            theme = currentThemeStyles[Integer.parseInt(getPrefs().getString(key, "0"))];
        }


        return theme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.look_and_feel);

        // The preference XML must be loaded before any findPreference call below.
        addPreferencesFromResource(R.xml.display_prefs);

        findPreference("media_icon_color").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showMediaIconColorPicker();
                return true;
            }
        });
        Preference pref;
        // Locking the drawer needs at least 720dp smallest width; on smaller screens the option
        // stays visible but disabled.
        pref = findPreference("drawer_locked");
        if (pref != null)
            pref.setEnabled(DisplayUtils.getSmallestScreenWidthDp(this) >= 720);


        pref = findPreference("lollipop_dark_notification");
        // On Lollipop and later the option is disabled on Nougat devices, with an explanatory
        // summary; before Lollipop it is removed from the theme category.
        if (AppUtils.isLollipopOrLater()) {
            pref.setEnabled(!AppUtils.isNougatDevice());
            if (!pref.isEnabled())
                pref.setSummary(R.string.not_supported_on_android_nougat);
        } else {
            AppUtils.removePreferenceByKey(this, (PreferenceCategory) findPreference("theme_category"), "lollipop_dark_notification");
        }

        // On legacy Android the devices tab option is removed from the UI elements category.
        if (BubbleUpnpApp.getInstance().isLegacyAndroid())
            AppUtils.removePreferenceByKey(this, (PreferenceCategory) findPreference("ui_elements"), "show_devices_tab");

        pref = findPreference("drawer_locked");
        pref.setTitle(getString(R.string.navigation_drawer_always_visible, getString(R.string.more)));
        pref.setSummary(getString(R.string.navigation_drawer_always_visible_summary, getString(R.string.more)));

        pref = findPreference("drawer_transparent");
        if (pref != null)
            pref.setSummary(getString(R.string.navigation_drawer_transparent_summary, getString(R.string.now_playing)));

        pref = findPreference("show_device_badge");
        if (pref != null)
            pref.setSummary(getString(R.string.device_badge_summary, getString(R.string.now_playing), getString(R.string.library)));

        ListPreference listPref = (ListPreference) findPreference("now_playing_theme");
        if (listPref != null) {
            // The title and the dialog title share one formatted string that names the now playing
            // tab.
            String title = getString(R.string.x_tab_theme, getString(R.string.now_playing));
            listPref.setTitle(title);
            listPref.setDialogTitle(title);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registration in onResume, so changes made while the screen
        // is not visible do not trigger dialogs or restart flags.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries are refreshed before the listener is registered, so values changed elsewhere
        // while paused still show.
        updatePreferenceSummaries();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

        if(s.equals("theme") || s.equals("color_art_mode") || s.equals("tabs_theme") || s.equals("now_playing_theme") || s.equals("drawer_theme") || s.equals("drawer_transparent") || s.equals("side_menu_icon_location") || s.equals("media_icon_color") || s.equals("show_device_badge") || s.equals("display_nav_tabs") || s.equals("list_grid_text_size") || s.equals("hide_bottom_tabs_on_scroll_down") || s.equals("show_miniplayer") || s.equals("show_devices_tab") || s.equals("system_dark_theme") || s.equals("system_light_theme")) {
            // Changing the side menu icon location or the nav tabs mode removes the
            // isNoSideMenuIconTipShown flag.
            if(s.equals("side_menu_icon_location") || s.equals("display_nav_tabs"))
                getPrefs().edit().remove("isNoSideMenuIconTipShown").commit();
            if(s.equals("list_grid_text_size"))
                cachedListGridTextSize = null;
            // must restart MainTab in some cases (e.g. theme)
            setRestartMainTabActivity(true);
        } else if (s.equals("drawer_locked")) {
            // For drawer_locked, DisplayUtils decides whether a restart is needed, and the flag is
            // set to its answer.
            setRestartMainTabActivity(DisplayUtils.isDrawerLockRestartNeeded(this));
        }
        else if (s.equals("language")) {
            // A language change shows a dialog that cannot be cancelled; its only button hands
            // this activity to BubbleUpnpApp.onDialogDismissed.
            AlertDialog.Builder builder = AppUtils.createTextDialogBuilder(this, String.format(getString(R.string.app_must_be_manually_restarted), getString(R.string.app_name)));
            builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BubbleUpnpApp.getInstance().onDialogDismissed(DisplayPrefsActivity.this);
                }
            });
            builder.setCancelable(false);
            AppUtils.showDialog(builder);
        }

        // The changed key's own summary is updated first, then every summary is refreshed, because
        // some summaries depend on other keys, such as follow_system_theme depending on "theme".
        AppUtils.updateListSummary(findPreference(s));
        updatePreferenceSummaries();
    }
}
