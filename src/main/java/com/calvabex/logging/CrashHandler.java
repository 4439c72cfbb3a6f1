package com.calvabex.logging;

import android.app.Application;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * Writes a crash report to LogStorage and then passes the exception on to the handler that was
 * default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;
	private Application mApplication;
	private JSONObject jObject;

	public CrashHandler(Application application) {
		mApplication = application;
		// This must be captured before this handler is installed as the default. Otherwise the
		// final delegation would call this handler again.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

	}

	// Function to get the Cause information
	private void getCause(Throwable e) {
		Log.w("Crash Logger", "getCause");
		try {
			Throwable exceptionCause = e.getCause();
			String cause = "";

			if (exceptionCause != null) {
				// Only the cause's stack frames are recorded, not its message. The message still
				// appears in the full stack trace.
				StackTraceElement[] trace = exceptionCause.getStackTrace();

				for (StackTraceElement aTrace : trace) {
					cause += aTrace.toString() + "\n";
				}

				jObject.put("cause", cause);
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	// Function to get the exception that caused this crash
	private void getException(Throwable e) {
		Log.w("Crash Logger", "getException");
		try {
			String exception = e.toString();
			jObject.put("exception", exception);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	// Function to get the stack trace
	private void getStackTrace(Throwable e) {
		Log.w("Crash Logger", "getStackTrace");
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String message = sw.toString();
			jObject.put("stack_trace", message);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	// Function to get the device's logcat
	private void getLogCat() {
		Log.w("Crash Logger", "getLogCat");
		Process process = null;
		try {
			// "-d" dumps the current buffer and exits, so the read loop ends. Any failure here is
			// ignored, and "log_cat" is left out.
			process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line + "\n");
			}

			String logCat = log.toString();
			jObject.put("log_cat", logCat);
		} catch (Exception e) {
		} finally {
			// Ends the process and closes its streams, whether reading succeeded or not.
			if (process != null)
				process.destroy();
		}
	}

	// calls each private function, stores the JSONObject as a crash report
	// and hands the exception on to the default handler
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// AppData runs first because it creates the object that the helpers below write into.
		Log.w("Crash Logger", "Uncaught Exception");

		jObject = new AppData(mApplication).getAppData();

		getException(e);
		getCause(e);
		getStackTrace(e);
		getLogCat();

		LogStorage.saveCrash(jObject);

		// Delegating lets the platform finish handling the crash as usual once the report is
		// saved.
		if (defaultUEH != null)
			defaultUEH.uncaughtException(t, e);
	}
}
