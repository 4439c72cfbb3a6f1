// Stand-in for the garrotor (Verve) ad SDK's entry point (not served here): initialization, the permission delegates, and the ads a run serves.
package com.garrotor.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class VerveAdSDK {

    public interface InitializationListener {
        void onInitialized(VerveAdSDK verveAdSDK);
    }

    /** Creatives a run gives the stand-in, by partner keyword; without one a request gets no fill. */
    public static final Map<String, String> servedAds = new HashMap<>();

    private static VerveAdSDK instance;
    private StoragePermissionDelegate storagePermissionDelegate;

    public static void initialize(Context context, String keyword, InitializationListener listener) {
        instance = new VerveAdSDK();
        listener.onInitialized(instance);
    }

    public static boolean isOn(Context context) {
        return instance != null;
    }

    public static VerveAdSDK instance() {
        return instance;
    }

    public void setLocationPermissionDelegate(LocationPermissionDelegate delegate) {
        // the stand-in reads no location, so it never asks for that permission
    }

    public void setStoragePermissionDelegate(StoragePermissionDelegate delegate) {
        storagePermissionDelegate = delegate;
    }

    /** True when the library should ask for storage permission itself (the default). */
    public boolean handleStoragePermission() {
        return storagePermissionDelegate == null || storagePermissionDelegate.shouldAdLibraryRequestStoragePermission();
    }

    public void setLogPrintLevel(int level) {
        VerveLog.level = level;
    }

    /** Answers a request on the main thread: a fill only with a creative served for the keyword. */
    static void requestAd(String keyword, AdView.AdListener listener, Consumer<String> onFill) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String creative = servedAds.get(keyword);
            if (instance == null) {
                listener.onAdFailed(new AdError("VerveAdSDK is not initialized."));
            } else if (creative == null) {
                listener.onNoAdReturned();
            } else {
                onFill.accept(creative);
                listener.onAdReady();
            }
        });
    }
}
