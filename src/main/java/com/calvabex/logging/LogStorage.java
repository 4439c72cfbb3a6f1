/*
 * Each call writes one report as UTF-8 JSON to a new file. Logging.initialize must set the
 * directory first.
 */
package com.calvabex.logging;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Keeps crash reports as crash-<time>.json files in the app's files dir.
 */
public class LogStorage {
	private static File mDirectory;

	static void setDirectory(File directory) {
		mDirectory = directory;
	}

	public static void saveCrash(JSONObject report) {
		File file = new File(mDirectory, "crash-" + System.currentTimeMillis() + ".json");
		// try-with-resources closes the stream. A write error is printed and that report is lost.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(report.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
