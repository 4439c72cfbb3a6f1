// Stand-in for comScore's PublisherConfiguration (not served here): the publisher id and secret a Builder collects.
package com.comscore;

public class PublisherConfiguration {
    public final String publisherId, publisherSecret;
    public final int usagePropertiesAutoUpdateMode;

    private PublisherConfiguration(Builder b) {
        publisherId = b.publisherId;
        publisherSecret = b.publisherSecret;
        usagePropertiesAutoUpdateMode = b.usagePropertiesAutoUpdateMode;
    }

    public static class Builder {
        private String publisherId, publisherSecret;
        private int usagePropertiesAutoUpdateMode;

        public Builder publisherId(String id) { publisherId = id; return this; }
        public Builder publisherSecret(String secret) { publisherSecret = secret; return this; }
        public Builder usagePropertiesAutoUpdateMode(int mode) { usagePropertiesAutoUpdateMode = mode; return this; }

        public PublisherConfiguration build() {
            return new PublisherConfiguration(this);
        }
    }
}
