// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): takes the
// client settings that ArmorTapTap passes; nothing reads them back.
package com.taptap.sdk.core;

public final class TapTapSdkOptions {
    public TapTapSdkOptions(String clientId, String clientToken, int region) {
    }

    public void setEnableLog(boolean enableLog) {
    }
}
