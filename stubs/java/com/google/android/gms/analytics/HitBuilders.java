// Stand-in for Google Analytics' HitBuilders (not served here): builds a hit's parameters as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();

        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            params.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("cd" + index, dimension);
        }

        public T setNewSession() {
            return set("session", "start");
        }

        /**
         * Keys here are plain names such as cd1 or category, unlike the library's Measurement
         * Protocol keys such as &cd1 and &ec.
         */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder(String category, String action) {
            set("type", "event");
            set("category", category);
            set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("type", "screenview");
        }
    }
}
