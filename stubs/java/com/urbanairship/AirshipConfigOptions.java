// Stand-in for Urban Airship's AirshipConfigOptions (not served here): the options a Builder collects.
package com.urbanairship;

public class AirshipConfigOptions {
    public final String gcmSender, appKey, appSecret;
    public final String[] allowedTransports;
    public final boolean inProduction, autoLaunchApplication, analyticsEnabled;

    private AirshipConfigOptions(Builder b) {
        gcmSender = b.gcmSender;
        allowedTransports = b.allowedTransports;
        inProduction = b.inProduction;
        autoLaunchApplication = b.autoLaunchApplication;
        analyticsEnabled = b.analyticsEnabled;
        // The app key and secret are picked from inProduction once, here; Urban Airship's own
        // class keeps both key pairs and makes this choice in getAppKey() and getAppSecret().
        appKey = b.inProduction ? b.productionAppKey : b.developmentAppKey;
        appSecret = b.inProduction ? b.productionAppSecret : b.developmentAppSecret;
    }

    public static class Builder {
        private String gcmSender, productionAppKey, productionAppSecret, developmentAppKey, developmentAppSecret;
        private String[] allowedTransports;
        private boolean inProduction, autoLaunchApplication, analyticsEnabled;

        public Builder setGcmSender(String sender) { gcmSender = sender; return this; }
        public Builder setAllowedTransports(String[] transports) { allowedTransports = transports; return this; }
        public Builder setInProduction(boolean production) { inProduction = production; return this; }
        public Builder setAutoLaunchApplication(boolean autoLaunch) { autoLaunchApplication = autoLaunch; return this; }
        public Builder setAnalyticsEnabled(boolean enabled) { analyticsEnabled = enabled; return this; }
        public Builder setProductionAppKey(String key) { productionAppKey = key; return this; }
        public Builder setProductionAppSecret(String secret) { productionAppSecret = secret; return this; }
        public Builder setDevelopmentAppKey(String key) { developmentAppKey = key; return this; }
        public Builder setDevelopmentAppSecret(String secret) { developmentAppSecret = secret; return this; }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
