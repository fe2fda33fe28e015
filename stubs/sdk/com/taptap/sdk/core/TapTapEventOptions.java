/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.core;

import org.json.JSONObject;

/** Event options passed to init, built with {@link #builder()}. */
public final class TapTapEventOptions {
    final String channel;
    final boolean autoIAPEventEnabled;
    final boolean overrideBuiltInParameters;
    final JSONObject properties;

    private TapTapEventOptions(Builder b) {
        channel = b.channel;
        autoIAPEventEnabled = b.autoIAPEventEnabled;
        overrideBuiltInParameters = b.overrideBuiltInParameters;
        properties = b.properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Collects the event options one setter at a time. */
    public static final class Builder {
        private String channel = "";
        private boolean autoIAPEventEnabled;
        private boolean overrideBuiltInParameters;
        private JSONObject properties = new JSONObject();

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder autoIAPEventEnabled(boolean enabled) {
            this.autoIAPEventEnabled = enabled;
            return this;
        }

        public Builder overrideBuiltInParameters(boolean override) {
            this.overrideBuiltInParameters = override;
            return this;
        }

        public Builder properties(JSONObject properties) {
            this.properties = properties;
            return this;
        }

        public TapTapEventOptions build() {
            return new TapTapEventOptions(this);
        }
    }
}
