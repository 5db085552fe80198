// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): keeps
// the client settings that it is given.
package com.taptap.sdk.core;

public final class TapTapSdkOptions {
    final String clientId;
    final String clientToken;
    final int region;
    boolean enableLog;

    public TapTapSdkOptions(String clientId, String clientToken, int region) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.region = region;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }
}
