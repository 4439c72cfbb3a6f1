/*
 * Checks that after Logging.initialize, a crash on any thread is written as a JSON report in the
 * app's files directory and is still handed to the previous default handler. A stub handler
 * records what is handed on. The original default handler is restored in the finally block so
 * later tests keep it.
 */
package com.calvabex.logging;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
	@Test
	public void uncaughtExceptionIsSavedWithAppDataAndHandedOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handedOn = new Throwable[1];
		// The stub is installed before initialize so that Logging's handler finds it as the
		// existing default handler to pass the crash on to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			Logging.initialize(app);
			Thread crash = new Thread(() -> {
				throw new IllegalStateException("Crash for the log");
			});
			crash.start();
			// join returns only after the thread has died and its uncaught-exception handler has
			// run, so the report file and handedOn are in place before the asserts.
			crash.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("Crash for the log", handedOn[0].getMessage());
		// Only names with the crash- prefix count; expecting exactly one shows that one crash
		// writes one report.
		File[] reports = app.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
		assertEquals(1, reports.length);
		JSONObject report = new JSONObject(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8"));
		assertEquals("java.lang.IllegalStateException: Crash for the log", report.getString("exception"));
		assertTrue(report.getString("stack_trace").contains("CrashHandlerTest"));
		assertEquals("com.calvabex.telegraph", report.getString("package"));
		assertEquals("1.0", report.getString("version"));
	}
}
