// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): it
// signs in one local account, made once, and keeps it as the current account until logout.
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.util.UUID;

public final class TapTapLogin {
    private static final TapTapAccount LOCAL = new TapTapAccount(UUID.randomUUID().toString());
    private static TapTapAccount current;

    private TapTapLogin() {
    }

    public static TapTapAccount getCurrentTapAccount() {
        return current;
    }

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        current = LOCAL;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(LOCAL));
    }

    public static void logout() {
        current = null;
    }
}
