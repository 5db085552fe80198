// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): takes the
// application context that ArmorTapTap passes; nothing reads it back.
package com.taptap.sdk.themis.lite;

import android.content.Context;

public final class LogUtil {
    private LogUtil() {
    }

    public static void init(Context context) {
    }
}
