/*
 * Starts a background service, binds to it and routes app calls to it through static methods.
 * startEngineWithOptions checks the context and Google Play services, then both starts and binds
 * ELNOTECService, passing the options and application id as intent extras. The connection callback
 * fills the shared static service field, hands over the beacon scanner and any pending
 * notification activity, and calls the listener. Most calls first look at service and, when it is
 * null, either throw ELNOTECEngineNotRunningException, log, or do nothing; otherwise they call
 * static methods on ELNOTECService. stop() releases the scanner, shuts down, unbinds and stops the
 * service, clears the field and calls the listener.
 */
package com.elnotec.sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elnotec.sdk.actions.ActionSignal;
import com.elnotec.sdk.core.SignalDispatcher;
import com.elnotec.sdk.state.LocationState;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.messages.ROXEventInfo;
import com.elnotec.sdk.messages.ELNOTECAction;
import com.elnotec.sdk.messages.ELNOTECSignal;
import com.elnotec.system.logging.RoxLog;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.classes.EngineOptions;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.GooglePlayServicesMissingException;
import com.elnotec.system.exceptions.IncorrectContextException;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.exceptions.ELNOTECEngineNotRunningException;

import java.util.HashMap;

/**
 * Static facade over ELNOTECService. service is non-null only between onServiceConnected and
 * either a disconnect or stop().
 */
public class ELNOTECEngine {

    private static BeaconScanner beaconScanner;
    @Nullable
    private static ELNOTECService service;
    private static ELNOTECEngineListener listener;
    private static Context context;
    private static GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

    /**
     * Only an Application context is accepted; any other context throws IncorrectContextException
     * before anything is started. A missing Google Play services install throws before the
     * listener is stored or the service is touched.
     */
    public static void startEngineWithOptions(Context context, String applicationId, HashMap<String, Object> engineOptions, ELNOTECEngineListener engineListener) throws MissingApplicationIdException, IncorrectContextException, GooglePlayServicesMissingException {
        EngineOptions engineOptionsObj = new EngineOptions(engineOptions);
        // Applied before the context check, so the mute option takes effect even when start then
        // fails.
        RoxLog.muteLogging = (Boolean) engineOptionsObj.getOption(ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, false);

        if (!(context instanceof Application)) {
            throw new IncorrectContextException();
        }

        RoxLog.debug("ELNOTECEngine start called, if you're seeing this, we're in debug mode");

        //Ensure that we actually have google play services.
        servicesAvailable(context);
        // Stored before binding because onServiceConnected reads it to report
        // onELNOTECEngineStarted.
        listener = engineListener;

        Intent serviceIntent = new Intent(context, ELNOTECService.class);
        serviceIntent.putExtra("options_extra", engineOptions);
        serviceIntent.putExtra("application_id_extra", applicationId);

        // Starting as well as binding keeps the service alive after unbinding until stopSelf is
        // called, which stop() does.
        context.startService(serviceIntent);
        // Kept so stop() can unbind with the same context that bound.
        ELNOTECEngine.context = context;
        // The connection arrives later through serviceConnection, so service is still null when
        // this returns and isELNOTECEngineRunning reports false until onServiceConnected has run.
        boolean didBind = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        RoxLog.debug("SERVICE DID BIND: " + String.valueOf(didBind));
    }

    public static String getSDKVersion() {
        return "2.0.44";
    }

    public static boolean isELNOTECEngineRunning() {
        // Running means bound and connected, not merely started.
        boolean isRunning = service != null;
        RoxLog.info("ELNOTEC running: " + isRunning);
        return isRunning;
    }

    public static void activateLocation() {
        if (service != null) {
            ELNOTECService activeService = service;
            RoxLog.info("Location activate called");
            // The flag is set even if BLE scanning below fails, and isLocationActivated reads it
            // without needing the service.
            LocationState.locationActivated = true;
            LocationManager.getInstance().startUpdatingLocation();
            // BLE scanning starts only when Bluetooth is available; an exception from
            // startScanning is logged and swallowed, leaving location updates running.
            if (BleManager.isBluetoothAvailable(activeService)) {
                try {
                    BleManager.getInstance().startScanning();
                } catch (Exception e) {
                    RoxLog.logException("activateLocation", e);
                }
            }
        } else {
            RoxLog.info("Activate location called, but ELNOTEC Service does not exist");
        }
    }

