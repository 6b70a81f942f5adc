/*
 * Stand-in for ACRA's ErrorReporter: the default uncaught-exception handler once ACRA.init ran.
 * It builds a JSON report of the configured fields (custom data and the app's log included) and
 * stores it under the app's files folder ("acra-reports"); the sending host can't be had, so
 * nothing is sent. An ExceptionFilter may tell that a throwable is not to be reported.
 */
package org.acra;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    public interface ExceptionFilter {
        /** True when the throwable is not to be reported. */
        boolean skipReport(Throwable e);
    }

    private final Context context;
    final Thread.UncaughtExceptionHandler previousHandler;
    private final Map<String, String> customData = new LinkedHashMap<>();
    private ExceptionFilter exceptionFilter;

    ErrorReporter(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.previousHandler = previousHandler;
    }

    public synchronized String putCustomData(String key, String value) {
        return customData.put(key, value);
    }

    public void setExceptionFilter(ExceptionFilter exceptionFilter) {
        this.exceptionFilter = exceptionFilter;
    }

    public void handleSilentException(Throwable e) {
        if (exceptionFilter != null && exceptionFilter.skipReport(e))
            return;
        storeReport(e);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (exceptionFilter == null || !exceptionFilter.skipReport(e)) {
            storeReport(e);
            ACRAConfiguration config = ACRA.getConfig();
            if (config != null && config.mode == ReportingInteractionMode.TOAST && config.resToastText != 0) {
                // ACRA shows its toast from a thread of its own and waits before the app ends;
                // here the toast is only posted to the main looper, and the previous handler is
                // called right after without waiting for it.
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(context, config.resToastText, Toast.LENGTH_LONG).show());
            }
        }
        if (previousHandler != null)
            previousHandler.uncaughtException(t, e);
    }

    /** Builds the report and writes it to a new file; returns that file, or null when it failed. */
    File storeReport(Throwable e) {
        // Storing is the last step here, whereas ACRA passes each report on to its senders, such
        // as HttpSender posting to the form URI; nothing here reads formUri, login, password,
        // reportType or httpMethod.
        try {
            JSONObject report = buildReport(e);
            File dir = new File(context.getFilesDir(), "acra-reports");
            if (!dir.isDirectory() && !dir.mkdirs())
                return null;
            File file = new File(dir, report.getString(ReportField.REPORT_ID.name()) + ".json");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
            }
            return file;
        } catch (IOException | JSONException ex) {
            Log.e(ACRA.LOG_TAG, "failed to store crash report", ex);
            return null;
        }
    }

    synchronized JSONObject buildReport(Throwable e) throws JSONException {
        ACRAConfiguration config = ACRA.getConfig();
        ReportField[] fields = config != null ? config.fields : ACRAConstants.DEFAULT_REPORT_FIELDS;
        JSONObject report = new JSONObject();
        report.put(ReportField.REPORT_ID.name(), UUID.randomUUID().toString());
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception ignored) {
        }
        for (ReportField field : fields) {
            switch (field) {
                case APP_VERSION_CODE:
                    if (info != null) report.put(field.name(), info.versionCode);
                    break;
                case APP_VERSION_NAME:
                    if (info != null) report.put(field.name(), info.versionName);
                    break;
                case PACKAGE_NAME:
                    report.put(field.name(), context.getPackageName());
                    break;
                case ANDROID_VERSION:
                    report.put(field.name(), Build.VERSION.RELEASE);
                    break;
                case BRAND:
                    report.put(field.name(), Build.BRAND);
                    break;
                case PHONE_MODEL:
                    report.put(field.name(), Build.MODEL);
                    break;
                case STACK_TRACE:
                    report.put(field.name(), Log.getStackTraceString(e));
                    break;
                case CUSTOM_DATA:
                    report.put(field.name(), new JSONObject(customData));
                    break;
                case USER_CRASH_DATE:
                    report.put(field.name(), new Date().toString());
                    break;
                case APPLICATION_LOG:
                    if (config != null && config.applicationLog != null)
                        report.put(field.name(), config.applicationLog.getApplicationLog());
                    break;
                default:
                    break;
            }
        }
        return report;
    }
}
