// Stand-in for the ELNOTEC beacon SDK's ELNOTECService, which talks to a Bluetooth device (not served here): plain; a
// bindable service that keeps the options, alias, metadata and activity it is given.
package com.elnotec.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;

import com.elnotec.sdk.state.LocationState;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.logging.RoxLog;

import java.util.HashMap;

public class ELNOTECService extends Service {
    static ELNOTECService instance;

    static String applicationId;
    static HashMap<String, Object> options;
    static String alias;
    static FragmentActivity notificationActivity;
    static final HashMap<String, Object> visitMetadata = new HashMap<>();
    static final HashMap<String, Object> registrationMetadata = new HashMap<>();

    BeaconScanner beaconScanner;
    private final IBinder binder = new ServiceBinder();

    class ServiceBinder extends Binder {
        ELNOTECService getService() {
            return ELNOTECService.this;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        applicationId = intent.getStringExtra("application_id_extra");
        options = (HashMap<String, Object>) intent.getSerializableExtra("options_extra");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    void setBeaconScanner(BeaconScanner scanner) {
        beaconScanner = scanner;
    }

    static void deactivateLocation() {
        LocationState.locationActivated = false;
    }

    static void setAlias(String id, ELNOTECStatusCallback callback) {
        alias = id;
        if (callback != null) callback.onSuccess();
    }

    static void removeAlias(ELNOTECStatusCallback callback) {
        alias = null;
        if (callback != null) callback.onSuccess();
    }

    static String getAlias() {
        return alias;
    }

    static void setNotificationActivity(FragmentActivity activity) {
        notificationActivity = activity;
    }

    static void addVisitMetadata(String key, Object value) {
        visitMetadata.put(key, value);
    }

    static void addVisitMetadataMap(HashMap<String, Object> map) {
        visitMetadata.putAll(map);
    }

    static void addRegistrationMetadata(String key, Object value) {
        registrationMetadata.put(key, value);
    }

    static void updateEngineOptions(HashMap<String, Object> newOptions) throws MissingApplicationIdException {
        if (applicationId == null) {
            throw new MissingApplicationIdException();
        }
        options = newOptions;
    }

    static void shutdown() {
        RoxLog.info("ELNOTEC Service shutdown");
        LocationState.locationActivated = false;
        instance = null;
    }
}
