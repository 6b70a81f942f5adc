/*
 * Abstract Application base that, in onCreate, records the singleton and external data directory
 * name, builds the logging configuration and opens the log file, sets up ACRA crash reporting when
 * enabled, and logs device and app details. Subclasses customize it by overriding hook methods
 * that return null or false here: locale, report email, warning text, forced reporting and license
 * data. The static fields set in onCreate are read by the static helpers, so getInstance and
 * getExternalSubdir only give useful values after onCreate, and logError reports through ACRA only
 * once ACRA has initialized. License handling turns Base64 license data into an expiry Calendar,
 * and checkExpired toasts when the current time is past it.
 */
package com.evvera.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;

@org.acra.annotation.ReportsCrashes(formKey = "")
abstract public class BaseApplication extends Application {

    private final static Logger log = Logger.getLogger(BaseApplication.class.getName());

    /**
     * Set in onCreate to "Android/data/" plus the package name; read by getLogFilePath below API R
     * and by getExternalSubdir.
     */
    protected static String dataDirName;

    /**
     * Null until onCreate runs.
     */
    protected static BaseApplication sInstance;

    /**
     * Per-app heap limits in megabytes, read from ActivityManager in onCreate and attached to
     * crash reports as custom data.
     */
    int memoryClass;
    int largeMemoryClass = 0;

    /**
     * acraEnabled gates ACRA setup in onCreate; acraInitialized holds the result of ACRA.init and
     * gates every ACRA call here; reportErrors lets callers switch off silent reports in logError.
     */
    protected static boolean acraEnabled = true;
    protected static boolean acraInitialized = false;
    protected static boolean reportErrors = true;

    /**
     * Default locale captured in attachBaseContext before applyLocale runs, so it reflects the
     * locale in effect before any override.
     */
    private Locale systemLocale;
    /**
     * Created in onCreate and passed both to LoggingUtil.resetRootHandler and to ACRA as the
     * application log source.
     */
    private AcraLogConfig appConfig;

    /**
     * Built when the Application is constructed, which is on the main thread, so showToast and the
     * delayed logAppInfo run there.
     */
    private Handler handler = new Handler();

    public BaseApplication() {
    }

    /**
     * Locale.US keeps the lower-casing independent of the device locale; the result is substituted
     * into the ACRA report URI.
     */
    protected String getAppNameLower()
    {
        return getString(AppResources.app_name).toLowerCase(Locale.US);
    }

    /**
     * Hook: null keeps the context's own locale in applyLocale; a subclass returns a Locale to
     * force one.
     */
    protected Locale getLocale(Context context) {
        return null;
    }

    /**
     * Hook for the report email given to appConfig; null by default.
     */
    protected String getReportEmail()
    {
        return null;
    }

    /**
     * Hook: non-null text is appended to the start-up warning toast.
     */
    protected String getWarningText() {
        return null;
    }

    /**
     * Hook: true turns logging on in non-debuggable builds and forces the log file open.
     */
    protected boolean isAcraForced() {
        return false;
    }

    /**
     * Posting to the front of the current thread's queue (the main thread when called from
     * onCreate) sets the LAX thread policy there before other queued work runs.
     */
    private void relaxStrictMode() {
        new Handler().postAtFrontOfQueue(new Runnable() {

            public void run() {
                StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
                log.info("StrictMode (JB): LAX");
            }

        });
    }

    /**
     * Always writes the exception and stack trace to the logger; only when ACRA initialized and
     * reporting is not switched off does it attach current native heap figures as custom data and
     * send a silent report.
     */
    public static void logError(Throwable e) {
        log.severe(e.toString());
        log.severe(Log.getStackTraceString(e));

        if (!BaseApplication.acraInitialized || !reportErrors)
            return;

        ACRA.getErrorReporter().putCustomData("NativeHeapAllocatedSize", "" + Debug.getNativeHeapAllocatedSize());
        ACRA.getErrorReporter().putCustomData("NativeHeapSize", "" + Debug.getNativeHeapSize());
        ACRA.getErrorReporter().putCustomData("NativeHeapFreeSize", "" + Debug.getNativeHeapFreeSize());
        ACRA.getErrorReporter().handleSilentException(e);
    }

