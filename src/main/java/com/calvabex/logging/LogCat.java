/*
 * Keeps the device log across runs. initialize first turns any logcat file left by an earlier run
 * into a crash report with app data and deletes it. It then starts a logcat process that writes to
 * that same file in the app's files directory. The send step must come first, because the new
 * process writes the file that the send step reads and deletes.
 */
package com.calvabex.logging;

import android.app.Application;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class LogCat {

	private static JSONObject jObject;
	private static File logDir;

	// Returns the filename of the logcat
	private static String fileName() {
		return new File(logDir, "logcat.txt").getAbsolutePath();
	}

	public static void initialize(Application application) {
		logDir = application.getFilesDir();
		sendLogCat(application);
		saveLogCat();
	}
	
	private static void readLogCat(JSONObject jObject, File file) {
		try {
			InputStream inputStream = new FileInputStream(file);

			BufferedReader r = new BufferedReader(new InputStreamReader(
					inputStream));
			StringBuilder total = new StringBuilder();

			String line;
			while ((line = r.readLine()) != null) {
				total.append(line + "\n");
			}

			r.close();
			String logCat = total.toString();
			jObject.put("log_cat", logCat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stores a previously saved logcat as a crash report and deletes the file
	private static void sendLogCat(Application application) {
		Log.w("Crash Logger", "Sending LogCat");
		try {
			File file = new File(fileName());

			if (file.exists()) {
				jObject = new AppData(application).getAppData();
				
				readLogCat(jObject,file);
				
				// The file is deleted before the report is stored, so a failure in saveCrash does
				// not send the same log again on the next launch.
				file.delete();
				LogStorage.saveCrash(jObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Saves logcat to the app's internal storage
	private static void saveLogCat() {
		Log.w("Crash Logger", "Starting save of LogCat");
		try {
			// exec returns once the process has started, and logcat keeps writing to the file
			// after this method returns.
			Runtime.getRuntime().exec("logcat -f " + fileName());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
