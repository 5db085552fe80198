// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): keeps
// the event options that its builder is given.
package com.taptap.sdk.core;

public final class TapTapEventOptions {
    final boolean enableTapTapEvent;
    final boolean disableAutoLogDeviceLogin;
    final boolean disableReflectionOAID;
    final boolean autoIAPEventEnabled;

    private TapTapEventOptions(Builder builder) {
        enableTapTapEvent = builder.enableTapTapEvent;
        disableAutoLogDeviceLogin = builder.disableAutoLogDeviceLogin;
        disableReflectionOAID = builder.disableReflectionOAID;
        autoIAPEventEnabled = builder.autoIAPEventEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean enableTapTapEvent;
        private boolean disableAutoLogDeviceLogin;
        private boolean disableReflectionOAID;
        private boolean autoIAPEventEnabled;

        public Builder enableTapTapEvent(boolean value) {
            enableTapTapEvent = value;
            return this;
        }

        public Builder disableAutoLogDeviceLogin(boolean value) {
            disableAutoLogDeviceLogin = value;
            return this;
        }

        public Builder disableReflectionOAID(boolean value) {
            disableReflectionOAID = value;
            return this;
        }

        public Builder autoIAPEventEnabled(boolean value) {
            autoIAPEventEnabled = value;
            return this;
        }

        public TapTapEventOptions build() {
            return new TapTapEventOptions(this);
        }
    }
}
