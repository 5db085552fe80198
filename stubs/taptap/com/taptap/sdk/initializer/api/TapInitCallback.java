// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): the
// init result callback.
package com.taptap.sdk.initializer.api;

public interface TapInitCallback {
    void onInitSuccess();

    void onInitFail(int code, String message);
}
