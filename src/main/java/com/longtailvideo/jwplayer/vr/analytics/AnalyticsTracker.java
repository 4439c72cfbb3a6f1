/*
 * Feeds playback analytics to a script running in an offscreen WebView. The constructor builds a
 * page holding the license key and the bundled analytics script. Once that page loads,
 * checkEdition asks the script for the license edition, marks the page ready and runs any scripts
 * queued before then. Every event goes through runScript, which queues calls until pageReady is
 * set. startTracking sends a start event, then a time event about once a second from a
 * PeriodicTask whose ticks are posted to the video view, so the WebView is used on the UI thread.
 */
package com.longtailvideo.jwplayer.vr.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.exoplayer.MediaFormat;
import com.longtailvideo.jwplayer.vr.JWVrVideoView;
import com.longtailvideo.jwplayer.vr.R;
import com.longtailvideo.jwplayer.vr.VrConstants;
import com.longtailvideo.jwplayer.vr.license.LicenseKeyLoader;
import com.longtailvideo.jwplayer.vr.streaming.StreamPlayer;
import com.longtailvideo.jwplayer.vr.streaming.UserAgentProvider;
import com.longtailvideo.jwplayer.vr.utils.NetworkUtil;
import com.longtailvideo.jwplayer.vr.utils.OrientationUtil;
import com.longtailvideo.jwplayer.vr.utils.RawResourceReader;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects playback info and passes it to the analytics script running in a hidden WebView
 * as embed, start and time events.
 */
public class AnalyticsTracker extends OrientationCallback {
    private final Context context;
    private final DeviceInfo infoProvider;
    private WebView webView;
    /**
     * Set once the edition check has returned; until then runScript queues into pendingScripts
     * instead of evaluating.
     */
    private boolean pageReady = false;
    private String mediaUrl;
    private int orientation;
    private boolean isPreroll = false;
    /**
     * Non-null while ticks run; startTracking uses it as a guard, so a second call before
     * stopTracking or reportPlaybackStart does nothing.
     */
    private PeriodicTask periodicTask = null;
    private boolean isVrMode = false;
    private int vrType;
    /**
     * Scripts requested before the page was ready, kept in call order and run by
     * flushPendingScripts.
     */
    private LinkedList<String> pendingScripts = new LinkedList<String>();
    private JWVrVideoView videoView;
    private OrientationWatcher orientationWatcher;
    private int viewMode;

