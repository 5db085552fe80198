// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): real-name
// compliance. No real-name service is reachable, so every startup is answered 1200: the check
// never passes. Only a test's own call to answerWith sets another answer.
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

public final class TapTapCompliance {
    private static TapTapComplianceCallback callback;
    private static int session;
    private static int answer = 1200;

    private TapTapCompliance() {
    }

    /** For tests alone. */
    public static void answerWith(int code) {
        answer = code;
    }

    public static void registerComplianceCallback(TapTapComplianceCallback registered) {
        callback = registered;
    }

    public static void unregisterComplianceCallback(TapTapComplianceCallback registered) {
        if (callback == registered) callback = null;
    }

    public static void startup(Activity activity, String openId) {
        var started = ++session;
        var code = answer;
        new Handler(Looper.getMainLooper()).post(() -> {
            // exit, or a newer startup, ends this session: its answer never comes.
            if (started == session && callback != null) callback.onComplianceResult(code, Collections.emptyMap());
        });
    }

    public static void exit() {
        ++session;
    }
}
