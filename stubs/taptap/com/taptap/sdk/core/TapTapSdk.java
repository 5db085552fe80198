// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): init tells
// each added init callback of success, posted to the main looper.
package com.taptap.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TapTapSdk {
    private static final List<TapInitCallback> callbacks = new CopyOnWriteArrayList<>();

    private TapTapSdk() {
    }

    public static void addInitCallback(TapInitCallback callback) {
        callbacks.add(callback);
    }

    public static void removeInitCallback(TapInitCallback callback) {
        callbacks.remove(callback);
    }

    public static void init(Context context, TapTapSdkOptions sdkOptions, TapTapComplianceOptions complianceOptions,
            TapTapEventOptions eventOptions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (var callback : callbacks) callback.onInitSuccess();
        });
    }
}
