/*
 * Connects an ad's WebView JavaScript to native Android features and host-app state. JavaScript
 * calls the @JavascriptInterface methods of JsBridgeHandler, which is wrapped in a
 * ScrollEventDispatcher and exposed under the name "inova_android_vrvsdk"; most handlers post
 * their work to the main thread and answer by loading a javascript: URL that passes an escaped
 * result and callback id to vrvsdk.executeStandardCallback. In the other direction the host app
 * calls the public methods (scroll data, visibility, resize results, fit-to-bounds), and scroll,
 * device-attribute and visibility pushes reach JavaScript only while the matching subscriber
 * counter is positive. Sharing an image can first wait for a storage-permission broadcast, holding
 * the share arguments on a receiver, then downloads the image behind a progress dialog before the
 * share intent starts. Scheduled notifications are also written to shared preferences.
 */
package com.garrotor.advert.bridge;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;

import com.garrotor.advert.AdView;
import com.garrotor.advert.ScrollDataListener;
import com.garrotor.advert.Size;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.VerveLog;
import com.garrotor.advert.bridge.download.DownloadProgress;
import com.garrotor.advert.bridge.download.ImageDownloadTask;
import com.garrotor.advert.bridge.download.ProgressDialogHelper;
import com.garrotor.advert.permissions.PermissionHelper;
import com.garrotor.advert.permissions.PermissionType;
import com.garrotor.advert.vrvtypes.ResizeAttributes;
import com.garrotor.advert.vrvtypes.ResizeBounds;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles communication between the WebView and Java host
 */
public class AdViewBridge {

    /**
     * Callback pair wired in the constructor so that visibility events are routed back into
     * notifyVisibilityChanged with true or false.
     */
    interface VisibilityListener {
        void onVisible();

        void onHidden();
    }

    /**
     * Set only in the constructor; the subscribe and unsubscribe handlers fire it to push a
     * visibility state to JavaScript.
     */
    private VisibilityListener visibilityListener;

    /**
     * Held weakly so the bridge does not keep the view alive; every use re-checks get() for null
     * because the view can be collected while JavaScript still makes calls.
     */
    WeakReference<AdView> adView = new WeakReference<>(null);
    private final AdContainer container;
    private final SensorHelper sensorHelper;
    /**
     * The object registered with the WebView by attachJavascriptInterface; updateScrollData and
     * SharePermissionReceiver also call into the handler through this field.
     */
    final ScrollDataListener jsInterface;
    private final String location;

    private ProgressDialog progressDialog;

    /**
     * At most one receiver is registered at a time, and it holds the arguments of the share that
     * is waiting on the storage permission; a second share made during the wait reuses it and
     * overwrites those arguments.
     */
    private PendingShareReceiver shareReceiver;

    /**
     * Counts subscribe calls minus unsubscribe calls from JavaScript; a push for the matching
     * event type is sent only while its count is above zero.
     */
    private long scrollSubscribers = 0;
    private long deviceAttributeSubscribers = 0;
    private long visibilitySubscribers = 0;
    /**
     * JSON from the most recent updateScrollData call, kept so sendScrollDataEvent can answer on
     * demand; null until the host first reports scroll data.
     */
    private String lastScrollData = null;

    public AdViewBridge(@NonNull AdView adView, @NonNull AdContainer ctnr, @NonNull String location) {
        this.adView = new WeakReference<>(adView);
        this.container = ctnr;
        this.location = location;
        // Routes listener events back into this bridge, so calling onVisible or onHidden sends
        // true or false to the subscribed JavaScript.
        this.visibilityListener = new VisibilityListener() {
            @Override
            public void onVisible() {
                AdViewBridge.this.notifyVisibilityChanged(true);
            }

            @Override
            public void onHidden() {
                AdViewBridge.this.notifyVisibilityChanged(false);
            }
        };
        sensorHelper = new SensorHelper();
        // The handler is wrapped before registration, so calls from JavaScript and
        // onScrollDataEvent pass through ScrollEventDispatcher first.
        jsInterface = new ScrollEventDispatcher(new JsBridgeHandler());
    }

