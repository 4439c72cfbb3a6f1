/*
 * Sends account creation and purchase receipt data to server endpoints read from IABConfig and
 * reports the outcome through NetworkResponseListener. createAccount and setReceipt add a device
 * type and the device id to the caller's bundle, then connect posts it as a form-encoded body with
 * the configured Authorization header. A 200 response is parsed as JSON for its "success" flag and
 * "display" message. Other status codes and exceptions report false with an error text. The
 * request runs synchronously on the calling thread.
 */
package com.calvabex.useraccount;

import android.os.Bundle;
import android.provider.Settings;

import com.calvabex.iap.IABConfig;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONObject;

public class UserAccount {

    public interface NetworkResponseListener {
        void onResponseReceived(boolean status, String displayMessage);
    }

    private NetworkResponseListener responseListener = null;
    private final String createAccountApiUrl;
    private final String setReceiptApiUrl;
    private final String authToken;

    /**
     * Both endpoint URLs and the auth token are read once here, so later config changes need a new
     * instance.
     */
    public UserAccount(NetworkResponseListener listener) {
        responseListener = listener;

        IABConfig iabConfig = new IABConfig(MFApp.getMFAppContext());
        createAccountApiUrl = iabConfig.getCreateAccountApi();
        setReceiptApiUrl = iabConfig.getSetReceiptApi();
        authToken = iabConfig.getAuthToken();
    }

    public void createAccount(Bundle userDataMap) {

        try {
            // The caller's bundle is changed in place, and existing "devicetype" or "device"
            // entries are overwritten.
            userDataMap.putString("devicetype", "android");
            userDataMap.putString("device", getDeviceId());
            connect(createAccountApiUrl, userDataMap);
        } catch(Exception e) {
            e.printStackTrace();
            // This only catches failures before the request, such as a null bundle, because
            // connect reports its own errors.
            if(responseListener != null) {
                String errMsg = e.getMessage();
                if((errMsg == null)||(errMsg.length() == 0))
                    errMsg = "createAccount():Unknown Error.";
                responseListener.onResponseReceived(false, errMsg);
            }
        }
    }

    public void setReceipt(Bundle userDataMap) {

        try {
            userDataMap.putString("devicetype", "android");
            userDataMap.putString("device", getDeviceId());
            connect(setReceiptApiUrl, userDataMap);
        } catch(Exception e) {
            e.printStackTrace();
            if(responseListener != null) {
                String errMsg = e.getMessage();
                if((errMsg == null)||(errMsg.length() == 0))
                    errMsg = "createAccount():Unknown Error.";
                responseListener.onResponseReceived(false, errMsg);
            }
        }
    }

    // The device's own identifier, so the server can tell devices apart.
    private static String getDeviceId() {
        return Settings.Secure.getString(MFApp.getMFAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean getReceiptStatus(String userName, String password, String signedData) {

        boolean status = false;

        return status;
    }

    private void connect(String api_url, Bundle userData) {

        HttpURLConnection conn = null;
        try {
            URL url = new URL(api_url);
            conn = (HttpURLConnection) url.openConnection();
            // The same timeout, in milliseconds, bounds both connecting and waiting for each read.
            conn.setReadTimeout(NetworkHelper.CONNECTION_TIME_OUT);
            conn.setConnectTimeout(NetworkHelper.CONNECTION_TIME_OUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Authorization", authToken);
            conn.setUseCaches(false);

            String outParams = flattenBundleToString(userData);
            OutputStream output = conn.getOutputStream();
            BufferedWriter paramsWriter = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
            paramsWriter.write(outParams);

            paramsWriter.flush();
            paramsWriter.close();

            output.close();

            conn.connect();

            int statusCode = conn.getResponseCode();

            // Only 200 is parsed. Any other code, including other 2xx codes, is reported as "HTTP
            // Error: " followed by the code.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = new BufferedInputStream(
                        conn.getInputStream());

                BufferedReader paramsReader = new BufferedReader(
                        new InputStreamReader(inputStream));

                StringBuilder responseBuilder = new StringBuilder();

                String paramsLine = null;
                // readLine drops line breaks, so multi-line JSON is joined into one string, which
                // still parses the same.
                while ((paramsLine = paramsReader.readLine()) != null) {
                    responseBuilder.append(paramsLine);
                }

                paramsReader.close();

                String stringReceived = responseBuilder.toString();
                JSONObject jsonResult = new JSONObject(stringReceived);

                // A missing "success" or "display" key throws JSONException, which lands in the
                // catch below and is reported as a failure.
                boolean userStatus = jsonResult.getBoolean("success");
                String message = jsonResult.getString("display");

                if(responseListener != null) {
                    responseListener.onResponseReceived(userStatus, message);
                }
            }
            else {
                if(responseListener != null) {
                    responseListener.onResponseReceived(false, "HTTP Error: " + statusCode);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
            if (responseListener != null) {
                String errMsg = e.getMessage();
                if ((errMsg == null) || (errMsg.length() == 0))
                    errMsg = "createAccount():Unknown Error.";
                responseListener.onResponseReceived(false, errMsg);
            }
        } finally {
            // Also releases the request and response streams when an exception skipped their close.
            if (conn != null)
                conn.disconnect();
        }
    }

    // Builds a form-urlencoded body from the bundle's string values
    private String flattenBundleToString(Bundle bundle) {

        String encodedParams =null;
        try {
            // Pairs follow the bundle's key iteration order, and keys are written without URL
            // encoding.
            Set<String> keys = bundle.keySet();
            String[] keyArray = keys.toArray(new String[keys.size()]);
            int length = bundle.size();
            StringBuilder encodedBuilder = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                if (i > 0)
                    encodedBuilder.append("&");
                // getString yields null for non-string values. Null is then concatenated as the
                // literal text "null", so {name:"a b", devicetype:"android"} becomes something
                // like name=a+b&devicetype=android.
                String value = bundle.getString(keyArray[i]);
                if (value != null)
                    value = URLEncoder.encode(value, "UTF-8");
                encodedBuilder.append(keyArray[i] + "=" + value);
            }
            encodedParams = encodedBuilder.toString();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // If encoding throws, the method returns null instead of a partial body.
        return encodedParams;
    }
}
