// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): the builder
// takes the event options that ArmorTapTap sets; nothing reads them back.
package com.taptap.sdk.core;

public final class TapTapEventOptions {
    private TapTapEventOptions() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableTapTapEvent(boolean value) {
            return this;
        }

        public Builder disableAutoLogDeviceLogin(boolean value) {
            return this;
        }

        public Builder disableReflectionOAID(boolean value) {
            return this;
        }

        public Builder autoIAPEventEnabled(boolean value) {
            return this;
        }

        public TapTapEventOptions build() {
            return new TapTapEventOptions();
        }
    }
}
