package com.calvabex.logging;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Builds a JSON snapshot of the device and app for crash reports. Each add method catches its own
 * errors, so one failing field does not stop the others.
 */
public class AppData {

	private Application mApplication;
	private JSONObject jObject;

	AppData(Application application) {
		mApplication = application;
	}

	// Function to get connection type
	private String getNetworkConnection() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mApplication
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetInfo.isConnected()) {
				return activeNetInfo.getTypeName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Function to get the time
	private void addTime() {
		try {
			// The time is stored in whole seconds as a string. For example, 1,234,567 ms gives
			// "1234".
			long timestamp = System.currentTimeMillis() / 1000;
			jObject.put("time", String.valueOf(timestamp));
		} catch (Exception e) {
		}
	}

	// Function to get the timezone
	private void addTimeZone() {
		try {
			// Short standard-time name. It is the same whether or not daylight saving is in
			// effect.
			String timeZone = TimeZone.getDefault().getDisplayName(false,
					TimeZone.SHORT);
			jObject.put("time_zone", timeZone);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the android serial name
	@SuppressLint("NewApi")
	private void addSerial() {
		try {
			String serialName = Build.SERIAL;
			jObject.put("serial", serialName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the android release name
	private void addRelease() {
		try {
			String androidVersion = Build.VERSION.RELEASE;
			jObject.put("android_release", androidVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the android manufacturer name
	private void addManufacturer() {
		try {
			String manufacturer = Build.MANUFACTURER;
			jObject.put("manufacturer", manufacturer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the android brand name
	private void addBrand() {
		try {
			String brandName = Build.BRAND;
			jObject.put("brand", brandName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the android model name
	private void addModel() {
		try {
			String model = Build.MODEL;
			jObject.put("model", model);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the android product name
	private void addProduct() {
		try {
			String product = Build.PRODUCT;
			jObject.put("product", product);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the android device name
	private void addDevice() {
		try {
			String device = Build.DEVICE;
			jObject.put("device", device);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the android package name
	private void addPackage() {
		try {
			String packageName = mApplication.getApplicationContext()
					.getPackageName();
			jObject.put("package", packageName);
			// "secret" is overwritten by addKeySecret, which getAppData calls later.
			jObject.put("secret", AeSimpleSHA1.SHA1(packageName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get a random generated secret key
	private void addKeySecret() {
		try {
			String keySecret = UUID.randomUUID().toString();
			jObject.put("key", keySecret);
			jObject.put("secret", AeSimpleSHA1.SHA1(keySecret));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the device's connection type
	private void addConnection() {
		try {
			// JSONObject.put with a null value removes the key, so "connection" is left out when
			// the device is offline.
			jObject.put("connection", getNetworkConnection());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the app's version
	private void addVersion() {
		try {
			String appVersionString = mApplication.getResources().getString(
					R.string.appVersionString);
			jObject.put("version", appVersionString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the app's name
	private void addApp() {
		try {
			String appName = mApplication.getResources().getString(
					R.string.appName);
			jObject.put("app", appName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Function to get the device last location
	private void addLocation() {
		try {
			Location location = LocationHelper.getLastKnownLocation(MFApp
					.getMFAppContext());
			// Latitude and longitude are left out entirely when no location is known.
			if (location != null) {
				jObject.put("latitude", String.valueOf(location.getLatitude()));
				jObject.put("longitude",
						String.valueOf(location.getLongitude()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Add Android Id
	private void addAndroidId() {
		try {
			String androidId = Settings.Secure.getString(mApplication.getContentResolver(),Settings.Secure.ANDROID_ID); 
			jObject.put("android_id", androidId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Add Publisher Id
	private void addPubId() {
		try {
			String pubId = String.valueOf(mApplication.getResources().getInteger(R.integer.pubId));
			jObject.put("pub_id", pubId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Gets the app info and returns a JSON OBJECT object
	public JSONObject getAppData() {
		Log.w("Crash Logger", "Collecting App Data");
		jObject = new JSONObject();
		addAndroidId();
		addTime();
		addTimeZone();
		addSerial();
		addRelease();
		addManufacturer();
		addBrand();
		addModel();
		addProduct();
		addDevice();
		addPackage();
		addKeySecret();
		addConnection();
		addVersion();
		addApp();
		addLocation();
		addPubId();
		return jObject;
	}

	/**
	 * This utility class salt key/value pair then calculates the SHA1 hash.
	 */
	public static class AeSimpleSHA1 {

		private static final String preSalt = "PRE_SALT_PLACEHOLDER";
		private static final String postSalt = "POST_SALT_PLACEHOLDER";

		/**
		 * Two hex digits per byte, high nibble first. For example, 0x3F gives "3f", and a 20-byte
		 * SHA-1 digest gives 40 characters.
		 */
		private static String convertToHex(byte[] data) {
			StringBuilder buf = new StringBuilder();
			for (byte b : data) {
				int halfbyte = (b >>> 4) & 0x0F;
				int two_halfs = 0;
				do {
					buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte)
							: (char) ('a' + (halfbyte - 10)));
					halfbyte = b & 0x0F;
				} while (two_halfs++ < 1);
			}
			return buf.toString();
		}

		public static String SHA1(String text)
				throws NoSuchAlgorithmException, UnsupportedEncodingException {

			String final_text = preSalt + text + postSalt;

			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			byte[] sha1hash;
			// ISO-8859-1 encodes each char as exactly one byte, so the string length equals the
			// byte count.
			md.update(final_text.getBytes("iso-8859-1"), 0,
					final_text.length());
			sha1hash = md.digest();
			return convertToHex(sha1hash);
		}
	}

}
