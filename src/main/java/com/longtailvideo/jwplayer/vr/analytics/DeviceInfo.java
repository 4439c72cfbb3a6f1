/*
 * Immutable value object for app and device details. Each value is passed to the constructor once
 * and only read back through getters. There is no checking and no default, so null strings pass
 * through as given.
 */
package com.longtailvideo.jwplayer.vr.analytics;

/**
 * App and device details, read once by {@link DeviceInfoProvider}.
 */
public class DeviceInfo {
    private final String appName;
    private final String bundleId;
    private final String sdkVersion;
    private final String deviceId;
    private final String deviceModel;
    private final boolean captioningEnabled;
    private final boolean touchExplorationEnabled;
    /**
     * A single string rather than a list; how the names are joined is up to whoever builds the
     * object.
     */
    private final String codecNames;

    /**
     * All fields are final and there are no setters, so after construction the object can be read
     * from any thread without locking.
     */
    public DeviceInfo(String appName, String bundleId, String sdkVersion, String deviceId, String deviceModel,
                      boolean captioningEnabled, boolean touchExplorationEnabled, String codecNames) {
        this.appName = appName;
        this.bundleId = bundleId;
        this.sdkVersion = sdkVersion;
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.captioningEnabled = captioningEnabled;
        this.touchExplorationEnabled = touchExplorationEnabled;
        this.codecNames = codecNames;
    }

    public String getAppName() {
        return appName;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public boolean isCaptioningEnabled() {
        return captioningEnabled;
    }

    public boolean isTouchExplorationEnabled() {
        return touchExplorationEnabled;
    }

    public String getCodecNames() {
        return codecNames;
    }
}
