package com.evvera.android.bubbleupnp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evvera.android.utils.AppUtils;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialModule;

/**
 * The application singleton. Licence state: a licence is found only through the unlocker app or
 * a purchase; until one is, this free build runs in demo mode with the free version's limits.
 */
public class BubbleUpnpApp extends BubbleUPnPBaseApplication {

    private boolean upgradeFlag;

    public static BubbleUpnpApp getInstance() {
        return (BubbleUpnpApp) sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The icon fonts the app's icon views draw with.
        Iconify.with(new FontAwesomeModule()).with(new IoniconsModule()).with(new MaterialModule());

        // A version code other than the one of the last run means an install or an upgrade.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int versionCode = AppUtils.getVersionCode(this);
        upgradeFlag = prefs.getInt("last_version_code", -1) != versionCode;
        if (upgradeFlag)
            prefs.edit().putInt("last_version_code", versionCode).apply();
    }

    /** True once after an install or upgrade, false after that. */
    public boolean consumeUpgradeFlag() {
        boolean flag = upgradeFlag;
        upgradeFlag = false;
        return flag;
    }

    public boolean isLicenseValid() {
        return isLicensed() && !checkExpired();
    }

    public boolean isUnlocked() {
        return isLicensed();
    }

    /** The paid flavour of the app; this build is the free one. */
    public boolean isPaidVersion() {
        return false;
    }

    /** The lite flavour sold through in-app billing; this build is not it. */
    public boolean isLicensedLite() {
        return false;
    }

    /** The free build runs in demo mode: a licence lifts its limits. */
    public boolean isDemoMode() {
        return !isPaidVersion();
    }

    /** The licensed or full flag that lifts the free version's limits. */
    public boolean isFallbackAllowed() {
        return isPaidVersion() || isLicensed();
    }

    public boolean isFullVersion() {
        return isFallbackAllowed();
    }

    public boolean canPlay() {
        return isFallbackAllowed();
    }
}