    //================================================================
    //share permission receiver
    //================================================================
    private void registerShareReceiver() {
        // Runtime permission prompts exist only on API 23 and above, so on older versions no
        // receiver is registered and shareReceiver stays null.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The null check keeps a second share from registering a duplicate receiver while the
            // first is still waiting for the permission result.
            if (shareReceiver == null) {
                shareReceiver = new SharePermissionReceiver(this);
                // Registered on the application context with LocalBroadcastManager, so it hears
                // only broadcasts sent inside this app on the
                // "RequestPermissionActivity.Broadcast" action.
                LocalBroadcastManager.getInstance(
                        getContainerContext().getApplicationContext())
                        .registerReceiver(shareReceiver, new IntentFilter("RequestPermissionActivity.Broadcast"));
            }
        }
    }

    /**
     * Called by SharePermissionReceiver after it handles a broadcast; clearing the field lets the
     * next share register a fresh receiver.
     */
    final void unregisterShareReceiver() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (shareReceiver != null) {
                LocalBroadcastManager.getInstance(
                        getContainerContext().getApplicationContext())
                        .unregisterReceiver(shareReceiver);
                shareReceiver = null;
            }
        }
    }

    //================================================================
    //context access
    //================================================================
    private Context getAttachedContext() {
        // Returns the context of the view's parent rather than of the view, so it returns null
        // when the ad is not attached to a parent or the view has been collected; share relies on
        // that null to report "not attached".
        if (adView != null && adView.get() != null) {
            ViewParent parent = adView.get().getParent();
            if (parent != null) {
                // The parent is cast to View, so this expects the ViewParent to be a View, as it
                // is for any ViewGroup.
                return ((View)parent).getContext();
            }
        }
        return null;
    }

    private Context getContainerContext() {
        return container.getContext();
    }

    //================================================================
    //pending share
    //================================================================
    abstract class PendingShareReceiver extends ReceiverBase {

        /**
         * Filled by share just before the permission request and read back by
         * SharePermissionReceiver once the result arrives; the class is inner, not static, so each
         * instance belongs to one bridge.
         */
        protected String service;
        protected String text;
        protected String imageUrl;
        protected String callbackId;

        public void setService(String service) {
            this.service = service;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setCallbackId(String callbackId) {
            this.callbackId = callbackId;
        }
    }

    //================================================================
    //js-bridge
    //================================================================
    private class JsBridgeHandler implements ScrollDataListener {

        /**
         * Sends a result to the JavaScript callback registered under callbackId; nothing is sent
         * when the container is destroyed, callbackId is empty, or the result is null.
         */
        private void executeCallback(String result, String callbackId) {
            try {
                if (!container.isDestroyed() && !TextUtils.isEmpty(callbackId) && result != null) {
                    VerveLog.log("VRVSDK executeCallback - result:" + result);
                    // Both arguments sit inside single-quoted JS string literals, so they are
                    // escaped first; for example the result it's becomes it\'s. The escape already
                    // turns newlines into \n sequences, so the trailing replace only changes stray
                    // tabs, and newlines in the template itself, into spaces.
                    container.loadUrl(String.format("javascript:vrvsdk.executeStandardCallback('%s','%s');",
                            escapeJsString(result), escapeJsString(callbackId))
                            .replace('\t', ' ').replace('\n', ' '));
                } else {
                    VerveLog.log("VRVSDK executeStandardCallback - container destroyed or callback not set");
                }
            } catch (NullPointerException e) {
                VerveLog.log("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        /**
         * Pushes scroll JSON to every JavaScript scroll listener; it has no callback id, and the
         * caller checks scrollSubscribers before posting it.
         */
        private void executeScrollListeners(String data) {
            try {
                if (!container.isDestroyed() && data != null) {
                    VerveLog.log("VRVSDK executeListener - result:" + data);
                    container.loadUrl(String.format("javascript:vrvsdk.executeScrollEventListeners('%s');",
                            escapeJsString(data))
                            .replace('\t', ' ').replace('\n', ' '));
                } else {
                    VerveLog.log("VRVSDK executeListener - container destroyed or callback not set");
                }
            } catch (NullPointerException e) {
                VerveLog.log("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        /**
         * Same escaping and guards as executeScrollListeners, but calls
         * executeDeviceAttributesListeners with the device-attribute event JSON.
         */
        private void executeDeviceAttributesListeners(String data) {
            try {
                if (!container.isDestroyed() && data != null) {
                    VerveLog.log("VRVSDK executeListener - result:" + data);
                    container.loadUrl(String.format("javascript:vrvsdk.executeDeviceAttributesListeners('%s');",
                            escapeJsString(data))
                            .replace('\t', ' ').replace('\n', ' '));
                } else {
                    VerveLog.log("VRVSDK executeListener - container destroyed or callback not set");
                }
            } catch (NullPointerException e) {
                VerveLog.log("VRVSDK executeStandardCallback - prevented crash.");
            }
        }

        /**
         * Checks to see if any app is available in the OS that able to handle the scheme provided
         * @param url         The scheme/URL that specifies the action app
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void canOpen(final String url, final String callbackId) {
            VerveLog.log("VRVSDK canOpen - url:" + url);
            // JavaScript-interface methods are invoked off the main thread, so the check and the
            // callback are posted to the main looper.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(url)) {
                        // Wraps the URL in an ACTION_VIEW intent and reports whether
                        // MediationHelper finds an app able to handle it; an empty URL gets an
                        // error instead of false.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        JsBridgeHandler.this.executeCallback(JsResponses.booleanResult(MediationHelper.canHandleIntent(getContainerContext(), intent)), callbackId);
                    } else {
                        JsBridgeHandler.this.executeCallback(JsResponses.error("Invalid Scheme/URL."), callbackId);
                    }
                }
            });
        }

        /**
         * Schedules a local notification
         *
         * @param text        Text to appear in the notification scheduled
         * @param date        Date and time the scheduled notification will be pushed to the user
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void scheduleLocalNotification(final String text, final String date, final String callbackId) {
            VerveLog.log("VRVSDK scheduleLocalNotification - text:" + text + ", date:" + date);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Text is checked before the date, so a call missing both reports only the
                    // missing text.
                    if (TextUtils.isEmpty(text)) {
                        JsBridgeHandler.this.executeCallback(JsResponses.error("Notification text missing."), callbackId);
                    } else {
                        // The date string must parse through MediationHelper.parseDate; a null
                        // result covers both a missing and an unparseable date.
                        Date schedDate = MediationHelper.parseDate(date);
                        if (schedDate == null) {
                            JsBridgeHandler.this.executeCallback(JsResponses.error("Notification date missing or invalid."), callbackId);
                        } else {
                            // The notification is saved to preferences before it is scheduled, and
                            // success is reported only after both steps complete without throwing.
                            storeLocalNotification(text, date);
                            MediationHelper.scheduleNotification(getContainerContext(), text, schedDate);
                            JsBridgeHandler.this.executeCallback(JsResponses.success(), callbackId);
                        }
                    }
                }
            });
        }

        /**
         * Makes the background of the adView transparent
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void setWindowTransparent(final String callbackId) {
            VerveLog.log("VRVSDK setViewTransparent");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Shared guard of several handlers: if the weak reference has been cleared,
                    // JavaScript receives an error rather than a crash.
                    if (adView == null || adView.get() == null) {
                        executeCallback(JsResponses.error("No instance of adView."), callbackId);
                    } else {
                        adView.get().setBackgroundTransparent();
                        executeCallback(JsResponses.success(), callbackId);
                    }
                }
            });
        }

        /**
         * Device attribute to determine if the device requires user action before video playback
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void getMediaPlaybackRequiresUserAction(final String callbackId) {
            VerveLog.log("VRVSDK getMediaPlaybackRequiresUserAction");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adView == null || adView.get() == null) {
                        executeCallback(JsResponses.error("No instance of adView"), callbackId);
                    } else {
                        executeCallback(JsResponses.booleanResult(
                                adView.get().getMediaPlaybackRequiresUserAction()), callbackId);
                    }
                }
            });
        }

        /**
         * Creates array of ignorable views for touch detection
         *
         * @param touchRegions  Touch regions to be ignored by the adView component
         * @param callbackId    ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void setTouchIgnoreZones(final String touchRegions, final String callbackId) {
            VerveLog.log("VRVSDK setTouchIgnoreZones");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Any JSON error in the zone list replaces the previous zones with an empty
                    // list, so a bad update clears every ignore zone instead of keeping the old
                    // ones.
                    if (adView == null || adView.get() == null) {
                        executeCallback(JsResponses.error("No instance of adView"), callbackId);
                    } else {
                        try {
                            // For example [{"x":0,"y":10,"width":50,"height":20}] yields one zone
                            // at point (0,10) with size 50 by 20.
                            List<TouchIgnoreZone> zones = parseTouchIgnoreZones(touchRegions);
                            adView.get().setTouchIgnoreZones(zones);
                            executeCallback(JsResponses.booleanResult(true), callbackId);
                        } catch (JSONException e) {
                            adView.get().setTouchIgnoreZones(new ArrayList<TouchIgnoreZone>());
                            // The failure result carries the JSON parser's message together with
                            // false.
                            executeCallback(JsResponses.result(e.getMessage(), false), callbackId);
                        }
                    }
                }
            });
        }

        /**
         * Retrieves raw scroll values from the host
         *
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void sendScrollDataEvent(final String callbackId) {
            VerveLog.log("VRVSDK sendScrollDataEvent");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Answers from the cached JSON instead of measuring again, so the data is only
                    // as fresh as the last updateScrollData call from the host.
                    if (lastScrollData != null) {
                        executeCallback(lastScrollData, callbackId);
                    } else {
                        executeCallback(JsResponses.error("No last scroll state."), callbackId);
                    }
                }
            });
        }

        /**
         * Provides scroll values from the host
         *
         * @param data  Latest scroll JSON string
         */
        @Override
        public void onScrollDataEvent(final String data) {
            // Scroll updates are dropped here unless JavaScript has subscribed, which avoids a
            // loadUrl call for every scroll event.
            if (scrollSubscribers > 0) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        executeScrollListeners(data);
                    }
                });
            }
        }

        /***
         * Retrieves the styling metadata set by the developers
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void getStyling(final String callbackId) {
            VerveLog.log("VRVSDK getStyling");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (adView == null || adView.get() == null) {
                        executeCallback(JsResponses.error("No instance."), callbackId);
                    } else if (!adView.get().isStylingMetadataSet()) {
                        executeCallback(JsResponses.error("No style metadata set."), callbackId);
                    } else {
                        executeCallback(JsResponses.styling(adView.get().getStylingMetadata()), callbackId);
                    }
                }
            });
        }

        /***
         * Requests the application to resize the ad creative
         * @param bounds      JSON string for the ad creative
         * @param attribs     JSON string for the ad creative attributes
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void requestNewBounds(final String bounds, final String attribs, final String callbackId) {
            VerveLog.log("VRVSDK requestNewBounds");
            // Without a callback id there is nowhere to send the result, so the request is ignored
            // silently.
            if (TextUtils.isEmpty(callbackId)) {
                return;
            }
            // Unlike most handlers this one runs on the calling thread; every failure path reports
            // through notifyResizeResult, which does its own posting to the main thread.
            if (adView == null || adView.get() == null) {
                notifyResizeResult(false, "AdView instance lost.", null, callbackId);
                return;
            }
            if (!adView.get().isAdResizeCallbackSet()) {
                notifyResizeResult(false, "AdResizeCallback not set.", null, callbackId);
                return;
            }
            ResizeBounds b = new ResizeBounds();
            ResizeAttributes a = new ResizeAttributes();
            // Any Throwable from either parser, not only JSONException, is reported as a parse
            // failure.
            try {
                b.parseFromJson(bounds);
                a.parseFromJson(attribs);
            } catch (Throwable ignore) {
                notifyResizeResult(false, "Could not parse bounds or attributes.", null, callbackId);
                return;
            }
            // The callback id travels to the app's resize callback, and the app is expected to
            // answer later through notifyResizeResult with the same id.
            adView.get().invokeAdResizeCallback(b, a.isResizeAnimation(), callbackId);
        }

        /***
         * Subscribes to scroll data updates
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void subscribeScrollDataListener(final String callbackId) {
            VerveLog.log("VRVSDK onSubscribeScrollDataListener");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeCallback(JsResponses.success(), callbackId);
                }
            });
            // The counter is changed on the calling thread right after posting the
            // acknowledgement, so it is already updated before the success callback reaches
            // JavaScript.
            scrollSubscribers++;
        }

        /***
         * Unsubscribes to scroll data updates
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void unsubscribeScrollDataListener(final String callbackId) {
            VerveLog.log("VRVSDK onUnsubscribeScrollDataListener");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeCallback(JsResponses.success(), callbackId);
                }
            });
            // The sensors are stopped here only when there are no device-attribute subscribers.
            scrollSubscribers--;
            if (deviceAttributeSubscribers == 0) {
                sensorHelper.stopListening(getContainerContext());
            }
        }

        /***
         * Subscribes to changes in device attribute information
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void subscribeDeviceAttributesListener(final String callbackId) {
            VerveLog.log("VRVSDK subscribeDeviceAttributesListener");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeCallback(JsResponses.success(), callbackId);
                }
            });
            // Only the first subscriber starts the sensor; later ones just raise the count, so a
            // single sensor listener serves all of them.
            if (deviceAttributeSubscribers == 0) {
                sensorHelper.startListening(getContainerContext(), 3,
                        new SensorHelper.Listener() {
                            @Override
                            public void onDeviceAttribute(int type, float reading) {
                                // The reading is copied into a final local so the posted Runnable
                                // can capture it.
                                final float lux = reading;
                                runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the main thread because an unsubscribe
                                        // may run between the sensor callback and this Runnable,
                                        // so late readings are dropped.
                                        if (deviceAttributeSubscribers > 0) {
                                            executeDeviceAttributesListeners(JsResponses.deviceAttributesEvent(lux));
                                        }
                                    }
                                });
                            }
                        });
            }
            deviceAttributeSubscribers++;
        }

        /***
         * Unsubscribes from changes in device attribute information
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void unsubscribeDeviceAttributesListener(final String callbackId) {
            VerveLog.log("VRVSDK unsubscribeDeviceAttributesListener");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeCallback(JsResponses.success(), callbackId);
                }
            });
            // When the count drops to zero the sensor listening started by the first subscriber is
            // stopped.
            deviceAttributeSubscribers--;
            if (deviceAttributeSubscribers == 0) {
                sensorHelper.stopListening(getContainerContext());
            }
        }

        /***
         * Retrieves recent device attribute information
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void getDeviceAttributes(final String callbackId) {
            VerveLog.log("VRVSDK getDeviceAttributes");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A one-off read that does not depend on any subscription; if the sensor
                        // cannot be read, the exception's reason is returned to JavaScript as an
                        // error.
                        float value = SensorHelper.readValue(getContainerContext(), 3);
                        executeCallback(JsResponses.deviceAttributes(value), callbackId);
                    } catch (SensorHelper.SensorException e) {
                        executeCallback(JsResponses.error(e.getReason()), callbackId);
                    }
                }
            });
        }

        /***
         * Subscribes to changes in the ad's visibility status
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void subscribeVisibilityChangeListener(final String callbackId) {
            VerveLog.log("VRVSDK subscribeVisibilityChangeListener");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeCallback(JsResponses.success(), callbackId);
                }
            });
            // The count is raised before the listener fires, so the guard in
            // notifyVisibilityChanged passes and a visible event is sent.
            visibilitySubscribers++;
            if (visibilityListener != null) {
                if (visibilitySubscribers > 0) {
                    // Every subscribe call sends a visible event straight away, regardless of the
                    // view's actual on-screen state.
                    visibilityListener.onVisible();
                }
            }
        }

        /***
         * Unsubscribes to changes in the ad's visibility status
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void unsubscribeVisibilityChangeListener(final String callbackId) {
            VerveLog.log("VRVSDK unsubscribeVisibilityChangeListener");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    executeCallback(JsResponses.success(), callbackId);
                }
            });
            visibilitySubscribers--;
            if (visibilityListener != null) {
                if (visibilitySubscribers < 1) {
                    // Fires once the count falls below 1, which also covers a count pushed below
                    // zero by extra unsubscribe calls.
                    visibilityListener.onHidden();
                }
            }
        }

        /**
         * Retrieves the location handed to the bridge
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void userLocation(final String callbackId) {
            VerveLog.log("VRVSDK userLocation");
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (location != null) {
                        // The location string passed to the constructor is returned as-is as the
                        // callback result, without wrapping it in JsResponses.
                        executeCallback(location, callbackId);
                    } else {
                        executeCallback(JsResponses.error("No location available."), callbackId);
                    }
                }
            });
        }

        /**
         * Shares the content to compatible/available app
         * @param service     Type of default app to be used to share the data
         * @param text        Text to share
         * @param url         URL to share
         * @param imageUrl    URL of an image to download and share
         * @param callbackId  ID to uniquely reference the callback in JavaScript
         */
        @Override
        @JavascriptInterface
        public void share(final String service, final String text, final String url, final String imageUrl, final String callbackId) {
            VerveLog.log("VRVSDK share - service:" + service + ", text:" + text + ", url:" + url + ", imageUrl:" + imageUrl);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The request must carry at least one of text, URL or image URL; otherwise it
                    // fails before any permission or download work.
                    if (TextUtils.isEmpty(text) && TextUtils.isEmpty(url) && TextUtils.isEmpty(imageUrl)) {
                        executeCallback(JsResponses.error("No data to share."), callbackId);
                    } else if (!TextUtils.isEmpty(imageUrl)) {
                        // An image share needs a window-attached context because the download
                        // shows a progress dialog.
                        Context attachedContext = getAttachedContext();
                        if (attachedContext == null) {
                            executeCallback(JsResponses.error("AdView is not attached to window."), callbackId);
                        } else {
                            // By default the permission flow runs on API 23 and above; the SDK
                            // setting overrides that, and if reading it throws, the default is
                            // kept.
                            boolean storagePermissionFlow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                            try {
                                storagePermissionFlow = VerveAdSDK.instance().handleStoragePermission();
                            } catch (Exception ignore) { }
                            // When storage permission is missing and the flow is enabled, the
                            // share is parked; otherwise the image is downloaded at once.
                            if (!PermissionHelper.hasStoragePermission(attachedContext) && storagePermissionFlow) {
                                // The receiver must be registered before the request is sent, and
                                // the arguments stored on it, so the result broadcast finds them.
                                registerShareReceiver();
                                shareReceiver.setService(service);
                                shareReceiver.setText(text);
                                shareReceiver.setUrl(url);
                                shareReceiver.setImageUrl(imageUrl);
                                shareReceiver.setCallbackId(callbackId);
                                // Request code 60003 is the value SharePermissionReceiver compares
                                // against, so the two must stay equal.
                                PermissionHelper.requestPermission(getContainerContext().getApplicationContext(), PermissionType.WRITE_STORAGE, 60003);
                            } else {
                                JsBridgeHandler.this.handleDownload(service, text, url, imageUrl, callbackId);
                            }
                        }
                    } else {
                        // With no image there is nothing to download, so the share intent starts
                        // directly with a null image path.
                        JsBridgeHandler.this.runShareIntent(service, text, url, null, callbackId);
                    }
                }
            });
        }

        @Override
        public void handleDownload(final String service, final String text, final String url, String imageUrl, final String callbackId) {
            // Downloads the image into the public Downloads directory. Both success and failure
            // end in runShareIntent, so the share goes ahead even without the image, and failure
            // passes a null path.
            final ImageDownloadTask task = new ImageDownloadTask(imageUrl, new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), new ImageDownloadTask.Listener() {
                @Override
                public void onDownloadFailed(String failedImageUrl) {
                    VerveLog.log("VRVSDK share - image download failed.");
                    JsBridgeHandler.this.runShareIntent(service, text, url, null, callbackId);
                }

                @Override
                public void onDownloadSuccess(String result) {
                    VerveLog.log("VRVSDK share - image download successful.");
                    JsBridgeHandler.this.runShareIntent(service, text, url, result, callbackId);
                }

                @Override
                public void onProgress(DownloadProgress downloadProgress) {
                    // Updates are ignored once the dialog has been dismissed or cleared, for
                    // example after the share intent has started.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        double progress = downloadProgress.getCurrent();
                        double max = downloadProgress.getTotal();
                        // A negative current or total value means the size is unknown, so the
                        // dialog switches to an indeterminate spinner.
                        if (progress < 0.0 || max < 0.0) {
                            progressDialog.setIndeterminate(true);
                        } else {
                            // Current is clamped to total so the value cannot exceed 100. For
                            // example, 512 of 2048 bytes gives (int)(0.25 * 100) = 25; a total of
                            // 0 with current 0 gives NaN, which the int cast turns into 0.
                            progress = Math.min(progress, max);
                            int value = (int) (progress / max * 100);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setProgress(value);
                            progressDialog.setMax(100);
                        }
                    }
                }

            });
            // The dialog is created on the attached window context, which share checked for null
            // before calling this method.
            Context attachedContext = getAttachedContext();
            progressDialog = ProgressDialogHelper.create(attachedContext, new ProgressDialogHelper.CancelListener() {
                @Override
                public void onCancel() {
                    VerveLog.log("VRVSDK share - image download canceled.");
                    // Passing false asks the task to cancel without interrupting a running
                    // download thread.
                    task.cancel(false);
                }
            }, "Preparing content. Please wait...", "Cancel");
            // The dialog is shown before the task starts, so the first progress update finds it
            // showing.
            progressDialog.show();
            task.execute();
        }

        @Override
        public void runShareIntent(String service, String text, String url, String imageSdFullPath, String callbackId) {
            // Closes any download dialog first, so runShareIntent also ends the progress shown by
            // handleDownload.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;

            Intent intent;
            // Service names are matched without regard to case; for example "Mail" selects the
            // mail intent.
            if ("text".equalsIgnoreCase(service)) {
                intent = IntentFactory.createTextIntent(getContainerContext(), text, url, imageSdFullPath);

            } else if ("mail".equalsIgnoreCase(service)) {
                intent = IntentFactory.createMailIntent(getContainerContext(), text, url, imageSdFullPath);

            } else if ("twitter".equalsIgnoreCase(service)) {
                intent = IntentFactory.createTwitterIntent(getContainerContext(), text, url, imageSdFullPath);

            } else if ("facebook".equalsIgnoreCase(service)) {
                intent = IntentFactory.createFacebookIntent(getContainerContext(), url, imageSdFullPath);

            } else if (service != null) {
                // A named but unrecognised service fails without launching anything, while a null
                // service falls through to the generic share intent.
                executeCallback(JsResponses.error("Service unknown."), callbackId);
                return;

            } else {
                intent = IntentFactory.createShareIntent(text, url, imageSdFullPath);
            }

            // Any exception from startActivity, such as no matching app, is reported as "Service
            // unavailable." rather than thrown to the caller.
            try {
                getContainerContext().startActivity(intent);
                executeCallback(JsResponses.success(), callbackId);
            } catch (Exception e) {
                executeCallback(JsResponses.error("Service unavailable."), callbackId);
            }
        }
    }

    private void runOnMainThread(Runnable action) {
        // Always posts, even when already on the main thread, so the action runs after the current
        // call returns and never inline.
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * Escapes a value for a single-quoted JavaScript string literal. Backslash is escaped first in
     * each step so that the inserted escapes are not escaped again; null stays null, and
     * String.format then prints the word null.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == (char) 0x2028) {
                sb.append("\\u2028");
            } else if (c == (char) 0x2029) {
                sb.append("\\u2029");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Expects a JSON array of objects with integer x, y, width and height; any missing key or
     * wrong type throws a JSONException to the caller, and an empty array yields an empty list.
     */
    private List<TouchIgnoreZone> parseTouchIgnoreZones(String data) throws JSONException {
        List<TouchIgnoreZone> list = new ArrayList<>();
        JSONArray array = new JSONArray(data);
        for (int i = 0; i < array.length(); i++) {
            JSONObject zoneJson = array.getJSONObject(i);
            list.add(new TouchIgnoreZone(
                    new Point(zoneJson.getInt("x"), zoneJson.getInt("y")),
                    new Size(zoneJson.getInt("width"), zoneJson.getInt("height"))));
        }
        return list;
    }

    //================================================================
    //native code to HTML5
    //================================================================

    public void dismissProgress() {
        // Dialog.cancel() also notifies any cancel listener set on the dialog, unlike the
        // dismiss() call in runShareIntent.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        progressDialog = null;
    }

    /***
     * Resize callback handler for ad creatives that uses the fitToBounds(size) and fitToBounds()
     * javascript functions.
     * If null is provided to the argument size, then the fitToBounds() is executed instead.
     * @param size The fit-to-bounds size
     */

    public void fitToBounds2(@Nullable final Size size) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String json = JsResponses.sizeJson(size);
                if (!container.isDestroyed()) {
                    // A null JSON selects the no-argument fitToBounds(); otherwise the size JSON
                    // is inserted unquoted as an object literal.
                    if (json == null) {
                        container.loadUrl("javascript:fitToBounds();");
                    } else {
                        container.loadUrl(String.format("javascript:fitToBounds(%s);", json));
                    }
                }
            }
        });
    }

    /**
     * Called by the application after the ad creative has been resized
     * @param success     True if the resize was possible
     * @param reason      Reason for failure to resize (e.g., max bounds would not fit)
     * @param suggested   Suggested bounds with which to resize the creative (in the event that the original failed)
     * @param callbackId  ID to uniquely reference the callback in JavaScript
     */
    public void notifyResizeResult(final boolean success, final @Nullable String reason, @Nullable final ResizeBounds suggested, final String callbackId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The result and message start as the caller's values; a failure to serialise the
                // suggested bounds changes them to false and a parse-error message.
                boolean result = success;
                String message = reason;
                String available = null;
                try {
                    if (suggested != null) {
                        available = suggested.getJson();
                    }
                } catch (JSONException ignore) {
                    result = false;
                    message = "Could not parse available bounds.";
                }
                if (!container.isDestroyed()) {
                    // The boolean is written unquoted, and the other three values are escaped and
                    // quoted; a null message or null bounds appears in JavaScript as the string
                    // 'null'.
                    container.loadUrl(String.format("javascript:vrvsdk.executeRequestNewBoundsCallback" +
                            "(%s, '%s', '%s', '%s');", result, escapeJsString(message),
                            escapeJsString(available), escapeJsString(callbackId)));
                }
            }
        });
    }

    /**
     * Called by the application when the scroll state of the view has changed
     * @param scroll      The scroll position of the app host's scrollable content view
     * @param contentSz   The full size the app host's scrollable content view
     * @param viewportSz  The size of the application host's viewport (i.e., window)
     * @param screenPos   The position of the application host's screen
     * @param windowPos   The position of the AdView relative to the application host's viewport
     * @param windowSz    The size of the AdView relative to the application host's viewport
     * @param visible     Whether or not the app host content has visible 1x1 pixel.
     */
    public void updateScrollData(Point scroll, Size contentSz, Size viewportSz, Point screenPos, Point windowPos, Size windowSz, boolean visible) {
        // The cached JSON is updated on every call even when nobody is subscribed, so a later
        // sendScrollDataEvent still has current data.
        lastScrollData = JsResponses.scrollData(scroll, contentSz, viewportSz, screenPos, windowPos, windowSz, visible);
        // This goes through jsInterface, so the dispatcher wrapper sees the event before
        // JsBridgeHandler checks the subscriber count.
        jsInterface.onScrollDataEvent(lastScrollData);
    }

    /**
     * Called by the application when the visibility state of the AdView has changed
     * @param isVisible True if the AdView is visible
     */
    public void notifyVisibilityChanged(final boolean isVisible) {
        // Without subscribers nothing is posted; the count is read on the calling thread.
        if (visibilitySubscribers > 0) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    String visibility = JsResponses.visibility(isVisible);
                    // The null check on container matters only here because container is final and
                    // set in the constructor; the destroyed check skips loads into a torn-down
                    // WebView.
                    if (container != null && !container.isDestroyed()) {
                        container.loadUrl(String.format("javascript:vrvsdk.executeVisibilityChangeListeners('%s');",
                                escapeJsString(visibility)));
                    }
                }
            });
        }
    }

    public long getVisibilitySubscribers() {
        return visibilitySubscribers;
    }

    //================================================================
    //JS initializers
    //================================================================

    @SuppressLint("AddJavascriptInterface")
    public void attachJavascriptInterface(AdContainer vervead) {
        // Only methods annotated @JavascriptInterface can be called from JavaScript on API 17 and
        // above, so onScrollDataEvent, handleDownload and runShareIntent stay native-only.
        vervead.addJavascriptInterface(jsInterface, "inova_android_vrvsdk");
    }

    public void startDeviceSensors() {
        // Starts the same sensor type as the subscribe path, but with no listener, so readings
        // from this call are not pushed to JavaScript.
        sensorHelper.startListening(getContainerContext(), 3, null);
    }

    //================================================================
    //notification storage
    //================================================================

    private void storeLocalNotification(String text, String date) {
        // Stored as {"notifications":[{"notifText":..., "notifDate":...}]} under
        // "ad_notifications" in the private "verveapi" preferences.
        JSONArray storedNotifications = new JSONArray();
        SharedPreferences preferences = getContainerContext().getSharedPreferences("verveapi", Context.MODE_PRIVATE);
        // Existing entries whose date has already passed, or does not parse, are dropped each time
        // a new notification is stored, which keeps the list from growing.
        if (preferences.contains("ad_notifications")) {
            String s = preferences.getString("ad_notifications", "");
            try {
                Date now = new Date();
                JSONObject notifications = new JSONObject(s);
                JSONArray l = notifications.getJSONArray("notifications");
                for (int i = 0; i < l.length(); i++) {
                    JSONObject notification = l.getJSONObject(i);
                    Date notifDate = MediationHelper.parseDate(notification.getString("notifDate"));
                    if (notifDate != null && notifDate.getTime() > now.getTime()) { //only store if has a greater notification date
                        storedNotifications.put(notification);
                    }
                }
            } catch (Exception e) {
                // If the stored JSON is corrupt, the entries copied so far are kept and the rest
                // are lost; the new notification is still appended below.
                VerveLog.log("VRVSDKBridge - storeLocalNotificationToPref: " + e.getMessage());
            }
        }
        // The new entry is added without a date check because scheduleLocalNotification has
        // already parsed its date.
        try {
            JSONObject notification = new JSONObject();
            notification.put("notifText", text);
            notification.put("notifDate", date);
            storedNotifications.put(notification);
            JSONObject notifications = new JSONObject();
            notifications.put("notifications", storedNotifications);
            // apply() writes to disk asynchronously, so a read made right after this call goes
            // through the in-memory preferences.
            preferences.edit().putString("ad_notifications", notifications.toString()).apply();
        } catch (JSONException e) {
            VerveLog.log("VRVSDKBridge - storeLocalNotificationToPref: " + e.getMessage());
        }
    }

}
