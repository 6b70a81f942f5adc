/*
 * Nearly all helpers are static and keep no state. The ones that take no Context reach the running
 * application through application(), which calls a hidden framework method by reflection and so
 * works only inside a started app process. The only mutable state is the cached first-run answer,
 * guarded by the class lock. Most system failures, such as a missing activity, a gone window, an
 * unregistered receiver or a refused permission, are caught and logged, then turned into false or
 * into doing nothing rather than thrown.
 */
package com.evvera.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.StrictMode;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Android helpers shared by the app: version and device checks, dialogs, toasts, preferences,
 * package and store checks, storage and URI permissions.
 */
public class AppUtils {

    private static final Logger log = Logger.getLogger(AppUtils.class.getName());

    /**
     * Marks the bytes that decodeFromString makes from the app's own data (saved passwords,
     * tokens), so decryptToString reads them back. Any other bytes are not decoded.
     */
    private static final byte[] USER_DATA_HEADER = {'u', 'd', '1', ':'};

    /** Steps of version codes that share one base (one per build variant). */
    private static final int VERSION_CODE_VARIANTS = 10000;

    /**
     * Null until isFirstRunForVersion first runs; after that it holds that answer for the rest of
     * the process.
     */
    private static Boolean firstRunForVersion;

    /** The running application, found by reflection so these helpers need no context passed. */
    private static Context application() {
        // currentApplication is a static method, hence invoke(null). A reflection failure becomes
        // an unchecked IllegalStateException, while a null returned by the call is passed on as
        // is.
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Android versions and devices

    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isKitKatDevice() {
        // Exactly API 19, not later levels.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isNougatDevice() {
        // Nougat spans two API levels, 24 and 25, so both are tested.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isROrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    private static boolean isManufacturer(String name) {
        // A match on either the maker field or the brand field counts, ignoring case, so a device
        // sold under a sub-brand matches that name even when its maker field differs.
        return name.equalsIgnoreCase(Build.MANUFACTURER) || name.equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isSamsungDevice() {
        return isManufacturer("samsung");
    }

    public static boolean isHtcDevice() {
        return isManufacturer("htc");
    }

    public static boolean isHuaweiDevice() {
        return isManufacturer("huawei");
    }

    public static boolean isXiaomiDevice() {
        return isManufacturer("xiaomi");
    }

    public static boolean isRedmiDevice() {
        return isManufacturer("redmi");
    }

    /** The ABI this process runs with. */
    public static String getAbi() {
        // A 64-bit process reports the first 64-bit ABI and a 32-bit process the first 32-bit ABI;
        // an empty list falls back to the device's primary ABI.
        String[] abis = Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        return abis.length > 0 ? abis[0] : getPrimaryAbi();
    }

    /** The device's preferred ABI. */
    public static String getPrimaryAbi() {
        // With an empty ABI list, the JVM's os.arch property is used.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
    }

    public static boolean hasTouchscreen() {
        return application().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    public static boolean hasNavigationBar(WindowManager windowManager) {
        // getSize gives the area apps can use and getRealSize the whole display; any difference in
        // width or height is taken as room kept for a navigation bar.
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        display.getSize(size);
        display.getRealSize(realSize);
        return realSize.x != size.x || realSize.y != size.y;
    }

    /** True when the system navigates by gestures (navigation mode 2) rather than buttons. */
    public static boolean isGestureNavigation() {
        // A missing setting reads as 0, so it counts as button navigation.
        return Settings.Secure.getInt(application().getContentResolver(), "navigation_mode", 0) == 2;
    }

    public static boolean isCharging() {
        // Registering a null receiver for the sticky battery broadcast only returns the last
        // broadcast sent, without subscribing; the result is null when none has been sent.
        Intent battery = application().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return false;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A battery reported full counts as charging too; the unknown status -1 does not.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isDevelopmentSettingsEnabled() {
        return Settings.Global.getInt(application().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** A name for this device as a client of other devices: the app's name and the device model. */
    public static String getClientName(Context context) {
        return String.format("%s (%s)", context.getApplicationInfo().loadLabel(context.getPackageManager()), Build.MODEL);
    }

    // ---- app version

    public static String getVersionName(Context context) {
        try {
            // When its own package cannot be found the name is empty, and nothing is thrown.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            // 0 on failure; getVersionCodeBase(Context) reads that 0 as unknown.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Version codes of the build variants of one release share this base. */
    public static int getVersionCodeBase(int versionCode) {
        // 30412 and 40412 both give 412: the digits above the last four are what tell the variants
        // apart.
        return versionCode % VERSION_CODE_VARIANTS;
    }

    public static Integer getVersionCodeBase(Context context) {
        int versionCode = getVersionCode(context);
        // 0, the failure value of getVersionCode, gives null instead of a base of 0.
        return versionCode == 0 ? null : getVersionCodeBase(versionCode);
    }

    /** True on the first run of the installed version; the answer holds for the whole run. */
    public static synchronized boolean isFirstRunForVersion(Context context) {
        if (firstRunForVersion == null) {
            // The flag is stored per version code, so each newly installed version starts as true.
            String key = "isFirstRun" + getVersionCode(context);
            android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            firstRunForVersion = prefs.getBoolean(key, true);
            // The stored flag is set to false on the first call, but the cached true keeps
            // answering later calls in the same process; apply writes in the background.
            if (firstRunForVersion)
                prefs.edit().putBoolean(key, false).apply();
        }
        return firstRunForVersion;
    }

    // ---- packages and stores

    /**
     * Returns null when the package manager cannot be asked.
     */
    public static Boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        if (pm == null)
            return null;
        try {
            // Flag 0 asks for no extra details; only whether the lookup throws matters.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isInstalled(String packageName) {
        // Comparing with Boolean.TRUE makes the "cannot ask" null count as not installed.
        return Boolean.TRUE.equals(isPackageInstalled(application(), packageName));
    }

    public static boolean isPlayStoreInstalled() {
        return isInstalled("com.android.vending");
    }

    public static boolean isAmazonStoreInstalled() {
        return isInstalled("com.amazon.venezia");
    }

    public static boolean isGmsCoreAvailable(Context context) {
        return Boolean.TRUE.equals(isPackageInstalled(context, "com.google.android.gms"));
    }

    public static boolean isGreenifyInstalled() {
        return isInstalled("com.oasisfeng.greenify");
    }

    public static boolean hasLuckyPatcher() {
        // Three package names are checked; any one of them installed gives true.
        return isInstalled("com.chelpus.lackypatch") || isInstalled("com.dimonvideo.luckypatcher")
                || isInstalled("com.android.vending.billing.InAppBillingService.LUCK");
    }

    /** True when the Xposed framework is loaded in this process. */
    public static boolean isXposedDetected() {
        try {
            // First test: the system class loader can load the framework's bridge class.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            // not loaded
        }
        // Second test: a new Throwable's stack trace is the current call chain, and any frame from
        // the framework's package counts.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().startsWith("de.robv.android.xposed"))
                return true;
        }
        return false;
    }

    /** True when the Xposed-compatible EdXposed manager is installed. */
    public static boolean isXposedCompat() {
        return isInstalled("org.meowcat.edxposed.manager");
    }

    public static boolean isInstalledOnExternalStorage(Context context) {
        // FLAG_EXTERNAL_STORAGE is set when the app is installed on external storage.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public static void openPlayStore(Activity activity, String packageName) {
        // The store's own URI scheme is tried first; when no app handles it, the store's web page
        // opens, with a toast if that fails too. openAmazonStore follows the same steps.
        if (!startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))))
            openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName, true);
    }

    public static void openAmazonStore(Activity activity, String packageName) {
        if (!startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName))))
            openUrl(activity, "https://www.amazon.com/gp/mas/dl/android?p=" + packageName, true);
    }