    public static void deactivateLocation() {
        if (service != null) {
            ELNOTECService.deactivateLocation();
        } else {
            RoxLog.info("Activate location called, but ELNOTEC Service does not exist");
        }
    }

    public static boolean isLocationActivated() {
        boolean isLocationActivated = LocationState.locationActivated;
        RoxLog.info("Location is activated: " + isLocationActivated);
        return isLocationActivated;
    }

    public static void setAlias(String id, ELNOTECStatusCallback elnotecStatusCallback) throws ELNOTECEngineNotRunningException {
        // Throws ELNOTECEngineNotRunningException while not connected, so the alias is never set
        // before the service is bound.
        checkEngineRunning();
        ELNOTECService.setAlias(id, elnotecStatusCallback);
    }

    public static void removeAlias(ELNOTECStatusCallback elnotecStatusCallback) throws ELNOTECEngineNotRunningException {
        checkEngineRunning();
        ELNOTECService.removeAlias(elnotecStatusCallback);
    }

    /**
     * Holds an activity registered before the service connected; onServiceConnected delivers it
     * once and then clears it.
     */
    @Nullable
    private static FragmentActivity notificationActivity = null;

    /**
     * When not connected, the activity is parked in notificationActivity instead of being lost.
     */
    public static void registerNotificationActivity(FragmentActivity activity) {

        try {
            checkEngineRunning();
            ELNOTECService.setNotificationActivity(activity);

        } catch (ELNOTECEngineNotRunningException e) {
            notificationActivity = activity;
        }
    }

    /**
     * When not connected, this only drops a parked activity; the connected service is left
     * unchanged.
     */
    public static void unregisterNotificationActivity() {

        try {
            checkEngineRunning();
            ELNOTECService.setNotificationActivity((FragmentActivity) null);

        } catch (ELNOTECEngineNotRunningException e) {
            notificationActivity = null;
        }
    }

    public static String getAlias() throws ELNOTECEngineNotRunningException {
        checkEngineRunning();
        if (service != null)
            return ELNOTECService.getAlias();
        else
            return null;
    }

    // Visit metadata handling

    public static void addVisitMetadata(String key, Object value) throws ELNOTECEngineNotRunningException {
        // While not connected the key and value are dropped with no exception; the two methods
        // below behave the same way.
        if (service != null) {
            ELNOTECService.addVisitMetadata(key, value);
        }
    }

    public static void addVisitMetadataHashmap(HashMap<String, Object> hashmap) throws ELNOTECEngineNotRunningException {
        if (service != null) {
            ELNOTECService.addVisitMetadataMap(hashmap);
        }
    }

    // Registration

    public static void addRegistrationMetadata(String key, Object value) throws ELNOTECEngineNotRunningException {
        if (service != null) {
            ELNOTECService.addRegistrationMetadata(key, value);
        }
    }

    /**
     * Update the ELNOTECEngine options you passed in with startEngine. If the ELNOTECEngine is not running, this has no effect
     *
     * @param options the new engine options
     */
    public static void updateEngineOptions(HashMap<String, Object> options) {
        // Has no effect while not connected; a MissingApplicationIdException from the service is
        // logged, not thrown.
        if (service != null) {
            try {
                ELNOTECService.updateEngineOptions(options);
            } catch (MissingApplicationIdException e) {
                RoxLog.logException("You've tried to update engine options but the ELNOTECEngine is not running, please use startEngine", e);
            }
        }
    }

