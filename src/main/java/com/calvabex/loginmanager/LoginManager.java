package com.calvabex.loginmanager;

import android.content.Context;

import com.calvabex.database.ProductsTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs in against the config's login_url with Basic auth. A 200 reply is
 * {"display":"<name>","products":[{"id","subs_user_id","product_code","expire_date"},...]};
 * its products replace those in ProductsTable. A 401 or 403 reply is {"display":"<message>"}.
 */
public class LoginManager {

	public interface LoginResponseListener {
		/**
		 * message is the display name on success, else an error: the server's message on wrong
		 * credentials, null when it gives none.
		 */
		void onLoginResponseReceived(boolean success, String message, boolean socialLogin,
				boolean subscriptionDetailsDownloaded);
	}

	/**
	 * Blocks for the network call; run it off the UI thread.
	 */
	public static void login(Context context, String userName, String password, LoginResponseListener listener) {
		boolean success = false;
		boolean productsStored = false;
		String message = null;
		HttpsURLConnection conn = null;
		try {
			String loginUrl = new ConfigPrefs.AppPrefs(context).getLoginUrl();
			conn = NetworkHelper.createConnection(loginUrl, userName, password);
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				JSONObject reply = new JSONObject(read(conn.getInputStream()));
				success = true;
				message = reply.optString("display", userName);
				JSONArray products = reply.optJSONArray("products");
				productsStored = new ProductsTable().addProducts(products != null ? products : new JSONArray());
			} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
				String error = read(conn.getErrorStream());
				message = error.startsWith("{") ? new JSONObject(error).optString("display", null) : null;
			} else {
				message = "HTTP Error: " + status;
			}
		} catch (Exception e) {
			e.printStackTrace();
			message = "Cannot reach the login server. Please try again later.";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		if (listener != null)
			listener.onLoginResponseReceived(success, message, false, productsStored);
	}

	private static String read(InputStream in) throws IOException {
		StringBuilder body = new StringBuilder();
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
				body.append(line);
			reader.close();
		}
		return body.toString();
	}

	/**
	 * Logs in again with the stored credentials, refreshing the user's products.
	 */
	public static void reLogin(Context context) {
		ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(context);
		String loginName = userPrefs.getLoginName();
		String password = userPrefs.getPassword();
		if (userPrefs.isLoggedIn() && loginName != null && password != null)
			login(context, loginName, password, null);
	}
}
