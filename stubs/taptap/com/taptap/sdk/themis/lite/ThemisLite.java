// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): keeps
// the context that it is given.
package com.taptap.sdk.themis.lite;

import android.content.Context;

public final class ThemisLite {
    private static Context context;

    private ThemisLite() {
    }

    public static void Register(Context given) {
        context = given;
    }
}