    public static void openAppSettings(Activity activity, String packageName) {
        // The package: URI selects which app's details screen opens; when no screen handles it,
        // that is only logged.
        startActivity(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)));
    }

    /**
     * Opens the URL with an app that handles it. Returns false when none does; the failure is
     * then shown in a toast when showErrorToast is set.
     */
    public static boolean openUrl(Activity activity, String url, boolean showErrorToast) {
        if (startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
            return true;
        if (showErrorToast)
            showLongToast(activity, "No app found to open " + url);
        return false;
    }

    private static boolean startActivity(Activity activity, Intent intent) {
        // Only ActivityNotFoundException is caught; it is logged and reported as false, which
        // openUrl and the store helpers use to pick their fallback.
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            log.warning("no activity for " + intent);
            return false;
        }
    }

    public static boolean canOpenPdf(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/pdf");
        // MATCH_DEFAULT_ONLY keeps only activities that accept an implicit view intent; an empty
        // list means no PDF viewer.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Opens an e-mail to the support address with the app, device, renderer and library details. */
    public static void sendFeedbackEmail(Activity activity, String rendererInfo, String mediaServerInfo, boolean isLicensed) {
        // The support address is looked up by resource name at run time; a missing resource (id 0)
        // leaves the address blank instead of failing.
        int addressId = activity.getResources().getIdentifier("email_support_address", "string", activity.getPackageName());
        String address = addressId == 0 ? "" : activity.getString(addressId);
        // Locale.US keeps the numbers in the body in ASCII digits whatever the device locale; the
        // leading blank lines leave room for the user's own text.
        String body = String.format(Locale.US, "\n\n---\nApp: %s %s (%d)%s\nDevice: %s %s, Android %s (API %d), %s\nRenderer: %s\nLibrary: %s\n",
                activity.getApplicationInfo().loadLabel(activity.getPackageManager()), getVersionName(activity), getVersionCode(activity),
                isLicensed ? ", licensed" : "", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT, getAbi(),
                rendererInfo, mediaServerInfo);
        // ACTION_SENDTO with a mailto: URI offers only apps that send mail; the address is
        // URI-encoded so characters such as + survive.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s feedback", activity.getApplicationInfo().loadLabel(activity.getPackageManager())));
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!startActivity(activity, intent))
            showLongToast(activity, "No e-mail app found");
    }

    public static void setComponentEnabled(ComponentName component, boolean enabled) {
        // DONT_KILL_APP keeps the app running while the component's state changes.
        application().getPackageManager().setComponentEnabledSetting(component,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    // ---- app signature and stored data

    /**
     * The SHA-256 of the app's signing certificate, asked through the current application found by
     * reflection. Null when there is none.
     */
    public static String getSignatureViaReflection() throws Exception {
        Context app = application();
        // A null from application() gives null here.
        if (app == null)
            return null;
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        if (info.signatures == null || info.signatures.length == 0)
            return null;
        StringBuilder sb = new StringBuilder();
        // Only the first signing certificate is hashed. Each digest byte becomes two lower-case
        // hex digits, with 0x0a giving "0a", so the result has 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray()))
            sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /**
     * True only when the package named by the data (as made by decodeFromString) is installed and
     * signed by the same certificates as this app.
     */
    public static boolean verifySignature(byte[] packageNameData) {
        // The package name arrives in the byte form decodeFromString makes; any other bytes read
        // back as null, which gives false.
        String packageName = decryptToString(packageNameData);
        Context context = application();
        if (packageName == null || context == null)
            return false;
        PackageManager pm = context.getPackageManager();
        try {
            Signature[] own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            Signature[] other = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // Both signature arrays must be present and non-empty; Arrays.equals then needs the
            // same certificates in the same order.
            if (own == null || other == null || own.length == 0 || other.length == 0)
                return false;
            return Arrays.equals(own, other);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Turns the app's own data (a password, a token) into the bytes it stores; decryptToString
     * gives the text back. No text (a password cleared) gives no bytes, which it reads back as null.
     */
    public static byte[] decodeFromString(String text) {
        if (text == null)
            return new byte[0];
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        // The result is the four header bytes followed by the UTF-8 text: "ab" gives 6 bytes, u d
        // 1 : a b.
        byte[] data = Arrays.copyOf(USER_DATA_HEADER, USER_DATA_HEADER.length + textBytes.length);
        System.arraycopy(textBytes, 0, data, USER_DATA_HEADER.length, textBytes.length);
        return data;
    }

    /**
     * Reads back the bytes made by decodeFromString. Returns null for any other bytes.
     */
    public static String decryptToString(byte[] data) {
        // Arrays.copyOf takes the first four bytes to compare with the header; the length check
        // comes first because copyOf would pad a shorter array with zeros.
        if (data == null || data.length < USER_DATA_HEADER.length
                || !Arrays.equals(Arrays.copyOf(data, USER_DATA_HEADER.length), USER_DATA_HEADER))
            return null;
        // Returns the text after the header: the 6-byte example gives back "ab", and the header
        // alone gives an empty string, not null.
        return new String(data, USER_DATA_HEADER.length, data.length - USER_DATA_HEADER.length, StandardCharsets.UTF_8);
    }

    /**
     * The app's hidden strings are not decoded here: returns a blank string.
     */
    public static String decrypt(byte[] data) {
        return "";
    }

    // ---- intents

    public static void logIntentExtras(Intent intent) {
        if (intent == null)
            return;
        log.info("intent: " + intent);
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        // Each extra is logged on its own line as key=value; Bundle.get accepts any value type.
        for (String key : extras.keySet())
            log.info(String.format("extra: %s=%s", key, extras.get(key)));
    }

    /**
     * Drops the extras of an intent that cannot be read (a parcel of unknown classes), so later reads
     * don't throw.
     */
    public static void sanitizeIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null)
                extras.containsKey(null);
        } catch (RuntimeException e) {
            log.warning("dropping unreadable intent extras: " + e);
            // All extras are dropped, not just the unreadable one.
            intent.replaceExtras((Bundle) null);
        }
    }

    /** Files are shared through a FileProvider from Nougat on, where file:// URIs are refused. */
    public static boolean useFileProvider() {
        return isNougatOrLater();
    }

    /** Lets file:// URIs be passed to other apps (the check kills the app from Nougat on). */
    public static void disableFileUriExposureDeath() {
        if (!isNougatOrLater())
            return;
        try {
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
        } catch (Exception e) {
            log.warning("disableDeathOnFileUriExposure failed: " + e);
        }
    }

    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        // THREAD_POOL_EXECUTOR runs tasks in parallel, unlike the serial executor that execute()
        // uses by default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static void unbindServiceSafely(Context context, ServiceConnection connection) {
        try {
            // unbindService throws IllegalArgumentException for a connection that is not bound;
            // that case is logged and ignored, so callers can unbind without tracking state.
            context.unbindService(connection);
        } catch (IllegalArgumentException e) {
            log.warning("unbindService: " + e);
        }
    }

    public static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
        try {
            // Same pattern for a receiver that was never registered or was already unregistered.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            log.warning("unregisterReceiver: " + e);
        }
    }

    // ---- toasts and dialogs

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder createMessageDialogBuilder(Context context, int iconId, String title, String message) {
        AlertDialog.Builder builder = createDialogBuilder(context).setTitle(title).setMessage(message);
        // Icon id 0 means no icon.
        if (iconId != 0)
            builder.setIcon(iconId);
        return builder;
    }

    public static AlertDialog.Builder createTextDialogBuilder(Context context, String text) {
        return createDialogBuilder(context).setMessage(text);
    }

    /**
     * Creates and shows the dialog. A window that is gone (its activity finished) leaves it unshown.
     */
    public static AlertDialog showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        showDialogSafely(dialog);
        return dialog;
    }

    public static void showDialogSafely(Dialog dialog) {
        try {
            // A null dialog is ignored; BadTokenException is what showing throws when the dialog's
            // window is gone.
            if (dialog != null)
                dialog.show();
        } catch (WindowManager.BadTokenException e) {
            log.warning("cannot show dialog: " + e);
        }
    }

    public static void dismissDialog(DialogInterface dialog) {
        try {
            // Dismissing a dialog whose window was already detached throws
            // IllegalArgumentException; it is logged instead.
            if (dialog != null)
                dialog.dismiss();
        } catch (IllegalArgumentException e) {
            log.warning("cannot dismiss dialog: " + e);
        }
    }

    public static void cancelDialog(DialogInterface dialog) {
        try {
            if (dialog != null)
                dialog.cancel();
        } catch (IllegalArgumentException e) {
            log.warning("cannot cancel dialog: " + e);
        }
    }

    /** Shows the message with an OK button; onDismiss runs however the dialog goes away. */
    public static void showConfirmDialog(Activity activity, String message, boolean isError, final Runnable onDismiss) {
        AlertDialog.Builder builder = createDialogBuilder(activity)
                .setIcon(isError ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> onDismiss.run());
        showDialog(builder);
    }

    public static void showPopupMenu(PopupMenu popupMenu) {
        try {
            popupMenu.show();
        } catch (RuntimeException e) {
            log.warning("cannot show popup menu: " + e);
        }
    }

    // ---- views

    /** True when the context is an activity that is finishing or gone. */
    public static boolean isActivityDestroyed(Context context) {
        // A context that is not an activity always counts as not destroyed.
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    /** Adds sp to the text size of each view. */
    public static void setTextSizeAdjusted(int sp, TextView... views) {
        // An sp of 0 changes nothing; a negative sp shrinks the text.
        if (sp == 0)
            return;
        for (TextView view : views) {
            if (view == null)
                continue;
            // getTextSize is in pixels, so sp is converted with the view's display metrics before
            // adding: 2 sp at a scaled density of 2 adds 4 px.
            float add = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, view.getResources().getDisplayMetrics());
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() + add);
        }
    }

    public static int getColumnWidth(GridView gridView) {
        return gridView.getColumnWidth();
    }

    public static void bindEditTextValidator(final EditText editText, final IntRangeValidator validator) {
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable s) {
                // An empty field shows no error, so the user can clear it while typing; any other
                // text is judged by the validator.
                editText.setError(s.length() == 0 || validator.isValid(s.toString()) ? null : validator.getErrorMessage());
            }
        });
    }

    // ---- preferences

    public static void updateListSummary(Preference preference) {
        // Only a list preference gets its chosen entry as summary; any other preference is left as
        // it is.
        if (preference instanceof ListPreference)
            preference.setSummary(((ListPreference) preference).getEntry());
    }

    /** Refuses (with a toast) a value the validator does not accept. */
    public static void bindPreferenceValidator(EditTextPreference preference, final IntRangeValidator validator) {
        preference.setOnPreferenceChangeListener((pref, newValue) -> {
            // The new value arrives as an Object and is checked in its string form; returning
            // false refuses the change, so the stored value stays.
            if (validator.isValid(String.valueOf(newValue)))
                return true;
            showLongToast(pref.getContext(), validator.getErrorMessage());
            return false;
        });
    }

    /** Removes the stored value of each setting in the category, so that each is back to its default. */
    public static void clearCategoryPreferences(PreferenceGroup category) {
        if (category == null)
            return;
        // Each group collects its removals in its own editor, and nested groups recurse and commit
        // separately.
        android.content.SharedPreferences.Editor editor = category.getSharedPreferences().edit();
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            Preference preference = category.getPreference(i);
            // Preferences without a key have nothing stored, so they are skipped.
            if (preference instanceof PreferenceGroup)
                clearCategoryPreferences((PreferenceGroup) preference);
            else if (preference.hasKey())
                editor.remove(preference.getKey());
        }
        // commit writes synchronously, so the values are gone when this returns.
        editor.commit();
    }

    public static void removePreferenceFromCategory(PreferenceActivity activity, PreferenceGroup category, Preference preference) {
        if (category != null && preference != null)
            category.removePreference(preference);
    }

    public static void removePreferenceByKey(PreferenceActivity activity, PreferenceGroup category, String key) {
        // findPreference returns null for an unknown key, which removePreferenceFromCategory
        // ignores.
        removePreferenceFromCategory(activity, category, activity.findPreference(key));
    }

    public static void setPreferenceEnabledByKey(PreferenceActivity activity, String key, boolean enabled) {
        Preference preference = activity.findPreference(key);
        if (preference != null)
            preference.setEnabled(enabled);
    }

    public static void setActivityOnClick(final Activity activity, Preference preference, final Class<?> activityClass) {
        if (preference == null)
            return;
        preference.setOnPreferenceClickListener(pref -> {
            activity.startActivity(new Intent(activity, activityClass));
            // Returning true tells the framework the click was handled.
            return true;
        });
    }

    public static void setActivityOnClickByKey(PreferenceActivity activity, String key, Class<?> activityClass) {
        setActivityOnClick(activity, activity.findPreference(key), activityClass);
    }

    public static void setLinkOnClick(final Activity activity, Preference preference, final String url) {
        if (preference == null)
            return;
        // openUrl's result, whether the link opened, also tells the framework whether the click
        // was handled.
        preference.setOnPreferenceClickListener(pref -> openUrl(activity, url, true));
    }

    // ---- cursors

    /** Throws unless the cursor is there and at its first row. */
    public static void checkCursor(Cursor cursor) throws Exception {
        checkCursorNotNull(cursor);
        // An empty cursor is closed before the throw, so the caller only has to close a cursor
        // that passed; a null cursor throws with nothing to close.
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new Exception("empty cursor");
        }
    }

    public static void checkCursorNotNull(Cursor cursor) throws Exception {
        // Only null is checked here; an empty cursor passes.
        if (cursor == null)
            throw new Exception("null cursor");
    }

    /** True when there is no cursor or no row; otherwise the cursor is left at its first row. */
    public static boolean isCursorEmpty(Cursor cursor) {
        return cursor == null || !cursor.moveToFirst();
    }

    // ---- storage

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The roots of every mounted external storage, the primary one first. */
    public static List<String> getExternalStorageDirs(Context context) {
        List<String> dirs = new ArrayList<>();
        // getExternalFilesDirs gives the app's folder on each storage volume; null entries stand
        // for volumes that are not available and are skipped.
        for (File appDir : context.getExternalFilesDirs(null)) {
            if (appDir == null)
                continue;
            String path = appDir.getAbsolutePath();
            // Cutting at /Android/data/ turns /storage/emulated/0/Android/data/pkg/files into the
            // root /storage/emulated/0; a path without that part is kept whole.
            int i = path.indexOf("/Android/data/");
            dirs.add(i == -1 ? path : path.substring(0, i));
        }
        return dirs;
    }

    /** The root of the removable SD card, or null when there is none. */
    public static String getExternalSdCardPath(Context context) {
        for (String dir : getExternalStorageDirs(context)) {
            File file = new File(dir);
            // A root must be both removable and mounted to count; the first such root is returned.
            if (Environment.isExternalStorageRemovable(file) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(file)))
                return dir;
        }
        return null;
    }

    /** Makes the folder if needed and checks a file can be written in it; tells the user when not. */
    public static boolean ensureWritableFile(Activity activity, File dir) {
        // mkdirs also creates missing parent folders; false from it while no directory exists
        // means the folder could not be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            showLongToast(activity, "Cannot create folder " + dir);
            return false;
        }
        // Write access is tested by creating an empty probe file; the finally block deletes the
        // probe whether or not it was created.
        File probe = new File(dir, ".write_test");
        try {
            new FileOutputStream(probe).close();
            return true;
        } catch (IOException e) {
            showLongToast(activity, "Folder is not writable: " + dir);
            return false;
        } finally {
            probe.delete();
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        // try-with-resources closes both streams even when a read or write fails; FileOutputStream
        // overwrites an existing destination.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
    }

    public static boolean takePersistableUriPermission2(Uri uri, int flags) {
        try {
            // A SecurityException, thrown when there is no grant for this URI that can be kept,
            // gives false.
            application().getContentResolver().takePersistableUriPermission(uri, flags);
            return true;
        } catch (SecurityException e) {
            log.warning("takePersistableUriPermission: " + e);
            return false;
        }
    }

    public static boolean takePersistableReadWritePermission(Uri uri) {
        // Asks for read and write together; without a grant for both, the call returns false.
        return takePersistableUriPermission2(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    public static void releasePersistableUriPermission2(Uri uri) {
        // Only content: URIs carry grants that can be kept; any other scheme is ignored.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return;
        try {
            // Read and write are released together.
            application().getContentResolver().releasePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            log.warning("releasePersistableUriPermission: " + e);
        }
    }
}