    /**
     * From Android R the log goes to the public Documents directory as "<package>_log.txt",
     * creating that directory if needed; older releases use "<external
     * storage>/<dataDirName>/log.txt", e.g. ".../Android/data/com.example/log.txt" for package
     * com.example. Returns null when the storage directory is unavailable.
     */
    public String getLogFilePath() {

        if (AppUtils.isROrLater()) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

            if (dir == null) {
                log.warning("Environment.getExternalStoragePublicDirectory() failed");
                return null;
            }

            dir.mkdirs();

            return String.format("%s/%s_log.txt", dir.getPath(), getPackageName());
        }

        File d = Environment.getExternalStorageDirectory();
        if (d == null) {
            log.warning("Environment.getExternalStorageDirectory() failed");
            return null;
        }

        return d.getAbsolutePath() + "/" + dataDirName + "/log.txt";
    }

    /**
     * Gathers the app signing check, whether a companion package (the package name plus a decoded
     * suffix) is installed and correctly signed, tool-detection flags and root status; attaches
     * them to ACRA when initialized and always logs a one-line summary.
     */
    private void logAppInfo() {
        String signature = null;
        // Each probe is wrapped so a failure leaves its value at the default (null or false)
        // instead of aborting the rest.
        try {
            signature = AppUtils.getSignatureViaReflection();
        } catch (Throwable e) {
            log.warning(e.toString());
        }

        boolean unlockerValid = false;
        // Boolean so that null can mean "unknown", which leaves IsUnlockerInstalled out of the
        // report.
        Boolean unlockerInstalled = null;

        // Encoded suffix, turned into text by AppUtils.decryptToString before the package name is
        // built.
        byte[] obfuscated = {
                (byte)0xe8, (byte)0x11, (byte)0xb4,
                (byte)0x46, (byte)0xe1, (byte)0xcd,
                (byte)0xe9, (byte)0x19, (byte)0x99,
                (byte)0xf5, (byte)0x4a, (byte)0x4b,
                (byte)0xa7, (byte)0x9f, (byte)0xb6,
                (byte)0x1a
        };

        try {
            String unlockPackage = String.format("%s.%s", getPackageName(), AppUtils.decryptToString(obfuscated));
            unlockerInstalled = AppUtils.isPackageInstalled(this, unlockPackage);
            // The signature is checked only when the package is known to be installed.
            if (unlockerInstalled != null && unlockerInstalled) {
                unlockerValid = AppUtils.verifySignature(AppUtils.decodeFromString(unlockPackage));
            }

        } catch (Throwable e) {
            log.warning(e.toString());
        }

        boolean hasGreenify = AppUtils.isGreenifyInstalled();
        boolean hasLuckyPatcher = AppUtils.hasLuckyPatcher();
        boolean hasXposedInstalled = AppUtils.isXposedDetected();
        int rootStatus = RootUtils.getRootStatus();

        if (acraInitialized) {
            if (signature != null) {
                ACRA.getErrorReporter().putCustomData("IsValidAppCertificate", signature);
            }

            if (unlockerInstalled != null) {
                ACRA.getErrorReporter().putCustomData("IsUnlockerInstalled", String.valueOf(unlockerInstalled));
            }
            ACRA.getErrorReporter().putCustomData("IsValidUnlockerCertificate", String.valueOf(unlockerValid));
            ACRA.getErrorReporter().putCustomData("IsLuckyPatcherInstalled", String.valueOf(hasLuckyPatcher));
            ACRA.getErrorReporter().putCustomData("IsGreenifyInstalled", String.valueOf(hasGreenify));
            ACRA.getErrorReporter().putCustomData("IsXposedRunning", String.valueOf(hasXposedInstalled));
            ACRA.getErrorReporter().putCustomData("IsRooted", String.valueOf(rootStatus));

            ACRA.getErrorReporter().putCustomData("IsDevMode", String.valueOf(AppUtils.isDevelopmentSettingsEnabled()));
        }

        log.info(String.format(Locale.US,"app info: %s %s %s %s %s %s", signature, hasLuckyPatcher, hasGreenify,
                unlockerInstalled, unlockerValid, rootStatus));
    }

    /**
     * Base class always reports unlicensed; subclasses decide.
     */
    public boolean isLicensed() {
        return false;
    }

    /**
     * True only when a subclass's getLicenseData returns non-null.
     */
    public boolean hasLicenseData() {
        return getLicenseData() != null;
    }

    /**
     * Decodes the license data after appending "==" and expects three dash-separated numbers:
     * year, month, day. The middle part goes to Calendar.set unchanged, so it is read as a
     * zero-based month (0 is January), and time-of-day fields keep the current time. Returns null
     * if decoding fails or there are not exactly three parts; a non-numeric part throws
     * NumberFormatException.
     */
    public Calendar getExpiryDate() {
        String date;
        try {
            date = new String(net.iharder.Base64.decode(getLicenseData() + "=="));
        } catch (IOException e) {
            return null;
        }
        String dateArray[] = date.split("-");
        if (dateArray.length != 3)
            return null;

        Calendar c_date = Calendar.getInstance();
        c_date.set(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]), Integer.parseInt(dateArray[2]));
        return c_date;
    }

    /**
     * Fills the app_expired format string with the app name, then the version name.
     */
    protected String getExpiredMessage() {
        return String.format(getString(AppResources.app_expired),getString(AppResources.app_name), AppUtils.getVersionName(this));
    }

    /**
     * appConfig must already exist, which is why onCreate builds it before calling this.
     */
    protected void initCrashReporting() {
        org.seamless.util.logging.LoggingUtil.resetRootHandler(appConfig);
        initLogFile(isAcraForced());
    }

    public static BaseApplication getInstance() {
        return sInstance;
    }

    /**
     * Creates if needed and returns a subdirectory of the app's external data directory, or null
     * on failure.
     */
    public static String getExternalSubdir(String subdir) {
        return createExternalDir(dataDirName, subdir);
    }

    /**
     * Builds "<external storage>/<dirPrefix>/<dir>", or just the prefix directory when dir is
     * null, creating missing directories. Returns null if storage is unavailable or not writable,
     * or if mkdirs fails.
     */
    public static String createExternalDir(String dirPrefix, String dir) {
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard == null) {
            log.warning("Environment.getExternalStorageDirectory() failed");
            return null;
        }

        if (!AppUtils.isExternalStorageMounted()) {
            log.warning("SD card is not writable");
            return null;
        }

        String fullDir = sdcard + "/" + dirPrefix;
        if (dir != null) {
            fullDir += "/" + dir;
        }

        File fullDirF = new File(fullDir);
        if (!fullDirF.exists()) {
            if (!fullDirF.mkdirs()) {
                log.info("failed to create directory " + fullDir);
                return null;
            } else {
                log.info("created directory " + fullDir);
            }
        }

        return fullDir;
    }

    /**
     * Static switch read by logError; false stops silent ACRA reports but not logging.
     */
    public static void setReportErrors(boolean reportErrors)
    {
        BaseApplication.reportErrors = reportErrors;
    }

    /**
     * Hook run after showActivityDialog's dialog is dismissed.
     */
    public void onDialogDismissed(Activity activity) {}

    /**
     * With a null activity no dialog is shown and onDialogDismissed(null) runs at once, so callers
     * get the callback either way.
     */
    public void showActivityDialog(final Activity activity, String message, boolean isError) {
        if (activity != null) {
            AppUtils.showConfirmDialog(activity, message, isError, new Runnable() {
                public void run() {
                    onDialogDismissed(activity);
                }
            });
        } else {
            onDialogDismissed(null);
        }
    }

    /**
     * Posts to the main-thread handler, so callers may be on any thread.
     */
    public void showToast(final String msg) {
        handler.post(new Runnable() {
            public void run() {
                AppUtils.showLongToast(BaseApplication.this, msg);
            }
        });
    }

    /**
     * Hook: null means no license data, which makes hasLicenseData false and checkExpired return
     * false.
     */
    public String getLicenseData() {
        return null;
    }

    /**
     * Prefixes the app name, e.g. "MyApp: saved".
     */
    public void showAppToast(String msg) {
        showToast(String.format("%s: %s", getString(AppResources.app_name), msg));
    }

    public Locale getSystemLocale() {
        return systemLocale;
    }

    /**
     * Wraps the context with getLocale's result through ContextUtils.wrap, or returns it unchanged
     * when that is null.
     */
    public Context applyLocale(Context ctx) {
        Locale locale = getLocale(ctx);
        if (locale != null) {
            return ContextUtils.wrap(ctx, locale);
        }
        return ctx;
    }

    @Override
    protected void attachBaseContext(Context base) {
        systemLocale = Locale.getDefault();
        super.attachBaseContext(applyLocale(base));
    }

    /**
     * Joins up to three parts: the logging notice when appConfig is enabled, a debuggable notice,
     * and getWarningText. E.g. a debuggable build with logging on and no warning text shows the
     * logging line, a newline, then "App is debuggable". Nothing is shown if all parts are absent.
     */
    protected void showWarningToast() {
        String msg = "";
        if (appConfig.isEnabled())
        {
            msg = getString(AppResources.logging_enabled) + "\n";
        }

        if (AppUtils.isDebuggable(this)) {
            msg += "App is debuggable";
        }
        String warningText = getWarningText();

        if (warningText != null) {
            msg += "\n" + warningText;
        }

        if (msg.length() > 0) {
            AppUtils.showLongToast(this, getString(AppResources.warning) + ":\n\n" + msg);
            log.info("warning toast: " + msg);
        }
    }

    /**
     * Without license data it returns false with no check; otherwise, if now is later than
     * getExpiryDate, it logs and toasts the expired message.
     */
    public boolean checkExpired() {
        if (getLicenseData() == null)
            return false;

        boolean expired = false;
        Calendar expiryDate = getExpiryDate();
        if (Calendar.getInstance().compareTo(expiryDate) > 0) {
            expired = true;
        }

        if (expired) {
            String msg = getExpiredMessage();

            log.info(msg);
            AppUtils.showLongToast(this, msg);
        }

        return expired;
    }

    @Override
    public void onCreate() {

        // Sets the thread context class loader to the app's loader so code that loads classes
        // through it finds app classes.
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());

        Thread.getDefaultUncaughtExceptionHandler();

        // Set first because later steps, such as the log file path opened by initCrashReporting,
        // read them.
        sInstance = this;
        dataDirName = "Android/data/" + getPackageName();

        // Logging starts enabled only for debuggable builds or when a subclass forces it.
        boolean defaultReportAcra = AppUtils.isDebuggable(this) || isAcraForced();

        appConfig = new AcraLogConfig();
        appConfig.setReportEmail(getReportEmail());
        appConfig.setEnabled(defaultReportAcra);
        appConfig.setMaxRecords(100);
        // Must follow appConfig's setup because it passes appConfig on and opens its log file.
        initCrashReporting();

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        memoryClass = am.getMemoryClass();
        largeMemoryClass = am.getLargeMemoryClass();

        // A failure in ACRA setup is logged and does not stop start-up; if ACRA.init is not
        // reached or returns false, acraInitialized stays false and later ACRA calls are skipped.
        if (acraEnabled) {
            try {

                // Default report fields plus APPLICATION_LOG, the log that appConfig supplies as
                // source.
                List<org.acra.ReportField> reportSenders = new ArrayList<>(Arrays.asList(org.acra.ACRAConstants.DEFAULT_REPORT_FIELDS));
                reportSenders.add(org.acra.ReportField.APPLICATION_LOG);

                org.acra.ReportField[] senderArray = new org.acra.ReportField[reportSenders.size()];

                org.acra.ACRAConfiguration config = ACRA.getNewDefaultConfig(this);
                ACRA.setConfig(config);
                // Report URI comes from a Base64-encoded template with the lower-cased app name
                // put in its %s.
                config.setFormUri(String.format(new String(net.iharder.Base64.decode("aHR0cHM6Ly9idWJibGVzb2Z0YXBwcy5jb20vY291Y2hkYi9hY3JhLSVzL19kZXNpZ24vYWNyYS1zdG9yYWdlL191cGRhdGUvcmVwb3J0")), getAppNameLower()));
                config.setCustomReportContent(reportSenders.toArray(senderArray));
                config.setApplicationLogSource(appConfig);
                // Reports are sent as JSON with HTTP PUT, using basic-auth login and password
                // taken from Base64 text.
                config.setReportType(org.acra.sender.HttpSender.Type.JSON);
                config.setHttpMethod(org.acra.sender.HttpSender.Method.PUT);
                config.setFormUriBasicAuthLogin(new String(net.iharder.Base64.decode("Ym9iYmll")));
                config.setFormUriBasicAuthPassword(new String(net.iharder.Base64.decode("OHD5IOP6njW0Wla=")));
                config.setResToastText(AppResources.crash_toast_text);
                // On a crash the user sees a toast with crash_toast_text.
                config.setMode(ReportingInteractionMode.TOAST);

                // The assignment inside the condition stores init success in the static flag; only
                // then are the exception filter and memory-class custom data set.
                if ((acraInitialized = ACRA.init(this))) {
                    ACRA.getErrorReporter().setExceptionFilter(new CrashReportHandler());
                    ACRA.getErrorReporter().putCustomData("MemoryClass", String.valueOf(memoryClass));
                    ACRA.getErrorReporter().putCustomData("LargeMemoryClass", String.valueOf(largeMemoryClass));
                } else {
                    log.warning("failed to initialize ACRA");
                }
            } catch (Throwable e) {
                log.warning("failed to initialize ACRA: " + e);
                e.printStackTrace();
            }
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        };

        relaxStrictMode();

        AppUtils.disableFileUriExposureDeath();

        log.info("system locale: " + systemLocale);
        log.info("app locale: " + Locale.getDefault());
        log.info("os.arch: " + org.seamless.util.OS.OS_ARCH);
        log.info("API level: " + Build.VERSION.SDK_INT);
        log.info("manufacturer: " + Build.MANUFACTURER);
        log.info("device: " + Build.MODEL);
        log.info("fingerprint: " + Build.FINGERPRINT);
        log.info("debuggable: " + AppUtils.isDebuggable(this));
        log.info("installed on external storage: " + AppUtils.isInstalledOnExternalStorage(this));
        // isSustainedPerformanceModeSupported exists from API 24.
        if (AppUtils.isNougatOrLater()) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                log.info("isSustainedPerformanceModeSupported: " + powerManager.isSustainedPerformanceModeSupported());
            }
        }
        // SUPPORTED_ABIS exists from API 21; older releases only have CPU_ABI and CPU_ABI2.
        if (AppUtils.isLollipopOrLater()) {
            log.info(String.format("SUPPORTED_ABIS: %s", org.apache.commons.lang3.StringUtils.join(Build.SUPPORTED_ABIS, ",")));
        } else {
            log.info(String.format("CPU_ABI: %s, CPU_ABI2: %s", Build.CPU_ABI, Build.CPU_ABI2));
        }
        log.info(String.format("app: version: %s, code: %s", AppUtils.getVersionName(this), AppUtils.getVersionCode(this)));

        // getAppStandbyBucket exists from API 28. Any bucket value not listed logs UNKNOWN.
        if (AppUtils.isPieOrLater()) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            int standbyBucket = mUsageStatsManager.getAppStandbyBucket();
            String description;
            switch(standbyBucket) {
                case 5: // STANDBY_BUCKET_EXEMPTED (hidden API)
                    description = "EXEMPTED";
                    break;
                case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                    description = "ACTIVE";
                    break;
                case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                    description = "WORKING_SET";
                    break;
                case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                    description = "FREQUENT";
                    break;
                case UsageStatsManager.STANDBY_BUCKET_RARE:
                    description = "RARE";
                    break;
                case 50: // STANDBY_BUCKET_NEVER (hidden API)
                    description = "NEVER";
                    break;
                default:
                    description = "UNKNOWN";
            }

            log.info(String.format(Locale.ROOT,"app standby bucket: %s", description));
        }

        log.info("xposed running: " + AppUtils.isXposedDetected());

        log.info("isDevMode: " + AppUtils.isDevelopmentSettingsEnabled());

        // With logging enabled the probes run now so they land in the start-up log; otherwise they
        // run about 3000 ms later on the main handler, outside onCreate.
        if (appConfig.isEnabled()) {
            logAppInfo();
        } else
        {
            handler.postDelayed(new Runnable() {
                public void run() {
                    logAppInfo();
                }
            }, 3000);
        }

        // the start-up notice: logging is on, the build is debuggable
        showWarningToast();

        // Called last, after all setup above.
        super.onCreate();

    }

    /**
     * Passes getLogFilePath(), which may be null, and forceLogFile to appConfig.openLogFile, and
     * returns its result as-is.
     */
    public boolean initLogFile(boolean forceLogFile)
    {
        return appConfig.openLogFile(getLogFilePath(), forceLogFile);
    }
}
