// Stand-in for the Google Analytics hit builders: each builder collects the fields set on it and
// build() returns them as a map, with "hitType" naming the kind of hit.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Shared field store. A field set to null is left out of the hit.
     */
    static class HitBuilder {
        final Map<String, String> mFields = new LinkedHashMap<>();

        HitBuilder(String hitType) {
            mFields.put("hitType", hitType);
        }

        void set(String key, String value) {
            if (value == null) {
                mFields.remove(key);
            } else {
                mFields.put(key, value);
            }
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(mFields);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            set("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            set("value", Long.toString(value));
            return this;
        }
    }
}
