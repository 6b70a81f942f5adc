/*
 * Decides for each throwable handed to skipReport whether the crash report is dropped (true) or
 * sent (false), and for conditions judged unrecoverable also shows a fatal message and ends the
 * process. skipReport tests the type first, then text in toString, then the device build, then
 * stack-trace text for null pointers. Some matches call reportFatal before returning. reportFatal
 * logs the trace, copies logcat output to the app's log file when a path is set, shows a toast
 * from a fresh looper thread, waits five seconds and kills its own process.
 */
package com.evvera.android.utils;

import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import app.audio.CommonUtils;
import com.real1.bebin2tv.R;

/**
 * Checks run in order and the first match decides. suppressErrors affects only the missing-class
 * and missing-resource cases and the wrapped RuntimeException case. The other matches return true,
 * and anything unmatched is reported only while crash reports are on (BaseApplication.reportErrors).
 */
public class CrashReportHandler implements ErrorReporter.ExceptionFilter {

	/**
	 * Set once by a constructor; the no-argument constructor picks true.
	 */
	final boolean suppressErrors;

	final private static Logger logger = Logger.getLogger(CrashReportHandler.class.getName());

	@Override
	public boolean skipReport(Throwable e) {
		// A null throwable has nothing to report and would fail every call below, so it is dropped
		// first.
		if (e == null)
			return true;
	
		// Matched before the toString checks below, which build new strings.
		if (e instanceof OutOfMemoryError) {
			reportFatal(e, "Running out of memory");
			return true;
		}

		// Exceptions.unwrap lets a ClassNotFoundException buried inside a wrapper match too; the
		// bogus_apk text is formatted with the throwable itself.
		if (e instanceof LinkageError || e instanceof Resources.NotFoundException || e instanceof ClassNotFoundException ||
			org.jupnp.util.Exceptions.unwrap(e) instanceof ClassNotFoundException) {
			reportFatal(e, String.format(BaseApplication.getInstance().getString(R.string.bogus_apk), e));
			return suppressErrors;
		}

		// Only the direct cause is inspected; a NoClassDefFoundError thrown on its own is a
		// LinkageError and was already taken above.
		if (e.getCause() instanceof NoClassDefFoundError) {
			reportFatal(e, String.format(BaseApplication.getInstance().getString(R.string.missing_class), e.getCause()));
			return suppressErrors;
		}

		// toString holds the class name and the message, so the text may match in either.
		if (e.toString().contains("eglConfig not initialized") || e.toString().contains("eglCreateContext failed") || e.toString().contains("EGL_NOT_INITIALIZED")) {
			reportFatal(e, BaseApplication.getInstance().getString(R.string.broken_gl));
			return true;
		}

		// These three messages are dropped with no toast and no exit, whatever suppressErrors or
		// reportErrors hold.
		if (e.toString().contains("finalize() timed out")) {
			return true;
		}

		if (e.toString().contains("No permission to modify given thread")) {
			return true;
		}

		if (e.toString().contains("Could not read input channel file descriptors from parcel")) {
			return true;
		}

		// The model exclusion guards only the first four product and board names, not the two
		// product names after them. Because this comes after the checks above, fatal cases still
		// end the process on these builds, and anything else is dropped.
		String product = Build.PRODUCT;
		if ((("full_m805_892x_evm".equals(product) ||
			"rk29sdk".equals(product) ||
			"rk29sdk".equals(Build.BOARD) ||
			"rk30sdk".equals(Build.BOARD)) && !"imito am801".equals(Build.MODEL)) ||
			"f04ref".equals(product) || "f11ref".equals(product)) {
			// don't report
			return true;
		}

		// The null check keeps contains from running on a missing fingerprint.
		if (Build.FINGERPRINT != null && Build.FINGERPRINT.contains("JRN84D")) {
			return true;
		}

		// Both tests are needed: the same message on a non-IOException falls through to later
		// checks.
		if (e instanceof IOException && e.toString().contains("No space left on device")) {
			reportFatal(e, BaseApplication.getInstance().getString(R.string.low_storage_space));
			return true;
		}

		if (e.toString().contains("EGL_BAD_ALLOC")) {
			reportFatal(e, BaseApplication.getInstance().getString(R.string.gl_out_of_memory));
			return true;
		}

		if (e.toString().contains("Failed to register input channel") || e.toString().contains("InputChannel is not initialized") ||
			e.toString().contains("Failed to unregister input channel")) {
			reportFatal(e, BaseApplication.getInstance().getString(R.string.not_enough_system_resources));
			return true;
		}

		// The full trace is rendered so frame names can be searched, not just the message; a
		// NullPointerException matching neither text goes on to the checks below.
		if (e instanceof NullPointerException) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String sStackTrace = sw.toString(); // stack trace as a string

			if (sStackTrace.contains("licensing")) {
				return true;
			}

			if (sStackTrace.contains("updateProgressBars")) {
				reportFatal(e, BaseApplication.getInstance().getString(R.string.gl_rendering_issue));
				return true;
			}
		}

		// Class equality rather than instanceof, so subclasses of RuntimeException are not caught
		// here.
		if (e.getClass() == RuntimeException.class && e.getCause() != null) {
			// no info about the original exception in that case, so just suppress report if requested
			return suppressErrors;
		}

		if (!BaseApplication.reportErrors)
			return true;

		return false;
	}

	/**
	 * In practice this never returns: every path ends in killing the process, and a failed logcat
	 * read or an interrupted wait is only logged or ignored.
	 */
	protected void reportFatal(final Throwable e, final String message) {
		logger.severe(Log.getStackTraceString(e));

		// dump logcat into the log file
		String logFilePath = BaseApplication.getInstance().getLogFilePath();

		if (logFilePath != null) {
			try {
				// "logcat -d" dumps the current buffer and exits, so the read loop ends at end of
				// stream; the whole dump is held in memory before the single write.
				java.lang.Process process = Runtime.getRuntime().exec("logcat -d");
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));

				StringBuilder log = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					log.append(line).append("\n");
				}

				CommonUtils.writeText(new File(logFilePath), log.toString());
			} catch (IOException ex) {
				// ignored
			}
		}

		// remove the default uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(null);

		// A separate thread gets its own looper for the toast, and Looper.loop keeps it running
		// while this thread sleeps.
		new Thread() {
			@Override
			public void run() {
				// the toast needs a looper on this thread
				Looper.prepare();
				AppUtils.showLongToast(BaseApplication.getInstance(), String.format("%s: %s. App will exit", BaseApplication.getInstance().getString(R.string.fatal), message));
				Looper.loop();
			}
		}.start();

		// 5000 ms is how long the process stays alive for the toast to appear before it is killed.
		int displayingToastInterval = 5000;
		try {
			Thread.sleep(displayingToastInterval);
		} catch (InterruptedException e1) {
			Log.e(ACRA.LOG_TAG, "Error : ", e1);
		}
		// System.exit with status 10 follows in case killProcess returns.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

	public CrashReportHandler(boolean suppressErrors) {
		this.suppressErrors = suppressErrors;
	}

	public CrashReportHandler() {
		this(true);
	}
}
