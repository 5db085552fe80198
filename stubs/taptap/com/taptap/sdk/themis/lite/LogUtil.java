// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): keeps
// the context that it is given.
package com.taptap.sdk.themis.lite;

import android.content.Context;

public final class LogUtil {
    private static Context context;

    private LogUtil() {
    }

    public static void init(Context given) {
        context = given;
    }
}
