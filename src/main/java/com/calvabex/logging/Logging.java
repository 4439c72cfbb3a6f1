package com.calvabex.logging;

import android.app.Application;

/**
 * Crash reporting: reports go to LogStorage, from uncaught exceptions and from the logcat file the
 * previous run left behind.
 */
public class Logging {

	public static void initialize(Application application) {
		LogStorage.setDirectory(application.getFilesDir());
		// CrashHandler keeps the handler it replaces and passes each crash on to it.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(application));
		LogCat.initialize(application);
	}
}