    /**
     * Returns false when the event info carries no action. Otherwise it records the result with
     * the action id, the action's correlation id as the rule id, and an ActionSignal built from
     * the signal's id and type description, then returns true.
     */
    public static boolean registerActionResultWithEventInfo(String type, ROXEventInfo eventInfo) {
        ELNOTECAction elnotecAction = eventInfo.getELNOTECAction();

        if (elnotecAction == null) {
            return false;
        } else {
            ELNOTECSignal signal = eventInfo.getELNOTECSignal();
            ActionSignal actionSignal = new ActionSignal(signal.getId(), signal.getTypeDescription());

            String actionId = elnotecAction.getId();
            String ruleId = elnotecAction.getCorrelationId();

            SignalDispatcher.getInstance().getActionTracker().registerActionResult(type, actionId, ruleId, actionSignal, true);
            return true;
        }
    }

    /**
     * Order: release the scanner, shut down the service's work, unbind, then stop the started
     * service, and finally clear the field and notify the listener.
     */
    public static void stop() {
        RoxLog.debug("FULL STOP OF ELNOTEC");
        if (beaconScanner != null) {

            beaconScanner.release();
            beaconScanner = null;
        }

        ELNOTECService.shutdown();

        // Unbinding first matters because a started service that is still bound is not destroyed
        // by stopSelf alone.
        context.unbindService(serviceConnection);

        if (service != null) {
            service.setBeaconScanner(null);
            service.stopSelf();
        }

        // Cleared here because unbinding does not trigger onServiceDisconnected, which only runs
        // when the connection is lost unexpectedly.
        service = null;

        if (listener != null) {
            listener.onELNOTECEngineStopped();
        }
    }

    private static void checkEngineRunning() throws ELNOTECEngineNotRunningException {
        if (service == null) {
            throw new ELNOTECEngineNotRunningException();
        }
    }

    @NonNull
    private static ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, @NonNull IBinder binder) {
            // Any other binder type is ignored, leaving service null and the listener uncalled.
            if (binder instanceof ELNOTECService.ServiceBinder) {
                // The same instance is published both here and as ELNOTECService.instance.
                service = ELNOTECService.instance = ((ELNOTECService.ServiceBinder) binder).getService();
                // Passes on a scanner created by setIBeaconScanListener before the connection
                // existed.
                if (service != null) service.setBeaconScanner(beaconScanner);
                RoxLog.info("ELNOTEC Service Connected");

                RoxLog.info("ELNOTEC Service Connection, calling ELNOTECEngineListener.onELNOTECEngineStarted()");
                if (listener != null) {
                    listener.onELNOTECEngineStarted();
                }

                if (notificationActivity != null) {
                    ELNOTECService.setNotificationActivity(notificationActivity);
                    notificationActivity = null;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            if (service != null) {
                service.setBeaconScanner(null);
            }
            service = null;
            RoxLog.info("ELNOTEC Service Disconnected");

            if (listener != null) {
                listener.onELNOTECEngineStopped();
            }
        }
    };

    /**
     * A non-null listener replaces the scanner and releases the previous one. Null releases and
     * drops the scanner and detaches it from a connected service.
     */
    public static void setIBeaconScanListener(@Nullable IBeaconScanListener listener) {
        if (listener != null) {
            if (beaconScanner != null) {
                beaconScanner.release();
            }
            // Binds the scanner to the calling thread's Looper, which is null on a thread that has
            // no Looper.
            beaconScanner = new BeaconScanner(listener, Looper.myLooper());
        } else {
            if (beaconScanner != null) {
                beaconScanner.release();
            }
            beaconScanner = null;
        }
        // When not connected, the scanner is passed to the service later, in onServiceConnected.
        if (service != null) {
            service.setBeaconScanner(beaconScanner);
        }
    }

    public static void servicesAvailable(Context context) throws GooglePlayServicesMissingException {
        // Any status other than SUCCESS is logged with its code and turned into
        // GooglePlayServicesMissingException.
        int connectionStatusCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (connectionStatusCode != ConnectionResult.SUCCESS) {

            RoxLog.error("Error connecting to google play services:" + connectionStatusCode);

            throw new GooglePlayServicesMissingException();
        }
    }
}