    @SuppressLint("SetJavaScriptEnabled")
    public AnalyticsTracker(Context context, JWVrVideoView videoView) {
        this.context = context;
        this.videoView = videoView;
        infoProvider = DeviceInfoProvider.createDeviceInfo(context);
        webView = new WebView(context);
        if (VrConstants.DISABLED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the load of the generated page, matched by its base URL, triggers the
                // edition check; other finished loads are ignored.
                if (url.equals("https://intercept.jw/")) {
                    checkEdition();
                }
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(UserAgentProvider.getUserAgent(context));
        String licenseKey = LicenseKeyLoader.readLicenseKey(context);
        // Construction fails outright without a license key, before any page is loaded.
        if (licenseKey == null) {
            throw new RuntimeException("No license key found. Please make sure that you add your license key to your Application's AndroidManifest.xml file");
        }
        String html = "<!DOCTYPE html>" +
            "<html>" +
            "<head>" +
            "</head>" +
            "<body>" +
            "</body>" +
            "</html>";
        String headJs = "<script>" +
                "window.jwplayer = {}; " +
                "jwplayer.key='" + licenseKey + "';" +
                "</script>";
        String mainJs = "<script>" +
                RawResourceReader.readRawResource(context, R.raw.vr_analytics) +
                "</script>";
        // The key script goes at the start of head and the analytics script at its end, so
        // jwplayer.key is defined before the analytics code runs.
        html = html.replace("<head>", "<head>" + headJs);
        html = html.replace("</head>", mainJs + "</head>");
        webView.loadDataWithBaseURL("https://intercept.jw/", html, "text/html", "UTF-8", "about:blank");
    }

    private void checkEdition() {
        // evaluateJavascript hands back the result JSON-encoded, so a string result arrives
        // wrapped in double quotes, which the comparison and the message account for.
        webView.evaluateJavascript("VRAnalytics.edition()", new ValueCallback() {
            @Override
            public void onReceiveValue(Object edition) {
                handleEdition((String) edition);
            }

            public void handleEdition(String edition) {
                // An invalid edition raises an AssertionError posted to the video view, so it is
                // thrown later from the UI thread's message loop; the lines below still run first.
                if (edition.toLowerCase().equals("\"invalid\"")) {
                    final String msg = videoView.getContext().getString(R.string.license_edition_not_valid_for_player, edition.replace("\"", ""));
                    videoView.post(new Runnable() {
                        @Override
                        public void run() {
                            throw new java.lang.AssertionError(msg);

                        }
                    });
                }
                pageReady = true;
                // reportEmbed only registers a layout listener, so the embed event goes out on a
                // later layout pass, possibly after the scripts flushed next.
                reportEmbed();
                flushPendingScripts();
            }
        });
    }

    private void flushPendingScripts() {
        if (pageReady) {
            for (String script : pendingScripts) {
                runScript(script);
            }
            // Cleared after the loop rather than during it, since removing from the list inside a
            // for-each would throw.
            pendingScripts.clear();
        }
    }

    public void startTracking(final StreamPlayer media) {
        if (periodicTask != null) {
            return;
        }
        // Orientation and view mode are captured before reportStart so the start event carries
        // current values.
        initOrientation(context);
        reportStart(media);
        // tick runs on the task's own thread, first with no delay; posting to the video view moves
        // the WebView call onto the UI thread.
        periodicTask = new PeriodicTask(1000) {
            @Override
            protected void tick() {
                videoView.post(new Runnable() {
                    @Override
                    public void run() {
                        reportCurrentTime(media);

                    }
                });
            }

        };
        periodicTask.start();
    }

    /**
     * Read by every later media event; stopTracking clears mediaUrl and isPreroll but keeps
     * vrType.
     */
    public void setMedia(String mediaUrl, boolean isPreroll, int vrType) {
        this.mediaUrl = mediaUrl;
        this.isPreroll = isPreroll;
        this.vrType = vrType;
    }


    /**
     * Stops the ticks and sends one time event with the position set to the duration, e.g. 95000
     * ms gives 95 for both; startTracking can run again because the task reference is cleared.
     */
    public void reportPlaybackStart(StreamPlayer media) {
        stopPeriodicTask();
        reportTime(media, media.getDuration());
    }

    public void setVrMode(boolean enabled) {
        this.isVrMode = enabled;
    }

    /**
     * After this, a start without a new setMedia carries no mu key and pr 1.
     */
    public void stopTracking() {
        stopPeriodicTask();
        isPreroll = false;
        mediaUrl = null;
    }

    /**
     * stop blocks until the worker thread exits, so no new ticks are posted once the WebView is
     * destroyed.
     */
    public void destroy() {
        stopPeriodicTask();
        webView.destroy();
        if (orientationWatcher != null) {
            orientationWatcher.stop();
        }
    }

    private void stopPeriodicTask() {
        if (periodicTask != null) {
            periodicTask.stop();
            periodicTask = null;
        }
    }

    private void initOrientation(Context context) {
        // Only an Activity context gives an immediate reading; otherwise orientation keeps its
        // last value until the watcher reports.
        if (context instanceof Activity) {
            onRotationChanged(OrientationUtil.isLandscapeOrientation(OrientationUtil.getDeviceOrientation((Activity)context)));
        }
        // Created once and reused across tracking sessions; destroy stops it.
        if (orientationWatcher == null) {
            orientationWatcher = new OrientationWatcher(context, this);
        }
        // Network types 0, 1, 2 and 3 map to view modes 1, 0, 3 and 2; any other value leaves
        // viewMode unchanged.
        switch (NetworkUtil.getNetworkType(context)) {
            case 0:
                setViewMode(1);
                break;
            case 1:
                setViewMode(0);
                break;
            case 2:
                setViewMode(3);
                break;
            case 3:
                setViewMode(2);
                break;
            default:
                break;
        }
    }

    private void reportEmbed() {
        // Sizes are read on the first layout pass after registration; the listener then removes
        // itself so each call sends one embed event.
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                JSONObject params = buildBaseParams();
                try {
                    params.put("wd", videoView.getWidth());
                    params.put("pl", videoView.getHeight());
                    // JSONObject.quote turns the JSON text into a JavaScript string literal, so
                    // the script receives a string rather than an object.
                    runScript("VRAnalytics.sendEmbed(" + JSONObject.quote(params.toString()) + ");");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void reportStart(StreamPlayer media) {
        JSONObject params = buildMediaParams();
        try {
            params.put("pr", isPreroll ? 2 : 1);
            // More than one track at index 0 gives vs 5; otherwise the selected track's width is
            // bucketed, e.g. 854 wide gives 3.
            if (media.getTrackCount(0) > 1) {
                params.put("vs", 5);
            } else {
                MediaFormat mediaFormat = media.getTrackFormat(0, media.getSelectedTrack(0));
                // Width buckets: under 320 is 1, up to 640 is 2, up to 1280 is 3, above 1280 is 4.
                if (mediaFormat.width < 320) {
                    params.put("vs", 1);
                } else if (mediaFormat.width <= 640) {
                    params.put("vs", 2);
                } else if (mediaFormat.width <= 1280) {
                    params.put("vs", 3);
                } else if (mediaFormat.width > 1280){
                    params.put("vs", 4);
                }
            }
            // Milliseconds are truncated to seconds: 90000 ms gives 90, so l is 2 and vd 90; 14999
            // ms gives 14 and l 1; -1 gets vd -1 and l 0.
            long duration = media.getDuration();
            long durationInSec = duration / 1000;
            if (duration == -1) {
                params.put("vd", -1);
                params.put("l", 0);
            } else if (durationInSec < 15) {
                params.put("l", 1);
            } else if (durationInSec <= 300) {
                params.put("l", 2);
            } else if (durationInSec <= 1200) {
                params.put("l", 3);
            } else if (durationInSec > 1200){
                params.put("l", 4);
            }

            // Skipped for -1 so the vd written above is kept.
            if (duration != -1) {
                params.put("vd", durationInSec);
            }
            params.put("cx", viewMode);
            runScript("VRAnalytics.sendStart(" + JSONObject.quote(params.toString()) + ");");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportCurrentTime(StreamPlayer media) {
        reportTime(media, media.getCurrentPosition());
    }

    /**
     * Both values go as whole seconds by integer division, e.g. 65400 ms becomes 65; a duration of
     * -1 divides to 0.
     */
    private void reportTime(StreamPlayer media, long currentPosition) {
        JSONObject params = buildMediaParams();
        runScript("VRAnalytics.sendTime(" +
                JSONObject.quote(params.toString()) +
                ", " + currentPosition / 1000 +
                ", " + media.getDuration() / 1000 + ");"
        );
    }

    private JSONObject buildMediaParams() {
        JSONObject mediaParams = buildBaseParams();
        try {
            // With mediaUrl null, put removes the key, so mu is simply absent.
            mediaParams.put("mu", mediaUrl);
            mediaParams.put("o", orientation);
            mediaParams.put("vr", isVrMode ? 1 : 0);
            mediaParams.put("vrt", vrType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mediaParams;
    }

    /**
     * Must run on the UI thread because it calls the WebView; before the page is ready the script
     * is only queued.
     */
    private void runScript(String jsScript) {
        if (pageReady) {
            webView.evaluateJavascript(jsScript, null);
        } else {
            pendingScripts.add(jsScript);
        }
    }

    private JSONObject buildBaseParams() {
        JSONObject baseParams = new JSONObject();
        try {
            baseParams.put("sv", infoProvider.getSdkVersion());
            baseParams.put("sdk", 1);
            baseParams.put("bi", infoProvider.getBundleId());
            baseParams.put("did", infoProvider.getDeviceId());
            baseParams.put("dm", infoProvider.getDeviceModel());
            baseParams.put("an", infoProvider.getAppName());
            baseParams.put("ts", infoProvider.isTouchExplorationEnabled() ? 1 : 0);
            baseParams.put("sc", infoProvider.isCaptioningEnabled() ? 1 : 0);
            // ha carries the comma-joined codec names.
            baseParams.put("ha", infoProvider.getCodecNames());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return baseParams;
    }

    @Override
    public void onRotationChanged(int rotation) {
        orientation = rotation;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }
}
